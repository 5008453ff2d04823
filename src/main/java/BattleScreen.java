import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private static Image coinImage = null;
    private static Image attackImage2 = null;
    private static Image imgBtnDefendDisabled = null;
    private static Image bgImage = null;
    private static Image imgBtnItemUp = null;
    private static Image imgBtnSkillUp = null;
    private static Image imgBtnAttackDown = null;
    private static Image divineImage = null;
    private static Image charImage = null;
    private static Image headerImage = null;
    private static Image imgBtnItemDown = null;
    private static Image imgBtnSkillDown = null;
    private static Image imgBtnMagicDown = null;
    private static Image frameImage2 = null;
    private static Image imgSlotFullDisabled = null;
    private static Image imgSlotFullDown = null;
    private static Image imgBtnDefendUp = null;
    private static Image panelImage = null;
    public static Image dialogImage = null;
    public static Image toastImage = null;
    private static Image skillBadge = null;
    private static Image imgBtnDefendDown = null;
    private static Image arrowImage = null;
    private static Image imgBtnMoveUp = null;
    private static Image imgBtnMoveDisabled = null;
    private static Image attackImage = null;
    private static Image imgIconAttack = null;
    private static Image frameImage3 = null;
    private static Image backdropImage = null;
    private static Image imgIconLast = null;
    private static Image imgIconSpell = null;
    private static Image imgIconItem = null;
    public static Image buffImage = null;
    private static Image fontImage = null;
    public static Image flashLateImage = null;
    public static Image flashEarlyImage = null;
    public static Image cursorImage = null;
    public static Image huayaoHead = null;
    public static Image hamaHead = null;
    public static Image helmImage = null;
    public static Image shieldImage = null;
    public static Image footerImage = null;
    public static Image iconImage0 = null;
    public static Image iconImage1 = null;
    public static Image hudImage = null;
    public static Image cursorImage2 = null;
    public static Image trailImage = null;
    public static Image groundImage = null;
    public static Image sparkImage = null;
    public static Image buttonImage2 = null;
    public static Image trophyImage = null;
    public static Image bubbleImage2 = null;
    public static Image bannerImage = null;
    public static Image counterImage = null;
    public static Image infoImage = null;
    public static Image floatImage = null;
    public static Image spinnerImage = null;
    public static Image chevronImage = null;
    public static Image bandageImage = null;
    public static Image emblemImage = null;
    public static Image statusPanelImage = null;
    public static Image hpBarImage = null;
    public static Image windowImage = null;
    public static Image labelRedImage = null;
    public static Image labelBlueImage = null;
    public static Image moveValueImage = null;
    public static Image attackValueImage = null;
    public static Image hitValueImage = null;
    /**
     * Stays null until something assigns it. The same holds for heroes.
     */
    public static Unit[] units;
    private static BattleScreen instance = null;
    private static byte menuState = 0;
    private short cursorIndex = 0;
    private boolean menuOpen = false;
    public static Actor[] heroes = null;
    private static SpriteAnimator moveMenu = new SpriteAnimator();
    private static SpriteAnimator actionMenu = new SpriteAnimator();
    private static SpriteAnimator cursorMenu = new SpriteAnimator();
    private static SpriteAnimator bulletSprite = new SpriteAnimator();
    private static SpriteAnimator hitSprite = new SpriteAnimator();
    private static SpriteAnimator effectSprite = new SpriteAnimator();
    /**
     * The arrays below are created with every slot null, so an element must be assigned before it
     * is used.
     */
    private static SpriteAnimator[] hitSprites = new SpriteAnimator[4];
    private static SpriteAnimator[] effects = new SpriteAnimator[5];
    private static SpriteAnimator[] groupMenus = new SpriteAnimator[4];
    private static SpriteAnimator commandMenu = new SpriteAnimator();
    private static SpriteAnimator[] attackMenus = new SpriteAnimator[4];
    private int cursorX = 0;
    private int actionCount = 0;
    public static int lastSkillId = -1;
    public static boolean battleOver = false;
    public static Image glowImage = null;
    public static Image boxImage = null;
    public static Image bottomImage = null;
    public static Image flashImage = null;
    /**
     * The three x positions are 78 pixels apart, at 32, 110 and 188.
     */
    private int[] columnX = {32, 110, 188};
    private byte selectedAction = 0;
    private static Image arrowImage2 = null;
    public short[][] layout;
    public static int frameCounter2 = 0;
    public static int bottomBarY = 116;
    public static int rowPadding = 26;
    public static int rowHeight = 118;
    public static int panelHeight = 36;
    public static int panelWidth = 130;
    public static int baseSeed = 42;
    public static int phase2 = 0;
    private int animOffset = 0;
    private int startY = 0;
    private int endX = 0;
    private int endY = 0;
    private short targetIndex = -1;
    private short actorIndex = -1;
    private static short idleIndex = -1;
    private static short heroIndex = -1;
    private static short activeIndex = -1;
    private int actionType = 0;
    private int actionTimer2 = 0;
    private byte actionType2 = -1;
    private int speedDivisor = 1;
    private static int actionTimer = -1;
    private int frameTicks = -1;
    private int isCurrentTarget = -1;
    private int phase = 0;
    private int pageCount = 0;
    private int itemSelector = 0;
    private int homeX = 0;
    private int frameOffset = 0;
    private int frameCounter = 0;
    public static byte difficulty = 0;
    byte activeCount = 0;
    byte escapeCount = 0;
    public static int minIndex = 0;
    private static int animTimer = 0;
    private static int delay = 12;
    public static int animStep = 0;
    private int activeHero = 0;
    private static int tickCounter = 0;
    public static int damageAmount = 0;
    public static int roundCount = 0;
    private static int actionFailed = 0;
    private int messageTimer = 0;
    private short commandCode = 0;
    private int cursorFrame = 6;
    private boolean facingLeft = false;
    private boolean active = true;
    private short lastDamage = 0;
    private int effectFrame = 0;
    private boolean levelUpFlag = false;
    private byte boostCount = 0;
    private byte[] keyBuffer = new byte[3];
    public static boolean allHeroesDefeated = false;
    private static boolean allDone = false;
    private static short selectedId = 0;
    private static byte ticks = 0;
    public static byte bonusIndex = 0;
    public static byte battleMode = 0;
    private static byte itemCursor = 0;
    private byte maxRows = 4;
    private static byte moveFlag = 0;
    private static byte rowCursor = 0;
    static Image tempImage = null;
    private short lastOption = -1;
    public static int headerType = -1;
    private static int lastTarget = -1;
    private int lockedCount = 0;
    private int actorY = 0;
    private short anchorX = 0;
    private short anchorY = 0;
    private int effectX = 0;
    private int effectY = 0;
    private byte levelBoost = 1;
    private byte counterSlot = 0;
    private byte rowIndex = 0;
    private byte itemWidth = 0;
    /**
     * Fixed sizes: 3 rows of 18 values here and 15 rows of 22 in sk_info. An index past these
     * bounds throws ArrayIndexOutOfBoundsException.
     */
    public static short[][] un_info = new short[3][18];
    public static short[][] sk_info = new short[15][22];
    private boolean isHidden = false;
    private static byte confirmStage = 0;
    private int bonusTicks = 0;
    private int barOffsetA = 10;
    private int barOffsetB = 30;
    private static int angle;
    private static int angleDeg = 90;
    private static int fullAngle = 360;
    /**
     * A 9 by 9 grid, allocated once and shared through the static field.
     */
    public static short[][] tileMap = new short[9][9];
    int countdown = -300;
    private int[][] limits = new int[3][5];
    private int[][] coords = new int[3][6];
    private static boolean running = false;
    public int averageExp = -1;
    public int critFlag = -1;
    private int openWidth = 10;
    private int openHeight = 10;
    private boolean opened = false;
    public static byte hitTally = 0;
    private static byte cancelFlag = 0;
    private GameData dataTable = GameData.getInstance();
    private String[][] itemNames = null;
    private static Image dengguaiHead = null;
    private static Image archerImage = null;
    private static Image backgroundImage = null;
    private static Image buttonImage = null;
    private static Image kuiyaoHead = null;
    private static Image catapultImage = null;
    private static Image cloudImage = null;
    private static Image niaorenHead = null;
    private static Image cannonImage = null;
    private static Image backgroundImage2 = null;
    private static Image boluodawangHead = null;
    private int[][] labelPositions = new int[5][2];
    public static String title = "";
    private boolean hasDialog = false;

    // Fire scene resources
    public static void loadImages() {
        // Each image is loaded only while its field is still null, so calling this again skips
        // images that are already loaded and loads only the ones still missing. The fields are
        // static, so images loaded once stay shared by every use of this class until something
        // sets a field back to null.
        if (fontImage == null) fontImage = ImageLoader.loadImage("/wenzi_2_1.mpng");
        if (arrowImage2 == null) arrowImage2 = ImageLoader.loadImage("/fire/jiantou_1.mpng");
        if (buffImage == null) buffImage = ImageLoader.loadImage("/fire/buff_1.mpng");
        if (attackImage == null) attackImage = ImageLoader.loadImage("/fire/UI002-1_1.mpng");
        if (imgIconAttack == null) imgIconAttack = ImageLoader.loadImage("/fire/UI002-2_1.mpng");
        if (frameImage3 == null) frameImage3 = ImageLoader.loadImage("/fire/UI002-4_1.mpng");
        if (backdropImage == null) backdropImage = ImageLoader.loadImage("/fire/UI002-5_1.mpng");
        if (imgIconLast == null) imgIconLast = ImageLoader.loadImage("/fire/UI002-3_1.mpng");
        if (imgIconSpell == null) imgIconSpell = ImageLoader.loadImage("/fire/UI002-6_1.mpng");
        if (imgIconItem == null) imgIconItem = ImageLoader.loadImage("/fire/UI002-7_1.mpng");
        if (skillBadge == null) skillBadge = ImageLoader.loadImage("/fire/fight_xinxi-xuetiao_1.mpng");
        if (coinImage == null) coinImage = ImageLoader.loadImage("/fire/UI001_8_1.mpng");
        if (imgBtnDefendDisabled == null) imgBtnDefendDisabled = ImageLoader.loadImage("/fire/UI001_4_1.mpng");
        if (attackImage2 == null) attackImage2 = ImageLoader.loadImage("/fire/UI001_3_1.mpng");
        if (bgImage == null) bgImage = ImageLoader.loadImage("/fire/UI001_2_1.mpng");
        if (imgBtnItemUp == null) imgBtnItemUp = ImageLoader.loadImage("/fire/UI001_10_1.mpng");
        if (imgBtnSkillUp == null) imgBtnSkillUp = ImageLoader.loadImage("/fire/UI001_9_1.mpng");
        if (imgBtnAttackDown == null) imgBtnAttackDown = ImageLoader.loadImage("/fire/UI001_8B_1.mpng");
        if (charImage == null) charImage = ImageLoader.loadImage("/fire/UI001_4B_1.mpng");
        if (imgBtnMoveDisabled == null) imgBtnMoveDisabled = ImageLoader.loadImage("/fire/UI001_3d_1.mpng");
        if (imgBtnMoveUp == null) imgBtnMoveUp = ImageLoader.loadImage("/fire/UI001_3c_1.mpng");
        if (imgBtnDefendDown == null) imgBtnDefendDown = ImageLoader.loadImage("/fire/UI001_4c_1.mpng");
        if (arrowImage == null) arrowImage = ImageLoader.loadImage("/fire/UI001_4d_1.mpng");
        if (divineImage == null) divineImage = ImageLoader.loadImage("/fire/UI001_3B_1.mpng");
        if (headerImage == null) headerImage = ImageLoader.loadImage("/fire/UI001_2B_1.mpng");
        if (imgSlotFullDisabled == null) imgSlotFullDisabled = ImageLoader.loadImage("/fire/UI001_2c_1.mpng");
        if (imgSlotFullDown == null) imgSlotFullDown = ImageLoader.loadImage("/fire/UI001_2d_1.mpng");
        if (imgBtnDefendUp == null) imgBtnDefendUp = ImageLoader.loadImage("/fire/UI001_9c_1.mpng");
        if (panelImage == null) panelImage = ImageLoader.loadImage("/fire/UI001_9d_1.mpng");
        if (imgBtnItemDown == null) imgBtnItemDown = ImageLoader.loadImage("/fire/UI001_10B_1.mpng");
        if (imgBtnSkillDown == null) imgBtnSkillDown = ImageLoader.loadImage("/fire/UI001_9B_1.mpng");
        if (imgBtnMagicDown == null) imgBtnMagicDown = ImageLoader.loadImage("/fire/UI001_10C_1.mpng");
        if (frameImage2 == null) frameImage2 = ImageLoader.loadImage("/fire/UI001_10D_1.mpng");
    }

    /**
     * The one instance is created on the first call and reused after that. Its instance fields,
     * including dataTable from GameData.getInstance(), get their starting values only at that
     * moment, and later calls never reset them.
     */
    public static BattleScreen getInstance() {
        if (instance == null) {
            instance = new BattleScreen();
        }
        return instance;
    }

    // Draws the bars and panels on both edges; in menu state 46 the background tiles are drawn too
    private void drawFrame(Graphics graphics, Image iconImages, Image barImage) {
        // Anchor 0 is treated as TOP | LEFT. The same bar image is drawn at both edges, and at x
        // -6 part of it falls off the left side of the screen.
        graphics.drawImage(barImage, 234, 0, 0);
        graphics.drawImage(barImage, -6, 0, 0);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the y value is where the image's bottom
        // edge goes, not its top. With BattleState.baseY at 200 the bottom edge sits at y 135, and
        // a taller image grows upward from there.
        graphics.drawImage(iconImages, 156, BattleState.baseY - 65, 36);
        // At x -84 only the part of the image to the right of x 0 is visible. The other copy is
        // placed at x 156.
        graphics.drawImage(iconImages, -84, BattleState.baseY - 65, 36);
        if (menuState == 46) {
            // setClip replaces any clip the caller had set and is not restored before returning,
            // so everything drawn later with this Graphics stays limited to the top 255 pixels
            // until the caller resets the clip.
            graphics.setClip(0, 0, BattleState.screenWidth, 255);
            for (short row = 0; row < 8; row++) {
                // The tiles are drawn after the bars and icons, so inside the clip they paint over
                // them. Only one column at x 0 is drawn, eight tiles high. With 32-pixel tiles the
                // rows start at 0, 32, ... 224, and the last one would reach 256 but is cut at
                // 255.
                graphics.drawImage(BattleState.tileImage, 0, row * BattleState.tileImage.getHeight(), 0);
            }
        }
    }

}
