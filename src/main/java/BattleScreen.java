import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and sprite animators are static, so every BattleScreen instance shares them. paint draws
 * one battle frame from getMenuState().
 *
 * Battle view and per-frame action driver. Images and sprite animators are static and shared. Most
 * action bookkeeping belongs to the instance, but phase, heroIndex, activeIndex and actionTimer
 * are static.
 *
 * Battle screen state: portraits, the opening-panel animation, and the after-battle experience,
 * reward and skill-learned screens. Most fields are static, so every instance shares them.
 */
public final class BattleScreen {
    private static Image attackButton = null;
    private static Image magicButton = null;
    private static Image skillButton = null;
    private static Image itemButton = null;
    private static Image killAllButton = null;
    private static Image shopButton = null;
    private static Image attackButtonDown = null;
    private static Image magicButtonDown = null;
    private static Image skillButtonDown = null;
    private static Image itemButtonDown = null;
    private static Image killAllButtonDown = null;
    private static Image shopButtonDown = null;
    private static Image killAllButtonGrey = null;
    private static Image itemButtonGrey = null;
    private static Image itemButtonGreyDown = null;
    private static Image shopButtonGrey = null;
    private static Image shopButtonGreyDown = null;
    public static Image dialogImage = null;
    public static Image toastImage = null;
    private static Image heroBadges = null;
    private static Image skillButtonGrey = null;
    private static Image magicButtonGrey = null;
    private static Image magicButtonGreyDown = null;
    private static Image ringImage = null;
    private static Image attackIcon = null;
    private static Image magicIcon = null;
    private static Image skillIcon = null;
    private static Image itemIcon = null;
    private static Image shopIcon = null;
    private static Image killAllIcon = null;
    public static Image buffImage = null;
    private static Image fontImage = null;
    public static Image flashLateImage = null;
    public static Image flashEarlyImage = null;
    public static Image queueCursorImage = null;
    public static Image huayaoHead = null;
    public static Image hamaHead = null;
    public static Image helmImage = null;
    public static Image shieldImage = null;
    public static Image queueImage = null;
    public static Image heroHead0 = null;
    public static Image heroHead1 = null;
    public static Image heroHead2 = null;
    public static Image queueMarkImage = null;
    public static Image trailImage = null;
    public static Image groundImage = null;
    public static Image sparkImage = null;
    public static Image elementPanel1 = null;
    public static Image trophyImage = null;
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
     * Stays null until something assigns it. The same holds for turnOrder.
     */
    public static Actor[] units;
    private static BattleScreen instance = null;
    private static byte menuState = 0;
    private short holdTimer = 0;
    private boolean targetsParty = false;
    public static Actor[] turnOrder = null;
    private static SpriteAnimator chargeSprite = new SpriteAnimator();
    private static SpriteAnimator timingSprite = new SpriteAnimator();
    private static SpriteAnimator cursorSprite = new SpriteAnimator();
    private static SpriteAnimator bulletSprite = new SpriteAnimator();
    private static SpriteAnimator hitSprite = new SpriteAnimator();
    private static SpriteAnimator effectSprite = new SpriteAnimator();
    /**
     * The arrays below are created with every slot null, so an element must be assigned before it
     * is used.
     * These arrays start with null elements. paint indexes them by unit or hero index, so each slot
     * it uses must be assigned first.
     * hitSprites, groupSprites and attackSprites are indexed by unit or party position.
     */
    private static SpriteAnimator[] hitSprites = new SpriteAnimator[4];
    /**
     * effects slots are indexed by counterSlot and rowIndex, 0..4, matching labelPositions.
     */
    private static SpriteAnimator[] effects = new SpriteAnimator[5];
    private static SpriteAnimator[] groupSprites = new SpriteAnimator[4];
    private static SpriteAnimator castSprite = new SpriteAnimator();
    private static SpriteAnimator[] attackSprites = new SpriteAnimator[4];
    private int cursorX = 0;
    private int actionCount = 0;
    /**
     * This stays -1 until applyStatusEffect lands a status, then holds the index of the last
     * status applied.
     */
    public static int lastStatus = -1;
    public static boolean battleOver = false;
    public static Image glowImage = null;
    public static Image boxImage = null;
    public static Image bottomImage = null;
    public static Image enemyBarImage = null;
    /**
     * The three x positions are 78 pixels apart, at 32, 110 and 188.
     */
    private int[] columnX = {32, 110, 188};
    private byte selectedAction = 0;
    private static Image arrowImage = null;
    public short[][] loot;
    public static int panTimer = 0;
    public static int bottomBarY = 116;
    public static int rowPadding = 26;
    public static int rowHeight = 118;
    public static int panelHeight = 36;
    public static int panelWidth = 130;
    public static int baseSeed = 42;
    /**
     * phase is the sub-phase of the current state, and 0 is always the setup step. Every branch
     * sets it back to 0 before leaving its state.
     */
    public static int phase = 0;
    private int startX = 0;
    private int startY = 0;
    private int endX = 0;
    private int endY = 0;
    /**
     * -1 means unset. The damage methods index party and units with these, so each must hold a
     * valid index before any call that reads it.
     */
    private short targetIndex = -1;
    private short actorIndex = -1;
    private static short idleIndex = -1;
    /**
     * heroIndex indexes BattleState.party and activeIndex indexes units. Both are -1 between actions
     * and are used without range checks while an action runs.
     */
    private static short heroIndex = -1;
    private static short activeIndex = -1;
    private int actionType = 0;
    private int waitTimer = 0;
    private byte effectStage = -1;
    private int dashSteps = 1;
    /**
     * actionTimer starts at -1 so the first increment reads 0.
     */
    private static int actionTimer = -1;
    private int frameTicks = -1;
    /**
     * releaseTimer is the magic release counter; -1 is its resting value.
     */
    private int releaseTimer = -1;
    private int releasePhase = 0;
    private int dodgeX = 0;
    private int dodgeY = 0;
    private int homeX = 0;
    private int homeY = 0;
    private int frameCounter = 0;
    public static byte followUp = 0;
    byte startedCount = 0;
    byte finishedCount = 0;
    public static int minIndex = 0;
    private static int animTimer = 0;
    private static int delay = 12;
    public static int animStep = 0;
    private int turnIndex = 0;
    private static int tickCounter = 0;
    public static int damageAmount = 0;
    public static int roundCount = 0;
    private static int actionFailed = 0;
    private int messageTimer = 0;
    private short commandCode = 0;
    /**
     * cursorFrame 6 is the starting value of the timed-window countdown, restored after each action.
     */
    private int cursorFrame = 6;
    private boolean pressLanded = false;
    private boolean active = true;
    private short goldCost = 0;
    private int effectFrame = 0;
    private boolean stealSucceeded = false;
    /**
     * Damage shares are defined for 0 to 5 only; other values give no hit damage.
     */
    private byte boostCount = 0;
    /**
     * hitCounts holds one slot per party position.
     */
    private byte[] hitCounts = new byte[3];
    public static boolean allHeroesDefeated = false;
    private static boolean allDone = false;
    private static short selectedId = 0;
    private static byte ticks = 0;
    public static byte spellCursor = 0;
    public static byte skillCursor = 0;
    private static byte itemCursor = 0;
    private byte maxRows = 4;
    private static byte listTop = 0;
    private static byte rowCursor = 0;
    static Image tempImage = null;
    private short chosenItem = -1;
    public static int headerType = -1;
    private static int lastTarget = -1;
    private int lockedCount = 0;
    private int actorY = 0;
    private short anchorX = 0;
    private short anchorY = 0;
    private int effectX = 0;
    private int effectY = 0;
    /**
     * levelBoost 5 skips the charge waits in the magic states, and each magic state resets it to 1.
     */
    private byte levelBoost = 1;
    private byte counterSlot = 0;
    private byte rowIndex = 0;
    private byte rowFrames = 0;
    private boolean isHidden = false;
    private static byte confirmStage = 0;
    private int bonusTicks = 0;
    private int barOffsetA = 10;
    private int barOffsetB = 30;
    /**
     * buttonRadius, angleDeg and scrollSpeed drive the state 2 spin. 0, 90 and 360 are the starting values
     * the end phases restore.
     */
    private static int buttonRadius;
    private static int angleDeg = 90;
    private static int fullAngle = 360;
    /**
     * A 9 by 9 grid, allocated once and shared through the static field.
     */
    public static short[][] tileMap = new short[9][9];
    /**
     * This is the vertical offset for the results rows. At -300 they start 300 px above their
     * resting place.
     */
    int resultsOffset = -300;
    private int[][] targetStats = new int[3][5];
    private int[][] shownStats = new int[3][6];
    private static boolean running = false;
    public int averageExp = -1;
    public int expTotal = -1;
    private int openWidth = 10;
    private int openHeight = 10;
    private boolean opened = false;
    public static byte rewardPage = 0;
    private static byte noticeSlot = 0;
    private GameData dataTable = GameData.getInstance();
    private String[][] itemNames = null;
    //绘制头像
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
    /**
     * Holds x, y pairs for the effects array. It has 5 rows to match effects.
     */
    private int[][] labelPositions = new int[5][2];
    public static String title = "";
    private boolean awakenShown = false;

    // Fire scene resources
    public static void loadImages() {
        // Each image is loaded only while its field is still null, so calling this again skips
        // images that are already loaded and loads only the ones still missing. The fields are
        // static, so images loaded once stay shared by every use of this class until something
        // sets a field back to null.
        if (fontImage == null) fontImage = ImageLoader.loadImage("/wenzi_2_1.mpng");
        if (arrowImage == null) arrowImage = ImageLoader.loadImage("/fire/jiantou_1.mpng");
        if (buffImage == null) buffImage = ImageLoader.loadImage("/fire/buff_1.mpng");
        if (ringImage == null) ringImage = ImageLoader.loadImage("/fire/UI002-1_1.mpng");
        if (attackIcon == null) attackIcon = ImageLoader.loadImage("/fire/UI002-2_1.mpng");
        if (magicIcon == null) magicIcon = ImageLoader.loadImage("/fire/UI002-4_1.mpng");
        if (skillIcon == null) skillIcon = ImageLoader.loadImage("/fire/UI002-5_1.mpng");
        if (itemIcon == null) itemIcon = ImageLoader.loadImage("/fire/UI002-3_1.mpng");
        if (shopIcon == null) shopIcon = ImageLoader.loadImage("/fire/UI002-6_1.mpng");
        if (killAllIcon == null) killAllIcon = ImageLoader.loadImage("/fire/UI002-7_1.mpng");
        if (heroBadges == null) heroBadges = ImageLoader.loadImage("/fire/fight_xinxi-xuetiao_1.mpng");
        if (attackButton == null) attackButton = ImageLoader.loadImage("/fire/UI001_8_1.mpng");
        if (skillButton == null) skillButton = ImageLoader.loadImage("/fire/UI001_4_1.mpng");
        if (magicButton == null) magicButton = ImageLoader.loadImage("/fire/UI001_3_1.mpng");
        if (itemButton == null) itemButton = ImageLoader.loadImage("/fire/UI001_2_1.mpng");
        if (killAllButton == null) killAllButton = ImageLoader.loadImage("/fire/UI001_10_1.mpng");
        if (shopButton == null) shopButton = ImageLoader.loadImage("/fire/UI001_9_1.mpng");
        if (attackButtonDown == null) attackButtonDown = ImageLoader.loadImage("/fire/UI001_8B_1.mpng");
        if (skillButtonDown == null) skillButtonDown = ImageLoader.loadImage("/fire/UI001_4B_1.mpng");
        if (magicButtonGreyDown == null) magicButtonGreyDown = ImageLoader.loadImage("/fire/UI001_3d_1.mpng");
        if (magicButtonGrey == null) magicButtonGrey = ImageLoader.loadImage("/fire/UI001_3c_1.mpng");
        if (skillButtonGrey == null) skillButtonGrey = ImageLoader.loadImage("/fire/UI001_4c_1.mpng");
        if (skillButtonGreyDown == null) skillButtonGreyDown = ImageLoader.loadImage("/fire/UI001_4d_1.mpng");
        if (magicButtonDown == null) magicButtonDown = ImageLoader.loadImage("/fire/UI001_3B_1.mpng");
        if (itemButtonDown == null) itemButtonDown = ImageLoader.loadImage("/fire/UI001_2B_1.mpng");
        if (itemButtonGrey == null) itemButtonGrey = ImageLoader.loadImage("/fire/UI001_2c_1.mpng");
        if (itemButtonGreyDown == null) itemButtonGreyDown = ImageLoader.loadImage("/fire/UI001_2d_1.mpng");
        if (shopButtonGrey == null) shopButtonGrey = ImageLoader.loadImage("/fire/UI001_9c_1.mpng");
        if (shopButtonGreyDown == null) shopButtonGreyDown = ImageLoader.loadImage("/fire/UI001_9d_1.mpng");
        if (killAllButtonDown == null) killAllButtonDown = ImageLoader.loadImage("/fire/UI001_10B_1.mpng");
        if (shopButtonDown == null) shopButtonDown = ImageLoader.loadImage("/fire/UI001_9B_1.mpng");
        if (killAllButtonGrey == null) killAllButtonGrey = ImageLoader.loadImage("/fire/UI001_10C_1.mpng");
        if (killAllButtonGreyDown == null) killAllButtonGreyDown = ImageLoader.loadImage("/fire/UI001_10D_1.mpng");
        if (flashEarlyImage == null) flashEarlyImage = ImageLoader.loadImage("/fire/flash_early_1.mpng");
        if (flashLateImage == null) flashLateImage = ImageLoader.loadImage("/fire/flash_late_1.mpng");
        if (queueCursorImage == null) queueCursorImage = ImageLoader.loadImage("/fire/queue_cursor_1.mpng");
        if (queueMarkImage == null) queueMarkImage = ImageLoader.loadImage("/fire/queue_mark_1.mpng");
        if (queueImage == null) queueImage = ImageLoader.loadImage("/fire/queue_1.mpng");
        // The heroes' icons in the turn column
        if (heroHead0 == null) heroHead0 = ImageLoader.loadImage("/head/hero0_1.mpng");
        if (heroHead1 == null) heroHead1 = ImageLoader.loadImage("/head/hero1_1.mpng");
        if (heroHead2 == null) heroHead2 = ImageLoader.loadImage("/head/hero2_1.mpng");
        // The target's panel, one for each element
        if (elementPanel0 == null) elementPanel0 = ImageLoader.loadImage("/fire/panel0_1.mpng");
        if (elementPanel1 == null) elementPanel1 = ImageLoader.loadImage("/fire/panel1_1.mpng");
        if (elementPanel2 == null) elementPanel2 = ImageLoader.loadImage("/fire/panel2_1.mpng");
        if (bannerImage == null) bannerImage = ImageLoader.loadImage("/fire/banner_1.mpng");
        if (hpBarImage == null) hpBarImage = ImageLoader.loadImage("/fire/bar_hp_1.mpng");
        if (mpBarImage == null) mpBarImage = ImageLoader.loadImage("/fire/bar_mp_1.mpng");
        if (apBarImage == null) apBarImage = ImageLoader.loadImage("/fire/bar_ap_1.mpng");
        if (enemyBarImage == null) enemyBarImage = ImageLoader.loadImage("/fire/bar_enemy_1.mpng");
        // The timed press marks, three equal frames
        if (pressImage == null) pressImage = ImageLoader.loadImage("/fire/press_1.mpng");
        if (spinnerIcon == null) spinnerIcon = ImageLoader.loadImage("/fire/spinner_1.mpng");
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
    private void drawScene(Graphics graphics, Image iconImages, Image barImage) {
        // Anchor 0 is treated as TOP | LEFT. The same bar image is drawn at both edges, and at x
        // -6 part of it falls off the left side of the screen.
        graphics.drawImage(barImage, 234, 0, 0);
        graphics.drawImage(barImage, -6, 0, 0);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the y value is where the image's bottom
        // edge goes, not its top. With BattleState.screenHeight at 240 the bottom edge sits at
        // y 175, and a taller image grows upward from there.
        graphics.drawImage(iconImages, 156, BattleState.screenHeight - 65, 36);
        // At x -84 only the part of the image to the right of x 0 is visible. The other copy is
        // placed at x 156.
        graphics.drawImage(iconImages, -84, BattleState.screenHeight - 65, 36);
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


  public static Image pressImage = null;
  private static Image headImage = null;
  public static Image numberImage = null;
  public static Image killAllButtonGreyDown = null;
  public static Image skillButtonGreyDown = null;
  public static Image barImage = null;
  public static Image markerImage = null;
  public static Image rangeImage = null;
  public static Image iconImage = null;
  private short subStep = 0;
  private boolean isAnimating = false;
  private int cursorY = 0;
  private byte sourceIndex = 0;
  private int targetSlot = -1;
  private int stepCounter = 0;
  private int actorX = 0;
  private static Image shadowImage = null;
  public static String statusText = "";

  // Draws the battle scene for the current state; units with depth above 30 are drawn before those up to it.
  public final void paint(Graphics g)
  {
    try {
      // Backdrop, floor and the draw queue go down before any state content, so they are always
      // the bottom layer.
      drawScene(g, BattleState.backdropImage, BattleState.floorImage);
      drawQueue(g);
      // Most cases store in sourceIndex the index this frame refers to: idleIndex, heroIndex,
      // targetIndex or -1. Cases that don't assign it keep the value from the previous frame.
      switch (getMenuState()) {
      case 0:
      case 3:
      case 21:
      case 22:
      case 27:
      case 29:
        // idleIndex is a short; narrowing it to a byte keeps -1 as -1 and keeps indices up to 127
        // unchanged.
        this.sourceIndex = (byte) idleIndex;
        for (int i = 0; i < units.length; i++) {
          // Units deeper than 30 are drawn first so that nearer units overlap them. Heroes are
          // drawn after both passes in this case, so they sit above all units.
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        break;
      case 1:
        // State 1 refers to no unit or hero, so sourceIndex is -1.
        this.sourceIndex = -1;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        break;
      case 2:
      case 61:
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        // The action buttons are anchored 102 px above the bottom edge: on a 320 px screen that is
        // y 218. angleDeg starts at 90.
        drawActionButtons(g, 70, BattleState.screenHeight - 102, 6, angleDeg);
        break;
      case 4:
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        // heroIndex and actorIndex must both be valid here. The cursor sits 10 px left of and 70
        // px above the selected hero.
        drawElementPanel(g, BattleState.party[heroIndex].x - 10, BattleState.party[heroIndex].y - 70);
        drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        break;
      case 5:
      case 17:
      case 18:
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        // The actor panel and cursor are hidden while isAnimating is set, and before any unit was
        // chosen in this battle (actorIndex -1).
        if ((!this.isAnimating) && (this.actorIndex != -1)) {
          drawElementPanel(g, BattleState.party[heroIndex].x - 10, BattleState.party[heroIndex].y - 70);
          drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        }
        break;
      case 6:
      case 9:
      case 36:
        // State 9 leaves sourceIndex as it was.
        if (getMenuState() == 6) {
          this.sourceIndex = (byte) heroIndex;
        } else if (getMenuState() == 36) {
          this.sourceIndex = (byte) idleIndex;
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        // Which hero faces which way decides when the hit frame shows. Facing 1 shows it during
        // frameTicks 4 to 7 and 11 to 13. Any facing other than 0 or 1 shows it whenever the
        // actor's action is 7. The hit sprite is drawn before the heroes, so heroes cover it.
        if (BattleState.party[heroIndex].facing == 1) {
          if (((this.frameTicks >= 4) && (this.frameTicks <= 7)) || ((this.frameTicks >= 11) && (this.frameTicks <= 13)))
          {
            hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, this.effectX, this.effectY);
          }
        }
        else if (BattleState.party[heroIndex].facing == 0) {
          // The two ranges join, so facing 0 shows the hit frame for every frameTicks value from 1
          // to 8.
          if (((this.frameTicks >= 1) && (this.frameTicks <= 4)) || ((this.frameTicks >= 5) && (this.frameTicks <= 8)))
          {
            hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, this.effectX, this.effectY);
          }
        }
        else if (units[this.actorIndex].getPose() == 7) {
          hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, this.effectX, this.effectY);
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (!this.isAnimating) {
          drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        }
        if (getMenuState() == 6) {
          // The cursor blinks with Actor.cursorBlink, but the markers are drawn on every frame of
          // state 6.
          if (Actor.cursorBlink) {
            cursorSprite.drawFrame(g, BattleState.anim5Images, BattleState.anim5Frames, units[this.actorIndex].x + 17, units[this.actorIndex].y - 50);
          }
          drawMarkers(g, units[this.actorIndex].x, units[this.actorIndex].y - 60);
        }
        break;
      case 7:
        // targetIndex is used here as an index into BattleState.party, not into units.
        this.sourceIndex = (byte) this.targetIndex;
        for (int i = 0; i < units.length; i++) {
          // The active unit is left out of the far pass and drawn on its own. A layer 0 active
          // unit is drawn after the other far units; a layer 1 active unit is drawn above the near
          // units.
          if ((units[i].depth > 30) && (i != activeIndex) && (units[i].layer == 0)) {
            units[i].paint(g);
          }
        }
        if ((units[activeIndex].depth > 30) && (units[activeIndex].layer == 0)) {
          units[activeIndex].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        if ((units[activeIndex].depth > 30) && (units[activeIndex].layer == 1)) {
          units[activeIndex].paint(g);
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (Actor.targetBlink) {
          cursorSprite.drawFrame(g, BattleState.anim5Images, BattleState.anim5Frames, BattleState.party[this.targetIndex].x - 3, BattleState.party[this.targetIndex].y - 60);
        }
        drawMarkers(g, BattleState.party[this.targetIndex].x - 20, BattleState.party[this.targetIndex].y - 70);
        break;
      case 8:
        this.sourceIndex = (byte) idleIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        break;
      case 10:
        // The bullet starts at the actor's position, 8 px lower. Here the actor panel is drawn
        // before the units, so units cover it.
        this.actorX = units[this.actorIndex].x;
        this.actorY = (units[this.actorIndex].y + 8);
        drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        // The bullet is drawn in the same depth pass as its actor so that it layers with that
        // actor's depth group. It is drawn only when effectStage is 1.
        if ((units[this.actorIndex].depth > 30) && (this.effectStage == 1)) {
          chargeSprite.drawFrame(g, BattleState.anim1Images, BattleState.anim1Frames, this.actorX, this.actorY);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        if ((units[this.actorIndex].depth <= 30) && (this.effectStage == 1)) {
          chargeSprite.drawFrame(g, BattleState.anim1Images, BattleState.anim1Frames, this.actorX, this.actorY);
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (units[this.actorIndex].getPose() == 7) {
          hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, this.effectX, this.effectY);
        }
        if (this.pressLanded) {
          cursorSprite.drawFrame(g, BattleState.anim5Images, BattleState.anim5Frames, BattleState.party[heroIndex].x - 3, BattleState.party[heroIndex].y - 60);
        }
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        drawSelector(g);
        drawMarkers(g, BattleState.party[heroIndex].x - 20, BattleState.party[heroIndex].y - 70);
        break;
      case 12:
      case 34:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        drawSkillName(g);
        break;
      case 13:
        this.sourceIndex = (byte) idleIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        break;
      case 14:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        break;
      case 15:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        break;
      case 16:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        break;
      case 30:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        // The magic list is paired with spellCursor here, while state 31 pairs the skill list with
        // skillCursor.
        drawItemDetail(g, magicButtonDown, GameData.skillTexts, GameData.skillData, BattleState.party[heroIndex].spells, spellCursor, 2, (byte) 4, 12, true);
        // The shortage popup stays up for 12 painted frames. messageTimer is compared before it is
        // incremented, so the reset runs when it reads 11. The text is drawn only on frames where
        // drawOpeningPanel returns true.
        if (actionFailed == 1) {
          if (drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 45, (BattleState.screenHeight >> 1) - 18, 90, 25, false)) {
            g.setColor(245, 213, 169);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on the screen's
            // middle column. The 90 x 25 panel is centred by the same half-width: screenWidth / 2
            // - 45.
            g.drawString("神不足!!", BattleState.screenWidth >> 1, (BattleState.screenHeight >> 1) - 10, 17);
          }
          if (messageTimer++ > 10) {
            resetOpening();
            actionFailed = 0;
            messageTimer = 0;
          }
        }
        break;
      case 31:
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        drawItemDetail(g, skillButtonDown, GameData.skillTexts, GameData.skillData, BattleState.party[heroIndex].skills, skillCursor, 3, (byte) 3, 0, false);
        if (actionFailed == 1) {
          if (drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 45, (BattleState.screenHeight >> 1) - 18, 90, 25, false)) {
            g.setColor(245, 213, 169);
            // Skill code 2110 shows the money shortage text; every other code shows the 气
            // shortage text.
            if (getSkillCode() == 2110)
              g.drawString("金钱不足", BattleState.screenWidth >> 1, (BattleState.screenHeight >> 1) - 10, 17);
            else {
              g.drawString("气不足!!", BattleState.screenWidth >> 1, (BattleState.screenHeight >> 1) - 10, 17);
            }
          }
          if (messageTimer++ > 10) {
            resetOpening();
            actionFailed = 0;
            messageTimer = 0;
          }
        }
        break;
      case 32:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        drawItemMenu(g);
        break;
      case 33:
      case 45:
        this.sourceIndex = (byte) idleIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        // effectStage picks the overlay. 0 puts the cast sprite on the hero, and 1 puts the
        // effect 5 px right of and 1 px above the hero.
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x + 5, BattleState.party[heroIndex].y - 1);
        }
        break;
      case 37:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (!this.isAnimating) {
          drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        }
        if (phase == 7) {
          drawStealResult(g);
        }
        break;
      case 38:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if ((units[i].getPose() == 7) && (getMenuState() == 38)) {
              hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        // The effect position depends on the skill code and on which depth pass the actor
        // falls in. Code 2001 is offset (+30, +10) when far and (+10, 0) when near. Codes not
        // listed draw no effect.
        if ((units[this.actorIndex].depth > 30) && (this.effectStage == 1)) {
          switch (getSkillCode()) {
          case 2001:
            effectSprite.drawFrameAt(g, units[this.actorIndex].x + 30, units[this.actorIndex].y + 10);
            break;
          case 2100:
            effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
            break;
          case 2200:
            effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
            break;
          default:
            break;
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if ((units[i].getPose() == 7) && (getMenuState() == 38)) {
              hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if ((units[this.actorIndex].depth <= 30) && (this.effectStage == 1)) {
          switch (getSkillCode()) {
          case 2001:
            effectSprite.drawFrameAt(g, units[this.actorIndex].x + 10, units[this.actorIndex].y);
            break;
          case 2100:
            effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
            break;
          case 2200:
            effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
            break;
          default:
            break;
          }
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        break;
      case 39:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].getPose() == 7) {
              // hitSprites is indexed by unit index and has 4 entries, so this holds only while
              // units has at most 4 entries. The same bound applies to groupSprites and attackSprites
              // wherever they are indexed by unit.
              hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if (units[i].getPose() == 7) {
              hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x + 10, BattleState.party[heroIndex].y - 20);
        }
        // effectStage 2 draws at the stored cursor position; 3 draws on the first unit, which
        // requires units to be non-empty.
        if (this.effectStage == 2) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY);
        }
        if (this.effectStage == 3) {
          effectSprite.drawFrameAt(g, units[0].x, units[0].y + 20);
        }
        break;
      case 40:
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        // Only this state checks for an actorIndex of -1 before drawing the actor panel.
        if ((!this.isAnimating) && (this.actorIndex != -1)) {
          drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        // These skill codes put the effect on the target hero; the next checks put it on the
        // actor or on every targeted unit.
        if (((getSkillCode() == 2020) || (getSkillCode() == 2120) || (getSkillCode() == 2121)) && (this.effectStage == 1))
        {
          effectSprite.drawFrameAt(g, BattleState.party[this.targetIndex].x, BattleState.party[this.targetIndex].y + 5);
        }
        if ((getSkillCode() == 2202) && (this.effectStage == 1)) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
        }
        if (((getSkillCode() == 2211) || (getSkillCode() == 2210) || (getSkillCode() == 2111)) && (this.effectStage == 1))
        {
          for (int i = 0; i < units.length; i++) {
            if (units[i].targeted)
              effectSprite.drawFrameAt(g, units[i].x, units[i].y + 5);
          }
        }
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        break;
      case 41:
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if ((!this.isAnimating) && (this.actorIndex != -1)) {
          drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          // Skill power 4 raises the effect 20 px above the target hero.
          if (getSkillPower() == 4)
            effectSprite.drawFrameAt(g, BattleState.party[this.targetIndex].x, BattleState.party[this.targetIndex].y - 20);
          else {
            effectSprite.drawFrameAt(g, BattleState.party[this.targetIndex].x, BattleState.party[this.targetIndex].y);
          }
        }
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        break;
      case 42:
      case 62:
      {
        short skillId = this.chosenItem;
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);

          // battleOver is rewritten on every pass of the hero loop from chosenItem alone. It
          // becomes true only for 6204 to 6206 and false for anything else. With no heroes, it
          // keeps its previous value.
          if ((skillId == 6204) || (skillId == 6205) || (skillId == 6206)) {
            battleOver = true;
          }
          else if ((skillId == 6207) || (skillId == 6208)) {
            battleOver = false;
          }
          else {
            battleOver = false;
          }
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, BattleState.party[this.targetIndex].x, BattleState.party[this.targetIndex].y);
        }
        if ((!this.isAnimating) && (this.actorIndex != -1)) {
          drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        }
        // State 62 shares this drawing but never shows the awaken panel.
        if ((this.awakenShown) && (getMenuState() == 42)) {
          drawAwakenPanel(g);
        }
        break;
      }
      case 43:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
          // groupSprites is indexed by hero index here, so at most 4 heroes can show it. Only heroes
          // with hp above 0 get the overlay.
          if ((this.effectStage == 1) && (BattleState.party[i].hp > 0)) {
            groupSprites[i].drawFrameAt(g, BattleState.party[i].x, BattleState.party[i].y - 10);
          }
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        break;
      case 44:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].getPose() == 7) {
              hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if ((units[this.actorIndex].depth > 30) && (this.effectStage == 1)) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 10);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if (units[i].getPose() == 7) {
              hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if ((units[this.actorIndex].depth <= 30) && (this.effectStage == 1)) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 10);
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 2) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        break;
      case 46:
        this.sourceIndex = (byte) idleIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (this.effectStage == 0) {
          bulletSprite.drawFrame(g, BattleState.anim4Images, BattleState.anim4Frames, this.anchorX, this.anchorY);
        }
        break;
      case 47:
      case 48:
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          // In state 48, this break leaves the whole switch after drawing on the acting unit, so
          // the target-hero draw below runs only for state 47.
          if (getMenuState() == 48) {
            effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
            break;
          }
          effectSprite.drawFrameAt(g, BattleState.party[this.targetIndex].x, BattleState.party[this.targetIndex].y + 5);
        }
        break;
      case 49:
      case 60:
        // Only state 49 draws the actor panel, and it draws it first so units cover it. Hit frames
        // on targeted units appear only in state 60.
        if (getMenuState() == 49) {
          drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if ((getMenuState() == 60) && (units[i].targeted) && (units[i].getPose() == 7))
              hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if ((getMenuState() == 60) && (units[i].targeted) && (units[i].getPose() == 7))
              hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        // The loop bound is inclusive, so counterSlot 0 draws one effect and counterSlot n draws n
        // + 1 effects. effects and labelPositions both have 5 entries, so counterSlot must stay
        // between 0 and 4.
        for (int i = 0; i <= this.counterSlot; i++) {
          if (this.effectStage == 0) {
            effects[i].drawFrame(g, BattleState.anim2Images, BattleState.anim2Frames, this.labelPositions[i][0], this.labelPositions[i][1]);
          }
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, (BattleState.screenWidth >> 1) - 25, (BattleState.screenHeight >> 1) + 25);
        }
        if ((getMenuState() == 49) && (units[this.actorIndex].getPose() == 7)) {
          hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, this.effectX, this.effectY);
        }
        drawSelector(g);
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        break;
      case 50:
        drawTargetPanel(g, units[this.actorIndex].hp, units[this.actorIndex].getMaxHp(), units[this.actorIndex].level);
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        if ((units[this.actorIndex].depth > 30) && (this.effectStage == 2)) {
          timingSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        if ((units[this.actorIndex].depth <= 30) && (this.effectStage == 2)) {
          timingSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (this.effectStage == 1) {
          timingSprite.drawFrame(g, BattleState.anim3Images, BattleState.anim3Frames, BattleState.party[heroIndex].x - 20, BattleState.party[heroIndex].y - 55);
        }
        if (units[this.actorIndex].getPose() == 7) {
          hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[this.actorIndex].x - 5, units[this.actorIndex].y - 10);
        }
        if (this.pressLanded) {
          // The cursor is offset 27 - 15 = 12 px right and 68 px up from the hero.
          cursorSprite.drawFrame(g, BattleState.anim5Images, BattleState.anim5Frames, BattleState.party[heroIndex].x + 27 - 15, BattleState.party[heroIndex].y - 68);
        }
        if (phase == 2) {
          drawSelector(g);
        }
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        break;
      case 51:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getPose() == 7) {
                hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
              }
              if (this.effectStage == 0) {
                groupSprites[i].drawFrameAt(g, units[i].x, units[i].y + 8);
              }
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getPose() == 7) {
                hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
              }
              if (this.effectStage == 0) {
                groupSprites[i].drawFrameAt(g, units[i].x, units[i].y + 8);
              }
            }
          }
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (this.pressLanded) {
          cursorSprite.drawFrameAt(g, BattleState.party[heroIndex].x - 3, BattleState.party[heroIndex].y - 60);
          // This draws only the rightmost third of pressImage. For a 90 px wide image, the source
          // x is 90 - 30 = 60 and the clip width is 30.
          drawImageClipped(g, pressImage, BattleState.party[heroIndex].x - 20, BattleState.party[heroIndex].y - 70, pressImage.getWidth() - pressImage.getWidth() / 3, 0,
              pressImage.getWidth() / 3, pressImage.getHeight());
        }
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        drawSelector(g);
        drawMarkers(g, BattleState.party[heroIndex].x - 20, BattleState.party[heroIndex].y - 70);
        break;
      case 52:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        if (this.effectStage == 0) {
          // In these states the cast sprite follows the active unit rather than the hero.
          castSprite.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y);
        }
        if (this.effectStage == 1) {
          chargeSprite.drawFrame(g, BattleState.anim1Images, BattleState.anim1Frames, BattleState.party[this.targetIndex].x, BattleState.party[this.targetIndex].y + 10);
        }
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        drawSkillName(g);
        break;
      case 53:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
          // Heroes whose action is 13 get no overlay.
          if ((this.effectStage == 1) && (BattleState.party[i].getPose() != 13)) {
            groupSprites[i].drawFrame(g, BattleState.anim1Images, BattleState.anim1Frames, BattleState.party[i].x, BattleState.party[i].y + 10);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        // The cast sprite appears only once the active unit's timer reaches 12.
        if ((units[activeIndex].typeId >= 12) && (this.effectStage == 0)) {
          castSprite.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y);
        }
        drawSkillName(g);
        break;
      case 54:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y);
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y - 5);
        }
        drawSkillName(g);
        break;
      case 55:
      case 57:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        if (this.effectStage == 1) {
          // State 57 uses screen-relative spots, switching position when the active unit's timer
          // reaches 12. State 55 draws on the target hero and uses the flipped variant for command
          // code 3100.
          if (getMenuState() == 57) {
            if (units[activeIndex].typeId >= 12)
              effectSprite.drawFrameAt(g, (BattleState.screenWidth >> 1) + 50, (BattleState.screenHeight >> 1) + 30);
            else {
              effectSprite.drawFrameAt(g, (BattleState.screenWidth >> 1) + 40, (BattleState.screenHeight >> 1) + 70);
            }
          }
          else if (this.commandCode != 3100)
            effectSprite.drawFrameAt(g, BattleState.party[this.targetIndex].x, BattleState.party[this.targetIndex].y + 5);
          else {
            effectSprite.drawFrameFlipped(g, BattleState.party[this.targetIndex].x, BattleState.party[this.targetIndex].y + 5, true, false);
          }
        }
        if ((units[activeIndex].typeId >= 12) && (this.effectStage == 0)) {
          castSprite.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y);
        }
        drawSkillName(g);
        if (getMenuState() == 55) {
        }
        break;
      case 56:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getPose() == 7) {
                hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
              }
              if (this.effectStage == 3) {
                timingSprite.drawFrameAt(g, units[i].x, units[i].y + 10);
              }
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getPose() == 7) {
                hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
              }
              if (this.effectStage == 3) {
                timingSprite.drawFrameAt(g, units[i].x, units[i].y + 10);
              }
            }
          }
        }
        // With effectStage 2, the action sprite is drawn at a fixed screen spot left of centre,
        // between the units and the heroes.
        if (this.effectStage == 2) {
          timingSprite.drawFrameAt(g, (BattleState.screenWidth >> 1) - 50, (BattleState.screenHeight >> 1) + 30);
        }
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        if (this.effectStage == 1) {
          timingSprite.drawFrame(g, BattleState.anim3Images, BattleState.anim3Frames, BattleState.party[heroIndex].x - 20, BattleState.party[heroIndex].y - 55);
        }
        if (this.pressLanded) {
          cursorSprite.drawFrame(g, BattleState.anim5Images, BattleState.anim5Frames, BattleState.party[heroIndex].x + 27 - 15, BattleState.party[heroIndex].y - 68);
        }
        drawSelector(g);
        if (this.awakenShown) {
          drawAwakenPanel(g);
        }
        break;
      case 58:
      {
        // Each results column is 10 px wider than the gauge spacing. For a screenWidth of 240, the
        // gauge spacing is (240 - 4) / 3 = 78 and columnWidth is 88. The digits for slot 2 then
        // start at 50 + 176 = 226, while that slot's top gauge sits at 13 + 156 = 169.
        int columnWidth = 10 + (BattleState.screenWidth - 4) / 3;
        for (int slot = 0; slot < BattleState.party.length; slot++) {
          BattleState.party[slot].paint(g);
        }
        drawStatPanels(g, 50);
        for (int slot = 0; slot < BattleState.party.length; slot++) {
          // BattleState.partyOrder maps a display slot to a hero index. A hero gets a results column only if
          // it is alive, has a status other than -1, has not applied its level and is levelling
          // up. shownStats has 3 rows, so every hero index reached through BattleState.partyOrder must be 0 to 2.
          if ((BattleState.party[BattleState.partyOrder[slot]].hp > 0) && (BattleState.party[BattleState.partyOrder[slot]].status != -1) && (!BattleState.party[BattleState.partyOrder[slot]].levelApplied)
              && (BattleState.party[BattleState.partyOrder[slot]].levelingUp)) {
            if (BattleState.party[BattleState.partyOrder[slot]].levelUpStep == 0) {
              // The number is pushed right by 5 px for each digit of the hero's exp: exp 1234 has
              // 4 digits, so it moves 20 px. Its y is offset by resultsOffset, which starts at -300,
              // so this row begins 300 px above the resting position it has when resultsOffset is 0.
              GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[slot]][2], 50 + columnWidth * slot + GameMenu.digitCount(BattleState.party[BattleState.partyOrder[slot]].getExp()) * 5,
                  BattleState.screenHeight - 278 + 85 + this.resultsOffset);
              BattleState.party[BattleState.partyOrder[slot]].bodySprite
                  .drawFrameAt(g, 60 + columnWidth * slot + GameMenu.digitCount(BattleState.party[BattleState.partyOrder[slot]].getExp()) * 5,
                  BattleState.screenHeight - 275 + 85 + this.resultsOffset);
              BattleState.party[BattleState.partyOrder[slot]].effectSprite.drawFrame(g, BattleState.anim18Images, BattleState.anim18Frames, 13 + (BattleState.screenWidth - 4) / 3 * slot, 12);
              BattleState.party[BattleState.partyOrder[slot]].labelSprite
                  .drawFrame(g, BattleState.anim18Images, BattleState.anim18Frames, 52 + (BattleState.screenWidth - 4) / 3 * slot, BattleState.screenHeight - 215 + 7);
            }
            if (BattleState.party[BattleState.partyOrder[slot]].levelUpStep == 1) {
              GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[slot]][3], 32 + columnWidth * slot, 67);
              BattleState.party[BattleState.partyOrder[slot]].bodySprite.drawFrameAt(g, 42 + columnWidth * slot, 72);
              BattleState.party[BattleState.partyOrder[slot]].effectSprite.drawFrame(g, BattleState.anim18Images, BattleState.anim18Frames, 13 + (BattleState.screenWidth - 4) / 3 * slot, 12);
              BattleState.party[BattleState.partyOrder[slot]].labelSprite
                  .drawFrame(g, BattleState.anim18Images, BattleState.anim18Frames, 52 + (BattleState.screenWidth - 4) / 3 * slot, BattleState.screenHeight - 215 + 7);
            }
            if (BattleState.party[BattleState.partyOrder[slot]].levelUpStep == 2) {
              GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[slot]][4], 29 + columnWidth * slot, 82);
              BattleState.party[BattleState.partyOrder[slot]].bodySprite.drawFrameAt(g, 39 + columnWidth * slot, 87);
              BattleState.party[BattleState.partyOrder[slot]].effectSprite.drawFrame(g, BattleState.anim18Images, BattleState.anim18Frames, 13 + (BattleState.screenWidth - 4) / 3 * slot, 12);
              BattleState.party[BattleState.partyOrder[slot]].labelSprite
                  .drawFrame(g, BattleState.anim18Images, BattleState.anim18Frames, 52 + (BattleState.screenWidth - 4) / 3 * slot, BattleState.screenHeight - 215 + 7);
            }
            if (BattleState.party[BattleState.partyOrder[slot]].levelUpStep == 3) {
              // levelUpStep 3 draws shownStats column 1 and shifts it by that value's own digit count,
              // not by exp. Steps 1 and 2 use fixed y positions near the top of the screen.
              GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[slot]][1], 50 + columnWidth * slot + GameMenu.digitCount(this.shownStats[BattleState.partyOrder[slot]][1]) * 5,
                  BattleState.screenHeight - 116 + 30);
              BattleState.party[BattleState.partyOrder[slot]].bodySprite.drawFrameAt(g, 70 + columnWidth * slot, BattleState.screenHeight - 106 + 30);
              BattleState.party[BattleState.partyOrder[slot]].effectSprite.drawFrame(g, BattleState.anim18Images, BattleState.anim18Frames, 13 + (BattleState.screenWidth - 4) / 3 * slot, 12);
              BattleState.party[BattleState.partyOrder[slot]].labelSprite
                  .drawFrame(g, BattleState.anim18Images, BattleState.anim18Frames, 52 + (BattleState.screenWidth - 4) / 3 * slot, BattleState.screenHeight - 215 + 7);
            }
          }
        }
        // While BattleState.battlePhase is 8, the results state advances the stage from inside paint. The
        // results screen therefore moves on once per painted frame, not on a separate tick.
        if (BattleState.battlePhase == 8) {
          updateStage();
        }
        break;
      }
      case 59:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getPose() == 7) {
                hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
              }
              // attackSprites is indexed by unit and drawn only on targeted units when effectStage
              // is 4.
              if (this.effectStage == 4) {
                attackSprites[i].drawFrameAt(g, units[i].x, units[i].y);
              }
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getPose() == 7) {
                hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
              }
              if (this.effectStage == 4) {
                attackSprites[i].drawFrameAt(g, units[i].x, units[i].y);
              }
            }
          }
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x + 40, BattleState.party[heroIndex].y + 30);
        }
        if (this.effectStage == 2) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y - 10);
        }
        if (this.effectStage == 3) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY);
        }
        break;
      case 63:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].getPose() == 7) {
              hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if (units[i].getPose() == 7) {
              hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x - 10, BattleState.party[heroIndex].y - 20);
        }
        if (this.effectStage == 2) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY);
        }
        if (this.effectStage == 3) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y);
        }
        break;
      case 64:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        // The hit frame for the actor is drawn in the actor's own depth pass, so nearer units can
        // cover it.
        if ((units[this.actorIndex].depth > 30) && (units[this.actorIndex].getPose() == 7)) {
          hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[this.actorIndex].x - 5, units[this.actorIndex].y - 10);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
          }
        }
        if ((units[this.actorIndex].depth <= 30) && (units[this.actorIndex].getPose() == 7)) {
          hitSprite.drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[this.actorIndex].x - 5, units[this.actorIndex].y - 10);
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x + 40, BattleState.party[heroIndex].y + 30);
        }
        if (this.effectStage == 2) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y - 10);
        }
        if (this.effectStage == 3) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY - 10);
        }
        if (this.effectStage == 4) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y);
        }
        break;
      case 65:
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if ((units[i].targeted) && (units[i].getPose() == 7)) {
              hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth <= 30) {
            units[i].paint(g);
            if ((units[i].targeted) && (units[i].getPose() == 7)) {
              hitSprites[i].drawFrame(g, BattleState.anim0Images, BattleState.anim0Frames, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if (this.effectStage == 0) {
          castSprite.drawFrameAt(g, BattleState.party[heroIndex].x, BattleState.party[heroIndex].y);
        }
        if (this.effectStage == 1) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x - 10, BattleState.party[heroIndex].y - 10);
        }
        if (this.effectStage == 2) {
          effectSprite.drawFrameAt(g, BattleState.party[heroIndex].x - 20, BattleState.party[heroIndex].y - 10);
        }
        if (this.effectStage == 3) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY);
        }
        if (this.effectStage == 4) {
          // effectStage 4 anchors the effect to the first unit, offset 30 px left and 10 px down,
          // so units must be non-empty.
          effectSprite.drawFrameAt(g, units[0].x - 30, units[0].y + 10);
        }
        break;
      default:
        break;
      }
      // The bars are drawn after the state switch so they overlay whatever the state drew.
      drawPartyPanel(g);
      drawBottomBar(g);
      // Hero HUDs and buff icons are drawn only while BattleState.battlePhase is below 6.
      if (BattleState.battlePhase < 6) {
        for (int i = 0; i < BattleState.party.length; i++) {
          BattleState.party[i].drawHud(g, BattleState.party[i].facing);
          BattleState.party[i].drawBuffs(g, BattleState.party[i].facing);
        }
      }
      return;
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      return;
    }
  }

  private void drawPartyPanel(Graphics graphics)
  {
    int by = BattleState.screenHeight - 60;
    int hy = BattleState.screenHeight - 60;
    int hpY = BattleState.screenHeight - 49;
    int mpY = BattleState.screenHeight - 32;
    int energyY = BattleState.screenHeight - 15;
    graphics.setColor(255, 219, 140);
    // Outer band runs from hy - 5 to hy + 57 and the inner fill from hy - 2 to hy + 53, leaving a
    // 3 px rim on top and 4 px below.
    graphics.fillRect(0, hy - 5, BattleState.screenWidth, 62);
    graphics.setColor(77, 58, 49);
    graphics.fillRect(0, hy - 2, BattleState.screenWidth, 55);
    for (short slot = 0; slot < BattleState.party.length; slot = (short)(slot + 1))
    {
      graphics.drawImage(BattleState.portraitFrame, 2 + slot * BattleState.portraitFrame.getWidth(), by - 3, 0);
      // The badge source x steps 34 px per type while the clip width is a third of the strip.
      RandomUtil.drawRegion(graphics, heroBadges, BattleState.party[BattleState.partyOrder[slot]].typeId * 34, 0, heroBadges.getWidth() / 3, heroBadges.getHeight(), 8 + slot * BattleState.portraitFrame.getWidth(), by + 5, 0);
    }
    for (int i = 0; i < BattleState.party.length; i++)
    {
      int x = columnX[i];
      short hp = BattleState.party[BattleState.partyOrder[i]].hp;
      int maxHp = BattleState.party[BattleState.partyOrder[i]].getMaxHp();
      short mp = BattleState.party[BattleState.partyOrder[i]].mp;
      int maxMp = BattleState.party[BattleState.partyOrder[i]].getMaxMp();
      short energy = BattleState.party[BattleState.partyOrder[i]].energy;
      int maxEnergy = BattleState.party[BattleState.partyOrder[i]].getMaxEnergy();
      // Multiply before dividing so integer math keeps the fraction: a 48 px bar at 30 of 60 gives
      // 48*30/60 = 24, while 30/60*48 would give 0.
      int hpWidth = hpBarImage.getWidth() * hp / maxHp;
      int mpWidth = mpBarImage.getWidth() * mp / maxMp;
      int energyWidth = apBarImage.getWidth() * energy / maxEnergy;
      RandomUtil.drawRegion(graphics, hpBarImage, 0, 0, hpWidth, 3, x + 12, hpY, 0);
      RandomUtil.drawRegion(graphics, mpBarImage, 0, 0, mpWidth, 3, x + 12, mpY, 0);
      RandomUtil.drawRegion(graphics, apBarImage, 0, 0, energyWidth, 3, x + 12, energyY, 0);
      // Current values end at x + 70, where the separator glyph is drawn below, so they grow
      // leftward away from it.
      drawNumber(graphics, hp, x + 15 - 40 + 55, hpY - 6);
      // The max value's right edge moves 4 px per digit, the digits' advance, so it starts just
      // past the separator; for x = 32 and a max of 250, drawNumber starts at 32+37+12 = 81.
      drawNumber(graphics, maxHp, x + 15 - 40 + 55 + 7 + (digitCount(maxHp) * 4), hpY - 6);
      RandomUtil.drawRegion(graphics, numberImage, 50, 0, 5, 7, x + 15 - 40 + 55, hpY - 6, 0);
      drawNumber(graphics, mp, x + 15 - 40 + 55, mpY - 6);
      drawNumber(graphics, maxMp, x + 15 - 40 + 55 + 7 + (digitCount(maxMp) * 4), mpY - 6);
      RandomUtil.drawRegion(graphics, numberImage, 50, 0, 5, 7, x + 15 - 40 + 55, mpY - 6, 0);
      drawNumber(graphics, energy, x + 15 - 40 + 55, energyY - 6);
      drawNumber(graphics, maxEnergy, x + 15 - 40 + 55 + 7 + (digitCount(maxEnergy) * 4), energyY - 6);
      RandomUtil.drawRegion(graphics, numberImage, 50, 0, 5, 7, x + 15 - 40 + 55, energyY - 6, 0);
    }
    for (int i = 0; i < BattleState.party.length; i++)
    {
      // Indexes party directly, not through partyOrder, and only members in state 2 or 4 draw the
      // banner.
      if ((BattleState.party[i].getPose() != 2) && (BattleState.party[i].getPose() != 4))
        continue;
      switch (bannerSlot)
      {
      case 0:
        if (BattleState.party.length < 2) {
          graphics.drawImage(bannerImage, 3, 178, 0);
          break;
        }
        graphics.drawImage(bannerImage, 78, 178, 0);
        break;
      case 1:
        graphics.drawImage(bannerImage, 3, 178, 0);
        break;
      case 2:
        graphics.drawImage(bannerImage, 158, 178, 0);
      }
    }
  }

  private void drawElementPanel(Graphics graphics, int x, int y)
  {
    // Each hero type gets the upper arrow for one enemy element and the lower arrow for another;
    // the third element shows no arrow.
    switch (BattleState.party[heroIndex].typeId)
    {
    case 0:
      graphics.drawImage(elementPanel0, x, y, 0);
      if (units[actorIndex].getElement() == 2)
        RandomUtil.drawRegion(0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage, 0, 0);
      if (units[actorIndex].getElement() != 0)
        break;
      RandomUtil.drawRegion(14, 0, 14, 28, x + 10, y + 10, graphics, arrowImage, 0, 0);
      break;
    case 1:
      graphics.drawImage(elementPanel1, x, y, 0);
      if (units[actorIndex].getElement() == 1)
        RandomUtil.drawRegion(0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage, 0, 0);
      if (units[actorIndex].getElement() != 2)
        break;
      RandomUtil.drawRegion(14, 0, 14, 28, x + 10, y + 10, graphics, arrowImage, 0, 0);
      break;
    case 2:
      graphics.drawImage(elementPanel2, x, y, 0);
      if (units[actorIndex].getElement() == 0)
        RandomUtil.drawRegion(0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage, 0, 0);
      if (units[actorIndex].getElement() != 1)
        break;
      RandomUtil.drawRegion(14, 0, 14, 28, x + 10, y + 10, graphics, arrowImage, 0, 0);
    }
  }

  private void drawTargetPanel(Graphics graphics, int currentHp, int maxHp, int level)
  {
    int statusX = units[actorIndex].x - 20;
    int statusY;
    // Unit types 13 and 16 get their panel 20 px higher; the buff row below uses the same offset
    // (128 against 108) so it stays 18 px above the panel.
    if ((units[actorIndex].typeId == 13) || (units[actorIndex].typeId == 16))
      statusY = units[actorIndex].y - 110;
    else
      statusY = units[actorIndex].y - 90;
    int hpw = enemyBarImage.getWidth() * currentHp / maxHp;
    // This element-to-frame mapping differs from drawElementPanel's; elements outside 0..2 draw no
    // frame.
    switch (units[actorIndex].getElement())
    {
    case 0:
      graphics.drawImage(elementPanel1, statusX, statusY, 0);
      break;
    case 1:
      graphics.drawImage(elementPanel0, statusX, statusY, 0);
      break;
    case 2:
      graphics.drawImage(elementPanel2, statusX, statusY, 0);
    }
    // values from 1000 up are shown as a row of placeholder glyphs
    if (currentHp >= 1000)
    {
      // numberImage is cut into 13 equal frames and frame 12 is repeated; three go on each side of
      // the separator drawn at statusX + 37.
      RandomUtil.drawRegion(graphics, numberImage, numberImage.getWidth() / 13 * 12, 0, numberImage.getWidth() / 13, 7, statusX + 22, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, numberImage, numberImage.getWidth() / 13 * 12, 0, numberImage.getWidth() / 13, 7, statusX + 27, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, numberImage, numberImage.getWidth() / 13 * 12, 0, numberImage.getWidth() / 13, 7, statusX + 32, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, numberImage, numberImage.getWidth() / 13 * 12, 0, numberImage.getWidth() / 13, 7, statusX + 42, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, numberImage, numberImage.getWidth() / 13 * 12, 0, numberImage.getWidth() / 13, 7, statusX + 47, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, numberImage, numberImage.getWidth() / 13 * 12, 0, numberImage.getWidth() / 13, 7, statusX + 52, statusY + 8, 0);
    }
    else
    {
      drawNumber(graphics, currentHp, statusX + 37, statusY + 8);
      // Steps 4 px per digit, the same advance drawNumber uses; a max of 250 starts at statusX +
      // 37 + 6 + 12 = 55.
      drawNumber(graphics, maxHp, statusX + 37 + 6 + (digitCount(maxHp) << 2), statusY + 8);
    }
    RandomUtil.drawRegion(graphics, numberImage, 50, 0, 5, 7, statusX + 37, statusY + 8, 0);
    drawNumber(graphics, level, statusX + 5, statusY + 14);
    graphics.setColor(-1);
    graphics.fillRect(statusX + 4, statusY + 22, 48, 5);
    RandomUtil.drawRegion(graphics, enemyBarImage, 0, 0, hpw, 3, statusX + 5, statusY + 23, 0);
    for (int i = 0; i < units[actorIndex].statusTurns.length; i++)
    {
      if (units[actorIndex].statusTurns[i] == 0)
        continue;
      Actor unit = units[actorIndex];
      int bx = unit.x - buffImage.getWidth() / 17;
      int by = 0;
      if ((unit.typeId == 13) || (unit.typeId == 16))
        by = unit.y - 128;
      else
        by = unit.y - 108;
      // buffImage is a strip of 17 equal frames, so iconIndex must stay in 0..16.
      int bw = buffImage.getWidth() / 17;
      int bh = buffImage.getHeight();
      // The slot loop does not depend on i, so every slot is redrawn once per active effect.
      for (int slot = 0; slot < unit.statusSlots.length; slot++)
      {
        if ((unit.statusSlots[slot] != -1) && (unit.statusVisible) && (unit.statusTurns[unit.statusSlots[slot]] != 0))
        {
          int index = unit.statusSlots[slot];
          // maps a status effect to its frame in the buff strip
          int iconIndex = 0;
          // Effects not listed, such as 12, 13 and 15, keep iconIndex 0 and share the frame of 20
          // and 27.
          switch (index)
          {
          case 0:
          case 16:
          case 25:
            iconIndex = 4;
            break;
          case 1:
          case 17:
            iconIndex = 5;
            break;
          case 2:
          case 18:
            iconIndex = 6;
            break;
          case 3:
          case 19:
            iconIndex = 7;
            break;
          case 4:
            iconIndex = 8;
            break;
          case 5:
            iconIndex = 9;
            break;
          case 6:
            iconIndex = 10;
            break;
          case 7:
            iconIndex = 11;
            break;
          case 8:
            iconIndex = 12;
            break;
          case 9:
            iconIndex = 13;
            break;
          case 10:
            iconIndex = 14;
            break;
          case 11:
            iconIndex = 15;
            break;
          case 14:
            iconIndex = 16;
            break;
          case 20:
          case 27:
            iconIndex = 0;
            break;
          case 21:
            iconIndex = 1;
            break;
          case 22:
            iconIndex = 2;
            break;
          case 23:
            iconIndex = 3;
            break;
          case 28:
            iconIndex = 2;
          }
          RandomUtil.drawRegion(bw * iconIndex, 0, bw, bh, bx + slot * bw, by, graphics, buffImage, 0, 0);
        }
        // Expired effects free their slot after the draw; this only runs while the outer loop
        // finds an active effect.
        if ((unit.statusSlots[slot] != -1) && (unit.statusTurns[unit.statusSlots[slot]] == 0))
          unit.statusSlots[slot] = -1;
      }
    }
  }

  // Draws the digits of value from right to left, the last digit ending at startX.
  private static void drawNumber(Graphics graphics, int value, int startX, int y)
  {
    // Negative values draw nothing; zero needs its own branch because the loop below never runs
    // for it.
    if (value < 0)
      return;
    if (value == 0)
    {
      RandomUtil.drawRegion(graphics, numberImage, 0, 0, 5, 7, startX - 5, y, 0);
      return;
    }
    while (value > 0)
    {
      // Digit d comes from x = 5*d in numberImage; glyphs are 5 px wide but advance only 4, so
      // neighbours overlap by 1 px.
      RandomUtil.drawRegion(graphics, numberImage, 5 * (value % 10), 0, 5, 7, startX - 5, y, 0);
      value /= 10;
      startX -= 4;
    }
  }

  private static int digitCount(int value)
  {
    // Negative values count as zero digits, so callers add no offset for them.
    if (value < 0)
      return 0;
    if (value < 10)
      return 1;
    if (value < 100)
      return 2;
    if (value < 1000)
      return 3;
    if (value < 10000)
      return 4;
    if (value < 100000)
      return 5;
    return 1;
  }

  public final void reinitBattle()
  {
    heroIndex = -1;
    actorIndex = -1;
    targetIndex = -1;
    panTimer = 0;
    lastMenuKey = 0;
    rewardPage = 0;
    // The press cursor is drawn from the start of a strike, before a press sets it again
    cursorSprite.setAnimType((byte) 5);
    BattleState.stepCounter = 0;
    if (BattleState.areaIndex >= 0)
    {
      BattleState.area.enemyIds = new byte[BattleState.area.getEnemyCount()];
      // Each enemy is drawn independently from the area's pool, so the same id can appear more
      // than once.
      for (byte b = 0; b < BattleState.area.enemyIds.length; b = (byte)(b + 1))
        BattleState.area.enemyIds[b] = (byte)BattleState.area.enemyPool[RandomUtil.range(0, (short)(BattleState.area.enemyPool.length - 1))];
    }
  }

  public final void rollLoot()
  {
    loot = null;
    for (short u = 0; u < units.length; u = (short)(u + 1))
    {
      // Rows of enemyStats are addressed by type - 3, so unit types must be 3 or more.
      short value = enemyStats[units[u].typeId - 3][0];
      short row = 0;
      for (short r = 0; r < enemyStats.length; r = (short)(r + 1))
        if (value == enemyStats[r][0])
          row = r;
      // A single unit whose matching row has -1 in column 14 cancels the whole roll and leaves
      // no loot.
      if (enemyStats[row][14] == -1)
        return;
    }
    // row 0 holds the money; further rows hold an item id and its count
    loot = new short[1][2];
    for (short u = 0; u < units.length; u = (short)(u + 1))
    {
      // Column 14 is a 1-based row number into dropTable.
      int dataRow = enemyStats[units[u].typeId - 3][14] - 1;
      // Columns 1 and 2 of dropTable bound each unit's money roll; row 0 sums all units.
      loot[0][1] += (short)RandomUtil.range(dropTable[dataRow][1], dropTable[dataRow][2]);
    }
    for (short u = 0; u < units.length; u = (short)(u + 1))
    {
      int dataRow = enemyStats[units[u].typeId - 3][14] - 1;
      // From column 3 on, dropTable holds pairs of item id and percent chance; a chance of 25
      // passes only when next(100) is below 25.
      for (short col = 3; col < dropTable[dataRow].length; col = (short)(col + 2))
      {
        if ((dropTable[dataRow][col] == -1) || (dropTable[dataRow][(col + 1)] == -1) || (RandomUtil.next(100) >= dropTable[dataRow][(col + 1)]))
          continue;
        short slotIndex = dropTable[dataRow][col];
        boolean found = false;
        // A repeated item id raises the existing count instead of adding a row. Row 0 is the
        // money.
        for (short i = 1; i < this.loot.length; i = (short)(i + 1))
        {
          if (this.loot[i][0] != slotIndex)
            continue;
          this.loot[i][1]++;
          found = true;
          break;
        }
        if (!found)
        {
          short[] slotEntry = { slotIndex, 1 };
          this.loot = RandomUtil.insertRow(this.loot, (short)this.loot.length, slotEntry);
        }
      }
    }
  }

  public final void applyLoot()
  {
    if (loot == null)
      return;
    // For 40 rolled money at a reward rate of 2, 80 is added before clamping to 0..maxMoney.
    int result = GameData.money + loot[0][1] * BattleState.area.getRewardRate();
    GameData.money = result;
    if (result > GameData.maxMoney)
      GameData.money = GameData.maxMoney;
    if (GameData.money < 0)
      GameData.money = 0;
    // Starts at 1 because row 0 is the money row, not an item.
    for (int i = 1; i < loot.length; i++)
      if (loot[i][1] > 0)
        GameData.getInstance().addItem(loot[i][0], loot[i][1]);
  }

  public static boolean panCamera(int delta, int rate)
  {
    // A delta of zero counts as a backward step.
    if (delta > 0)
      BattleState.stepCounter++;
    else
      BattleState.stepCounter--;
    panTimer++;
    // Only the first three party members and first four units are advanced.
    switch (BattleState.party.length)
    {
    case 1:
      // Integer division: a delta smaller than rate steps by 0, and a rate of 0 throws.
      BattleState.party[0].tick(delta / rate);
      break;
    case 2:
      BattleState.party[0].tick(delta / rate);
      BattleState.party[1].tick(delta / rate);
      break;
    case 3:
      BattleState.party[0].tick(delta / rate);
      BattleState.party[1].tick(delta / rate);
      BattleState.party[2].tick(delta / rate);
    }
    switch (units.length)
    {
    case 1:
      units[0].tick(delta / rate);
      break;
    case 2:
      units[0].tick(delta / rate);
      units[1].tick(delta / rate);
      break;
    case 3:
      units[2].tick(delta / rate);
      units[0].tick(delta / rate);
      units[1].tick(delta / rate);
      break;
    case 4:
      units[2].tick(delta / rate);
      units[0].tick(delta / rate);
      units[1].tick(delta / rate);
      units[3].tick(delta / rate);
    }
    // Pinning at rate keeps this returning true on every later call until panTimer is reset,
    // as reinitBattle does.
    if (panTimer >= rate)
    {
      panTimer = rate;
      return true;
    }
    return false;
  }

  public static void setMenuState(byte newState)
  {
    menuState = newState;
    switch (menuState)
    {
    case 1:
      resetState();
      break;
    case 2:
      // timeBase is read before the loop because the loop sets turnOrder[0].turnDelay to zero; here
      // heroes in state 13 keep their time.
      timeBase = turnOrder[0].turnDelay;
      for (short s = 0; s < turnOrder.length; s = (short)(s + 1))
        if (turnOrder[s].getPose() != 13)
          turnOrder[s].turnDelay -= timeBase;
      headerType = BattleState.party[heroIndex].typeId;
      spellCursor = 0;
      skillCursor = 0;
      itemCursor = 0;
      break;
    case 3:
      timeBase = turnOrder[0].turnDelay;
      for (short i = 0; i < turnOrder.length; i = (short)(i + 1))
        turnOrder[i].turnDelay -= timeBase;
      headerType = units[activeIndex].typeId;
      // Faster units wait less: speed 30 adds 70 to the next turn time.
      units[activeIndex].turnDelay += 100 - units[activeIndex].getSpeed();
      // Reorders turnOrder after the rebase, so turnOrder[0] holds the lowest remaining time for the
      // next rebase.
      bringLowestToFront(turnOrder);
      delay = 12;
      animTimer = 12;
      animStep = 1;
      break;
    case 6:
      hitSprite.setAnimType((byte)0);
      break;
    case 10:
      chargeSprite.setAnimType((byte)1);
      break;
    case 22:
    case 36:
    case 38:
    case 44:
    case 64:
      hitSprite.setAnimType((byte)0);
      break;
    case 39:
    case 56:
    case 59:
    case 60:
    case 65:
      for (int i = 0; i < units.length; i++)
      {
        hitSprites[i] = new SpriteAnimator();
        // Only state 59 also rebuilds attackSprites.
        if (menuState == 59)
          attackSprites[i] = new SpriteAnimator();
      }
      break;
    case 43:
      for (int i = 0; i < BattleState.party.length; i++)
        groupSprites[i] = new SpriteAnimator();
      break;
    case 46:
      bulletSprite.setAnimType((byte)4);
      break;
    case 14:
    case 29:
      timeBase = turnOrder[0].turnDelay;
      for (short s = 0; s < turnOrder.length; s = (short)(s + 1))
        turnOrder[s].turnDelay -= timeBase;
      headerType = BattleState.party[heroIndex].typeId;
      BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
      bringLowestToFront(turnOrder);
      animTimer = 12;
      delay = 12;
      animStep = 1;
      break;
    case 51:
    case 53:
      // Rebuilds all four entries of both arrays, whatever the party or unit count.
      for (int i = 0; i < groupSprites.length; i++)
      {
        groupSprites[i] = new SpriteAnimator();
        hitSprites[i] = new SpriteAnimator();
      }
    }
  }

  public static byte getMenuState() {
    return menuState;
  }
  private static Image selectorImage = null;
  public static Image targetImage = null;
  public static Image selectImage = null;
  public static Image elementPanel2 = null;
  public static Image elementPanel0 = null;
  public static Image mpBarImage = null;
  public static Image apBarImage = null;

  private byte bannerSlot = 0;

  public static int cellWidth = 116;

  private static int timeBase = 0;

  private static short lastMenuKey = 0;

  /**
   * enemyStats rows are indexed by typeId - 3, so typeId must be 3..17.
   * The table has 15 rows of 22 columns. applyStatusEffect reads row kind - 3, column 17.
   */
  public static short[][] enemyStats = GameData.enemyStats;

  public static short[][] dropTable = GameData.dropTable;



    /**
     * Runs the end-of-battle experience tally while menuState is 58 and the tally is running.
     * Phases 0 to 4 count experience up, then show level, attack, defence and next-level steps for
     * each fighter that levels up.
     */
    public final void updateExpTally()
    {
        switch (menuState) {
        case 58:

            if (running)
            {
                switch (phase)
                {
                    case 0:


                        // Defeated fighters are marked done at once, so they never hold up the
                        // finish check below.
                        for (int index = 0; index < BattleState.party.length; index++) if (BattleState.party[index].hp <= 0) BattleState.party[index].status = 0;

                        for (int index = 0; index < BattleState.party.length; index++)
                        {
                            // Experience counters move only while running and once resultsOffset is
                            // exactly 0. Because resultsOffset starts at -300, nothing moves until it
                            // is brought to 0.
                            if ((resultsOffset == 0) && (running) && (BattleState.party[index].hp > 0))
                            {
                                // A target below 10 is reached in a single frame, because a tenth
                                // of it would truncate to 0 and the counter would never move. A
                                // larger target takes about ten frames: for example, a target of
                                // 250 advances by 25 each frame.
                                if (targetStats[index][0] < 10) shownStats[index][0] += targetStats[index][0];
                                else shownStats[index][0] += targetStats[index][0] / 10;

                                // The counter is clamped to the target, and the final value is
                                // committed as the fighter's experience.
                                if (shownStats[index][0] >= targetStats[index][0])
                                {
                                    shownStats[index][0] = targetStats[index][0];
                                    BattleState.party[index].setExp(targetStats[index][0]);
                                }


                                // targetStats[index][1] is the experience needed for the next level.
                                // Reaching it marks the fighter for the level-up sequence.
                                if (shownStats[index][0] >= targetStats[index][1]) BattleState.party[index].levelingUp = true;

                            }
                        }

                        // Only one to three fighters are handled. targetStats and shownStats have three
                        // rows, so a fourth fighter would make the loop above throw
                        // ArrayIndexOutOfBoundsException.
                        switch (BattleState.party.length)
                        {
                            case 1:
                                if (BattleState.party[0].hp > 0)
                                {
                                    if (shownStats[0][0] >= targetStats[0][0])
                                    {
                                        shownStats[0][0] = targetStats[0][0];
                                        BattleState.party[0].status = 0;
                                    }
                                }
                                break;
                            case 2:

                                if (BattleState.party[0].hp > 0)
                                {
                                    if (shownStats[0][0] >= targetStats[0][0])
                                    {
                                        shownStats[0][0] = targetStats[0][0];
                                        BattleState.party[0].status = 0;
                                    }
                                }

                                if (BattleState.party[1].hp > 0)
                                {
                                    if (shownStats[1][0] >= targetStats[1][0])
                                    {
                                        shownStats[1][0] = targetStats[1][0];
                                        BattleState.party[1].status = 0;
                                    }
                                }
                                break;
                            case 3:

                                if (BattleState.party[0].hp > 0)
                                {
                                    if (shownStats[0][0] >= targetStats[0][0])
                                    {
                                        shownStats[0][0] = targetStats[0][0];
                                        BattleState.party[0].status = 0;
                                    }
                                }

                                if (BattleState.party[1].hp > 0)
                                {
                                    if (shownStats[1][0] >= targetStats[1][0])
                                    {
                                        shownStats[1][0] = targetStats[1][0];
                                        BattleState.party[1].status = 0;
                                    }
                                }

                                if (BattleState.party[2].hp > 0)
                                {
                                    if (shownStats[2][0] >= targetStats[2][0])
                                    {
                                        shownStats[2][0] = targetStats[2][0];
                                        BattleState.party[2].status = 0;
                                    }
                                }
                                break;
                        }


                        // Every fighter is done and none is levelling, so the tally is closed and
                        // control passes to game state 10. Setting status to -1 also keeps the
                        // switch at the end of this phase from moving to phase 1.
                        if (BattleState.party.length == 3)
                        {
                            if ((BattleState.party[0].status == 0) && (BattleState.party[1].status == 0) && (BattleState.party[2].status == 0) && (!BattleState.party[0].levelingUp) && (!BattleState.party[1].levelingUp) && (!BattleState.party[2].levelingUp))
                            {
                                BattleState.party[0].status = -1;
                                BattleState.party[1].status = -1;
                                BattleState.party[2].status = -1;

                                if (BattleState.party[0].hp > 0) BattleState.party[0].setExp(targetStats[0][0]);
                                if (BattleState.party[1].hp > 0) BattleState.party[1].setExp(targetStats[1][0]);
                                if (BattleState.party[2].hp > 0) BattleState.party[2].setExp(targetStats[2][0]);

                                effectStage = -1;
                                phase = 0;
                                running = false;
                                BattleState.battlePhase = 10;
                            }
                        }

                        if (BattleState.party.length == 2)
                        {
                            if ((BattleState.party[0].status == 0) && (BattleState.party[1].status == 0) && (!BattleState.party[0].levelingUp) && (!BattleState.party[1].levelingUp))
                            {
                                BattleState.party[0].status = -1;
                                BattleState.party[1].status = -1;

                                if (BattleState.party[0].hp > 0) BattleState.party[0].setExp(targetStats[0][0]);
                                if (BattleState.party[1].hp > 0) BattleState.party[1].setExp(targetStats[1][0]);

                                effectStage = -1;
                                phase = 0;
                                running = false;
                                BattleState.battlePhase = 10;
                            }
                        }

                        if (BattleState.party.length == 1)
                        {
                            if ((BattleState.party[0].status == 0) && (!BattleState.party[0].levelingUp))
                            {
                                BattleState.party[0].status = -1;

                                if (BattleState.party[0].hp > 0) BattleState.party[0].setExp(targetStats[0][0]);

                                effectStage = -1;
                                phase = 0;
                                running = false;
                                BattleState.battlePhase = 10;
                            }
                        }



                        // Starts the level-up animations for each living fighter that crossed its
                        // threshold and is not closed. startedCount counts these starts and is
                        // compared with finishedCount in phase 4.
                        for (int index = 0; index < BattleState.party.length; index++)
                        {
                            if ((BattleState.party[index].hp > 0) && (BattleState.party[index].status != -1))
                            {
                                if (BattleState.party[index].levelingUp)
                                {
                                    // levelUpStep is 0 from the first frame of a level on, so a
                                    // fighter whose count ends before the others' is counted and
                                    // raised once, not on every frame that phase 0 goes on.
                                    if (BattleState.party[index].levelUpStep != 0)
                                    {
                                        startedCount = (byte)(startedCount + 1);

                                        if (!BattleState.party[index].levelApplied)
                                        {
                                            // The levelApplied check keeps a fighter that already
                                            // finished its level-up from being raised again when phase
                                            // 0 runs for another fighter.
                                            BattleState.party[index].setLevel((short)(BattleState.party[index].getLevel() + 1));
                                            BattleState.party[index].setExp(targetStats[index][0]);
                                        }
                                    }

                                    shownStats[index][2] = BattleState.party[index].getLevel();

                                    BattleState.party[index].bodySprite.setAnimType((byte)5);
                                    BattleState.party[index].bodySprite.setAction((short)0);

                                    BattleState.party[index].effectSprite.setAnimType((byte)18);
                                    BattleState.party[index].effectSprite.setAction((short)0);

                                    BattleState.party[index].labelSprite.setAnimType((byte)19);
                                    BattleState.party[index].labelSprite.setAction((short)1);

                                    BattleState.party[index].levelUpStep = 0;
                                }
                            }
                        }



                        // Moves to phase 1 only while no fighter has been closed with status -1.
                        // The target experience is committed first.
                        switch (BattleState.party.length)
                        {
                        case 1:
                            if (BattleState.party[0].status != -1)
                            {
                                if (BattleState.party[0].hp > 0) BattleState.party[0].setExp(targetStats[0][0]);
                                phase = 1;
                            }

                            break;
                        case 2:
                            if ((BattleState.party[0].status != -1) && (BattleState.party[1].status != -1))
                            {
                                if (BattleState.party[0].hp > 0) BattleState.party[0].setExp(targetStats[0][0]);
                                if (BattleState.party[1].hp > 0) BattleState.party[1].setExp(targetStats[1][0]);
                                phase = 1;
                            }

                            break;
                        case 3:
                            if ((BattleState.party[0].status != -1) && (BattleState.party[1].status != -1) && (BattleState.party[2].status != -1))
                            {
                                if (BattleState.party[0].hp > 0) BattleState.party[0].setExp(targetStats[0][0]);
                                if (BattleState.party[1].hp > 0) BattleState.party[1].setExp(targetStats[1][0]);
                                if (BattleState.party[2].hp > 0) BattleState.party[2].setExp(targetStats[2][0]);
                                phase = 1;
                            }
                            break;
                        }
                        break;
                    case 1:
                        for (int index = 0; index < BattleState.party.length; index++)
                        {
                            if ((BattleState.party[index].hp > 0) && (BattleState.party[index].status != -1))
                            {
                                if (BattleState.party[index].levelingUp)
                                {
                                    // Attack after the level increase becomes the target where the
                                    // displayed attack counter stops.
                                    targetStats[index][3] = BattleState.party[index].getAttack();

                                    if (shownStats[index][3] >= targetStats[index][3]) shownStats[index][3] = targetStats[index][3];

                                    // phase is shared by all fighters. The first levelling
                                    // fighter whose body animation finishes moves all of them to
                                    // the next phase.
                                    if (BattleState.party[index].bodySprite.finished)
                                    {
                                        shownStats[index][3] += 1;
                                        BattleState.party[index].levelUpStep = 1;
                                        phase = 2;
                                    }
                                }
                            }
                        }
                        break;
                        case 2:
                            for (int index = 0; index < BattleState.party.length; index++)
                            {
                                if ((BattleState.party[index].hp > 0) && (BattleState.party[index].status != -1))
                                {
                                    if (BattleState.party[index].levelingUp)
                                    {
                                        // Defence after the level increase becomes the target
                                        // where the displayed defence counter stops.
                                        targetStats[index][4] = BattleState.party[index].getDefense();
                                        if (shownStats[index][4] >= targetStats[index][4]) shownStats[index][4] = targetStats[index][4];
                                        if (BattleState.party[index].bodySprite.finished)
                                        {
                                            shownStats[index][4] += 1;
                                            BattleState.party[index].levelUpStep = 2;
                                            phase = 3;
                                        }
                                    }
                                }
                            }
                            break;
                            case 3:
                                for (int index = 0; index < BattleState.party.length; index++)
                                {
                                    if ((BattleState.party[index].hp > 0) && (BattleState.party[index].status != -1))
                                    {
                                        if (BattleState.party[index].levelingUp)
                                        {
                                            // Both stat counters tick up by one each frame and are
                                            // capped at their targets until the body animation
                                            // ends.
                                            shownStats[index][3] += 1;
                                            shownStats[index][4] += 1;

                                            if (shownStats[index][3] >= targetStats[index][3]) shownStats[index][3] = targetStats[index][3];
                                            if (shownStats[index][4] >= targetStats[index][4]) shownStats[index][4] = targetStats[index][4];

                                            if (BattleState.party[index].bodySprite.finished)
                                            {
                                                // The new threshold reloads targetStats[index][1], which
                                                // phase 4 compares with the experience counter to
                                                // decide whether another level follows.
                                                targetStats[index][1] = BattleState.party[index].getNextLevelExp();
                                                shownStats[index][1] = targetStats[index][1];
                                                BattleState.party[index].levelUpStep = 3;
                                                phase = 4;
                                            }
                                        }
                                    }
                                }
                                break;
                                case 4:
                                    for (int index = 0; index < BattleState.party.length; index++)
                                    {
                                        if ((BattleState.party[index].hp > 0) && (BattleState.party[index].status != -1))
                                        {
                                            if (BattleState.party[index].levelingUp)
                                            {
                                                if (BattleState.party[index].bodySprite.finished)
                                                {
                                                    // levelUpStep -1 ends this fighter's level-up
                                                    // display steps.
                                                    BattleState.party[index].levelUpStep = -1;

                                                    if (shownStats[index][0] < targetStats[index][1])
                                                    {
                                                        BattleState.party[index].levelApplied = true;

                                                        finishedCount = (byte)(finishedCount + 2);
                                                    }

                                                    // When the experience counter is still at or past
                                                    // the new threshold, phase 0 runs again for another
                                                    // level. levelApplied stays false for this fighter,
                                                    // so phase 0 adds that next level.
                                                    if (shownStats[index][0] >= targetStats[index][1]) phase = 0;
                                                }
                                            }
                                        }
                                    }

                                    for (int index = 0; index < BattleState.party.length; index++)
                                    {
                                        // finishedCount gains 2 per finished fighter on every frame
                                        // of phase 4, while startedCount gains 1 per fighter on
                                        // each pass through the level-up block. The screen closes
                                        // once finishedCount catches up and no fighter has sent phase
                                        // 0 round again for another level. Both counts are then
                                        // reset to 0 and running to false, so every other finished,
                                        // living fighter in this same loop is also closed.
                                        if ((BattleState.party[index].levelApplied) && (BattleState.party[index].hp > 0) && (finishedCount >= startedCount) && (phase == 4 || !running))
                                        {
                                            BattleState.party[index].status = -1;
                                            BattleState.party[index].levelingUp = false;
                                            BattleState.party[index].levelApplied = false;

                                            finishedCount = 0;
                                            startedCount = 0;

                                            phase = 0;
                                            running = false;
                                            BattleState.battlePhase = 10;
                                        }
                                    }
                                    break;
                }
            }

            break;
        }
    }


    /**
     * While the opening is shown, a confirm or key-17 press closes it. In game state 8, pressing
     * enough times starts the battle by setting running and game state 9.
     */
    private void updateStage()
    {
        if (opened) {
            if (BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
                resetOpening();

                if (BattleState.battlePhase == 8) {
                    // With no loot, counting is skipped and the battle starts at once.
                    if (loot == null)
                    {
                        running = true;
                        BattleState.battlePhase = 9;
                        return;
                    }

                    // With loot of one entry, the second press starts the battle, when rewardPage
                    // passes 1. With more entries, the third press starts it, when rewardPage passes
                    // 2. Empty loot matches neither branch, so nothing starts. rewardPage is
                    // not reset here, so earlier presses carry over.
                    if (loot.length == 1)
                    {
                        rewardPage = (byte)(rewardPage + 1);

                        if (rewardPage > loot.length) {
                            running = true;
                            BattleState.battlePhase = 9;
                        }
                    }
                    else if (loot.length > 1)
                    {
                        rewardPage = (byte)(rewardPage + 1);

                        if (rewardPage > 2) {
                            running = true;
                            BattleState.battlePhase = 9;
                        }
                    }
                }
            }
        }
    }

  private static Image bombImage = null;
  public static Image arrowImage3 = null;
  public static Image overlayImage = null;
  public static int panelOffset = 26;
  private byte visibleRows = 4;
  private static int scrollSpeed = 360;
  public static String messageText = "";

  // Advances the current battle action by one frame; each state runs its own phase machine.
  public final void updateBattle() {
    // This runs every frame before the state dispatch, for the whole party, whatever the current
    // state.
    for (int i = 0; i < BattleState.party.length; i++) {
      // The percentage uses integer division. hp 39 of 200 gives 19 and switches to pose 8; hp 40
      // of 200 gives 20 and does not. Only a member in pose 4 is switched. Members with RAGE,
      // FOCUS or boosted keep their pose, and state 6 is skipped so its strike poses are not
      // replaced. getMaxHp must not return 0.
      if (BattleState.party[i].statusTurns[Actor.RAGE] == 0 && BattleState.party[i].statusTurns[Actor.FOCUS] == 0 && BattleState.party[i].getPose() == 4
        && (BattleState.party[i].hp * 100) / BattleState.party[i].getMaxHp() < 20 && getMenuState() != 6 && !BattleState.party[i].boosted) {
        BattleState.party[i].setPose((byte) 8);
      }
    }

    switch (getMenuState()) {
      case 1:
        resetAllFlags();
        headerType = -1;
        BattleScreen.phase = 0;
        battleOver = false;
        updateTurn();
        resetOpening();
        break;

      case 2:
        // This is the intro spin, starting from angleDeg 90, scrollSpeed 360 and buttonRadius 0, the
        // values the end phases restore. For the first eight frames buttonRadius is below 24 (0, 3, ...,
        // 21), so each frame drains 40 speed and turns 40 degrees. Four frames of 10 follow: 360 -
        // 8*40 = 40, then 40 falls to 0. angleDeg runs 130, ..., 370 wrapped to 10, 50, then
        // 60..90, so the spin stops where it began after 12 frames.
        if (scrollSpeed > 0) {
          scrollSpeed -= 10;
          // Subtracting -10 adds 10 degrees each frame.
          angleDeg -= -10;
          if (buttonRadius < 24) {
            angleDeg += 30;
            scrollSpeed -= 30;
            buttonRadius += 3;
          }
          if (angleDeg > 360) {
            angleDeg %= 360;
          }
        }
        // This is entered only if scrollSpeed was set below zero. It counts back up to 0 in steps
        // of 10 while turning the other way, and keeps angleDeg non-negative.
        if (scrollSpeed < 0) {
          scrollSpeed += 10;
          angleDeg -= 10;
          if (scrollSpeed > 0) {
            scrollSpeed = 0;
          }
          if (angleDeg < 0) {
            angleDeg += 360;
          }
        }
        // bonusTicks climbs 6, 12, 18, 24 and is held at 26 from the fifth frame.
        bonusTicks += 6;
        if (bonusTicks >= 26) {
          bonusTicks = 26;
        }
        resetOpening();
        break;

      case 3:
        resetOpening();
        chooseEnemyAction();
        break;

      case 6:
        if (cursorSprite.finished) {
          cursorSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectX = units[actorIndex].x - 15;
            effectY = units[actorIndex].y - 22;
            startX = BattleState.party[heroIndex].x;
            startY = BattleState.party[heroIndex].y;
            endX = units[actorIndex].x + 15;
            endY = units[actorIndex].y + 15;
            // dashSteps splits the path into that many steps. From x 200 to endX 95 with
            // divisor 5, each step is 21. Zero would throw ArithmeticException in the integer
            // division below.
            dashSteps = BattleState.party[heroIndex].getStepCount(BattleState.party[heroIndex].moveType);
            BattleState.party[heroIndex].setPose((byte) 9);
            BattleScreen.phase = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 10);
              BattleState.party[heroIndex].x -= (startX - endX) / dashSteps;
              BattleState.party[heroIndex].y -= (startY - endY) / dashSteps;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            BattleState.party[heroIndex].x -= (startX - endX) / dashSteps;
            BattleState.party[heroIndex].y -= (startY - endY) / dashSteps;
            // Steps are truncated by integer division, and travel ends with the pose rather than
            // the distance, so both axes are clamped at the end point. The < tests stop the hero
            // only when it moves toward smaller x and y.
            if (BattleState.party[heroIndex].x < endX) {
              BattleState.party[heroIndex].x = endX;
            }
            if (BattleState.party[heroIndex].y < endY) {
              BattleState.party[heroIndex].y = endY;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              BattleState.clearKeys();
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            // Timed press window for a stronger hit
            actionTimer++;
            // actionTimer starts at -1, so the window covers counts 2..8 (seven frames).
            // cursorFrame starts at 6 and drops once per window frame: 5, 4, 3, then 2 at count 5.
            // A press at counts 2..4 gives a plain hit; a press at 5..8 takes the critical branch.
            // With no press, the hit lands without a critical at count 9.
            if (actionTimer >= 2 && actionTimer <= 8) {
              cursorFrame--;
              if (cursorFrame < 3) {
                if (BattleState.isFirePressed()) {
                  cursorFrame = 0;
                  Actor.criticalHit = true;
                  hitTarget();
                  cursorSprite.setAnimType((byte) 5);
                  cursorSprite.setAction((short) 0);
                  BattleState.party[heroIndex].setPose((byte) 5);
                  BattleScreen.phase = 5;
                }
              } else if (cursorFrame > 2 && BattleState.isFirePressed()) {
                cursorFrame = -1;
                Actor.criticalHit = false;
                hitTarget();
                BattleState.party[heroIndex].setPose((byte) 5);
                BattleScreen.phase = 5;
              }
            } else if (actionTimer > 8) {
              cursorFrame = -1;
              Actor.criticalHit = false;
              hitTarget();
              BattleState.party[heroIndex].setPose((byte) 5);
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            frameTicks++;
            if (BattleState.party[heroIndex].getAttackFrame(0) > 0) {
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].setPose((byte) 7);
            }
            if (BattleState.party[heroIndex].animDone) {
              // REFLECT on the enemy sends damage back to the hero. The enemy takes its own hit
              // only when it has none of PHYSICAL_SHIELD, BARRIER or REFLECT, and a landed hit
              // breaks SLEEP.
              if (units[actorIndex].statusTurns[Actor.REFLECT] != 0) {
                BattleState.party[heroIndex].damageTimer = 10;
                BattleState.party[heroIndex].takeDamage();
              }
              if (units[actorIndex].statusTurns[Actor.PHYSICAL_SHIELD] == 0 && units[actorIndex].statusTurns[Actor.BARRIER] == 0 && units[actorIndex].statusTurns[Actor.REFLECT] == 0) {
                if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                  units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                  lastStatus = Actor.SLEEP;
                  units[actorIndex].removeStatus(lastStatus);
                }
                units[actorIndex].hitTimer = 10;
                units[actorIndex].takeDamage();
              }
              applyStrikeStatus();
              BattleState.party[heroIndex].x += (startX - endX) / dashSteps;
              BattleState.party[heroIndex].y += (startY - endY) / dashSteps;
              BattleState.party[heroIndex].setPose((byte) 12);
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            BattleState.party[heroIndex].x += (startX - endX) / dashSteps;
            BattleState.party[heroIndex].y += (startY - endY) / dashSteps;
            // The return mirrors the approach with += and clamps at the saved start. When the pose
            // ends the hero is also snapped to the start, so truncation never leaves it off its
            // spot.
            if (BattleState.party[heroIndex].x > startX) {
              BattleState.party[heroIndex].x = startX;
            }
            if (BattleState.party[heroIndex].y > startY) {
              BattleState.party[heroIndex].y = startY;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].x = startX;
              BattleState.party[heroIndex].y = startY;
              BattleState.party[heroIndex].setPose((byte) 11);
              frameTicks = -1;
              BattleScreen.phase = 7;
            }
            break;

          case 7:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              // The hero is judged only after damageTimer has run down, so a reflected hit is
              // resolved before hp is read. At zero, hp is clamped to 0 and turnDelay set to 999
              // before re-sorting.
              if (BattleState.party[heroIndex].damageTimer == 0 && BattleState.party[heroIndex].hp <= 0) {
                BattleState.party[heroIndex].setPose((byte) 13);
                BattleState.party[heroIndex].hp = 0;
                BattleState.party[heroIndex].turnDelay = 999;
                sortByPriority(turnOrder);
                BattleScreen.phase = 8;
              }
              if (units[actorIndex].hitTimer == 0) {
                if (units[actorIndex].hp <= 0) {
                  units[actorIndex].setPose((byte) 13);
                  units[actorIndex].hp = 0;
                  units[actorIndex].turnDelay = 999;
                  sortByPriority(turnOrder);
                }
                // The state leaves only when both the enemy's hitTimer and the hero's damageTimer
                // have reached 0.
                if (BattleState.party[heroIndex].damageTimer == 0) {
                  BattleScreen.phase = 8;
                }
              }
            }
            break;

          case 8:
            if (BattleState.party[heroIndex].statusTurns[Actor.RAGE] == 0 && BattleState.party[heroIndex].statusTurns[Actor.FOCUS] == 0 && BattleState.party[heroIndex].getPose() == 4
              && (BattleState.party[heroIndex].hp * 100) / BattleState.party[heroIndex].getMaxHp() < 20 && !BattleState.party[heroIndex].boosted) {
              BattleState.party[heroIndex].setPose((byte) 8);
            }
            if (units[actorIndex].animDone) {
              // These restore the starting values the timed window counts from: cursorFrame 6,
              // actionTimer -1 and frameTicks -1. Without them the next strike's window would be
              // shifted.
              cursorFrame = 6;
              pressLanded = false;
              actionTimer = -1;
              frameTicks = -1;
              hitSprite.active = true;
              cursorSprite.active = true;
              cursorSprite.finished = false;
              Actor.criticalHit = false;
              Actor.actionPending = false;
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 7:
        if (cursorSprite.finished) {
          cursorSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            startX = units[activeIndex].x;
            startY = units[activeIndex].y;
            // The enemy stops three facing units short of the target, on the side the target faces
            // away from. homeX/homeY save the target's spot for the return after a dodge.
            endX = BattleState.party[targetIndex].x - BattleState.party[targetIndex].facingX * 3;
            endY = BattleState.party[targetIndex].y - BattleState.party[targetIndex].facingY * 3;
            homeX = BattleState.party[targetIndex].x;
            homeY = BattleState.party[targetIndex].y;
            // The target hops 5 right and 5 down if it dodges. Phase 2 places it here, and phase 3
            // puts it back.
            dodgeX = BattleState.party[targetIndex].x + 5;
            dodgeY = BattleState.party[targetIndex].y + 5;
            BattleScreen.phase = 1;
            break;

          case 1:
            // The enemy is placed at the end point directly, with no tween. Layer 1 keeps it drawn
            // over the target until phase 4 resets it to 0.
            units[activeIndex].x = endX;
            units[activeIndex].y = endY;
            units[activeIndex].layer = 1;
            // A boosted or focused target gets no dodge window; damage is computed at once.
            if (!BattleState.party[targetIndex].boosted && !BattleState.party[targetIndex].focused) {
              // Timed press window for dodging
              actionTimer++;
              // This is the same countdown as the strike window with other bounds. From -1 the
              // window covers counts 5..11, and cursorFrame reaches 2 at count 8. Presses at 5..7
              // do not dodge; presses at 8..11 do. The else branch is reached only outside the
              // window, so with no press the attack lands at count 12.
              if (actionTimer >= 5 && actionTimer <= 11) {
                cursorFrame--;
                if (cursorFrame < 3) {
                  if (BattleState.isFirePressed()) {
                    Actor.dodged = true;
                    cursorSprite.setAnimType((byte) 5);
                    cursorSprite.setAction((short) 0);
                    cursorFrame = 0;
                    BattleState.party[targetIndex].setPose((byte) 15);
                    computeEnemyDamage();
                    units[activeIndex].setPose((byte) 5);
                    BattleScreen.phase = 2;
                  }
                } else if (cursorFrame > 2 && BattleState.isFirePressed()) {
                  cursorFrame = -1;
                  Actor.dodged = false;
                  computeEnemyDamage();
                  units[activeIndex].setPose((byte) 5);
                  BattleScreen.phase = 2;
                }
              } else if (actionTimer > 10) {
                cursorFrame = -1;
                Actor.dodged = false;
                computeEnemyDamage();
                units[activeIndex].setPose((byte) 5);
                BattleScreen.phase = 2;
              }
            } else {
              computeEnemyDamage();
              units[activeIndex].setPose((byte) 5);
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (units[activeIndex].getAttackFrame(0) > 0) {
              if (!Actor.dodged) {
                BattleState.party[targetIndex].setPose((byte) 7);
              } else {
                BattleState.party[targetIndex].setPose((byte) 15);
                BattleState.party[targetIndex].x = dodgeX;
                BattleState.party[targetIndex].y = dodgeY;
              }
            }
            if (units[activeIndex].animDone) {
              // REFLECT on the hero turns the hit onto the attacker. Otherwise the hero takes
              // damage only with none of REFLECT, BARRIER or PHYSICAL_SHIELD.
              if (BattleState.party[targetIndex].statusTurns[Actor.REFLECT] != 0) {
                units[activeIndex].hitTimer = 10;
                units[activeIndex].takeDamage();
              } else {
                if (BattleState.party[targetIndex].statusTurns[Actor.REFLECT] == 0 && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0 && BattleState.party[targetIndex].statusTurns[Actor.PHYSICAL_SHIELD] == 0) {
                  BattleState.party[targetIndex].damageTimer = 10;
                  applyEnemyDamage();
                }
              }
              units[activeIndex].x = startX;
              units[activeIndex].y = startY;
              units[activeIndex].setPose((byte) 4);
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (Actor.dodged) {
              if (BattleState.party[targetIndex].animDone) {
                BattleState.party[targetIndex].x = homeX;
                BattleState.party[targetIndex].y = homeY;
                BattleState.party[targetIndex].setPose((byte) 9);
                BattleScreen.phase = 4;
              }
            } else {
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            units[activeIndex].layer = 0;
            if (BattleState.party[targetIndex].animDone) {
              BattleState.party[targetIndex].setPose((byte) 4);
            }
            if (activeIndex != -1) {
              units[activeIndex].x = startX;
              units[activeIndex].y = startY;
            }
            if (BattleState.party[targetIndex].statusTurns[Actor.REFLECT] != 0) {
              if (units[activeIndex].hitTimer == 0 && units[activeIndex].hp <= 0) {
                units[activeIndex].setPose((byte) 13);
                units[activeIndex].turnDelay = 999;
                sortByPriority(turnOrder);
              }
            } else if (BattleState.party[targetIndex].hp <= 0) {
              BattleState.party[targetIndex].setPose((byte) 13);
              BattleState.party[targetIndex].turnDelay = 999;
              sortByPriority(turnOrder);
            }
            // holdTimer is a hold counter. It gains 2 per frame from 0 and passes 20 on the
            // eleventh frame, when sleep is cleared and the next step follows.
            holdTimer += 2;
            if (holdTimer > 20) {
              if (BattleState.party[targetIndex].statusTurns[Actor.SLEEP] > 0) {
                BattleState.party[targetIndex].statusTurns[Actor.SLEEP] = 0;
                lastStatus = Actor.SLEEP;
                BattleState.party[targetIndex].removeStatus(lastStatus);
              }
              applyStatusEffect();
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            // enemyStats rows are indexed by typeId - 3, so typeId must be 3..17. A unit whose
            // first entry equals row 11's first entry gets a follow-up: followUp 1, then
            // finishAction once hitTimer drains.
            if (enemyStats[units[activeIndex].typeId - 3][0] == enemyStats[11][0]) {
              followUp = 1;
              units[activeIndex].hitTimer = 10;
              BattleScreen.phase = 6;
            } else {
              BattleScreen.phase = 7;
            }
            break;

          case 6:
            if (units[activeIndex].hitTimer == 0) {
              units[activeIndex].finishAction();
              BattleScreen.phase = 7;
            }
            break;

          // This full reset returns every counter and flag of the enemy attack to its starting
          // value. followUp goes back to 0 and targetIndex's defending flag is cleared.
          case 7:
            BattleState.party[targetIndex].defending = false;
            followUp = 0;
            holdTimer = 0;
            cursorFrame = 6;
            activeIndex = -1;
            pressLanded = false;
            cursorSprite.active = true;
            cursorSprite.finished = false;
            Actor.dodged = false;
            Actor.actionPending = false;
            actionTimer = -1;
            BattleScreen.phase = 0;
            BattleState.clearKeys();
            setMenuState((byte) 13);
            break;
        }
        break;

      case 9:
        onCommandSelected();
        break;

      case 10:
        if (cursorSprite.finished) {
          cursorSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            actorX = units[actorIndex].x;
            actorY = units[actorIndex].y + 5;
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            BattleScreen.phase = 1;
            break;

          case 1:
            effectStage = 1;
            chargeSprite.setAction((short) 0);
            boostCount = 0;
            applyUnitDamage();
            BattleScreen.phase = 2;
            break;

          case 2:
            if (chargeSprite.getFrameTile(0) > 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              units[actorIndex].setPose((byte) 7);
              units[actorIndex].hitTimer = 10;
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].takeDamage();
            }
            if (chargeSprite.finished) {
              // Once the animation ends it is pinned on its last frame, so the charge pose holds
              // through the wait.
              chargeSprite.frameIndex = (short) (chargeSprite.frameSet.frameNumbers[chargeSprite.animId].length - 1);
            }
            waitTimer++;
            // This holds the charge for 31 frames (waitTimer up to 30) unless levelBoost is 5,
            // which skips the wait.
            if (levelBoost != 5 && waitTimer <= 30) {
              break;
            }
            releasePhase = 1;
            BattleScreen.phase = 3;
            break;

          case 3:
            boostCount = 5;
            chargeSprite.frameIndex = (short) (chargeSprite.frameSet.frameNumbers[chargeSprite.animId].length - 1);
            releaseTimer++;
            // This is the same countdown again. releaseTimer starts at -1 and the window covers
            // 10..16, with cursorFrame reaching 2 at 13. A press at 10..12 takes the plain
            // release. A press at 13..16 takes the power release and sets magicBoost. With no
            // press, the plain release starts by itself at 17.
            if (releaseTimer >= 10 && releaseTimer <= 16) {
              cursorFrame--;
              if (cursorFrame < 3) {
                if (BattleState.isFirePressed()) {
                  effectStage = 1;
                  pressLanded = true;
                  Actor.magicBoost = true;
                  applyUnitDamage();
                  cursorSprite.setAnimType((byte) 5);
                  cursorSprite.setAction((short) 0);
                  cursorFrame = 0;
                  chargeSprite.setAction(SpriteAnimator.ACTION_POWER_RELEASE);
                  BattleScreen.phase = 4;
                }
              } else if (cursorFrame > 2 && BattleState.isFirePressed()) {
                effectStage = 1;
                active = false;
                pressLanded = false;
                Actor.magicBoost = false;
                applyUnitDamage();
                cursorFrame = 0;
                chargeSprite.setAction(SpriteAnimator.ACTION_RELEASE);
                BattleScreen.phase = 4;
              }
            } else if (releaseTimer > 16) {
              effectStage = 1;
              active = false;
              Actor.magicBoost = false;
              pressLanded = false;
              applyUnitDamage();
              cursorFrame = 0;
              chargeSprite.setAction(SpriteAnimator.ACTION_RELEASE);
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (chargeSprite.getFrameTile(0) > 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              units[actorIndex].setPose((byte) 7);
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].takeDamage();
            }
            if (chargeSprite.finished) {
              chargeSprite.active = false;
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            BattleState.party[heroIndex].setPose((byte) 4);
            // The phase advances as soon as any popup slot is 0; it does not wait for all of them.
            for (int i = 0; i < units[actorIndex].damagePopups.length; i++) {
              if (units[actorIndex].damagePopups[i] == 0) {
                if (units[actorIndex].hp <= 0) {
                  units[actorIndex].setPose((byte) 13);
                  units[actorIndex].turnDelay = 999;
                  sortByPriority(turnOrder);
                }
                BattleScreen.phase = 6;
              }
            }
            break;

          case 6:
            // Once talking has been seen, awakenShown keeps the hold going even after talking stops.
            // effectFrame must pass 20, so the hold lasts 21 frames and ends with both reset.
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                effectFrame = 0;
                awakenShown = false;
                BattleScreen.phase = 7;
              }
            } else {
              BattleScreen.phase = 7;
            }
            break;

          case 7:
            if (units[actorIndex].animDone) {
              units[actorIndex].flashFrames = 0;
              actorIndex = -1;
              waitTimer = 0;
              chargeSprite.animId = 0;
              levelBoost = 1;
              BattleScreen.phase = 0;
              effectStage = -1;
              active = true;
              bulletSprite.active = true;
              chargeSprite.active = true;
              cursorSprite.active = true;
              cursorSprite.finished = false;
              Actor.magicBoost = false;
              cursorFrame = 6;
              pressLanded = false;
              releaseTimer = -1;
              releasePhase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 12:
      case 34:
        switch (BattleScreen.phase) {
          case 0:
            // Units with typeId 12 or above pan the camera by -125 at rate 8 before acting. The
            // phase waits until panCamera returns true.
            if (units[activeIndex].typeId >= 12) {
              if (panCamera(-125, 8)) {
                panTimer = 0;
                BattleScreen.phase = 1;
              }
            } else {
              BattleScreen.phase = 1;
            }
            break;

          case 1:
            // The command code picks the action state. 3010, 3011, 3110 and 3111 compute damage
            // here, before entering state 57. Any other code leaves phase 1 repeating.
            switch (commandCode) {
              case 3000:
              case 3001:
              case 3100:
              case 3102:
                BattleScreen.phase = 0;
                setMenuState((byte) 55);
                break;

              case 3010:
              case 3011:
                BattleScreen.phase = 0;
                computeHitDamage();
                setMenuState((byte) 57);
                break;

              case 3110:
                BattleScreen.phase = 0;
                computeHitDamage();
                setMenuState((byte) 57);
                break;

              case 3111:
                BattleScreen.phase = 0;
                computeHitDamage();
                setMenuState((byte) 57);
                break;

              case 3200:
                BattleScreen.phase = 0;
                setMenuState((byte) 52);
                break;

              case 3210:
                BattleScreen.phase = 0;
                computeAreaDamage();
                setMenuState((byte) 53);
                break;

              case 3220:
              case 3221:
                BattleScreen.phase = 0;
                setMenuState((byte) 54);
                break;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              if (!panCamera(125, 8)) {
                break;
              }
              panTimer = 0;
            }
            BattleScreen.phase = 0;
            activeIndex = -1;
            setMenuState((byte) 13);
            break;
        }
        break;

      case 13:
        // A false result starts the next turn in state 1 with battlePhase 5. Otherwise either the
        // battle waits with targets cleared (allDone) or the store offers entry 15 (revive). The return skips
        // handleInput.
        if (!checkAllDefeated()) {
          animStep = 0;
          setMenuState((byte) 1);
          BattleState.battlePhase = 5;
          break;
        }
        if (allDone) {
          for (int i = 0; i < units.length; i++) {
            units[i].targeted = false;
          }
          break;
        }
        BattleState.canvas.store.selectItem(15);
        return;

      case 14:
        switch (BattleScreen.phase) {
          case 0:
            BattleState.party[heroIndex].setPose((byte) 15);
            BattleScreen.phase = 1;
            break;

          case 1:
            // frameCounter++ is only evaluated once animDone is true, because && short-circuits.
            // The values 0, 1 and 2 fail, so state 1 resumes on the fourth such frame.
            if (BattleState.party[heroIndex].animDone && frameCounter++ > 2) {
              setMenuState((byte) 1);
              frameCounter = 0;
              BattleScreen.phase = 0;
            }
            break;
        }
        break;

      case 15:
        switch (BattleScreen.phase) {
          case 0:
            BattleState.party[heroIndex].damageTimer = 10;
            // Damage over time with dotType 0 costs half the hp, e.g. 57 becomes a loss of 28. Any
            // other dotType costs a tenth above 10 hp (57 gives 5) and 1 at 10 or below. The loss
            // waits in pendingDamage and is only subtracted once damageTimer has run down.
            if (BattleState.party[heroIndex].dotType == 0) {
              BattleState.party[heroIndex].pendingDamage = (short) (BattleState.party[heroIndex].hp >> 1);
            } else if (BattleState.party[heroIndex].hp > 10) {
              BattleState.party[heroIndex].pendingDamage = (short) (BattleState.party[heroIndex].hp / 10);
            } else {
              BattleState.party[heroIndex].pendingDamage = 1;
            }
            BattleScreen.phase = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].damageTimer == 0) {
              BattleState.party[heroIndex].hp -= BattleState.party[heroIndex].pendingDamage;
              BattleState.party[heroIndex].pendingDamage = 0;
              if (BattleState.party[heroIndex].hp > 0) {
                BattleScreen.phase = 2;
              } else {
                BattleState.party[heroIndex].setPose((byte) 13);
                BattleState.party[heroIndex].turnDelay = 999;
                sortByPriority(turnOrder);
                BattleScreen.phase = 3;
              }
            }
            break;

          case 2:
            // Without STUN the hero acts. The spin values are reset to 90/360/0 so state 2 replays
            // its intro.
            if (BattleState.party[heroIndex].statusTurns[Actor.STUN] == 0) {
              BattleState.party[heroIndex].setActing(true);
              BattleScreen.phase = 0;
              angleDeg = 90;
              scrollSpeed = 360;
              buttonRadius = 0;
              setMenuState((byte) 2);
            } else {
              BattleScreen.phase = 0;
              headerType = BattleState.party[heroIndex].typeId;
              // A stunned hero loses the turn. turnDelay grows by 100 minus speed, e.g. speed 35
              // adds 65. bringLowestToFront then reorders, and the delay counters are primed at 12
              // before returning to state 1.
              BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
              heroIndex = -1;
              bringLowestToFront(turnOrder);
              delay = 12;
              animTimer = 12;
              animStep = 1;
              setMenuState((byte) 1);
            }
            break;

          case 3:
            // The state stays in this phase for as long as checkAllDefeated returns true.
            if (!checkAllDefeated()) {
              BattleState.party[heroIndex].dotType = -1;
              heroIndex = -1;
              BattleScreen.phase = 0;
              setMenuState((byte) 1);
              BattleState.battlePhase = 5;
            }
            break;
        }
        break;

      case 16:
        switch (BattleScreen.phase) {
          case 0:
            units[activeIndex].hitTimer = 10;
            // Enemy side of the same rule: dotMode 0 halves hp, otherwise a tenth above 10 hp,
            // else 1. The loss is applied once hitTimer reaches 0.
            if (units[activeIndex].dotMode == 0) {
              units[activeIndex].pendingLoss = (short) (units[activeIndex].hp >> 1);
            } else if (units[activeIndex].hp > 10) {
              units[activeIndex].pendingLoss = (short) (units[activeIndex].hp / 10);
            } else {
              units[activeIndex].pendingLoss = 1;
            }
            BattleScreen.phase = 1;
            break;

          case 1:
            if (units[activeIndex].hitTimer == 0) {
              units[activeIndex].hp -= units[activeIndex].pendingLoss;
              units[activeIndex].pendingLoss = 0;
              if (units[activeIndex].hp > 0) {
                BattleScreen.phase = 2;
              } else {
                units[activeIndex].setPose((byte) 13);
                units[activeIndex].turnDelay = 999;
                sortByPriority(turnOrder);
                BattleScreen.phase = 3;
              }
            }
            break;

          case 2:
            if (units[activeIndex].statusTurns[Actor.STUN] == 0) {
              BattleScreen.phase = 0;
              setMenuState((byte) 3);
            } else {
              BattleScreen.phase = 0;
              headerType = units[activeIndex].typeId;
              units[activeIndex].turnDelay += 100 - units[activeIndex].getSpeed();
              bringLowestToFront(turnOrder);
              setMenuState((byte) 1);
              activeIndex = -1;
              delay = 12;
              animTimer = 12;
              animStep = 1;
            }
            break;

          case 3:
            // The enemy must also finish its animation before the turn moves on.
            if (units[activeIndex].animDone && !checkAllDefeated()) {
              units[activeIndex].dotMode = -1;
              activeIndex = -1;
              BattleScreen.phase = 0;
              delay = 12;
              setMenuState((byte) 1);
              BattleState.battlePhase = 5;
            }
            break;
        }
        break;

      case 21:
        setMenuState((byte) 1);
        BattleScreen.phase = 0;
        headerType = BattleState.party[heroIndex].typeId;
        BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
        bringLowestToFront(turnOrder);
        animStep = 1;
        delay = 12;
        animTimer = 12;
        break;

      case 22:
        switch (BattleScreen.phase) {
          case 0:
            startX = BattleState.party[heroIndex].x;
            startY = BattleState.party[heroIndex].y;
            endX = BattleState.party[targetIndex].x + BattleState.party[targetIndex].facingX * 3;
            endY = BattleState.party[targetIndex].y + BattleState.party[targetIndex].facingY * 3;
            BattleScreen.phase = 1;
            break;

          case 1:
            BattleState.party[heroIndex].x = endX;
            BattleState.party[heroIndex].y = endY;
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 5);
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].getAttackFrame(0) > 0) {
              BattleState.party[targetIndex].setPose((byte) 7);
            }
            if (BattleState.party[heroIndex].animDone) {
              if (BattleState.party[targetIndex].statusTurns[Actor.PHYSICAL_SHIELD] == 0 && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[targetIndex].damageTimer = 10;
                applyEnemyDamage();
              }
              BattleState.party[heroIndex].setPose((byte) 4);
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (BattleState.party[targetIndex].hp <= 0) {
              BattleState.party[targetIndex].setPose((byte) 13);
              BattleState.party[targetIndex].turnDelay = 999;
              bringLowestToFront(turnOrder);
              delay = 12;
              animStep = 1;
              animTimer = 12;
            }
            BattleState.party[heroIndex].x = startX;
            BattleState.party[heroIndex].y = startY;
            holdTimer += 2;
            if (holdTimer > 20) {
              if (BattleState.party[targetIndex].statusTurns[Actor.SLEEP] > 0) {
                BattleState.party[targetIndex].statusTurns[Actor.SLEEP] = 0;
                lastStatus = Actor.SLEEP;
                BattleState.party[targetIndex].removeStatus(lastStatus);
              }
              heroIndex = -1;
              holdTimer = 0;
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 27:
        setMenuState((byte) 1);
        BattleScreen.phase = 0;
        headerType = units[activeIndex].typeId;
        units[activeIndex].turnDelay += 100 - units[activeIndex].getSpeed();
        bringLowestToFront(turnOrder);
        delay = 12;
        animStep = 1;
        animTimer = 12;
        break;

      case 29:
        performAttack();
        break;

      case 33:
      case 45:
        switch (BattleScreen.phase) {
          case 0: {
            short skillId = BattleState.party[heroIndex].skills[skillCursor][0];
            int powerLevel = Math.abs(GameData.skillData[skillId][1] - 1);
            BattleState.party[heroIndex].showSprite = true;
            if (getMenuState() == 33) {
              // State 33 sets RAGE, index 0, DEFENSE_UP and SPEED_UP to 7 turns and marks the hero
              // boosted. Each status is set before its call, with lastStatus naming it. Keep that
              // pairing for every status call.
              BattleState.party[heroIndex].statusTurns[Actor.RAGE] = 7;
              BattleState.party[heroIndex].statusTurns[0] = 7;
              BattleState.party[heroIndex].statusTurns[Actor.DEFENSE_UP] = 7;
              BattleState.party[heroIndex].statusTurns[Actor.SPEED_UP] = 7;
              BattleState.party[heroIndex].boosted = true;
              if (BattleState.party[heroIndex].statusTurns[0] > 0) {
                lastStatus = 0;
                BattleState.party[heroIndex].refreshStatus();
              }
              if (BattleState.party[heroIndex].statusTurns[Actor.DEFENSE_UP] > 0) {
                lastStatus = Actor.DEFENSE_UP;
                BattleState.party[heroIndex].refreshStatus();
              }
              if (BattleState.party[heroIndex].statusTurns[Actor.SPEED_UP] > 0) {
                lastStatus = Actor.SPEED_UP;
                BattleState.party[heroIndex].refreshStatus();
              }
            } else {
              // State 45 sets FOCUS from durationTable and marks the hero focused. This stops the
              // dodge window and the low-hp pose change.
              BattleState.party[heroIndex].statusTurns[Actor.FOCUS] = GameData.durationTable[powerLevel][GameData.difficulty];
              BattleState.party[heroIndex].focused = true;
              lastStatus = Actor.FOCUS;
              BattleState.party[heroIndex].refreshStatus();
            }
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;
          }

          case 1:
            if (castSprite.finished) {
              // Skill code 2040 plays animation 14; any other code plays 15.
              if (getSkillCode() == 2040) {
                effectSprite.setAnimType((byte) 14);
                effectSprite.setAction((short) 0);
              } else {
                effectSprite.setAnimType((byte) 15);
                effectSprite.setAction((short) 0);
              }
              BattleState.party[heroIndex].setPose((byte) 4);
              BattleState.party[heroIndex].showSprite = false;
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              BattleState.party[heroIndex].showSprite = true;
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (BattleState.party[heroIndex].animDone) {
              effectStage = -1;
              BattleScreen.phase = 0;
              resetAllFlags();
              refreshAllUnits();
              targetsParty = false;
              setMenuState((byte) 1);
            }
            break;
        }
        break;

      case 36:
        switch (BattleScreen.phase) {
          case 0:
            startX = BattleState.party[heroIndex].x;
            startY = BattleState.party[heroIndex].y;
            if (actorIndex != -1) {
              endX = units[actorIndex].x;
              endY = units[actorIndex].y;
            }
            BattleState.party[heroIndex].setPose((byte) 9);
            BattleScreen.phase = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 10);
              // This covers half the distance in one step, e.g. 200 toward 80 lands at 140. Phase
              // 2 then snaps to the target plus three times the hero's facing.
              BattleState.party[heroIndex].x -= (startX - endX) / 2;
              BattleState.party[heroIndex].y -= (startY - endY) / 2;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleState.party[heroIndex].x = endX + BattleState.party[heroIndex].facingX * 3;
              BattleState.party[heroIndex].y = endY + BattleState.party[heroIndex].facingY * 3;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 5);
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (BattleState.party[heroIndex].getAttackFrame(0) > 0) {
              units[actorIndex].setPose((byte) 7);
            }
            if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
              units[actorIndex].statusTurns[Actor.SLEEP] = 0;
              lastStatus = Actor.SLEEP;
              units[actorIndex].removeStatus(lastStatus);
            }
            if (BattleState.party[heroIndex].animDone) {
              // This hit uses 20 frames for both hitTimer and shakeTimer instead of the usual 10.
              units[actorIndex].hitTimer = 20;
              units[actorIndex].shakeTimer = 20;
              BattleState.party[heroIndex].x += (startX - endX) / 2;
              BattleState.party[heroIndex].y += (startY - endY) / 2;
              BattleState.party[heroIndex].setPose((byte) 12);
              units[actorIndex].takeDamage();
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].x = startX;
              BattleState.party[heroIndex].y = startY;
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            // Pose 4 is set only while the hero is still in pose 11, so a pose set elsewhere is
            // not overridden.
            if (BattleState.party[heroIndex].getPose() == 11 && BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
            }
            if (units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                bringLowestToFront(turnOrder);
                delay = 12;
                animStep = 1;
                animTimer = 12;
              }
              BattleScreen.phase = 7;
            }
            break;

          case 7:
            if (units[actorIndex].animDone) {
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 37:
        switch (BattleScreen.phase) {
          case 0:
            startX = BattleState.party[heroIndex].x;
            startY = BattleState.party[heroIndex].y;
            endX = units[actorIndex].x;
            endY = units[actorIndex].y;
            BattleState.party[heroIndex].setPose((byte) 9);
            BattleScreen.phase = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 10);
              BattleState.party[heroIndex].x -= (startX - endX) / 2;
              BattleState.party[heroIndex].y -= (startY - endY) / 2;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleState.party[heroIndex].x = endX + BattleState.party[heroIndex].facingX * 3;
              BattleState.party[heroIndex].y = endY + BattleState.party[heroIndex].facingY * 3;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 14);
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (BattleState.party[heroIndex].animDone) {
              units[actorIndex].setPose((byte) 7);
              BattleState.party[heroIndex].x += (startX - endX) / 2;
              BattleState.party[heroIndex].y += (startY - endY) / 2;
              BattleState.party[heroIndex].setPose((byte) 12);
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].x = startX;
              BattleState.party[heroIndex].y = startY;
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              BattleScreen.phase = 7;
            }
            break;

          case 7:
            // Post-increment compares before adding. The values 0..19 fail, so phase 8 begins on
            // the 21st frame and effectFrame goes back to 0.
            if (effectFrame++ >= 20) {
              BattleScreen.phase = 8;
              effectFrame = 0;
            }
            break;

          case 8:
            if (units[actorIndex].animDone) {
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 38:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            switch (getSkillCode()) {
              case 2001:
                effectSprite.setAnimType((byte) 9);
                effectSprite.setAction((short) 0);
                break;

              case 2100:
                effectSprite.setAnimType((byte) 13);
                effectSprite.setAction((short) 0);
                break;

              case 2200:
                effectSprite.setAnimType((byte) 7);
                effectSprite.setAction((short) 0);
                break;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            // The hit is applied on every frame the effect's first tile is above 0, not once.
            if (effectSprite.getFrameTile(0) > 0 && units[actorIndex].targeted
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                lastStatus = Actor.SLEEP;
                units[actorIndex].removeStatus(lastStatus);
              }
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].setPose((byte) 7);
              units[actorIndex].takeDamage();
            }
            if (effectSprite.finished) {
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(turnOrder);
              }
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            angleDeg = 90;
            scrollSpeed = 360;
            buttonRadius = 0;
            if (units[actorIndex].animDone) {
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 39:
        switch (BattleScreen.phase) {
          case 0:
            cursorX = BattleState.party[heroIndex].x + 10;
            cursorY = BattleState.party[heroIndex].y - 10;
            // After the loop, effectX/effectY hold the last unit's position.
            for (int i = 0; i < units.length; i++) {
              effectX = units[i].x - 5;
              effectY = units[i].y - 10;
            }
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            switch (getSkillCode()) {
              case 2010:
              case 2011:
                effectSprite.setAnimType((byte) 10);
                effectSprite.setAction((short) 0);
                break;
            }
            // A special-active controller forces animation 10 whatever the skill code. Phase 6
            // clears the flag.
            if (BattleState.canvas.store.isKillAllPending()) {
              effectSprite.setAnimType((byte) 10);
              effectSprite.setAction((short) 0);
            }

            if (castSprite.finished) {
              // Codes other than 2010, 2011 and 2112 without the special flag have no effect
              // flight and go straight to the hit phase.
              if (getSkillCode() != 2010 && getSkillCode() != 2011
                && getSkillCode() != 2112 && !BattleState.canvas.store.isKillAllPending()) {
                effectStage = -1;
                BattleScreen.phase = 4;
              } else {
                effectStage = 1;
                BattleScreen.phase = 2;
              }
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
            }
            if (effectSprite.finished) {
              // 2112 ends after its first effect, with no fly or land stage.
              if (getSkillCode() != 2112) {
                effectStage = 2;
                effectSprite.setAction(SpriteAnimator.ACTION_FLY);
                // The cursor moves half its distance toward units[0] once, before the land step.
                cursorX -= (cursorX - units[0].x) / 2;
                cursorY -= (cursorY - units[0].y) / 2;
                BattleScreen.phase = 3;
              } else {
                effectStage = -1;
                BattleScreen.phase = 4;
              }
            }
            break;

          case 3:
            effectStage = 3;
            effectSprite.setAction(SpriteAnimator.ACTION_LAND);
            BattleScreen.phase = 4;
            break;

          case 4:
            // Codes without their own effect apply the hit to every targeted unit in a single
            // frame. Effect codes 2010, 2011 and 2112 apply it on each frame the effect's first
            // tile is above 0.
            if (getSkillCode() != 2010 && getSkillCode() != 2011
              && getSkillCode() != 2112) {
              if (BattleState.party[heroIndex].animDone) {
                BattleState.party[heroIndex].setPose((byte) 4);
              }
              for (int i = 0; i < units.length; i++) {
                // && binds before ||. A special-active controller lets the hit through
                // PHYSICAL_SHIELD and BARRIER, but only on targeted units.
                if (units[i].targeted
                  && (units[i].statusTurns[Actor.PHYSICAL_SHIELD] == 0 && units[i].statusTurns[Actor.BARRIER] == 0 || BattleState.canvas.store.isKillAllPending())) {
                  if (units[i].statusTurns[Actor.SLEEP] > 0) {
                    units[i].statusTurns[Actor.SLEEP] = 0;
                    lastStatus = Actor.SLEEP;
                    units[i].removeStatus(lastStatus);
                  }
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  units[i].hitTimer = 10;
                  units[i].setPose((byte) 7);
                  units[i].takeDamage();
                }
              }
              BattleScreen.phase = 5;
            } else {
              if (effectSprite.getFrameTile(0) > 0) {
                for (int i = 0; i < units.length; i++) {
                  if (units[i].targeted && units[i].statusTurns[Actor.BARRIER] == 0) {
                    if (units[i].statusTurns[Actor.SLEEP] > 0) {
                      units[i].statusTurns[Actor.SLEEP] = 0;
                      lastStatus = Actor.SLEEP;
                      units[i].removeStatus(lastStatus);
                    }
                    hitSprites[i].setAnimType((byte) 0);
                    hitSprites[i].setAction((short) 0);
                    units[i].hitTimer = 10;
                    units[i].setPose((byte) 7);
                    units[i].takeDamage();
                  }
                }
              }
              if (effectSprite.finished) {
                effectStage = -1;
                BattleScreen.phase = 5;
              }
            }
            break;

          case 5:
            // actorIndex ends on the last targeted unit. The phase advances when any targeted
            // unit's timer reaches 0.
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                if (units[i].hitTimer == 0) {
                  if (units[i].hp <= 0) {
                    units[i].setPose((byte) 13);
                    units[i].turnDelay = 999;
                    sortByPriority(turnOrder);
                  }
                  BattleScreen.phase = 6;
                }
              }
            }
            break;

          case 6:
            BattleState.canvas.store.clearKillAllPending(false);
            angleDeg = 90;
            scrollSpeed = 360;
            buttonRadius = 0;
            if (units[actorIndex].animDone) {
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 40:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            switch (getSkillCode()) {
              case 2020:
              case 2111:
              case 2121:
              case 2210:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction(SpriteAnimator.ACTION_BURST);
                break;

              case 2120:
                effectSprite.setAnimType((byte) 12);
                effectSprite.setAction((short) 0);
                break;

              case 2202:
                effectSprite.setAnimType((byte) 7);
                effectSprite.setAction((short) 0);
                break;

              case 2211:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction(SpriteAnimator.ACTION_BURST_LARGE);
                break;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2: {
            // powerLevel is |dropTable[id][1] - 1|, so a stored 1 gives 0, 3 gives 2, and 0 gives
            // 1. It selects the durationTable row; difficultyLevel selects the column.
            short skillId = BattleState.party[heroIndex].skills[skillCursor][0];
            int powerLevel = Math.abs(GameData.skillData[skillId][1] - 1);
            // This switch runs on every frame of phase 2 until effectSprite finishes, so each
            // branch and resetAllFlags are entered repeatedly, not once.
            switch (getSkillCode()) {
              case 2020:
                if (BattleState.party[targetIndex].statusTurns[Actor.POISON] != 0 && !BattleState.party[targetIndex].boosted) {
                  BattleState.party[targetIndex].statusTurns[Actor.POISON] = 0;
                  lastStatus = Actor.POISON;
                  BattleState.party[targetIndex].removeStatus(lastStatus);
                }
                if (BattleState.party[targetIndex].statusTurns[Actor.STUN] > 0) {
                  BattleState.party[targetIndex].statusTurns[Actor.STUN] = 0;
                  lastStatus = Actor.STUN;
                  BattleState.party[targetIndex].removeStatus(lastStatus);
                  BattleState.party[targetIndex].removeStatus(lastStatus);
                }
                if (BattleState.party[targetIndex].statusTurns[Actor.SILENCE] > 0) {
                  BattleState.party[targetIndex].statusTurns[Actor.SILENCE] = 0;
                  lastStatus = Actor.SILENCE;
                  BattleState.party[targetIndex].removeStatus(lastStatus);
                }
                if (BattleState.party[targetIndex].statusTurns[Actor.SLEEP] > 0) {
                  BattleState.party[targetIndex].statusTurns[Actor.SLEEP] = 0;
                  lastStatus = Actor.SLEEP;
                  BattleState.party[targetIndex].removeStatus(lastStatus);
                }
                break;

              case 2111:
                for (int i = 0; i < units.length; i++) {
                  if (enemyStats[units[i].typeId - 3][0] < 12) {
                    units[i].statusTurns[Actor.SLEEP] = GameData.durationTable[powerLevel][GameData.difficulty];
                    lastStatus = Actor.SLEEP;
                    units[i].refreshStatus();
                  }
                }
                break;

              case 2120:
                if (BattleState.party[targetIndex].statusTurns[Actor.CURSE] > 0) {
                  BattleState.party[targetIndex].statusTurns[Actor.CURSE] = 0;
                  lastStatus = Actor.CURSE;
                  BattleState.party[targetIndex].removeStatus(lastStatus);
                }
                refreshAllUnits();
                break;

              case 2121:
                BattleState.party[targetIndex].statusTurns[Actor.BARRIER] = GameData.durationTable[powerLevel][GameData.difficulty];
                lastStatus = Actor.BARRIER;
                BattleState.party[targetIndex].refreshStatus();
                refreshAllUnits();
                break;

              case 2202:
                if (enemyStats[units[actorIndex].typeId - 3][0] < 12) {
                  units[actorIndex].statusTurns[Actor.STUN] = GameData.durationTable[powerLevel][GameData.difficulty];
                  lastStatus = Actor.STUN;
                  units[actorIndex].refreshStatus();
                }
                refreshAllUnits();
                break;

              case 2210:
                for (int i = 0; i < units.length; i++) {
                  if (units[i].statusTurns[Actor.BARRIER] > 0) {
                    units[i].statusTurns[Actor.BARRIER] = 0;
                    lastStatus = Actor.BARRIER;
                    units[i].removeStatus(lastStatus);
                  }
                  if (units[i].statusTurns[Actor.PHYSICAL_SHIELD] > 0) {
                    units[i].statusTurns[Actor.PHYSICAL_SHIELD] = 0;
                    lastStatus = Actor.PHYSICAL_SHIELD;
                    units[i].removeStatus(lastStatus);
                  }
                  if (units[i].statusTurns[Actor.MAGIC_SHIELD] > 0) {
                    units[i].statusTurns[Actor.MAGIC_SHIELD] = 0;
                    lastStatus = Actor.MAGIC_SHIELD;
                    units[i].removeStatus(lastStatus);
                  }
                }
                break;

              case 2211:
                for (int i = 0; i < units.length; i++) {
                  if (enemyStats[units[i].typeId - 3][0] < 12) {
                    units[i].statusTurns[Actor.POISON] = GameData.durationTable[powerLevel][GameData.difficulty];
                    lastStatus = Actor.POISON;
                    units[i].refreshStatus();
                  }
                }
                break;
            }

            resetAllFlags();
            if (effectSprite.finished) {
              effectSprite.active = false;
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;
          }

          case 3:
            BattleScreen.phase = 0;
            effectSprite.active = true;
            targetsParty = false;
            setMenuState((byte) 1);
            break;
        }
        break;

      case 41: {
        // The item and its powerLevel are read every frame, in every phase, so heroIndex and
        // spellCursor must be valid throughout state 41.
        short itemId = BattleState.party[heroIndex].spells[spellCursor][0];
        int powerLevel = Math.abs(GameData.skillData[itemId][1] - 1);
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            // Only powers 3, 4 and 5 have an effect and a status; any other value keeps phase at
            // 3.
            switch (getSkillPower()) {
              case 3:
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction(SpriteAnimator.ACTION_SPARK);
                break;

              case 4:
                effectSprite.setAnimType((byte) 6);
                effectSprite.setAction((short) 0);
                break;

              case 5:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction(SpriteAnimator.ACTION_BURST);
                break;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            switch (getSkillPower()) {
              case 3:
                BattleState.party[targetIndex].statusTurns[0] = GameData.durationTable[powerLevel][GameData.difficulty];
                lastStatus = 0;
                BattleState.party[targetIndex].refreshStatus();
                BattleScreen.phase = 4;
                break;

              case 4:
                BattleState.party[targetIndex].statusTurns[Actor.DEFENSE_UP] = GameData.durationTable[powerLevel][GameData.difficulty];
                lastStatus = Actor.DEFENSE_UP;
                BattleState.party[targetIndex].refreshStatus();
                BattleScreen.phase = 4;
                break;

              case 5:
                BattleState.party[targetIndex].statusTurns[Actor.SPEED_UP] = GameData.durationTable[powerLevel][GameData.difficulty];
                lastStatus = Actor.SPEED_UP;
                BattleState.party[targetIndex].refreshStatus();
                BattleScreen.phase = 4;
                break;

              default:
                break;
            }
            break;

          case 4:
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                awakenShown = false;
                effectFrame = 0;
                resetAllFlags();
                refreshAllUnits();
                targetsParty = false;
                BattleScreen.phase = 0;
                setMenuState((byte) 1);
              }
            } else {
              effectStage = -1;
              resetAllFlags();
              refreshAllUnits();
              targetsParty = false;
              BattleScreen.phase = 0;
              setMenuState((byte) 1);
            }
            break;

          default:
            break;
        }
        break;
      }

      case 42:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            effectSprite.setAnimType((byte) 12);
            effectSprite.setAction((short) 0);
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              BattleState.party[targetIndex].damageTimer = 10;
              computeHeal();
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (BattleState.party[targetIndex].damageTimer == 0) {
              BattleState.party[targetIndex].restoreHp();
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            // The pose returns to 4 only once hp is above 20%; until then the state stays in phase
            // 4.
            if ((BattleState.party[targetIndex].hp * 100) / BattleState.party[targetIndex].getMaxHp() > 20) {
              BattleState.party[targetIndex].setPose((byte) 4);
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                awakenShown = false;
                effectFrame = 0;
                BattleScreen.phase = 0;
                resetAllFlags();
                refreshAllUnits();
                targetsParty = false;
                setMenuState((byte) 1);
              }
            } else {
              effectStage = -1;
              BattleScreen.phase = 0;
              resetAllFlags();
              refreshAllUnits();
              targetsParty = false;
              setMenuState((byte) 1);
            }
            break;
        }
        break;

      case 43:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            for (int i = 0; i < BattleState.party.length; i++) {
              groupSprites[i].setAnimType((byte) 12);
              groupSprites[i].setAction((short) 0);
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            for (int i = 0; i < BattleState.party.length; i++) {
              // Any one finished member animation moves the state to phase 3. Damage timers start
              // only for members with hp above 0.
              if (groupSprites[i].finished) {
                if (BattleState.party[i].hp > 0) {
                  BattleState.party[i].damageTimer = 10;
                }
                effectStage = -1;
                BattleScreen.phase = 3;
              }
            }
            break;

          case 3:
            for (int i = 0; i < BattleState.party.length; i++) {
              // Each living member is restored once its timer is 0. The first restore moves the
              // phase on.
              if (BattleState.party[i].hp > 0 && BattleState.party[i].damageTimer == 0) {
                BattleState.party[i].restoreHp();
                BattleScreen.phase = 4;
              }
            }
            break;

          case 4:
            for (int i = 0; i < BattleState.party.length; i++) {
              if ((BattleState.party[i].hp * 100) / BattleState.party[i].getMaxHp() > 20) {
                BattleState.party[i].setPose((byte) 4);
              }
            }
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                awakenShown = false;
                effectFrame = 0;
                BattleScreen.phase = 0;
                refreshAllUnits();
                resetAllFlags();
                effectStage = -1;
                targetsParty = false;
                setMenuState((byte) 1);
              }
            } else {
              effectStage = -1;
              BattleScreen.phase = 0;
              refreshAllUnits();
              resetAllFlags();
              targetsParty = false;
              setMenuState((byte) 1);
            }
            break;
        }
        break;

      case 44:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectSprite.setAnimType((byte) 7);
              effectSprite.setAction((short) 0);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.getFrameTile(0) > 0 && units[actorIndex].targeted
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                lastStatus = Actor.SLEEP;
                units[actorIndex].removeStatus(lastStatus);
              }
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].setPose((byte) 7);
              units[actorIndex].takeDamage();
            }
            if (effectSprite.finished) {
              effectSprite.setAnimType((byte) 8);
              effectSprite.setAction(SpriteAnimator.ACTION_BURST);
              effectStage = 2;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (effectSprite.finished) {
              effectStage = -1;
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(turnOrder);
              }
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (units[actorIndex].animDone) {
              // After the enemy's hit resolves, the hero gets its own timer and then restoreMp.
              BattleState.party[heroIndex].damageTimer = 10;
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            if (BattleState.party[heroIndex].damageTimer == 0) {
              BattleState.party[heroIndex].restoreMp();
              BattleScreen.phase = 7;
            }
            break;

          case 7:
            angleDeg = 90;
            scrollSpeed = 360;
            buttonRadius = 0;
            BattleScreen.phase = 0;
            setMenuState((byte) 13);
            break;
        }
        break;

      case 46:
        switch (BattleScreen.phase) {
          case 0:
            // The anchor sits 5 left of and 60 above the hero.
            anchorX = (short) (BattleState.party[heroIndex].x - 5);
            anchorY = (short) (BattleState.party[heroIndex].y - 60);
            BattleState.party[heroIndex].setPose((byte) 6);
            bulletSprite.setAction((short) 0);
            effectStage = 0;
            BattleScreen.phase = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
            }
            if (bulletSprite.finished) {
              effectStage = -1;
              bulletSprite.active = false;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              bulletSprite.active = true;
              runTurnAction();
            }
            break;
        }
        break;

      case 47:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              effectSprite.setAnimType((byte) 8);
              effectSprite.setAction(SpriteAnimator.ACTION_BURST);
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectStage = -1;
              // 6216, 6222 and 6223 give a fixed 5 turns; the other timed statuses take
              // getSkillValue cast to short.
              switch (chosenItem) {
                case 6212:
                  if (BattleState.party[targetIndex].statusTurns[Actor.POISON] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.POISON] = 0;
                    lastStatus = Actor.POISON;
                    BattleState.party[targetIndex].removeStatus(lastStatus);
                  }
                  refreshAllUnits();
                  break;

                case 6213:
                  if (BattleState.party[targetIndex].statusTurns[Actor.STUN] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.STUN] = 0;
                    lastStatus = Actor.STUN;
                    BattleState.party[targetIndex].removeStatus(lastStatus);
                  }
                  refreshAllUnits();
                  break;

                case 6214:
                  if (BattleState.party[targetIndex].statusTurns[Actor.SLEEP] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.SLEEP] = 0;
                    lastStatus = Actor.SLEEP;
                    BattleState.party[targetIndex].removeStatus(lastStatus);
                  }
                  refreshAllUnits();
                  break;

                case 6215:
                  if (BattleState.party[targetIndex].statusTurns[Actor.SILENCE] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.SILENCE] = 0;
                    lastStatus = Actor.SILENCE;
                    BattleState.party[targetIndex].removeStatus(lastStatus);
                  }
                  refreshAllUnits();
                  break;

                case 6216:
                  BattleState.party[targetIndex].statusTurns[Actor.REFLECT] = 5;
                  lastStatus = Actor.REFLECT;
                  BattleState.party[targetIndex].refreshStatus();
                  refreshAllUnits();
                  break;

                case 6217:
                  BattleState.party[targetIndex].statusTurns[Actor.PHYSICAL_SHIELD] = (short) getSkillValue();
                  lastStatus = Actor.PHYSICAL_SHIELD;
                  BattleState.party[targetIndex].refreshStatus();
                  refreshAllUnits();
                  break;

                case 6218:
                  BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] = (short) getSkillValue();
                  lastStatus = Actor.MAGIC_SHIELD;
                  BattleState.party[targetIndex].refreshStatus();
                  refreshAllUnits();
                  break;

                case 6219:
                  if (BattleState.party[targetIndex].statusTurns[Actor.CURSE] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.CURSE] = 0;
                    lastStatus = Actor.CURSE;
                    BattleState.party[targetIndex].removeStatus(lastStatus);
                  }
                  refreshAllUnits();
                  break;

                case 6220:
                  BattleState.party[targetIndex].statusTurns[Actor.PROTECT] = (short) getSkillValue();
                  lastStatus = Actor.PROTECT;
                  BattleState.party[targetIndex].refreshStatus();
                  refreshAllUnits();
                  break;

                case 6221:
                  BattleState.party[targetIndex].statusTurns[Actor.SHELL] = (short) getSkillValue();
                  lastStatus = Actor.SHELL;
                  BattleState.party[targetIndex].refreshStatus();
                  refreshAllUnits();
                  break;

                case 6222:
                  BattleState.party[targetIndex].statusTurns[Actor.REGEN] = 5;
                  BattleState.party[targetIndex].statusTurns[Actor.HASTE] = 5;
                  // The tests after setting 5 always pass. refreshStatus runs once per status with
                  // lastStatus set to it.
                  if (BattleState.party[targetIndex].statusTurns[Actor.REGEN] > 0) {
                    lastStatus = Actor.REGEN;
                    BattleState.party[targetIndex].refreshStatus();
                  }
                  if (BattleState.party[targetIndex].statusTurns[Actor.HASTE] > 0) {
                    lastStatus = Actor.HASTE;
                    BattleState.party[targetIndex].refreshStatus();
                  }
                  refreshAllUnits();
                  break;

                case 6223:
                  BattleState.party[targetIndex].statusTurns[Actor.REGEN] = 5;
                  BattleState.party[targetIndex].statusTurns[Actor.HASTE] = 5;
                  BattleState.party[targetIndex].statusTurns[Actor.PROTECT] = 5;
                  BattleState.party[targetIndex].statusTurns[Actor.SHELL] = 5;
                  if (BattleState.party[targetIndex].statusTurns[Actor.REGEN] > 0) {
                    lastStatus = Actor.REGEN;
                    BattleState.party[targetIndex].refreshStatus();
                  }
                  if (BattleState.party[targetIndex].statusTurns[Actor.HASTE] > 0) {
                    lastStatus = Actor.HASTE;
                    BattleState.party[targetIndex].refreshStatus();
                  }
                  if (BattleState.party[targetIndex].statusTurns[Actor.PROTECT] > 0) {
                    lastStatus = Actor.PROTECT;
                    BattleState.party[targetIndex].refreshStatus();
                  }
                  if (BattleState.party[targetIndex].statusTurns[Actor.SHELL] > 0) {
                    lastStatus = Actor.SHELL;
                    BattleState.party[targetIndex].refreshStatus();
                  }
                  refreshAllUnits();
                  break;

                case 6224:
                  BattleState.party[targetIndex].statusTurns[Actor.BARRIER] = (short) getSkillValue();
                  lastStatus = Actor.BARRIER;
                  BattleState.party[targetIndex].refreshStatus();
                  refreshAllUnits();
                  break;
              }
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            resetAllFlags();
            BattleScreen.phase = 0;
            targetsParty = false;
            setMenuState((byte) 1);
            break;
        }
        break;

      case 48:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              effectSprite.setAnimType((byte) 8);
              effectSprite.setAction(SpriteAnimator.ACTION_BURST);
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectStage = -1;
              switch (chosenItem) {
                case 6006:
                  // Each debuff first checks for the matching buff on the enemy: index 0 for 6006,
                  // DEFENSE_UP/DEFENSE_BOOST, SPEED_UP/SPEED_BOOST, or EVASION_UP. If the buff is
                  // present it is removed instead, and no debuff is added that time.
                  if (units[actorIndex].statusTurns[0] == 0) {
                    units[actorIndex].statusTurns[Actor.ATTACK_DOWN] = (short) getSkillValue();
                    lastStatus = Actor.ATTACK_DOWN;
                    units[actorIndex].refreshStatus();
                  } else {
                    units[actorIndex].statusTurns[0] = 0;
                    lastStatus = 0;
                    units[actorIndex].removeStatus(lastStatus);
                  }
                  break;

                case 6007:
                  if (units[actorIndex].statusTurns[Actor.DEFENSE_UP] == 0 && units[actorIndex].statusTurns[Actor.DEFENSE_BOOST] == 0) {
                    units[actorIndex].statusTurns[Actor.DEFENSE_DOWN] = (short) getSkillValue();
                    lastStatus = Actor.DEFENSE_DOWN;
                    units[actorIndex].refreshStatus();
                  } else {
                    units[actorIndex].statusTurns[Actor.DEFENSE_BOOST] = 0;
                    units[actorIndex].statusTurns[Actor.DEFENSE_UP] = 0;
                    lastStatus = Actor.DEFENSE_UP;
                    units[actorIndex].removeStatus(lastStatus);
                  }
                  break;

                case 6008:
                  if (units[actorIndex].statusTurns[Actor.SPEED_UP] == 0 && units[actorIndex].statusTurns[Actor.SPEED_BOOST] == 0) {
                    units[actorIndex].statusTurns[Actor.SPEED_DOWN] = (short) getSkillValue();
                    lastStatus = Actor.SPEED_DOWN;
                    units[actorIndex].refreshStatus();
                  } else {
                    units[actorIndex].statusTurns[Actor.SPEED_BOOST] = 0;
                    units[actorIndex].statusTurns[Actor.SPEED_UP] = 0;
                    lastStatus = Actor.SPEED_UP;
                    units[actorIndex].removeStatus(lastStatus);
                  }
                  break;

                case 6009:
                  if (units[actorIndex].statusTurns[Actor.EVASION_UP] == 0) {
                    units[actorIndex].statusTurns[Actor.EVASION_DOWN] = (short) getSkillValue();
                    lastStatus = Actor.EVASION_DOWN;
                    units[actorIndex].refreshStatus();
                  } else {
                    units[actorIndex].statusTurns[Actor.EVASION_UP] = 0;
                    lastStatus = Actor.EVASION_UP;
                    units[actorIndex].removeStatus(lastStatus);
                  }
                  break;

                case 6010:
                  if (enemyStats[units[actorIndex].typeId - 3][0] < 12) {
                    units[actorIndex].statusTurns[Actor.POISON] = (short) getSkillValue();
                    lastStatus = Actor.POISON;
                    units[actorIndex].refreshStatus();
                  }
                  break;

                case 6011:
                  if (enemyStats[units[actorIndex].typeId - 3][0] < 12) {
                    units[actorIndex].statusTurns[Actor.STUN] = (short) getSkillValue();
                    lastStatus = Actor.STUN;
                    units[actorIndex].refreshStatus();
                  }
                  break;

                case 6012:
                  if (enemyStats[units[actorIndex].typeId - 3][0] < 12) {
                    units[actorIndex].statusTurns[Actor.SLEEP] = (short) getSkillValue();
                    lastStatus = Actor.SLEEP;
                    units[actorIndex].refreshStatus();
                  }
                  break;

                case 6013:
                  units[actorIndex].statusTurns[Actor.BARRIER] = 0;
                  lastStatus = Actor.BARRIER;
                  units[actorIndex].removeStatus(lastStatus);
                  break;

                case 6014:
                  units[actorIndex].statusTurns[Actor.REFLECT] = 0;
                  lastStatus = Actor.REFLECT;
                  units[actorIndex].removeStatus(lastStatus);
                  break;
              }
              // This runs once, on the frame the burst finishes, whatever the option code.
              refreshAllUnits();
              resetAllFlags();
              BattleScreen.phase = 0;
              targetsParty = false;
              setMenuState((byte) 1);
            }
            break;
        }
        break;

      case 49:
        if (cursorSprite.finished) {
          cursorSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            initLabelPositions();
            // counterSlot picks one of the five effect slots (0..4) and the matching
            // labelPositions row.
            effects[counterSlot].setAnimType((byte) 2);
            effects[counterSlot].setAction((short) 0);
            effectStage = 0;
            BattleScreen.phase = 1;
            break;

          case 1:
            waitTimer++;
            // The slot effect plays 11 frames before the labels hide, except for counterSlot 4,
            // which skips that wait. The move to phase 2 still waits until waitTimer passes 12.
            if (counterSlot != 4 && waitTimer <= 10) {
              break;
            }
            isHidden = true;
            if (waitTimer > 12) {
              BattleScreen.phase = 2;
              waitTimer = 0;
            }
            break;

          case 2:
            // Rows 0..counterSlot fly in one at a time. Each frame a row moves half its gap toward
            // the unit's x - 15 and is clamped at the unit's x. Starting at 100 with x 40: 100 to
            // 63, then 44, then 35, clamped to 40, which lands the hit.
            if (rowIndex <= counterSlot) {
              labelPositions[rowIndex][0] -= (labelPositions[rowIndex][0] - units[actorIndex].x + 15) / 2;
              labelPositions[rowIndex][1] -= (labelPositions[rowIndex][1] - units[actorIndex].y + 15) / 2;
              if (labelPositions[rowIndex][0] < units[actorIndex].x) {
                labelPositions[rowIndex][0] = units[actorIndex].x;
              }
              if (labelPositions[rowIndex][1] < units[actorIndex].y) {
                labelPositions[rowIndex][1] = units[actorIndex].y;
              }
              effectX = units[actorIndex].x - 5;
              effectY = units[actorIndex].y - 10;
              if (labelPositions[rowIndex][0] <= units[actorIndex].x && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
                && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
                if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                  units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                  lastStatus = Actor.SLEEP;
                  units[actorIndex].removeStatus(lastStatus);
                }
                computeComboDamage();
                units[actorIndex].setPose((byte) 7);
                effects[rowIndex].active = false;
                units[actorIndex].hitTimer = 10;
                hitSprite.setAnimType((byte) 0);
                hitSprite.setAction((short) 0);
                units[actorIndex].takeDamage();
              }
              // rowFrames++ is tested before it grows. At values 0, 1 and 2 a row still short of
              // the target waits; at 3 the row is passed on regardless. A row that has arrived
              // moves on at once, so each row takes at most four frames.
              if (rowFrames++ <= 2 && labelPositions[rowIndex][0] > units[actorIndex].x) {
                break;
              }
              rowIndex++;
              rowFrames = 0;
              break;
            }
            rowIndex = 0;
            BattleScreen.phase = 3;
            break;

          case 3:
            for (int i = 0; i < units[actorIndex].damagePopups.length; i++) {
              if (units[actorIndex].damagePopups[i] == 0) {
                // The curse is added only for skill 3102, and only when the target has no
                // CURSE_WARD, BARRIER or MAGIC_SHIELD and its enemyStats row is below 12. Setting
                // dotMode 0 makes each damage-over-time tick in state 16 take half the unit's hp.
                if (getSpellCode() == 3102 && units[actorIndex].statusTurns[Actor.CURSE_WARD] == 0
                  && units[actorIndex].statusTurns[Actor.BARRIER] == 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
                  && enemyStats[units[actorIndex].typeId - 3][0] < 12) {
                  units[actorIndex].dotMode = 0;
                  units[actorIndex].statusTurns[Actor.CURSE] = GameData.durationTable[GameData.basePowerLevel][GameData.difficulty];
                  lastStatus = Actor.CURSE;
                  units[actorIndex].refreshStatus();
                }
                if (units[actorIndex].hp <= 0) {
                  units[actorIndex].setPose((byte) 13);
                  units[actorIndex].hp = 0;
                  units[actorIndex].turnDelay = 999;
                  sortByPriority(turnOrder);
                }
                BattleScreen.phase = 4;
              }
            }
            break;

          case 4:
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                awakenShown = false;
                effectFrame = 0;
                BattleScreen.phase = 5;
              }
            } else {
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (units[actorIndex].animDone) {
              units[actorIndex].flashFrames = 0;
              // Every effect slot is turned back on and counterSlot returns to 0 for the next
              // combo.
              for (int i = 0; i < effects.length; i++) {
                effects[i].active = true;
              }
              actorIndex = -1;
              waitTimer = 0;
              BattleScreen.phase = 0;
              effectStage = -1;
              counterSlot = 0;
              active = true;
              bulletSprite.active = true;
              isHidden = false;
              cursorSprite.active = true;
              cursorSprite.finished = false;
              pressLanded = false;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 50:
        if (cursorSprite.finished) {
          cursorSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            BattleScreen.phase = 1;
            break;

          case 1:
            effectStage = 1;
            timingSprite.setAnimType((byte) 3);
            timingSprite.setAction((short) 0);
            BattleScreen.phase = 2;
            break;

          case 2:
            if (cursorSprite.finished) {
              // The action menu is unpaused and opened only after cursorSprite finishes.
              timingSprite.paused = false;
              timingSprite.setAction(SpriteAnimator.ACTION_OPEN);
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (timingSprite.finished) {
              effectStage = 2;
              timingSprite.active = false;
              // Groups 0..2 choose the blast size. Any other group keeps the menu inactive with no
              // new animation.
              switch (SpriteAnimator.getGroup()) {
                case 0:
                  timingSprite.setAnimType((byte) 8);
                  timingSprite.setAction((short) 0);
                  break;

                case 1:
                  timingSprite.setAnimType((byte) 8);
                  timingSprite.setAction(SpriteAnimator.ACTION_BLAST_MEDIUM);
                  break;

                case 2:
                  timingSprite.setAnimType((byte) 8);
                  timingSprite.setAction(SpriteAnimator.ACTION_BLAST_LARGE);
                  break;

                default:
                  break;
              }
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (timingSprite.getFrameTile(0) > 0 && units[actorIndex].targeted
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0) {
              if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                lastStatus = Actor.SLEEP;
                units[actorIndex].removeStatus(lastStatus);
              }
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].setPose((byte) 7);
            }

            if (timingSprite.finished) {
              effectStage = -1;
              timingSprite.active = false;
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              // Damage is applied once here, after the hit timer. The earlier phase only poses and
              // starts timers.
              if (units[actorIndex].statusTurns[Actor.BARRIER] == 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                units[actorIndex].takeDamage();
              }
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(turnOrder);
              }
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                awakenShown = false;
                effectFrame = 0;
                BattleScreen.phase = 7;
              }
            } else {
              BattleScreen.phase = 7;
            }
            break;

          case 7:
            if (units[actorIndex].animDone) {
              cursorSprite.finished = false;
              pressLanded = false;
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 51:
        if (cursorSprite.finished) {
          cursorSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectStage = 0;
            // groupSprites and hitSprites have 4 slots indexed by unit position, so units must not
            // exceed 4.
            for (int i = 0; i < units.length; i++) {
              groupSprites[i].setAnimType((byte) 1);
              groupSprites[i].setAction((short) 0);
            }
            boostCount = 0;
            computeUnitDamage();
            BattleScreen.phase = 1;
            break;

          case 1:
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                if (units[i].statusTurns[Actor.MAGIC_SHIELD] == 0 && units[i].statusTurns[Actor.BARRIER] == 0 && groupSprites[i].getFrameTile(0) > 0) {
                  units[i].setPose((byte) 7);
                  units[i].hitTimer = 10;
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  units[i].takeDamage();
                }
                if (groupSprites[i].finished) {
                  groupSprites[i].frameIndex = (short) (groupSprites[i].frameSet.frameNumbers[groupSprites[i].animId].length - 1);
                }
              }
            }
            waitTimer++;
            // && binds before ||. With levelBoost 5 the state moves on while waitTimer is under
            // 30; otherwise it waits until waitTimer passes 30, on the 31st frame.
            if (levelBoost == 5 && waitTimer < 30 || waitTimer > 30) {
              releasePhase = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            boostCount = 5;
            releaseTimer++;
            for (int i = 0; i < units.length; i++) {
              groupSprites[i].frameIndex = (short) (groupSprites[i].frameSet.frameNumbers[groupSprites[i].animId].length - 1);
            }
            // The window numbers match the single-target magic state: counts 10..16, plain release
            // for presses at 10..12, power release at 13..16, and an automatic plain release at
            // 17. The release always zeroes releaseTimer.
            if (releaseTimer >= 10 && releaseTimer <= 16) {
              cursorFrame--;
              for (int i = 0; i < units.length; i++) {
                BattleState.party[heroIndex].setPose((byte) 6);
                if (cursorFrame < 3) {
                  if (BattleState.isFirePressed()) {
                    pressLanded = true;
                    Actor.magicBoost = true;
                    cursorSprite.setAnimType((byte) 5);
                    cursorSprite.setAction((short) 0);
                    cursorFrame = 0;
                    releaseTimer = 0;
                    for (i = 0; i < units.length; i++) {
                      groupSprites[i].setAnimType((byte) 1);
                      groupSprites[i].setAction(SpriteAnimator.ACTION_POWER_RELEASE);
                    }
                    BattleScreen.phase = 3;
                  }
                } else if (cursorFrame > 2 && BattleState.isFirePressed()) {
                  active = false;
                  pressLanded = false;
                  Actor.magicBoost = false;
                  cursorFrame = 0;
                  releaseTimer = 0;
                  for (i = 0; i < units.length; i++) {
                    groupSprites[i].setAnimType((byte) 1);
                    groupSprites[i].setAction(SpriteAnimator.ACTION_RELEASE);
                  }
                  BattleScreen.phase = 3;
                }
              }
            } else if (releaseTimer > 16) {
              active = false;
              Actor.magicBoost = false;
              pressLanded = false;
              cursorFrame = 0;
              releaseTimer = 0;
              for (int i = 0; i < units.length; i++) {
                groupSprites[i].setAnimType((byte) 1);
                groupSprites[i].setAction(SpriteAnimator.ACTION_RELEASE);
              }
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                if (groupSprites[i].getFrameTile(0) > 0 && units[i].statusTurns[Actor.MAGIC_SHIELD] == 0
                  && units[i].statusTurns[Actor.BARRIER] == 0) {
                  units[i].setPose((byte) 7);
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  // computeUnitDamage runs for each targeted unit on every frame with a hit tile.
                  computeUnitDamage();
                  units[i].flashFrames = 5;
                  units[i].hitTimer = 10;
                  units[i].takeDamage();
                }
              }
              if (groupSprites[i].finished) {
                groupSprites[i].active = false;
                BattleScreen.phase = 4;
              }
            }
            break;

          case 4:
            BattleState.party[heroIndex].setPose((byte) 4);
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                for (int j = 0; j < units[i].damagePopups.length; j++) {
                  if (units[i].damagePopups[j] == 0) {
                    if (units[i].hp <= 0) {
                      units[i].setPose((byte) 13);
                      units[i].turnDelay = 999;
                      sortByPriority(turnOrder);
                    }
                    BattleScreen.phase = 5;
                  }
                }
              }
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                effectFrame = 0;
                awakenShown = false;
                BattleScreen.phase = 6;
              }
            } else {
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            if (units[actorIndex].animDone) {
              units[actorIndex].flashFrames = 0;
              actorIndex = -1;
              waitTimer = 0;
              levelBoost = 1;
              BattleScreen.phase = 0;
              effectStage = -1;
              active = true;
              bulletSprite.active = true;
              for (int i = 0; i < units.length; i++) {
                units[i].flashFrames = 0;
                groupSprites[i].animId = 0;
                groupSprites[i].active = true;
              }
              cursorSprite.active = true;
              cursorSprite.finished = false;
              Actor.magicBoost = false;
              cursorFrame = 6;
              pressLanded = false;
              releaseTimer = -1;
              releasePhase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 52:
        switch (BattleScreen.phase) {
          case 0:
            // Only typeId above 12 plays the windup; others start charging at once.
            if (units[activeIndex].typeId > 12) {
              castSprite.setAnimType((byte) 11);
              castSprite.setAction((short) 0);
              effectStage = 0;
              units[activeIndex].setPose((byte) 6);
            }
            BattleScreen.phase = 1;
            break;

          case 1:
            if (units[activeIndex].typeId > 12) {
              if (castSprite.finished) {
                effectStage = 1;
                chargeSprite.setAnimType((byte) 1);
                chargeSprite.setAction(SpriteAnimator.ACTION_CHARGE);
                BattleScreen.phase = 2;
              }
            } else {
              effectStage = 1;
              chargeSprite.setAnimType((byte) 1);
              chargeSprite.setAction(SpriteAnimator.ACTION_CHARGE);
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              units[activeIndex].setPose((byte) 4);
            }
            if (chargeSprite.getFrameTile(0) > 0 && BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
              BattleState.party[targetIndex].setPose((byte) 7);
              // boostCount counts charge hit frames and is set to 5 on the release hit. It goes
              // back to 0 before the state is left.
              boostCount++;
            }
            if (chargeSprite.finished) {
              chargeSprite.setAction(SpriteAnimator.ACTION_RELEASE);
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (chargeSprite.getFrameTile(0) > 0 && BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
              BattleState.party[targetIndex].setPose((byte) 7);
              hitPartyTarget();
              boostCount = 5;
              BattleState.party[targetIndex].damageTimer = 10;
              BattleState.party[targetIndex].takeDamage();
            }
            if (chargeSprite.finished) {
              effectStage = -1;
              chargeSprite.active = false;
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (BattleState.party[targetIndex].animDone) {
              if (BattleState.party[targetIndex].hp <= 0) {
                BattleState.party[targetIndex].setPose((byte) 13);
                BattleState.party[targetIndex].turnDelay = 999;
                sortByPriority(turnOrder);
                BattleScreen.phase = 5;
              } else {
                BattleScreen.phase = 5;
              }
            }
            break;

          case 5:
            // typeId below 12 ends at once. Others pan back by +125 and wait until panCamera
            // returns true.
            if (units[activeIndex].typeId < 12) {
              boostCount = 0;
              BattleScreen.phase = 0;
              activeIndex = -1;
              setMenuState((byte) 13);
            } else if (panCamera(125, 8)) {
              panTimer = 0;
              boostCount = 0;
              BattleScreen.phase = 0;
              activeIndex = -1;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 53:
        switch (BattleScreen.phase) {
          case 0:
            if (units[activeIndex].typeId > 12) {
              castSprite.setAnimType((byte) 11);
              castSprite.setAction((short) 0);
              effectStage = 0;
              units[activeIndex].setPose((byte) 6);
            }
            BattleScreen.phase = 1;
            break;

          case 1:
            for (int i = 0; i < BattleState.party.length; i++) {
              groupSprites[i].setAnimType((byte) 1);
              if (BattleState.party[i].getPose() != 13) {
                groupSprites[i].setAction(SpriteAnimator.ACTION_CHARGE);
              }
            }

            if (units[activeIndex].typeId > 12) {
              if (castSprite.finished) {
                effectStage = 1;
                BattleScreen.phase = 2;
              }
            } else {
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              units[activeIndex].setPose((byte) 4);
            }
            for (int i = 0; i < BattleState.party.length; i++) {
              if (groupSprites[i].getFrameTile(0) > 0 && BattleState.party[i].statusTurns[Actor.MAGIC_SHIELD] == 0
                && BattleState.party[i].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[i].setPose((byte) 7);
                computeAreaDamage();
                // hitCounts counts charge hits per party slot and is set to 5 on release. It is
                // cleared in phase 5, and with 3 slots the party must not exceed 3.
                hitCounts[i]++;
              }
              if (groupSprites[i].finished) {
                if (BattleState.party[i].getPose() != 13) {
                  groupSprites[i].setAction(SpriteAnimator.ACTION_RELEASE);
                }
                BattleScreen.phase = 3;
              }
            }
            break;

          case 3:
            for (int i = 0; i < BattleState.party.length; i++) {
              if (groupSprites[i].getFrameTile(0) > 0 && BattleState.party[i].statusTurns[Actor.MAGIC_SHIELD] == 0
                && BattleState.party[i].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[i].setPose((byte) 7);
                hitCounts[i] = 5;
                BattleState.party[i].damageTimer = 10;
              }
              if (groupSprites[i].finished) {
                effectStage = -1;
                groupSprites[i].active = false;
                BattleScreen.phase = 4;
              }
            }
            break;

          case 4:
            for (int i = 0; i < BattleState.party.length; i++) {
              if (BattleState.party[i].statusTurns[Actor.MAGIC_SHIELD] == 0 && BattleState.party[i].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[i].takeDamage();
              }
              if (BattleState.party[i].hp <= 0) {
                BattleState.party[i].setPose((byte) 13);
                BattleState.party[i].turnDelay = 999;
                sortByPriority(turnOrder);
              }
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            for (int i = 0; i < hitCounts.length; i++) {
              hitCounts[i] = 0;
            }
            if (units[activeIndex].typeId < 12) {
              BattleScreen.phase = 0;
              activeIndex = -1;
              setMenuState((byte) 13);
            } else if (panCamera(125, 8)) {
              panTimer = 0;
              BattleScreen.phase = 0;
              activeIndex = -1;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 54:
        switch (BattleScreen.phase) {
          case 0:
            if (units[activeIndex].typeId > 12) {
              castSprite.setAnimType((byte) 11);
              castSprite.setAction((short) 0);
              effectStage = 0;
              units[activeIndex].setPose((byte) 6);
            }
            BattleScreen.phase = 1;
            break;

          case 1:
            effectSprite.setAnimType((byte) 6);
            effectSprite.setAction((short) 0);
            if (units[activeIndex].typeId > 12) {
              if (castSprite.finished) {
                effectStage = 1;
                BattleScreen.phase = 2;
              }
            } else {
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              units[activeIndex].setPose((byte) 4);
            }
            if (effectSprite.finished) {
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            switch (commandCode) {
              case 3221:
                // An enemy with DEFENSE_DOWN has it removed; otherwise it gains DEFENSE_UP for 5
                // turns.
                if (units[activeIndex].statusTurns[Actor.DEFENSE_DOWN] == 0) {
                  units[activeIndex].statusTurns[Actor.DEFENSE_UP] = 5;
                  lastStatus = Actor.DEFENSE_UP;
                  units[activeIndex].refreshStatus();
                } else {
                  units[activeIndex].statusTurns[Actor.DEFENSE_DOWN] = 0;
                  lastStatus = Actor.DEFENSE_DOWN;
                  units[activeIndex].removeStatus(lastStatus);
                }
                break;
            }

            if (units[activeIndex].typeId < 12) {
              BattleScreen.phase = 0;
              activeIndex = -1;
              setMenuState((byte) 13);
            } else if (panCamera(125, 8)) {
              panTimer = 0;
              BattleScreen.phase = 0;
              activeIndex = -1;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 55:
        switch (BattleScreen.phase) {
          case 0:
            if (units[activeIndex].typeId > 12) {
              effectStage = 0;
              castSprite.setAnimType((byte) 11);
              castSprite.setAction((short) 0);
              units[activeIndex].setPose((byte) 6);
              BattleScreen.phase = 1;
            } else {
              BattleScreen.phase = 1;
            }
            break;

          case 1:
            effectStage = 1;
            switch (commandCode) {
              case 3000:
              case 3001:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction((short) 0);
                break;

              case 3100:
              case 3102:
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction(SpriteAnimator.ACTION_STRIKE);
                break;
            }
            // Damage is rolled once, before the effect plays.
            rollDamage();
            BattleScreen.phase = 2;
            break;

          case 2:
            if (effectSprite.getFrameTile(0) > 0 && BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
              BattleState.party[targetIndex].setPose((byte) 7);
              BattleState.party[targetIndex].damageTimer = 10;
            }
            if (effectSprite.finished) {
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (BattleState.party[targetIndex].animDone) {
              if (BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] == 0 && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[targetIndex].takeDamage();
              }

              if (BattleState.party[targetIndex].hp <= 0) {
                BattleState.party[targetIndex].setPose((byte) 13);
                BattleState.party[targetIndex].turnDelay = 999;
                sortByPriority(turnOrder);
                BattleScreen.phase = 4;
              } else {
                BattleScreen.phase = 4;
              }
            }
            break;

          case 4:
            BattleScreen.phase = 0;
            activeIndex = -1;
            setMenuState((byte) 13);
            break;
        }
        break;

      case 56:
        if (cursorSprite.finished) {
          cursorSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            BattleScreen.phase = 1;
            break;

          case 1:
            effectStage = 1;
            timingSprite.setAnimType((byte) 3);
            timingSprite.setAction((short) 0);
            BattleScreen.phase = 2;
            break;

          case 2:
            if (cursorSprite.finished) {
              timingSprite.paused = false;
              timingSprite.setAction(SpriteAnimator.ACTION_OPEN);
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (timingSprite.finished) {
              effectStage = 2;
              timingSprite.active = false;
              switch (SpriteAnimator.getGroup()) {
                case 0:
                  timingSprite.setAnimType((byte) 8);
                  timingSprite.setAction(SpriteAnimator.ACTION_BURST_SMALL);
                  break;

                case 1:
                  timingSprite.setAnimType((byte) 8);
                  timingSprite.setAction(SpriteAnimator.ACTION_BURST_LARGE);
                  break;
              }
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (timingSprite.getFrameTile(0) > 0) {
              for (short unitIndex = 0; unitIndex < units.length; unitIndex++) {
                if (units[unitIndex].targeted && units[unitIndex].statusTurns[Actor.BARRIER] == 0 && units[unitIndex].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                  actorIndex = unitIndex;
                  if (units[unitIndex].statusTurns[Actor.SLEEP] > 0) {
                    units[unitIndex].statusTurns[Actor.SLEEP] = 0;
                    lastStatus = Actor.SLEEP;
                    units[unitIndex].removeStatus(lastStatus);
                  }
                  hitSprites[unitIndex].setAnimType((byte) 0);
                  hitSprites[unitIndex].setAction((short) 0);
                  units[unitIndex].hitTimer = 10;
                  units[unitIndex].setPose((byte) 7);
                }
              }
            }

            if (timingSprite.finished) {
              effectStage = 3;
              timingSprite.active = false;
              timingSprite.setAnimType((byte) 8);
              // The finale plays after the burst; damage waits for it to finish.
              timingSprite.setAction(SpriteAnimator.ACTION_FINALE);
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (timingSprite.finished) {
              for (int i = 0; i < units.length; i++) {
                if (units[i].targeted) {
                  actorIndex = (short) i;
                  if (units[i].hitTimer == 0) {
                    if (units[i].statusTurns[Actor.BARRIER] == 0 && units[i].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                      units[i].takeDamage();
                    }
                    if (units[i].hp <= 0) {
                      units[i].setPose((byte) 13);
                      units[i].turnDelay = 999;
                      sortByPriority(turnOrder);
                    }
                  }
                }
              }

              effectStage = -1;
              timingSprite.active = false;
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                effectFrame = 0;
                awakenShown = false;
                BattleScreen.phase = 7;
              }
            } else {
              BattleScreen.phase = 7;
            }
            break;

          case 7:
            if (units[actorIndex].animDone) {
              actorIndex = -1;
              cursorSprite.finished = false;
              pressLanded = false;
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 57:
        switch (BattleScreen.phase) {
          case 0:
            // typeId 12 plays the windup animation but keeps its own pose.
            if (units[activeIndex].typeId >= 12) {
              castSprite.setAnimType((byte) 11);
              castSprite.setAction((short) 0);
              effectStage = 0;
              if (units[activeIndex].typeId != 12) {
                units[activeIndex].setPose((byte) 6);
              }
            }
            BattleScreen.phase = 1;
            break;

          case 1:
            switch (commandCode) {
              case 3010:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction(SpriteAnimator.ACTION_BURST_SMALL);
                break;

              case 3011:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction(SpriteAnimator.ACTION_BURST_LARGE);
                break;

              case 3110:
              case 3111:
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction(SpriteAnimator.ACTION_WAVE);
                break;
            }

            if (units[activeIndex].typeId >= 12) {
              if (castSprite.finished) {
                effectStage = 1;
                BattleScreen.phase = 2;
              }
            } else {
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              units[activeIndex].setPose((byte) 4);
            }

            for (int i = 0; i < BattleState.party.length; i++) {
              // Members at 0 hp are not hit again.
              if (effectSprite.getFrameTile(0) > 0 && BattleState.party[i].statusTurns[Actor.MAGIC_SHIELD] == 0
                && BattleState.party[i].statusTurns[Actor.BARRIER] == 0 && BattleState.party[i].hp > 0) {
                BattleState.party[i].setPose((byte) 7);
                BattleState.party[i].damageTimer = 10;
              }
            }

            if (effectSprite.finished) {
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            for (int i = 0; i < BattleState.party.length; i++) {
              if (BattleState.party[i].statusTurns[Actor.MAGIC_SHIELD] == 0 && BattleState.party[i].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[i].takeDamage();
              }

              if (BattleState.party[i].hp <= 0) {
                BattleState.party[i].setPose((byte) 13);
                BattleState.party[i].turnDelay = 999;
                sortByPriority(turnOrder);
              }
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (units[activeIndex].typeId < 12) {
              BattleScreen.phase = 0;
              activeIndex = -1;
              setMenuState((byte) 13);
            } else if (panCamera(125, 8)) {
              panTimer = 0;
              BattleScreen.phase = 0;
              activeIndex = -1;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 59:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            for (int i = 0; i < units.length; i++) {
              effectX = units[i].x - 5;
              effectY = units[i].y - 10;
            }
            cursorX = BattleState.party[heroIndex].x;
            cursorY = BattleState.party[heroIndex].y;
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            switch (getSkillCode()) {
              case 2112:
                effectSprite.setAnimType((byte) 13);
                effectSprite.setAction((short) 0);
                break;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectSprite.setAction(SpriteAnimator.ACTION_RISE);
              effectStage = 2;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (effectSprite.finished) {
              effectSprite.setAction(SpriteAnimator.ACTION_DIVE);
              effectStage = 3;
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            cursorX -= 40;
            cursorY -= 40;
            // The cursor drops 40 up and left each frame until cursorY is within half the screen
            // height plus 30. For a 320-pixel screen it stops at 190 or less.
            if (cursorY <= (BattleState.screenHeight >> 1) + 30) {
              effectStage = 4;
              // attackSprites has 4 slots indexed by unit position.
              for (int i = 0; i < units.length; i++) {
                attackSprites[i].setAnimType((byte) 13);
                attackSprites[i].setAction(SpriteAnimator.ACTION_IMPACT);
                BattleScreen.phase = 5;
              }
            }
            break;

          case 5:
            for (int i = 0; i < units.length; i++) {
              if (attackSprites[i].getFrameTile(0) > 0 && units[i].targeted && units[i].statusTurns[Actor.BARRIER] == 0) {
                if (units[i].statusTurns[Actor.SLEEP] > 0) {
                  units[i].statusTurns[Actor.SLEEP] = 0;
                  lastStatus = Actor.SLEEP;
                  units[i].removeStatus(lastStatus);
                }
                hitSprites[i].setAnimType((byte) 0);
                hitSprites[i].setAction((short) 0);
                units[i].hitTimer = 10;
                units[i].setPose((byte) 7);
                units[i].takeDamage();
              }
              if (attackSprites[i].finished) {
                effectStage = -1;
                BattleScreen.phase = 6;
              }
            }
            break;

          case 6:
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                if (units[i].hitTimer == 0) {
                  if (units[i].hp <= 0) {
                    units[i].setPose((byte) 13);
                    units[i].turnDelay = 999;
                    sortByPriority(turnOrder);
                  }
                  BattleScreen.phase = 7;
                }
              }
            }
            break;

          case 7:
            angleDeg = 90;
            scrollSpeed = 360;
            buttonRadius = 0;
            // The state moves on as soon as any unit's animation is done.
            for (int i = 0; i < units.length; i++) {
              if (units[i].animDone) {
                BattleScreen.phase = 0;
                setMenuState((byte) 13);
              }
            }
            break;
        }
        break;

      case 60:
        if (cursorSprite.finished) {
          cursorSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            initLabelPositions();
            effects[counterSlot].setAction((short) 0);
            effectStage = 0;
            BattleScreen.phase = 1;
            break;

          case 1:
            waitTimer++;
            if (counterSlot != 4 && waitTimer <= 10) {
              break;
            }
            isHidden = true;
            if (waitTimer > 12) {
              BattleScreen.phase = 2;
              waitTimer = 0;
            }
            break;

          case 2:
            if (rowIndex <= counterSlot) {
              // In this variant rows rise 60 per frame. Once negative they are parked at -20. Each
              // row is held four frames (rowFrames 0..3) before the next starts.
              labelPositions[rowIndex][1] -= 60;
              if (labelPositions[rowIndex][1] < 0) {
                labelPositions[rowIndex][1] = -20;
              }
              if (rowFrames++ > 2) {
                rowIndex++;
                rowFrames = 0;
              }
            } else {
              // The loop exits with rowIndex at counterSlot + 1. counterSlot 0..2 therefore plays
              // the normal wave, and 3..4 the large one.
              if (rowIndex <= 3) {
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction(SpriteAnimator.ACTION_WAVE);
              } else {
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction(SpriteAnimator.ACTION_WAVE_LARGE);
              }
              computeSplashDamage();
              effectStage = 1;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (effectSprite.getFrameTile(0) > 0) {
              for (int i = 0; i < units.length; i++) {
                if (units[i].targeted && units[i].statusTurns[Actor.BARRIER] == 0 && units[i].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                  if (units[i].statusTurns[Actor.SLEEP] > 0) {
                    units[i].statusTurns[Actor.SLEEP] = 0;
                    lastStatus = Actor.SLEEP;
                    units[i].removeStatus(lastStatus);
                  }
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  units[i].hitTimer = 10;
                  units[i].setPose((byte) 7);
                }
              }
            }

            if (effectSprite.finished) {
              effectStage = -1;
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                if (units[i].hitTimer == 0) {
                  if (units[i].statusTurns[Actor.BARRIER] == 0 && units[i].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                    units[i].takeDamage();
                  }
                  if (units[i].hp <= 0) {
                    units[i].setPose((byte) 13);
                    units[i].turnDelay = 999;
                    sortByPriority(turnOrder);
                  }
                  BattleScreen.phase = 5;
                }
              }
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].isPoseDone() || awakenShown) {
              effectFrame++;
              awakenShown = true;
              if (effectFrame > 20) {
                awakenShown = false;
                effectFrame = 0;
                BattleScreen.phase = 6;
              }
            } else {
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            if (units[actorIndex].animDone) {
              for (int i = 0; i < effects.length; i++) {
                effects[i].active = true;
              }
              actorIndex = -1;
              waitTimer = 0;
              rowIndex = 0;
              BattleScreen.phase = 0;
              effectStage = -1;
              counterSlot = 0;
              isHidden = false;
              active = true;
              pressLanded = false;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 61:
        switch (BattleScreen.phase) {
          case 0:
            for (int i = 0; i < BattleState.party.length; i++) {
              if (BattleState.party[i].hp > 0) {
                BattleState.party[i].setPose((byte) 9);
              }
              BattleScreen.phase = 1;
            }
            break;

          case 1:
            for (int i = 0; i < BattleState.party.length; i++) {
              // Members move 20 right and 30 down per frame after their pose ends. The state moves
              // on once any member passes the right edge by 20.
              if (BattleState.party[i].animDone) {
                BattleState.party[i].setPose((byte) 12);
                BattleState.party[i].x += 20;
                BattleState.party[i].y += 30;
              }
              if (BattleState.party[i].x > BattleState.screenWidth + 20) {
                BattleScreen.phase = 2;
              }
            }
            break;

          case 2:
            // battlePhase 99 and roundCount 1 are set before hasDeadHeroes runs and state 0 starts.
            BattleState.battlePhase = 99;
            allHeroesDefeated = false;
            roundCount = 1;
            hasDeadHeroes();
            BattleScreen.phase = 0;
            setMenuState((byte) 0);
            break;
        }
        break;

      case 62:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            if (getSpellCode() != 3220 && getSpellCode() != 3230) {
              effectSprite.setAnimType((byte) 8);
              effectSprite.setAction(SpriteAnimator.ACTION_BURST);
            } else {
              effectSprite.setAnimType((byte) 12);
              effectSprite.setAction((short) 0);
            }

            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              BattleState.party[targetIndex].damageTimer = 10;
              effectStage = -1;
              BattleScreen.phase = 3;
            }
            break;

          case 3: {
            short option = chosenItem;
            if (BattleState.party[targetIndex].damageTimer == 0) {
              // Option codes split by rule. 6201..6208 act only on a member with hp above 0.
              // 6209..6211 act regardless of hp, set pose 4 and overwrite turnDelay with 100 minus
              // speed, which replaces the 999 every zero-hp unit is given in this method.
              if (option == 6204 || option == 6205 || option == 6206) {
                if (BattleState.party[targetIndex].hp > 0) {
                  BattleState.party[targetIndex].restoreMp();
                }
              } else if (option == 6207 || option == 6208) {
                if (BattleState.party[targetIndex].hp > 0) {
                  BattleState.party[targetIndex].restoreMp();
                  BattleState.party[targetIndex].restoreHp();
                }
              } else if (option == 6211) {
                BattleState.party[targetIndex].setPose((byte) 4);
                BattleState.party[targetIndex].restoreMp();
                BattleState.party[targetIndex].restoreHp();
                BattleState.party[targetIndex].turnDelay = (short) (100 - BattleState.party[targetIndex].getSpeed());
              } else if (option == 6209 || option == 6210) {
                BattleState.party[targetIndex].setPose((byte) 4);
                BattleState.party[targetIndex].restoreHp();
                BattleState.party[targetIndex].turnDelay = (short) (100 - BattleState.party[targetIndex].getSpeed());
              } else if (option == 6201 || option == 6202 || option == 6203) {
                if (BattleState.party[targetIndex].hp > 0) {
                  BattleState.party[targetIndex].restoreHp();
                }
              }
              BattleScreen.phase = 4;
            }
            break;
          }

          case 4:
            // Unlike the single-heal state, this does not wait: the pose is set only if hp is
            // above 20%, and the state ends either way.
            if (BattleState.party[targetIndex].hp * 100 / BattleState.party[targetIndex].getMaxHp() > 20) {
              BattleState.party[targetIndex].setPose((byte) 4);
            }

            BattleScreen.phase = 0;
            resetAllFlags();
            refreshAllUnits();
            targetsParty = false;
            setMenuState((byte) 1);
            break;
        }
        break;

      case 63:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            cursorX = BattleState.party[heroIndex].x - 20;
            cursorY = BattleState.party[heroIndex].y - 20;
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            switch (chosenItem) {
              case 6001:
              case 6002:
              case 6003:
              case 6004:
              case 6005:
                effectSprite.setAnimType((byte) 17);
                effectSprite.setAction((short) 0);
                break;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectSprite.setAction(SpriteAnimator.ACTION_SWOOP);
              effectStage = 2;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            // Each frame the cursor eases half the remaining gap toward the unit's (x - 10, y -
            // 10). With cursorY 200 and unit y 80 it goes 200 to 135, 103, then 87. 87 is at or
            // below y + 12 = 92, so the hit pose starts on the third frame.
            cursorX -= (cursorX - units[actorIndex].x + 10) / 2;
            cursorY -= (cursorY - units[actorIndex].y + 10) / 2;

            if (cursorY <= units[actorIndex].y + 12) {
              effectStage = 3;
              effectSprite.setAction(SpriteAnimator.ACTION_HIT);
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            if (effectSprite.getFrameTile(0) > 0) {
              if (units[actorIndex].targeted && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
                if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                  units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                  lastStatus = Actor.SLEEP;
                  units[actorIndex].removeStatus(lastStatus);
                }
                hitSprite.setAnimType((byte) 0);
                hitSprite.setAction((short) 0);
                units[actorIndex].hitTimer = 10;
                // useItem runs before takeDamage on the hit frame.
                useItem();
                units[actorIndex].setPose((byte) 7);
                units[actorIndex].takeDamage();
              }
              // The phase moves on at the first hit frame, so this strike lands at most once.
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (effectSprite.finished) {
              effectStage = -1;
            }

            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(turnOrder);
              }
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            angleDeg = 90;
            scrollSpeed = 360;
            buttonRadius = 0;
            if (units[actorIndex].animDone) {
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 64:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            cursorX = BattleState.party[heroIndex].x;
            cursorY = BattleState.party[heroIndex].y;
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            effectSprite.setAnimType((byte) 13);
            effectSprite.setAction((short) 0);
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectSprite.setAction(SpriteAnimator.ACTION_RISE);
              effectStage = 2;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (effectSprite.finished) {
              effectSprite.setAction(SpriteAnimator.ACTION_DIVE);
              effectStage = 3;
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            cursorX -= (cursorX - units[actorIndex].x + 10) / 2;
            cursorY -= (cursorY - units[actorIndex].y + 10) / 2;
            if (cursorY <= units[actorIndex].y + 12) {
              effectStage = 4;
              effectSprite.setAction(SpriteAnimator.ACTION_IMPACT);
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (effectSprite.getFrameTile(0) > 0 && units[actorIndex].targeted
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                lastStatus = Actor.SLEEP;
                units[actorIndex].removeStatus(lastStatus);
              }
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].setPose((byte) 7);
              units[actorIndex].takeDamage();
            }
            if (effectSprite.finished) {
              effectStage = -1;
              BattleScreen.phase = 6;
            }
            break;

          case 6:
            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(turnOrder);
              }
              BattleScreen.phase = 7;
            }
            break;

          case 7:
            angleDeg = 90;
            scrollSpeed = 360;
            buttonRadius = 0;
            if (units[actorIndex].animDone) {
              BattleScreen.phase = 0;
              setMenuState((byte) 13);
            }
            break;
        }
        break;

      case 65:
        if (castSprite.finished) {
          castSprite.active = false;
        }
        switch (BattleScreen.phase) {
          case 0:
            for (int i = 0; i < units.length; i++) {
              effectX = units[i].x - 5;
              effectY = units[i].y - 10;
            }
            cursorX = BattleState.party[heroIndex].x - 30;
            cursorY = BattleState.party[heroIndex].y - 10;
            effectStage = 0;
            castSprite.setAnimType((byte) 11);
            castSprite.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase = 1;
            break;

          case 1:
            effectSprite.setAnimType((byte) 17);
            effectSprite.setAction(SpriteAnimator.ACTION_GATHER);
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectStage = 1;
              BattleScreen.phase = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectSprite.setAction(SpriteAnimator.ACTION_SPIN);
              effectStage = 2;
              BattleScreen.phase = 3;
            }
            break;

          case 3:
            if (effectSprite.finished) {
              effectSprite.setAction(SpriteAnimator.ACTION_DROP);
              effectStage = 3;
              BattleScreen.phase = 4;
            }
            break;

          case 4:
            // The cursor eases toward units[0], not the chosen target: half the gap each frame
            // toward (x - 30, y - 10), stopping at y + 12. units must not be empty.
            cursorX -= (cursorX - (units[0].x - 30)) / 2;
            cursorY -= (cursorY - units[0].y + 10) / 2;
            if (cursorY <= units[0].y + 12) {
              effectStage = 4;
              effectSprite.setAction(SpriteAnimator.ACTION_CRASH);
              BattleScreen.phase = 5;
            }
            break;

          case 5:
            if (effectSprite.getFrameTile(0) > 0) {
              for (int i = 0; i < units.length; i++) {
                if (units[i].targeted && units[i].statusTurns[Actor.BARRIER] == 0) {
                  if (units[i].statusTurns[Actor.SLEEP] > 0) {
                    units[i].statusTurns[Actor.SLEEP] = 0;
                    lastStatus = Actor.SLEEP;
                    units[i].removeStatus(lastStatus);
                  }
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  units[i].hitTimer = 10;
                  units[i].setPose((byte) 7);
                  units[i].takeDamage();
                }
                BattleScreen.phase = 6;
              }
            }
            break;

          case 6:
            if (effectSprite.finished) {
              effectStage = -1;
            }
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                if (units[i].hitTimer == 0) {
                  if (units[i].hp <= 0) {
                    units[i].setPose((byte) 13);
                    units[i].turnDelay = 999;
                    sortByPriority(turnOrder);
                  }
                  BattleScreen.phase = 7;
                }
              }
            }
            break;

          case 7:
            angleDeg = 90;
            scrollSpeed = 360;
            buttonRadius = 0;
            for (int i = 0; i < units.length; i++) {
              if (units[i].animDone) {
                BattleScreen.phase = 0;
                setMenuState((byte) 13);
              }
            }
            break;
        }
        break;

      case 58:
        updateExpTally();
        break;

      default:
        break;
    }
    // This runs after every state except when state 13 changes scene and returns early.
    handleInput();
  }


	public static Image image = null;


/**
 * Each entry is compared with queue[0] only, so minIndex ends as the last index whose initiative
 * is below queue[0]'s, or equal with a smaller id. It stays 0 if there is none. An empty array
 * throws.
 */
private static void bringLowestToFront(Actor[] queue) {
    Actor temp = queue[0];
    short frontDelay = queue[0].turnDelay;
    minIndex = 0;

    for (short i = 0; i < queue.length; i++) {
        if (frontDelay > queue[i].turnDelay) {
            minIndex = i;
        }
		if (frontDelay == queue[i].turnDelay) {
			if (queue[0].id > queue[i].id) {
				minIndex = i;
			}
		}
    }

    // Shifts entries 1..minIndex down one and puts the old front at minIndex. For example, [A,B,C]
    // with minIndex 2 becomes [B,C,A].
    for (short i = 0; i < minIndex; i++) {
        queue[i] = queue[i + 1];
        if (i == minIndex - 1) {
            queue[minIndex] = temp;
            break;
        }
    }
}

	private void applyStrikeStatus() {
		try {
			if (units[this.actorIndex].dead == 1)
				return;
			// enemyStats has 15 rows, so tier must lie between 3 and 17. An out-of-range index is
			// caught below and the action is skipped.
			int weaponSlot = BattleState.party[heroIndex].typeId * 6;

			// status effect applied by the chosen action
			byte weaponStatus = (byte) dataTable.itemData[GameData.getInstance().equipped[weaponSlot]][8];

			if(units[this.actorIndex].statusTurns[Actor.CURSE_WARD] != 0)
			return;

			switch (weaponStatus) {
				case 7:
					if (enemyStats[units[this.actorIndex].typeId - 3][0] < 12 && units[actorIndex].statusTurns[Actor.FOCUS] == 0) {
						units[this.actorIndex].levelBoost = 1;
						units[this.actorIndex].statusTurns[Actor.STUN] = 3;
						lastStatus = Actor.STUN;

						
						units[this.actorIndex].refreshStatus();
				} else {
					return;
				}                
                break;
				case -5:
					if(units[this.actorIndex].statusTurns[Actor.CURSE_WARD] == 0){
					units[this.actorIndex].statusTurns[Actor.POISON] = 5;
					lastStatus = Actor.POISON;
					units[this.actorIndex].refreshStatus();
				}
				return;
				case -3:
					if(units[this.actorIndex].statusTurns[Actor.CURSE_WARD] == 0){
					units[this.actorIndex].statusTurns[Actor.BURN] = 5;
					lastStatus = Actor.BURN;
					units[this.actorIndex].refreshStatus();
				} else {
					return;
				}            	
				break;
				case 8:
				if(enemyStats[units[this.actorIndex].typeId - 3][0] < 12){
					units[this.actorIndex].statusTurns[Actor.SPEED_DOWN] = 5;
					lastStatus = Actor.SPEED_DOWN;
					units[this.actorIndex].refreshStatus();
				} else {
					return;
				}                								
					break;	
									
				case 9:
				if(enemyStats[units[this.actorIndex].typeId - 3][0] < 12){
					units[this.actorIndex].statusTurns[Actor.SLEEP] = 5;
					lastStatus = Actor.SLEEP;
					units[this.actorIndex].refreshStatus();
				} else {
					return;
				}              								
				break;	
				case 10:
				if(enemyStats[units[this.actorIndex].typeId - 3][0] < 12){
					units[this.actorIndex].statusTurns[Actor.CURSE] = 5;
					lastStatus = Actor.CURSE;
					units[this.actorIndex].refreshStatus();
				} else {
					return;
				}      
                break;	
				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses the shift above using the stored minIndex: [B,C,A] with minIndex 2 becomes [A,B,C].
	 */
	private static void rotateToFront(Actor[] queue) {
        Actor temp = queue[BattleScreen.minIndex];

        for (int i = BattleScreen.minIndex ; i > 0; i--) {
			queue[i] = queue[i - 1];
			if(i == 1){
				queue[0] = temp;
				break;
			}
		}
	}

	/**
	 * Sorts ascending by initiative, and equal initiative by ascending id.
	 */
	public static void sortByPriority(Actor[] queue) {
		Actor temp = null;
		for (int i = 0; i < queue.length; i++) {
			for (int j = i + 1; j < queue.length; j++) {
				if (queue[j].turnDelay < queue[i].turnDelay) {
					temp = queue[j];
					queue[j] = queue[i];
					queue[i] = temp;
				}
				if (queue[j].turnDelay == queue[i].turnDelay) {
					if (queue[j].id < queue[i].id) {
						temp = queue[j];
						queue[j] = queue[i];
						queue[i] = temp;
					}
				}
			}
		}
	}

	private void updateTurn() {
		// Starting from 12, this waits six calls before turns run.
		if (delay > 0) {
			delay -= 2;
			return;
		}
		// If every actor is in state 13, turnIndex keeps its previous value.
		for (short i = 0; i < turnOrder.length; i++) {
			if (turnOrder[i].getPose() != 13) {
				turnIndex = i; // first actor whose state is not 13
				break;
			}
		}

		turnOrder[turnIndex].tick();
		// Tier below 3 is looked up in BattleState.party, otherwise in units. On duplicate ids the
		// last match wins.
		if (turnOrder[turnIndex].typeId < 3) {
			for (short i = 0; i < BattleState.party.length; i++) {
				if (turnOrder[turnIndex].id == BattleState.party[i].id) {
					heroIndex = i;
				}
			}
			// Checks run in fixed priority, and the first match starts its event and ends the
			// turn.
			if (BattleState.party[heroIndex].statusTurns[Actor.FOCUS] == 0 && BattleState.party[heroIndex].statusTurns[Actor.STUN] > 0) {
				setMenuState((byte) 15);
				return;
			}
			if (BattleState.party[heroIndex].statusTurns[Actor.CONFUSE] > 0) {
				setMenuState((byte) 29);
				return;
			}
			if (BattleState.party[heroIndex].statusTurns[Actor.CURSE] > 0) {
				setMenuState((byte) 21);
				return;
			}
			if (BattleState.party[heroIndex].statusTurns[Actor.SLEEP] > 0) {
				// Raising initiative to 100 and re-sorting moves this actor behind all actors
				// below 100.
				BattleState.party[heroIndex].turnDelay = 100;
				sortByPriority(turnOrder);
				setMenuState((byte) 1);
				return;
			}
			BattleState.party[heroIndex].prepareAction(true);
			angleDeg = 90;
			scrollSpeed = 360;
			buttonRadius = 0;
			setMenuState((byte) 2);
		} else {
			for (short i = 0; i < units.length; i++) {
				if (turnOrder[turnIndex].id == units[i].id) {
					activeIndex = i;
				}
			}
			if (units[activeIndex].statusTurns[Actor.FOCUS] == 0 && units[activeIndex].statusTurns[Actor.STUN] > 0) {
				setMenuState((byte) 16);
				return;
			}
			if (units[activeIndex].statusTurns[Actor.CURSE] > 0) {
				setMenuState((byte) 27);
				return;
			}
			if (units[activeIndex].statusTurns[Actor.SLEEP] > 0) {
				units[activeIndex].turnDelay = 100;
				sortByPriority(turnOrder);
				setMenuState((byte) 1);
				return;
			}
			units[activeIndex].prepareAction(true);
			setMenuState((byte) 3);
		}
	}

	private byte currentActor = 0;
	private static byte mode = 0;
	private static int focusedUnitId = -1;
	
	// Handles key input for the current battle menu state.
	private void handleInput() {
		// Key 17 is checked before the menu state, so it opens the dialog from any state and skips
		// all other handling this call.
		if (BattleState.isKeyPressed(17)) {
			BattleState.openMenu();
			BattleState.clearKeys();
		} else {
			switch (menuState) {
				case 1:
					BattleState.clearKeys();
					return;
				case 2:
					// While scrollSpeed is nonzero, input is dropped. Setting it to 60 or -60
					// below blocks further input until it is set back to 0.
					if (scrollSpeed != 0) {
						BattleState.clearKeys();
						return;
					}
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						scrollSpeed = 60;
						// mode cycles through 0..5 in both directions, so 0 moves to 5 and 5 moves
						// to 0.
						if (--mode < 0) {
							mode = 5;
						}
						// bonusTicks drops by 5 per move and snaps to 0 once it reaches 26 or
						// less. For example, 40 becomes 35, but 30 becomes 25 and then 0.
						bonusTicks -= 5;
						if (bonusTicks <= 26) {
							bonusTicks = 0;
						}
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						scrollSpeed = -60;
						if (++mode > 5) {
							mode = 0;
						}
						bonusTicks -= 5;
						if (bonusTicks <= 26) {
							bonusTicks = 0;
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						bonusTicks = 0;
						switch (mode) {
							case 0:
								// With CURSE set, confirming does nothing and the key is
								// only cleared.
								if (BattleState.party[heroIndex].statusTurns[Actor.CURSE] == 0) {
									headerType = BattleState.party[heroIndex].typeId;
									// The turn costs 100 minus speed, so a speed of 30 adds 70 to
									// turnDelay. Faster actors wait less.
									BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
									bringLowestToFront(turnOrder);
									animTimer = 12;
									delay = 12;
									animStep = 1;
									setMenuState((byte) 4);
									// This selects the last unit flagged isCurrentTarget. If none
									// is flagged, actorIndex keeps its old value, which starts at
									// -1.
									for (short i = 0; i < units.length; i++) {
										if (units[i].isCurrentTarget) {
											actorIndex = i;
										}
									}
									selectUnit(actorIndex, 1);
									focusedUnitId = units[actorIndex].id;
								} 
								break;
							case 1:
								if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && BattleState.party[heroIndex].statusTurns[Actor.SEAL_JOB] == 0 && !BattleState.party[heroIndex].locked) {
									setMenuState((byte) 30);
								} 
								break;
							case 2:
								if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && BattleState.party[heroIndex].statusTurns[Actor.CURSE] == 0 && !BattleState.party[heroIndex].locked) {
									setMenuState((byte) 31);
								} 
								break;
							case 3:
								BattleState.canvas.store.selectItem(16);
								break;
							case 4:
								GameMenu.categoryItems = ShopScreen.itemIds;
								BattleState.canvas.menu.itemCursor = 0;
								GameMenu.scrollOffset = 0;
								ShopScreen.pageIndex = 0;
								BattleState.canvas.menu.selectedIndex = 0;
								BattleState.canvas.menu.loadCategoryItems();
								BattleState.canvas.store.initPaging();
								BattleState.purchaseOpen = true;
								break;
							case 5:
								if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && BattleState.party[heroIndex].statusTurns[Actor.CURSE] == 0 && !BattleState.party[heroIndex].locked) {
									buildItemRows();
									setMenuState((byte) 32);
								} 
								break;
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Back on the ring: the party runs away (state 61)
						setMenuState((byte) 61);
					}
					BattleState.clearKeys();
					return;
				case 3:
					BattleState.clearKeys();
					return;
				case 4:
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						// This loop ends only if some unit has isCurrentTarget set. It wraps past
						// the end to index 0.
						do {
							actorIndex++;
							if (actorIndex >= units.length) {
								actorIndex = 0;
							}
						} while (!units[actorIndex].isCurrentTarget);
						focusedUnitId = units[actorIndex].id;
						selectUnit(actorIndex, 1);
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						do {
							actorIndex--;
							if (actorIndex < 0) {
								actorIndex = (short) (units.length - 1);
							}
						} while (!units[actorIndex].isCurrentTarget);
						focusedUnitId = units[actorIndex].id;
						selectUnit(actorIndex, 1);
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						System.gc();
						resetAllFlags();
						refreshAllUnits();
						phase = 0;
						BattleState.party[heroIndex].finishAction();
						setMenuState((byte) 6);
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						units[actorIndex].setSelected(false);
						headerType = -1;
						BattleState.party[heroIndex].turnDelay = 0;
						rotateToFront(turnOrder);
						delay = 0;
						animStep = 0;
						setMenuState((byte) 2);
					}
					BattleState.clearKeys();
					return;
				case 5:
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						if (!targetsParty) {
							do {
								actorIndex++;
								if (actorIndex >= units.length) {
									actorIndex = 0;
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							// With a target list open, this key moves the target cursor down,
							// while the unit list moves up. The two lists step in opposite
							// directions.
							if (--BattleState.targetCursor < 0) {
								BattleState.targetCursor = (byte) (BattleState.partyOrder.length - 1);
							}
							targetIndex = BattleState.partyOrder[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.party[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						if (!targetsParty) {
							do {
								actorIndex--;
								if (actorIndex < 0) {
									actorIndex = (short) (units.length - 1);
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (++BattleState.targetCursor >= BattleState.partyOrder.length) {
								BattleState.targetCursor = 0;
							}
							targetIndex = BattleState.partyOrder[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.party[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						BattleState.party[heroIndex].beginAction();
						System.gc();
						BattleState.targetCursor = 0;
						BattleState.party[heroIndex].prepareAttack();
						BattleState.party[heroIndex].setAttackPower(BattleState.party[heroIndex].getMagicAttack());
						// Spell codes 3020, 3120, 3220, 3221 and 3230 run the turn at once. Every other
						// code goes through action 46 first.
						if (getSpellCode() != 3020 && getSpellCode() != 3120 && getSpellCode() != 3221 && getSpellCode() != 3220 && getSpellCode() != 3230) {
							setMenuState((byte) 46);
						} else {
							runTurnAction();
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						currentActor = (byte) heroIndex;
						if (!targetsParty) {
							units[actorIndex].setSelected(false);
						} else {
							BattleState.party[targetIndex].setSelected(false);
						}
						BattleState.targetCursor = 0;
						headerType = -1;
						BattleState.party[heroIndex].turnDelay = 0;
						rotateToFront(turnOrder);
						delay = 0;
						setMenuState((byte) 30);
					}
					BattleState.clearKeys();
					return;
				case 6:
					if ((BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) && (phase == 4)) {
						if (actionTimer < 4) {
							return;
						}
					}
					return;
				case 7:
					if ((BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) && (phase == 1)) {
						if (actionTimer < 5) {
							return;
						}
					}
					BattleState.clearKeys();
					return;
				case 8:
				case 9:
					return;
				case 10:
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						// levelBoost starts at 1 and stops at 5, so a unit gets at most four
						// boosts. Boosts apply only in phase 2 while waitTimer is below 30.
						if (phase == 2 && levelBoost < 5 && waitTimer < 30) {
							units[actorIndex].boostLevel++;
							boostCount++;
							applyUnitDamage();
							chargeSprite.setAction(levelBoost);
							levelBoost++;
						}
						// In phase 3 with releaseTimer at 10 or less, the press leaves mode
						// unchanged.
						if ((phase == 3) && releaseTimer <= 10) {
							return;
						}
						mode = 0;
					}
					break;
				case 16:
				case 15:
					BattleState.clearKeys();
					return;
				case 17:
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						if (!targetsParty) {
							do {
								actorIndex++;
								if (actorIndex >= units.length) {
									actorIndex = 0;
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (--BattleState.targetCursor < 0) {
								BattleState.targetCursor = (byte) (BattleState.partyOrder.length - 1);
							}
							targetIndex = BattleState.partyOrder[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.party[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						if (!targetsParty) {
							do {
								actorIndex--;
								if (actorIndex < 0) {
									actorIndex = (short) (units.length - 1);
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (++BattleState.targetCursor >= BattleState.partyOrder.length) {
								BattleState.targetCursor = 0;
							}
							targetIndex = BattleState.partyOrder[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.party[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						System.gc();
						BattleState.targetCursor = 0;
						BattleState.party[heroIndex].startSkill();
						BattleState.party[heroIndex].spendMana(BattleState.party[heroIndex].manaCost);
						resetAllFlags();
						refreshAllUnits();
						phase = 0;
						switch (getSkillCode()) {
							case 2100:
								applySkill();
								setMenuState((byte) 64);
								break;
							case 2201:
								applySkill();
								setMenuState((byte) 44);
								break;
							case 2020:
							case 2202:
								setMenuState((byte) 40);
								break;
							case 2200:
								applySkill();
								setMenuState((byte) 38);
								break;
							case 2120:
							case 2121:
								setMenuState((byte) 40);
								break;
							case 2001:
								applySkill();
								setMenuState((byte) 38);
								break;
							case 2000:
								// Rows are classId minus 3, so classId must be 3..17 for the 15
								// rows. Columns 12 and 13 hold the rank 1 and rank 2 rewards.
								short firstItem = enemyStats[units[actorIndex].typeId - 3][12];
								short secondItem = enemyStats[units[actorIndex].typeId - 3][13];
								
								stealSucceeded = true;
								// Rank stops at 3. Reaching rank 3, or staying there, grants no
								// item.
								if (units[actorIndex].rank < 3) {
									units[actorIndex].rank++;
								} else {
									units[actorIndex].rank = 3;
								}
								// Ranks 1 and 2 grant the matching entry from the class row
								if (firstItem >= 0 && secondItem >= 0) {
									switch (units[actorIndex].rank) {
										case 1:
											GameData.getInstance().addItem(firstItem, (short)1);
											break;
										case 2:
											GameData.getInstance().addItem(secondItem, (short)1);
											break;
									}
								}
								setMenuState((byte) 37);
								break;
						}
						// finishAction runs for every skill code, including codes the switch does
						// not list.
						BattleState.party[heroIndex].finishAction();
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						if (!targetsParty) {
							units[actorIndex].setSelected(false);
						} else {
							targetsParty = false;
							BattleState.party[targetIndex].setSelected(false);
						}
						BattleState.targetCursor = 0;
						confirmStage = 0;
						headerType = -1;
						focusedUnitId = -1;
						BattleState.party[heroIndex].turnDelay = 0;
						rotateToFront(turnOrder);
						delay = 0;
						setMenuState((byte) 31);
					}
					BattleState.clearKeys();
					return;
				case 18:
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						if (!targetsParty) {
							do {
								actorIndex++;
								if (actorIndex >= units.length) {
									actorIndex = 0;
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (--BattleState.targetCursor < 0) {
								BattleState.targetCursor = (byte) (BattleState.partyOrder.length - 1);
							}
							targetIndex = BattleState.partyOrder[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.party[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						if (!targetsParty) {
							do {
								actorIndex--;
								if (actorIndex < 0) {
									actorIndex = (short) (units.length - 1);
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (++BattleState.targetCursor >= BattleState.partyOrder.length) {
								BattleState.targetCursor = 0;
							}
							targetIndex = BattleState.partyOrder[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.party[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						System.gc();
						BattleState.targetCursor = 0;
						chosenItem = -1;
						chosenItem = getRowId();
						resetAllFlags();
						refreshAllUnits();
						phase = 0;	
						switch (chosenItem) {
							case 6001:
							case 6002:
							case 6003:
							case 6004:
							case 6005:
								setMenuState((byte) 63);
								break;
							case 6006:
							case 6007:
							case 6008:
							case 6009:
							case 6010:
							case 6011:
							case 6012:
							case 6013:
							case 6014:
								setMenuState((byte) 48);
								break;
							case 6201:
							case 6202:
							case 6203:
							case 6204:
							case 6205:
							case 6206:
							case 6207:
							case 6208:
							case 6209:
							case 6210:
							case 6211:
								// The heal is the absolute value of column 3 times 6, so 25 gives
								// 150. Any value above 5461 overflows the short cast.
								short itemRow = dataTable.indexOf(chosenItem);
								short strPower = (short) (Math.abs(dataTable.itemData[itemRow][3]) * 6);
								// A target at zero hp only gets the amount from 6209-6211
								if (BattleState.party[targetIndex].hp <= 0) {
									if (chosenItem == 6209 || chosenItem == 6210 || chosenItem == 6211)
										BattleState.party[targetIndex].damage = strPower;
									else
										BattleState.party[targetIndex].damage = 0;
								} else {
									BattleState.party[targetIndex].damage = strPower;
								}
								setMenuState((byte) 62);
								break;
							case 6212:
							case 6213:
							case 6214:
							case 6215:
							case 6216:
							case 6217:
							case 6218:
							case 6219:
							case 6220:
							case 6221:
							case 6222:
							case 6223:
							case 6224:
								setMenuState((byte) 47);
								break;
						}
						// One item is removed for any confirmed id, including ids the switch does
						// not list. The reward rows are then rebuilt.
						dataTable.removeItem(chosenItem, (short) 1);
						buildItemRows();
						BattleState.party[heroIndex].finishAction();
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						if (!targetsParty) {
							units[actorIndex].setSelected(false);
						} else {
							targetsParty = false;
							BattleState.party[targetIndex].setSelected(false);
						}
						BattleState.targetCursor = 0;
						headerType = -1;
						focusedUnitId = -1;
						BattleState.party[heroIndex].turnDelay = 0;
						rotateToFront(turnOrder);
						delay = 0;
						setMenuState((byte) 32);
					}
					BattleState.clearKeys();
					return;
				case 30:
					if (BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
						actionFailed = 0;
						if (--spellCursor < 0) {
							// Wrapping to the last entry puts the highlight on row 3 and scrolls
							// to length minus visibleRows. With 6 skills that is index 5, scroll 2
							// and row 3. Lists shorter than visibleRows give a negative scroll.
							spellCursor = (byte) (BattleState.party[heroIndex].spells.length - 1);
							rowCursor = 3;
							listTop = (byte) (BattleState.party[heroIndex].spells.length - visibleRows);
							return;
						}
						// Moving above the top visible row scrolls up by one instead. Neither
						// value goes below 0.
						if (--rowCursor < 0) {
							rowCursor = 0;
							if (--listTop < 0) {
								listTop = 0;
							}
						}
					}
					if (BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
						actionFailed = 0;
						if (++spellCursor > BattleState.party[heroIndex].spells.length - 1) {
							spellCursor = 0;
							rowCursor = 0;
							listTop = 0;
							return;
						}
						// Moving past the bottom row keeps the highlight on the last row and
						// scrolls. Scrolling stops at length minus visibleRows.
						if (++rowCursor >= visibleRows) {
							rowCursor = (byte) (visibleRows - 1);
							if (++listTop >= BattleState.party[heroIndex].spells.length - visibleRows) {
								listTop = (byte) (BattleState.party[heroIndex].spells.length - visibleRows);
							}
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						if (BattleState.party[heroIndex].canUseSpell()) {
							switch (getSpellCode()) {
								case 3200:
								case 3100:
								case 3102:
								case 3000:
								case 3001:
									targetsParty = false;
									for (short i = 0; i < units.length; i++) {
										if (units[i].isCurrentTarget) {
											actorIndex = i;
										}
									}
									focusedUnitId = units[actorIndex].id;
									selectUnit(actorIndex, 1);
									setMenuState((byte) 5);
									break;
								case 3010:
								case 3011:
								case 3110:
								case 3111:
								case 3210:
									BattleState.party[heroIndex].beginAction();
									for (short i = 0; i < units.length; i++) {
										if (units[i].isCurrentTarget) {
											actorIndex = i;
										}
									}
									focusedUnitId = units[actorIndex].id;
									selectUnit(actorIndex, 1);
									resetAllFlags();
									refreshAllUnits();
									BattleState.party[heroIndex].prepareAttack();
									BattleState.party[heroIndex].setAttackPower(BattleState.party[heroIndex].getMagicAttack());
									setMenuState((byte) 46);
									break;
								case 3020:
								case 3120:
								case 3220:
								case 3221:
									targetsParty = true;
									// The first target is chosen from the hero's slot: slot 0 uses
									// cursor 1, slot 1 uses cursor 0, and any other slot uses
									// cursor 2. With fewer than 2 targets the cursor is 0.
									if (BattleState.party[heroIndex].typeId == 0) {
										BattleState.targetCursor = 1;
									} else if (BattleState.party[heroIndex].typeId == 1) {
										BattleState.targetCursor = 0;
									} else {
										BattleState.targetCursor = 2;
									}
									if (BattleState.partyOrder.length < 2) {
										BattleState.targetCursor = 0;
									}
									targetIndex = BattleState.partyOrder[BattleState.targetCursor];
									selectUnit(targetIndex, 0);
									focusedUnitId =  BattleState.party[targetIndex].id;
									setMenuState((byte) 5);
									break;
								case 3230:
									BattleState.party[heroIndex].beginAction();
									short skillIndex = BattleState.party[heroIndex].spells[spellCursor][0];
									// The element row comes from the absolute value of the skill's
									// column 1.
									int skillId = Math.abs(GameData.skillData[skillIndex][1]);
									int levelRow = indexOfSkill(skillId);
									int levelBonus = BattleState.party[heroIndex].getLevel() >> 1;
									// Heal is (skill power + magic power) * rate + bonus +
									// level/2. For example, power 20, magic 10, rate 2, bonus 5
									// and level 9 give 30*2+5+4 = 69.
									short strPower = (short) (((GameData.skillData[skillIndex][2]
											+ BattleState.party[heroIndex].getMagicAttack())
											* GameData.levelData[levelRow][GameData.factorColumn])
											+ GameData.levelData[levelRow][GameData.offsetColumn] + levelBonus);
									// The value is floored at 1, so this skill never heals 0 or
									// less.
									if (strPower <= 0) {
										strPower = 1;
									}
									// Same amount for every actor
									for (int j = 0; j < BattleState.party.length; j++) {
										BattleState.party[j].damage = strPower;
									}
									resetAllFlags();
									refreshAllUnits();
									
									
									BattleState.party[heroIndex].prepareAttack();
									BattleState.party[heroIndex].setAttackPower(BattleState.party[heroIndex].getMagicAttack());
									setMenuState((byte) 43);
									break;
								
							}
							// Job use has the same wait cost and animation timers as a plain
							// attack.
							headerType = BattleState.party[heroIndex].typeId;
							BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
							bringLowestToFront(turnOrder);
							animTimer = 12;
							delay = 12;
							animStep = 1;
						} else {
							// actionFailed stays 1 until the cursor moves or the menu is
							// cancelled.
							actionFailed = 1;
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						rowCursor = 0;
						listTop = 0;
						actionFailed = 0;
						setMenuState((byte) 2);
					}
					BattleState.clearKeys();
					return;
				case 31:
					if (BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
						actionFailed = 0;
						if (--skillCursor < 0) {
							skillCursor = (byte) (BattleState.party[heroIndex].skills.length - 1);
							rowCursor = 3;
							listTop = (byte) (BattleState.party[heroIndex].skills.length - visibleRows);
							return;
						}
						if (--rowCursor < 0) {
							rowCursor = 0;
							if (--listTop < 0) {
								listTop = 0;
							}
						}
					}
					if (BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
						actionFailed = 0;
						if (++skillCursor > BattleState.party[heroIndex].skills.length - 1) {
							skillCursor = 0;
							rowCursor = 0;
							listTop = 0;
							return;
						}
						if (++rowCursor >= visibleRows) {
							rowCursor = (byte) (visibleRows - 1);
							if (++listTop >= BattleState.party[heroIndex].skills.length - visibleRows) {
								listTop = (byte) (BattleState.party[heroIndex].skills.length - visibleRows);
							}
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						if (BattleState.party[heroIndex].canUseSkill()) {
							onCommandSelected();
							// Skill start and mana cost apply here only if onCommandSelected
							// leaves confirmStage at 0. Otherwise they wait for the target
							// confirm.
							if (confirmStage == 0) {
								BattleState.party[heroIndex].startSkill();
								BattleState.party[heroIndex].spendMana(BattleState.party[heroIndex].manaCost);
							}
						} else {
							actionFailed = 1;
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						rowCursor = 0;
						listTop = 0;
						actionFailed = 0;
						System.gc();
						refreshAllUnits();
						phase = 0;
						setMenuState((byte) 2);
					}
					BattleState.clearKeys();
					return;
				case 32:
					if (BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
						if (--itemCursor < 0) {
							itemCursor = (byte) (itemNames.length - 1);
							rowCursor = 3;
							listTop = (byte) (itemNames.length - visibleRows);
							return;
						}
						if (--rowCursor < 0) {
							rowCursor = 0;
							if (--listTop < 0) {
								listTop = 0;
							}
						}
					}
					if (BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
						if (++itemCursor > itemNames.length - 1) {
							itemCursor = 0;
							rowCursor = 0;
							listTop = 0;
							return;
						}
						if (++rowCursor >= visibleRows) {
							rowCursor = (byte) (visibleRows - 1);
							if (++listTop >= itemNames.length - visibleRows) {
								listTop = (byte) (itemNames.length - visibleRows);
							}
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						System.gc();
						// With an empty list, confirming does nothing and the key is only cleared.
						if (itemNames.length > 0) {
							chosenItem = -1;
							chosenItem = getRowId();
							switch (chosenItem) {
								case 6001:
								case 6002:
								case 6003:
								case 6004:
								case 6005:
								case 6006:
								case 6007:
								case 6008:
								case 6009:
								case 6010:
								case 6011:
								case 6012:
								case 6013:
								case 6014:
									targetsParty = false;
									for (short i = 0; i < units.length; i++) {
										if (units[i].isCurrentTarget) {
											actorIndex = i;
										}
									}
									focusedUnitId = units[actorIndex].id;
									selectUnit(actorIndex, 1);
									setMenuState((byte) 18);
									break;
								case 6201:
								case 6202:
								case 6203:
								case 6204:
								case 6205:
								case 6206:
								case 6207:
								case 6208:
								case 6209:
								case 6210:
								case 6211:
								case 6212:
								case 6213:
								case 6214:
								case 6215:
								case 6216:
								case 6217:
								case 6218:
								case 6219:
								case 6220:
								case 6221:
								case 6222:
								case 6223:
								case 6224:
									targetsParty = true;
									if (BattleState.party[heroIndex].typeId == 0) {
										BattleState.targetCursor = 1;
									} else if (BattleState.party[heroIndex].typeId == 1) {
										BattleState.targetCursor = 0;
									} else {
										BattleState.targetCursor = 2;
									}
									if (BattleState.partyOrder.length < 2) {
										BattleState.targetCursor = 0;
									}
									targetIndex = BattleState.partyOrder[BattleState.targetCursor];
									selectUnit(targetIndex, 0);
									focusedUnitId =  BattleState.party[targetIndex].id;
									setMenuState((byte) 18);
									break;
								case 6301:
								case 6302:
									short itemRow = dataTable.indexOf(chosenItem);
									short strPower = (short) (Math.abs(dataTable.itemData[itemRow][3]) * 6);
									// Here chosenItem is 6301 or 6302, so an actor at 0 hp or less
									// always gets 0. All other actors get the full amount.
									for (int i = 0; i < BattleState.party.length; i++) {
										if (BattleState.party[i].hp <= 0) {
											if (chosenItem == 6209 || chosenItem == 6210 || chosenItem == 6211)
												BattleState.party[i].damage = strPower;
											else
												BattleState.party[i].damage = 0;
										} else {
											BattleState.party[i].damage = strPower;
										}
									}
									resetAllFlags();
									refreshAllUnits();
									setMenuState((byte) 43);
									// Items that hit every actor are used up at once.
									// Single-target items are removed only when their target is
									// confirmed.
									dataTable.removeItem(chosenItem, (short) 1);
									buildItemRows();
									break;
							}
							headerType = BattleState.party[heroIndex].typeId;
							BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
							bringLowestToFront(turnOrder);
							animTimer = 12;
							delay = 12;
							animStep = 1;
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						rowCursor = 0;
						listTop = 0;
						setMenuState((byte) 2);
					}
					BattleState.clearKeys();
					return;
				case 49:
				case 60:
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						// counterSlot is raised before use, so the effects used are 1..4. The cap
						// of 4 keeps it inside the 5-entry array.
						if (phase == 1 && counterSlot < 4) {
							counterSlot++;
							effects[counterSlot].setAction((short) 0);
							effectStage = 0;
						}
						mode = 0;
					}
					return;
				case 50:
				case 56:
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						// The timing is locked on the first valid press: pressLanded becomes true,
						// so later presses are ignored until it is reset.
						if (phase == 2 && !pressLanded) {
							SpriteAnimator.mapFrameToGroup(timingSprite.getFrameIndex());
							if (menuState == 50) {
								SpriteAnimator.setGroup((byte) SpriteAnimator.mapFrameToGroup(timingSprite.getFrameIndex()));
								// Damage and missed are reset first. If anything below throws, the
								// unit keeps 0 damage and no miss.
								short trueDamage = (short) calcUnitDamage();
								try {
									units[actorIndex].damage = 0;
									units[actorIndex].missed = 0;
									// 5% miss chance, otherwise damage scales by group
									if (RandomUtil.next(100) < 5) {
										units[actorIndex].missed = 1;
									} else {
										switch (SpriteAnimator.getGroup()) {
											case 0:
												units[actorIndex].damage = (short) ((trueDamage * 5) / 10);
												break;
											case 1:
												units[actorIndex].damage = (short) ((trueDamage * 10) / 10);
												break;
											case 2:
												units[actorIndex].damage = (short) ((trueDamage * 15) / 10);
												break;
										}
									}
								} catch (final Exception e4) {
								}
							} else {
								SpriteAnimator.setGroup((byte) SpriteAnimator.mapFrameToSplashGroup(timingSprite.getFrameIndex()));
								computeSplashDamage();
							}
							timingSprite.paused = true;
							pressLanded = true;
							cursorSprite.setAnimType((byte) 5);
							cursorSprite.setAction((short) 0);
						}
						mode = 0;
						System.gc();
					}
					return;
				case 51:
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						// This is the group version of the single boost. It runs in phase 1, and
						// every unit also needs an entry in the 4-slot groupSprites array.
						if (phase == 1 && levelBoost < 5 && waitTimer < 30) {
							boostCount++;
							computeUnitDamage();
							for (int i = 0; i < units.length; i++) {
								units[i].boostLevel++;
								groupSprites[i].setAction(levelBoost);
							}
							levelBoost++;
						}
						if ((phase == 2) && releaseTimer <= 10) {
							return;
						}
						mode = 0;
					}
					return;
			}
		}
	}
	


	public static short[][] heroStats = GameData.heroStats;
		/**
		 * pressImage holds three equal-width columns: x of width / 3 picks the middle one and
		 * width - width / 3 the last. With a width of 90, these start at 30 and 60.
		 */
		private void drawMarkers(Graphics g, int ax, int ay) {
		if (menuState == 6 && phase > 2 && phase < 6 && actionTimer >= 2) {
			switch (cursorFrame) {
				case 0:
					if (Actor.criticalHit) {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					}
					break;
				case 1:
					g.setColor(0xFF00);
					if (!Actor.criticalHit) {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					} else {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					}
					// Each ring is two arcs one pixel apart, giving a 2-pixel outline. The offsets
					// grow with the size so every ring stays centred near (ax + 14, ay + 12).
					g.drawArc(ax + 7, ay + 4, 15, 15, 0, 360);
					g.drawArc(ax + 7, ay + 4, 16, 16, 0, 360);
					break;
				case 2:
					g.setColor(0xFF00);
					if (!Actor.criticalHit) {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					} else {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					}
					g.drawArc(ax + 3, ay + 1, 22, 22, 0, 360);
					g.drawArc(ax + 3, ay + 1, 23, 23, 0, 360);
					break;
				case 3:
					if (!Actor.criticalHit) {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					} else {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					}
					g.setColor(0xFF00);
					g.drawArc(ax + 1, ay - 1, 26, 26, 0, 360);
					g.drawArc(ax + 1, ay - 1, 27, 27, 0, 360);
					break;
				default:
					break;
			}
		}

		// Same marker sequence as above for menuState 7, using Actor.dodged to choose the column.
		if (menuState == 7 && phase > 0 && phase < 3 && actionTimer >= 5) {
			switch (cursorFrame) {
				case 0:
					if (Actor.dodged) {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					}
					break;
				case 1:
					g.setColor(0xFF00);
					if (!Actor.dodged) {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					} else {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					}
					g.drawArc(ax + 7, ay + 4, 15, 15, 0, 360);
					g.drawArc(ax + 7, ay + 4, 16, 16, 0, 360);
					break;
				case 2:
					g.setColor(0xFF00);
					if (!Actor.dodged) {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					} else {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					}
					g.drawArc(ax + 3, ay + 1, 22, 22, 0, 360);
					g.drawArc(ax + 3, ay + 1, 23, 23, 0, 360);
					break;
				case 3:
					if (!Actor.dodged) {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					} else {
						drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
					}
					g.setColor(0xFF00);
					g.drawArc(ax + 1, ay - 1, 26, 26, 0, 360);
					g.drawArc(ax + 1, ay - 1, 27, 27, 0, 360);
					break;
				default:
					break;
			}
		}

		if (menuState == 10 || menuState == 51) {
			if (releasePhase == 1 && active && releaseTimer > 0 && releaseTimer >= 10) {
				switch (cursorFrame) {
					case 0:
						if (Actor.magicBoost) {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						}
						break;
					case 1:
						if (!Actor.magicBoost) {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						} else {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						}
						g.setColor(0xFF00);
						g.drawArc(ax + 7, ay + 4, 15, 15, 0, 360);
						g.drawArc(ax + 7, ay + 4, 16, 16, 0, 360);
						break;
					case 2:
						if (!Actor.magicBoost) {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						} else {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						}
						g.setColor(0xFF00);
						g.drawArc(ax + 3, ay + 1, 22, 22, 0, 360);
						g.drawArc(ax + 3, ay + 1, 23, 23, 0, 360);
						break;
					case 3:
						if (!Actor.magicBoost) {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						} else {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() - pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						}
						g.setColor(0xFF00);
						g.drawArc(ax + 1, ay - 1, 26, 26, 0, 360);
						g.drawArc(ax + 1, ay - 1, 27, 27, 0, 360);
						break;
					// Frames 4 and 5 draw the widest ring, and draw the middle column only when
					// not facing left.
					case 4:
						g.setColor(0xFF00);
						if (!pressLanded) {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						}
						g.drawArc(ax - 2, ay - 3 - 2, 34, 34, 0, 360);
						g.drawArc(ax - 2, ay - 3 - 2, 35, 35, 0, 360);
						break;
					case 5:
						g.setColor(0xFF00);
						if (!pressLanded) {
							drawImageClipped(g, pressImage, ax, ay, pressImage.getWidth() / 3, 0, pressImage.getWidth() / 3, pressImage.getHeight());
						}
						g.drawArc(ax - 2, ay - 3 - 2, 34, 34, 0, 360);
						g.drawArc(ax - 2, ay - 3 - 2, 35, 35, 0, 360);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Clears the selection on every hero and unit. Both arrays must be fully populated.
	 */
	private static void resetAllFlags() {
		for (short i = 0; i < BattleState.party.length; i++) {
			BattleState.party[i].setSelected(false);
		}
		for (short j = 0; j < units.length; j++) {
			units[j].setSelected(false);
		}
	}

	private static void refreshAllUnits() {
		for (short i = 0; i < BattleState.party.length; i++) {
			BattleState.party[i].setSelected(false);
		}
		for (short j = 0; j < units.length; j++) {
			units[j].setSelected(false);
		}
	}

	/**
	 * unitType 0 addresses heroes and any other value addresses units. Every unit on that side is
	 * deactivated first, so an out-of-range index leaves none active.
	 */
	private static void selectUnit(int unitIndex, int unitType) {
		try {
			if (unitType == 0) {
				for (short i = 0; i < BattleState.party.length; i++) {
					BattleState.party[i].setSelected(false);
				}
				if (unitIndex < 0 || unitIndex >= BattleState.party.length)
					return;
				BattleState.party[unitIndex].setSelected(true);
			} else {
				for (short j = 0; j < units.length; j++) {
					units[j].setSelected(false);
				}
				if (unitIndex < 0 || unitIndex >= units.length)
					return;
				units[unitIndex].setSelected(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Damage is (GameData.skillData column 2 plus hero level) times levelData[code][factorColumn] plus
	 * levelData[code][offsetColumn], kept at 0 or more. With 5, level 10, step 3 and offset 4, that
	 * gives 49. Item 13 also gives the hero half of that, 49 >> 1 = 24.
	 */
	private void applySkill() {
		short skillRow = BattleState.party[heroIndex].skills[skillCursor][0];
		int skillCode;
		// item 13 always uses level row 1
		if (skillRow != 13) {
			// The sign of GameData.skillData column 1 is dropped so it can index levelData.
			skillCode = Math.abs(GameData.skillData[skillRow][1]);
		} else {
			skillCode = 1;
		}

		// damage is zeroed first, so an exception swallowed here leaves 0 damage.
		try {
			units[actorIndex].damage = 0;
			units[actorIndex].missed = 0;
			short damage = (short) ((GameData.skillData[skillRow][2] + BattleState.party[heroIndex].level) * GameData.levelData[skillCode][GameData.factorColumn]
					+ GameData.levelData[skillCode][GameData.offsetColumn]);
			if (damage <= 0) {
				damage = 0;
			}
			if (skillRow == 12) {
				units[actorIndex].damage = damage;
			} else if (skillRow == 13) {
				BattleState.party[heroIndex].damage = ((short) (damage >> 1));
				units[actorIndex].damage = damage;
			} else {
				units[actorIndex].damage = damage;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Damage is the absolute value of itemData column 3 times 6, so 8 gives 48. Options 6001 and
	 * 6002 also set SLEEP, but only on a unit with no haste, no silence and a kind below 12.
	 */
	private void useItem() {
		units[actorIndex].damage = 0;
		units[actorIndex].missed = 0;
		short itemRow = GameData.getInstance().indexOf(chosenItem);
		short damage = (short) (Math.abs(dataTable.itemData[itemRow][3]) * 6);

		if (damage <= 0) {
			damage = 0;
		}
		if (units[actorIndex].statusTurns[Actor.HASTE] == 0 && units[actorIndex].statusTurns[Actor.SILENCE] == 0 && (chosenItem == 6001 || chosenItem == 6002)) {
			// enemyStats rows are indexed by typeIndex - 3, so unit typeIndex must lie from 3 to
			// 17.
			if (enemyStats[units[actorIndex].typeId - 3][0] < 12) {
				units[actorIndex].boost = (0);
				units[actorIndex].statusTurns[Actor.SLEEP] = (GameData.levelData[GameData.buffRow][GameData.turnsColumn]);
				lastStatus = Actor.SLEEP;
				units[actorIndex].refreshStatus();
			}
		}
		units[actorIndex].damage = damage;
	}

	/**
	 * Attack by a confused or controlled hero. A 0..9 roll below 9, a 9-in-10 chance, strikes
	 * another hero and moves to state 22. Otherwise it strikes a selected unit through hitTarget
	 * and moves to state 36.
	 */
	private void performAttack() {
		int roll;

		if ((roll = RandomUtil.next(10)) < 9) {
			selectTarget((short) 0);

			try {
				BattleState.party[targetIndex].damage = (0);
				BattleState.party[targetIndex].missed = (0);
				short damage = 0;

				short attackPower = (short) (BattleState.party[heroIndex].getAttack() * 2);
				short defense = (short) BattleState.party[targetIndex].getDefense();

				short speed = (short) BattleState.party[heroIndex].getSpeed();

				// The first of columns 13, 14 and 15 of the attacker's heroStats that exceeds 10
				// is offset by the target's column 15, 13 or 14 respectively. If none exceeds 10,
				// the modifier is 0.
				short modifier = (short) (heroStats[BattleState.party[heroIndex].typeId][13] > 10 ? heroStats[BattleState.party[heroIndex].typeId][13] - heroStats[BattleState.party[targetIndex].typeId][15]
						: (heroStats[BattleState.party[heroIndex].typeId][14] > 10 ? heroStats[BattleState.party[heroIndex].typeId][14] - heroStats[BattleState.party[targetIndex].typeId][13]
						: (heroStats[BattleState.party[heroIndex].typeId][15] > 10 ? heroStats[BattleState.party[heroIndex].typeId][15] - heroStats[BattleState.party[targetIndex].typeId][14] : 0)));

				// Speed 30 and modifier 5 scale the difference by 125 / 100, multiplied first.
				damage = ((short) ((attackPower - defense) * (speed + 100 - modifier) / 100));
				if (damage <= 0) {
					damage = 0;
				}
				BattleState.party[targetIndex].damage = damage;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			BattleState.party[heroIndex].setSelected(false);
			setMenuState((byte) 22);
		} else {
			selectTarget((short) 1);

			hitTarget();

			BattleState.party[heroIndex].setSelected(false);
			setMenuState((byte) 36);
		}
	}


	/**
	 * Applies the applySkill formula to every selected unit. Unselected units keep their current
	 * damage.
	 */
	private void applyBuffs() {
		short skillRow = BattleState.party[heroIndex].skills[skillCursor][0];
		int levelIndex = Math.abs(GameData.skillData[skillRow][1]);
		int skillCode = indexOfSkill(levelIndex);

		try {
			for (short u = 0; u < units.length; u++) {
				if (units[u].targeted) {
					units[u].damage = (0);
					short damage = (short) ((GameData.skillData[skillRow][2] + BattleState.party[heroIndex].level) * GameData.levelData[skillCode][GameData.factorColumn] + GameData.levelData[skillCode][GameData.offsetColumn]);

					if (damage <= 0) {
						damage = 0;
					}
					units[u].damage = damage;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The enemy's action comes from enemyStats column 15, read as two digits: tens times 10 and
	 * ones times 10 are percent thresholds on a 0..99 roll. With 37, rolls 0..29 give actionType
	 * 1, 30..69 give 2, and 70..99 give 0. When the ones digit is 0, only type 1 or 0 can result.
	 * A stunned unit drops back to actionType 0 without a state change here.
	 */
	private void chooseEnemyAction() {
		Actor enemy = units[activeIndex];

		int roll = RandomUtil.next(100);


		short actSplit = enemyStats[enemy.typeId - 3][15];
		if (actSplit % 10 == 0) {
			actionType = (roll < (actSplit / 10 * 10) ? 1 : 0);
		} else {
			actionType = (roll < (actSplit % 10 * 10) ? (roll < (actSplit / 10 * 10) ? 1 : 2) : 0);
		}

		switch (actionType) {
			case 0:
				targetIndex = units[activeIndex].resolveTarget(units[activeIndex].rollSlot());
				units[activeIndex].setSelected(false);
				setMenuState((byte) 7);
				break;
			case 1:
				targetIndex = units[activeIndex].resolveTarget(units[activeIndex].rollSlot());
				if (units[activeIndex].statusTurns[Actor.SILENCE] == 0) {
					commandCode = enemyStats[units[activeIndex].typeId - 3][19];
					setMenuState((byte) 12);
				} else {
					actionType = 0;
				}
				break;
			case 2:
				targetIndex = units[activeIndex].resolveTarget(units[activeIndex].rollSlot());
				if (units[activeIndex].statusTurns[Actor.SILENCE] == 0) {
					commandCode = enemyStats[units[activeIndex].typeId - 3][20];
					setMenuState((byte) 12);
				} else {
					actionType = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Mode 0 leaves targetIndex at the highest-index hero that is targetable, alive and not
	 * heroIndex. If none qualifies, targetIndex is left unchanged. Mode 1 does the same for
	 * selected units into actorIndex, skipping activeIndex.
	 */
	private void selectTarget(short mode) {
		switch (mode) {
			default:
				break;
			case 0:
				for (short h = 0; h < BattleState.party.length; h++) {
					int candidate;

					if (BattleState.party[h].isCurrentTarget && (h != heroIndex) && BattleState.party[h].hp > 0) {
						candidate = h;
					} else {
						continue;
					}
					targetIndex = (short) candidate;
				}
				break;
			case 1:
				for (short u = 0; u < units.length; u++) {
					if (units[u].targeted && u != activeIndex) {
						actorIndex = u;
					}
				}
				break;
		}
	}

	/**
	 * Resolves a hero's strike on units[actorIndex]. The hit chance in percent is 85 plus the
	 * hero's heroStats column 6 minus the enemy's enemyStats column 6, so 10 against 5 gives 90. A
	 * miss ends early only when Actor.criticalHit is false, setting missed to 1.
	 */
	private void hitTarget() {
		int affinity = 0;
		units[actorIndex].resetTurn();
		units[actorIndex].damage = (0);
		units[actorIndex].missed = (0);
		int hitChance = RandomUtil.next(100);
		boolean isHit = (hitChance < (85 + (heroStats[BattleState.party[heroIndex].typeId][6] - enemyStats[units[actorIndex].typeId - 3][6])));

		if (!isHit && !Actor.criticalHit) {
			units[actorIndex].missed = (1);
			return;
		}

		short attack = (short) BattleState.party[heroIndex].getAttack();

		Actor enemy = units[actorIndex];
		// Base defense is column 3 times enemy level plus column 4. Defense up raises it and
		// defense down lowers it, both through the shield row of levelData.
		int defense = enemyStats[enemy.typeId - 3][3] * enemy.level + enemyStats[enemy.typeId - 3][4];
		if (enemy.statusTurns[Actor.DEFENSE_UP] > 0) {
			defense += (GameData.skillData[12][2] + 1) * GameData.levelData[GameData.shieldRow][GameData.factorColumn] + GameData.levelData[GameData.shieldRow][GameData.offsetColumn];
		}
		if (enemy.statusTurns[Actor.DEFENSE_DOWN] > 0) {
			defense -= 10 * GameData.levelData[GameData.shieldRow][GameData.factorColumn] + GameData.levelData[GameData.shieldRow][GameData.offsetColumn];
		}

		short enemyKind = enemyStats[enemy.typeId - 3][0];
		int shieldLevel = Math.abs(enemyStats[enemy.typeId - 3][17]);
		short shieldStep = GameData.levelData[shieldLevel][1];
		short shieldBase = GameData.levelData[shieldLevel][2];
		// The shield bonus applies only while PHYSICAL_SHIELD is active and the enemy kind in column
		// 0 is 11 or 13.
		short totalDefense = (short) (defense + (enemy.statusTurns[Actor.PHYSICAL_SHIELD] > 0 && (enemyKind == 11 || enemyKind == 13)
				? enemyStats[enemy.typeId - 3][18] * shieldStep + shieldBase : 0));

		short damage = 0;

		short speed = (short) BattleState.party[heroIndex].getSpeed();
		if (enemyStats[units[actorIndex].typeId - 3][0] == 14) {
			// A kind-14 enemy's affinities, thunder, ice and fire, are its columns 9, 10 and 11
			int[] affinities = {enemyStats[units[actorIndex].typeId - 3][9], enemyStats[units[actorIndex].typeId - 3][10], enemyStats[units[actorIndex].typeId - 3][11]};
			if (BattleState.party[heroIndex].getPosition() == 0) {
				affinity = affinities[2];
			} else if (BattleState.party[heroIndex].getPosition() == 1) {
				affinity = affinities[0];
			} else if (BattleState.party[heroIndex].getPosition() == 2) {
				affinity = affinities[1];
			}
		} else {
			// Hero position picks the enemy column: 0 uses 11, 1 uses 9, 2 uses 10, and any other
			// position uses 0.
			affinity = BattleState.party[heroIndex].getPosition() == 0 ? enemyStats[units[actorIndex].typeId - 3][11] : (BattleState.party[heroIndex].getPosition() == 1 ? enemyStats[units[actorIndex].typeId - 3][9] : (BattleState.party[heroIndex].getPosition() == 2 ? enemyStats[units[actorIndex].typeId - 3][10] : 0));
		}

		// With attack 60, total defense 20, speed 10 and multiplier 0, this is (40 * 110 + r) /
		// 100, which is 44. The result is never below 1.
		damage = (short) (((attack - totalDefense) * (speed + 100 - (short) affinity) + RandomUtil.range(0, 2)) / 100);

		if (damage <= 0) {
			damage = 1;
		}
		// On the hero side, damage is scaled by 3/2 (44 becomes 66), or by 5/2 on a critical
		// (110). Taunt sends it to the hero's own hitDamage instead of the enemy.
		if (Actor.criticalHit) {
			if (units[actorIndex].statusTurns[Actor.REFLECT] != 0) {
				BattleState.party[heroIndex].damage = ((short) (damage * 3 / 2));
			} else {
				units[actorIndex].damage = ((short) (damage * 3 / 2));
			}
		}

		int critRoll = BattleState.party[heroIndex].getCritChance();
		boolean isCritical = (RandomUtil.next(100) < critRoll);
		if (isCritical) {
			if (Actor.criticalHit) {
				Actor.critical = true;
				if (units[actorIndex].statusTurns[Actor.REFLECT] != 0) {
					BattleState.party[heroIndex].damage = ((short) (damage * 5 / 2));
				} else {
					units[actorIndex].damage = ((short) (damage * 5 / 2));
				}
			}
		}

		if (!Actor.criticalHit && !Actor.critical) {
			if (units[actorIndex].statusTurns[Actor.REFLECT] != 0) {
				BattleState.party[heroIndex].damage = damage;
			} else {
				units[actorIndex].damage = damage;
			}
		}

	}

	/**
	 * Drawn only when drawOpeningPanel returns true. Anchor 17 is HCENTER | TOP, so text is centred on
	 * centerX.
	 */
	private void drawStealResult(Graphics g) {
		int centerX = BattleState.screenWidth >> 1;
		if (drawOpeningPanel(g, BattleState.screenWidth / 2 - 75, 84, 150, BattleState.fontHeight + 40, false)) {
			short firstItem = enemyStats[units[actorIndex].typeId - 3][12];
			short secondItem = enemyStats[units[actorIndex].typeId - 3][13];
			g.setColor(245, 213, 169);
			if (stealSucceeded) {
				if (firstItem < 0 || secondItem < 0) {
					g.drawString("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", centerX, 110, 17);
					return;
				}
				// stealSlot 1 reads enemyStats column 12 and slot 2 reads column 13.
				switch (units[actorIndex].rank) {
					case 1:
						// ids in the 4000 range are equipment, named from the same itemText
						if (firstItem / 1000 != 4) {
							g.drawString("\u83b7\u5f97", centerX, 100, 17);
							g.drawString("" + dataTable.itemText[dataTable.indexOf(firstItem)][0] + " X 1", centerX, 120, 17);
							return;
						}
						g.drawString("\u83b7\u5f97", centerX, 100, 17);
						g.drawString("" + dataTable.itemText[dataTable.indexOf(firstItem)][0] + " X 1", centerX, 120, 17);
						return;
					case 2:
						if (secondItem / 1000 != 4) {
							g.drawString("\u83b7\u5f97", centerX, 100, 17);
							g.drawString("" + dataTable.itemText[dataTable.indexOf(secondItem)][0] + " X 1", centerX, 120, 17);
							return;
						}
						g.drawString("\u83b7\u5f97", centerX, 100, 17);
						g.drawString("" + dataTable.itemText[dataTable.indexOf(secondItem)][0] + " X 1", centerX, 120, 17);
						return;
					case 3:
						g.drawString("\u6ca1\u6709\u53ef\u5077\u7684\u4e86", centerX, 110, 17);
						break;
					default:
						break;
				}
				return;
			}
			g.drawString("\u6ca1\u5077\u5230\u4efb\u4f55\u7269\u54c1", centerX, 110, 17);
		}
	}




    /** The heal of the hero's spell for the party member at targetIndex; never less than 1. */
    private void computeHeal() {
        short skillIdx = BattleState.party[heroIndex].spells[spellCursor][0];
        int skillId = GameData.skillData[skillIdx][1];
        // Math.abs folds a negative table entry onto the same positive id.
        skillId = Math.abs(skillId);
        int updatedSkillId = indexOfSkill(skillId);
        // The shift halves strength, rounding down; strength 7 adds 3.
        int bonus = BattleState.party[heroIndex].getAttack() >> 1;
        // The whole sum, strength half included, is cast to short. A sum past 32767 wraps negative
        // and then falls to the floor of 1 below.
        short damage = (short) ((GameData.skillData[skillIdx][2] + BattleState.party[heroIndex].getAttackPower())
                * GameData.levelData[updatedSkillId][GameData.factorColumn]
                + GameData.levelData[updatedSkillId][GameData.offsetColumn] + bonus);
        if (damage <= 0) damage = 1;
        // A member at 0 hp or less gets no write and keeps its previous damage value.
        if (BattleState.party[targetIndex].hp > 0) {
            BattleState.party[targetIndex].damage = damage;
        }
    }

    /**
     * Hero skill damage against every unit, scaled by the element matchup and
     * by boostCount. A missed roll marks the unit and stops the pass.
     */
    private void computeUnitDamage() {
        short skillIdx = BattleState.party[heroIndex].spells[spellCursor][0];
        int skillId = Math.abs(GameData.skillData[skillIdx][1]);
        int updatedSkillId = indexOfSkill(skillId);
        int resistance = BattleState.party[heroIndex].getElement();
        short bonus = (short) (BattleState.party[heroIndex].getAttack() >> 1);
        try {
            for (short idx = 0; idx < units.length; idx++) {
                units[idx].damage = 0;
                units[idx].missed = 0;
                // Returning here ends the whole pass. Units after this one are not reset and keep
                // whatever hitDamage and missed they held before the call.
                if (!Actor.rollHit()) {
                    units[idx].missed = 1;
                    return;
                }
                // Only the table part is cast to short; bonus is added afterwards in int,
                // so that cast cannot wrap it.
                int damage = (short) ((GameData.skillData[skillIdx][2]
                        + BattleState.party[heroIndex].getAttackPower())
                        * GameData.levelData[updatedSkillId][GameData.factorColumn]
                        + GameData.levelData[updatedSkillId][GameData.offsetColumn]) + bonus;
                // An attacker or target element outside 0 to 2 matches no case and leaves damage
                // unscaled.
                switch (resistance) {
                    case 0:
                        switch (units[idx].getElement()) {
                            case 0:
                                // The cast binds to damage alone, so the product and division run
                                // in int and the scaled result is not cut back to short. This
                                // matchup holds in every sibling switch. Element 0 deals 150 % to
                                // 1 and 50 % to 2. Element 1 deals 150 % to 2 and 50 % to 0.
                                // Element 2 deals 150 % to 0 and 50 % to 1. Equal elements deal
                                // 100 %. The element bonus adds straight to that percentage.
                                // Example: base 200, bonus 10, 0 against 1 gives 200 * 160 / 100 =
                                // 320.
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                    case 1:
                        switch (units[idx].getElement()) {
                            case 0:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                    case 2:
                        switch (units[idx].getElement()) {
                            case 0:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                }
                // The share of the scaled damage depends on boostCount. 0 gives 20 %, 1 to 4 give
                // 10 %, and 5 gives 30 %, or 60 % when Actor.magicBoost is set. Any other value
                // leaves hitDamage at 0. Example: damage 250 gives 50, 25, 75 or 150.
                switch (boostCount) {
                    case 0:
                        units[idx].damage = (short) ((damage << 1) / 10);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        units[idx].damage = (short) (damage / 10);
                        break;
                    case 5:
                        if (Actor.magicBoost) {
                            units[idx].damage = (short) (damage * 6 / 10);
                        } else {
                            units[idx].damage = (short) (damage * 3 / 10);
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            // Any exception ends the pass quietly. Units handled so far keep their results, and
            // later units are left untouched.
            return;
        }
    }

    /**
     * Damage of the active unit's command against every party member, scaled
     * by the element matchup. A missed roll marks the member and stops the pass.
     */
    private void computeAreaDamage() {
        // Enemy commands index levelData by the absolute skill id directly, while hero skills go
        // through indexOfSkill first.
        short commandIdx = GameData.skillRow(commandCode);
        int skillId = Math.abs(GameData.skillData[commandIdx][1]);
        int resistance = units[activeIndex].getElement();
        for (int tick = 0; tick < BattleState.party.length; ++tick) {
            BattleState.party[tick].damage = 0;
            BattleState.party[tick].missed = 0;
            if (!Actor.rollHit()) {
                BattleState.party[tick].missed = 1;
                return;
            }
            // The fixed + 1 stands where hero paths add the skill bonus. Example: base 4, factor
            // 10 and offset 5 give (4 + 1) * 10 + 5 = 55. Then 0 against 1 with power 0 gives 55 *
            // 150 / 100 = 82, the half dropped by integer division.
            short damage = (short) ((GameData.skillData[commandIdx][2] + 1)
                    * GameData.levelData[skillId][GameData.factorColumn]
                    + GameData.levelData[skillId][GameData.offsetColumn]);
            // The damage field is written only inside the cases, so an element outside 0 to 2 on
            // either side leaves the member at the 0 set above.
            switch (resistance) {
                case 0:
                    switch (BattleState.party[tick].getElement()) {
                        case 0:
                            BattleState.party[tick].damage = damage
                                    * (100 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            BattleState.party[tick].damage = damage
                                    * (150 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            BattleState.party[tick].damage = damage
                                    * (50 + units[activeIndex].getElementBonus()) / 100;
                            break;
                    }
                    break;
                case 1:
                    switch (BattleState.party[tick].getElement()) {
                        case 0:
                            BattleState.party[tick].damage = damage
                                    * (50 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            BattleState.party[tick].damage = damage
                                    * (100 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            BattleState.party[tick].damage = damage
                                    * (150 + units[activeIndex].getElementBonus()) / 100;
                            break;
                    }
                    break;
                case 2:
                    switch (BattleState.party[tick].getElement()) {
                        case 0:
                            BattleState.party[tick].damage = damage
                                    * (150 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            BattleState.party[tick].damage = damage
                                    * (50 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            BattleState.party[tick].damage = damage
                                    * (100 + units[activeIndex].getElementBonus()) / 100;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Rolls a 5 % miss against the party member at targetIndex, else applies
     * the base damage. Returns the damage written.
     */
    private int rollDamage() {
        short damage = (short) calcBaseDamage();
        BattleState.party[targetIndex].damage = 0;
        BattleState.party[targetIndex].missed = 0;
        if (RandomUtil.next(100) < 5) {
            BattleState.party[targetIndex].missed = 1;
        } else {
            damage = (short) (damage * 10 / 10);
            BattleState.party[targetIndex].damage = damage;
        }
        // This reads back the stored field, so a miss returns 0 rather than the computed damage.
        return BattleState.party[targetIndex].damage;
    }

    /**
     * Same as computeAreaDamage, but with a 5 % miss roll per party member.
     */
    private void computeHitDamage() {
        short commandIdx = GameData.skillRow(commandCode);
        int skillId = Math.abs(GameData.skillData[commandIdx][1]);
        int element = units[activeIndex].getElement();
        for (int sy = 0; sy < BattleState.party.length; ++sy) {
            BattleState.party[sy].damage = 0;
            BattleState.party[sy].missed = 0;
            if (RandomUtil.next(100) < 5) {
                BattleState.party[sy].missed = 1;
                return;
            }
            int damage = (short) ((GameData.skillData[commandIdx][2] + 1)
                    * GameData.levelData[skillId][GameData.factorColumn]
                    + GameData.levelData[skillId][GameData.offsetColumn]);
            switch (element) {
                case 0:
                    switch (BattleState.party[sy].getElement()) {
                        case 0:
                            damage = (short) damage
                                    * (100 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            damage = (short) damage
                                    * (150 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            damage = (short) damage
                                    * (50 + units[activeIndex].getElementBonus()) / 100;
                            break;
                    }
                    break;
                case 1:
                    switch (BattleState.party[sy].getElement()) {
                        case 0:
                            damage = (short) damage
                                    * (50 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            damage = (short) damage
                                    * (100 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            damage = (short) damage
                                    * (150 + units[activeIndex].getElementBonus()) / 100;
                            break;
                    }
                    break;
                case 2:
                    switch (BattleState.party[sy].getElement()) {
                        case 0:
                            damage = (short) damage
                                    * (150 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            damage = (short) damage
                                    * (50 + units[activeIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            damage = (short) damage
                                    * (100 + units[activeIndex].getElementBonus()) / 100;
                            break;
                    }
                    break;
            }
            // This write comes after the switch, so an element outside 0 to 2 still lands the
            // unscaled base damage.
            BattleState.party[sy].damage = damage;
        }
    }

    /** Single hit on the party member at targetIndex with a 5 % miss roll. */
    private void hitPartyTarget() {
        short damage = (short) calcBaseDamage();
        BattleState.party[targetIndex].damage = 0;
        BattleState.party[targetIndex].missed = 0;
        if (RandomUtil.next(100) < 5) {
            BattleState.party[targetIndex].missed = 1;
        } else {
            BattleState.party[targetIndex].damage = damage;
        }
    }

    /** Hero skill hit on the unit at actorIndex, scaled by boostCount. */
    private void applyUnitDamage() {
        // calcUnitDamage runs before the try, so an exception from it reaches the caller instead
        // of being swallowed.
        short damage = (short) calcUnitDamage();
        try {
            units[actorIndex].damage = 0;
            units[actorIndex].missed = 0;
            if (RandomUtil.next(100) < 5) {
                units[actorIndex].missed = 1;
                return;
            }
            // These are the same shares as computeUnitDamage, except that case 5 doubles to 60 %
            // on pressLanded rather than on Actor.magicBoost.
            switch (boostCount) {
                case 0:
                    units[actorIndex].damage = (short) ((damage << 1) / 10);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    units[actorIndex].damage = (short) (damage / 10);
                    break;
                case 5:
                    if (pressLanded) {
                        units[actorIndex].damage = (short) (damage * 6 / 10);
                        break;
                    }
                    units[actorIndex].damage = (short) (damage * 3 / 10);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hero skill damage against every unit; the final share depends on the
     * skill code and, per code, on the animation group or on rowIndex.
     */
    private void computeSplashDamage() {
        short skillIdx = BattleState.party[heroIndex].spells[spellCursor][0];
        short basicAtk = GameData.skillData[skillIdx][0];
        int skillCode = GameData.skillData[skillIdx][1];
        skillCode = Math.abs(skillCode);
        int idx = indexOfSkill(skillCode);
        int element = BattleState.party[heroIndex].getElement();
        int bonus = BattleState.party[heroIndex].getAttack() >> 1;
        try {
            for (short row = 0; row < units.length; ++row) {
                units[row].damage = 0;
                units[row].missed = 0;
                if (!Actor.rollHit()) {
                    units[row].missed = 1;
                    // Unlike computeUnitDamage, a miss skips only this unit and the pass goes on.
                    continue;
                }
                int damage = (short) ((GameData.skillData[skillIdx][2]
                        + BattleState.party[heroIndex].getAttackPower())
                        * GameData.levelData[idx][GameData.factorColumn]
                        + GameData.levelData[idx][GameData.offsetColumn] + bonus);
                switch (element) {
                    case 0:
                        switch (units[row].getElement()) {
                            case 0:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                    case 1:
                        switch (units[row].getElement()) {
                            case 0:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                    case 2:
                        switch (units[row].getElement()) {
                            case 0:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                }
                // Codes 3010 and 3011 take 80 % in animation group 0 and 120 % in group 1. Codes
                // 3110 and 3111 take 80 % when rowIndex is 3 or less, else 120 %. Any other code
                // or group leaves hitDamage at 0. Example: damage 100 gives 80 or 120.
                switch (basicAtk) {
                    case 3010:
                    case 3011: {
                        switch (SpriteAnimator.getGroup()) {
                            case 0:
                                units[row].damage = (short) ((damage << 3) / 10);
                                break;
                            case 1:
                                units[row].damage = (short) (damage * 12 / 10);
                                break;
                        }
                        break;
                    }
                    case 3110:
                    case 3111: {
                        if (rowIndex <= 3) {
                            units[row].damage = (short) ((damage << 3) / 10);
                            break;
                        }
                        units[row].damage = (short) (damage * 12 / 10);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /** Hero skill damage against the unit at actorIndex, scaled by the element matchup. */
    private int calcUnitDamage() {
        int element = BattleState.party[heroIndex].getElement();
        short skillIdx = BattleState.party[heroIndex].spells[spellCursor][0];
        int skillCode = GameData.skillData[skillIdx][1];
        skillCode = Math.abs(skillCode);
        int idx = indexOfSkill(skillCode);
        int bonus = BattleState.party[heroIndex].getAttack() >> 1;
        int damage = (short) ((GameData.skillData[skillIdx][2]
                + BattleState.party[heroIndex].getAttackPower())
                * GameData.levelData[idx][GameData.factorColumn]
                + GameData.levelData[idx][GameData.offsetColumn] + bonus);
        switch (element) {
            case 0:
                switch (units[actorIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                }
                break;
            case 1:
                switch (units[actorIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                }
                break;
            case 2:
                switch (units[actorIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                }
                break;
        }
        return damage;
    }

    /**
     * Damage of the active unit's command against the party member at
     * targetIndex, scaled by the element matchup.
     */
    private int calcBaseDamage() {
        short commandIdx = GameData.skillRow(commandCode);
        int skillId = Math.abs(GameData.skillData[commandIdx][1]);
        int element = units[activeIndex].getElement();
        int damage = (short) ((GameData.skillData[commandIdx][2] + 1)
                * GameData.levelData[skillId][GameData.factorColumn]
                + GameData.levelData[skillId][GameData.offsetColumn]);
        switch (element) {
            case 0:
                switch (BattleState.party[targetIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (100 + units[activeIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (150 + units[activeIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (50 + units[activeIndex].getElementBonus()) / 100;
                        break;
                }
                break;
            case 1:
                switch (BattleState.party[targetIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (50 + units[activeIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (100 + units[activeIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (150 + units[activeIndex].getElementBonus()) / 100;
                        break;
                }
                break;
            case 2:
                switch (BattleState.party[targetIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (150 + units[activeIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (50 + units[activeIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (100 + units[activeIndex].getElementBonus()) / 100;
                        break;
                }
                break;
        }
        return damage;
    }

    /** Hero skill hit on the unit at actorIndex, scaled by rowIndex. */
    private void computeComboDamage() {
        // The damage and the roll are both taken before the try, so the random draw is used up
        // even if the try block then throws.
        short damage = (short) calcUnitDamage();
        int randomChance = RandomUtil.next(100);
        try {
            units[actorIndex].damage = 0;
            units[actorIndex].missed = 0;
            if (randomChance < 5) {
                units[actorIndex].missed = 1;
                return;
            }
            // rowIndex 0, 3 and 4 give 30 %, and 1 and 2 give 20 %. Any other value leaves
            // hitDamage at 0. Example: damage 100 gives 30 or 20.
            switch (rowIndex) {
                case 0:
                    units[actorIndex].damage = (short) (damage * 3 / 10);
                    break;
                case 1:
                case 2:
                    units[actorIndex].damage = (short) ((damage << 1) / 10);
                    break;
                case 3:
                case 4:
                    units[actorIndex].damage = (short) (damage * 3 / 10);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks whether every party member or every unit is in state 13 and sets
     * the battle outcome accordingly.
     */
    private static boolean checkAllDefeated() {
        // Both flags and outcome start as if everything were defeated, and each loop clears its
        // flag at the first entry not in state 13. An empty array therefore counts as fully
        // defeated.
        BattleScreen.allHeroesDefeated = true;
        BattleScreen.allDone = true;
        BattleState.outcome = 7;
        for (short idx = 0; idx < BattleState.party.length; ++idx) {
            if (BattleState.party[idx].getPose() == 13) {
                continue;
            }
            BattleScreen.allHeroesDefeated = false;
            BattleState.outcome = 6;
            break;
        }
        // This loop runs last, so outcome ends as 6 only when some party member is not in state 13
        // and every unit is. In every other case it is 7.
        for (short idx = 0; idx < BattleScreen.units.length; ++idx) {
            if (BattleScreen.units[idx].getPose() == 13) {
                continue;
            }
            BattleScreen.allDone = false;
            BattleState.outcome = 7;
            break;
        }
        // Both flags stay in the static fields even when the result is false.
        return BattleScreen.allHeroesDefeated | BattleScreen.allDone;
    }

    /**
     * Reads the active unit's element from enemyStats and, with a 20 % chance,
     * puts the matching status on the party member at targetIndex unless that
     * member is protected.
     */
    private void applyStatusEffect() {
        // units[activeIndex].kind must be 3 to 17, since enemyStats has 15 rows. Column 17 holds
        // the element code switched on below.
        short baseElement = enemyStats[units[activeIndex].typeId - 3][17];
        int chance = RandomUtil.next(100);
        // An immune timer blocks every effect. Inside, a barrier timer blocks all four codes, and
        // a stun guard timer blocks stun alone.
        if (chance < 20 && BattleState.party[targetIndex].statusTurns[Actor.CURSE_WARD] == 0) {
            // Element codes other than 7 to 10 put no status.
            switch (baseElement) {
                case 7:
                    if (BattleState.party[targetIndex].statusTurns[Actor.BARRIER] != 0) {
                        break;
                    }
                    if (BattleState.party[targetIndex].statusTurns[Actor.FOCUS] == 0) {
                        BattleState.party[targetIndex].disabled = 1;
                        // Stun is set to 3 while poison, burn and freeze get 5, and a stunned
                        // member is also marked disabled.
                        BattleState.party[targetIndex].statusTurns[Actor.STUN] = 3;
                        // lastStatus is written only when a status lands, so a blocked effect or
                        // a failed roll leaves the previous value.
                        lastStatus = Actor.STUN;
                        BattleState.party[targetIndex].refreshStatus();
                    }
                    break;
                case 8:
                    if (BattleState.party[targetIndex].statusTurns[Actor.BARRIER] != 0) {
                        break;
                    }
                    BattleState.party[targetIndex].statusTurns[Actor.POISON] = 5;
                    lastStatus = Actor.POISON;
                    BattleState.party[targetIndex].refreshStatus();
                    break;
                case 9:
                    if (BattleState.party[targetIndex].statusTurns[Actor.BARRIER] != 0) {
                        break;
                    }
                    BattleState.party[targetIndex].statusTurns[Actor.BURN] = 5;
                    lastStatus = Actor.BURN;
                    BattleState.party[targetIndex].refreshStatus();
                    break;
                case 10:
                    if (BattleState.party[targetIndex].statusTurns[Actor.BARRIER] != 0) {
                        break;
                    }
                    BattleState.party[targetIndex].statusTurns[Actor.CONFUSE] = 5;
                    lastStatus = Actor.CONFUSE;
                    BattleState.party[targetIndex].refreshStatus();
            }
        }
    }











    private void computeEnemyDamage(){
      try {
        // Both outputs are cleared first, so an early return or a caught exception leaves zero
        // damage rather than the previous attack's result.
        BattleState.party[targetIndex].damage = 0;
        BattleState.party[targetIndex].missed = 0;
        // 命中判定
        int hitRoll= RandomUtil.next(100);
        // The hit roll draws 0 to 99 and hits while it stays below 85 plus the attacker's column 6
        // minus the target's column 6. For example, 10 against 4 hits on rolls under 91, which is
        // 91 of 100. The attacker's value must be at least 3 to index enemyStats, and the target's
        // must be 0 to 2 to index heroStats.
        boolean isHit=(hitRoll<(85+(enemyStats[units[activeIndex].typeId-3][6]-heroStats[BattleState.party[targetIndex].typeId][6])));

        // A failed roll counts as a miss only while Actor.dodged is set. Otherwise the attack
        // goes on and deals damage as usual.
        if (!isHit&&Actor.dodged){
          BattleState.party[targetIndex].missed=1;
          return;
        }
        // 攻击力计算
        short kind = enemyStats[units[activeIndex].typeId - 3][0];
        short recoilKind = enemyStats[11][0];
        Actor currentUnit = units[activeIndex];
        int baseAtk = enemyStats[currentUnit.typeId - 3][1] * currentUnit.level + enemyStats[currentUnit.typeId - 3][2];
        // While statusTurns[0] is active, attack gains (GameData.skillData[6][2] + 1) times the attack row's
        // scale, plus its base.
        int atk = baseAtk + (currentUnit.statusTurns[0] > 0 ? ((GameData.skillData[6][2] + 1) * GameData.levelData[GameData.attackRow][GameData.factorColumn]) + GameData.levelData[GameData.attackRow][GameData.offsetColumn] : 0);
        // Armor subtracts a fixed 10 times the same row's scale, plus its base, from attack.
        atk -= (currentUnit.statusTurns[Actor.ATTACK_DOWN] > 0 ? 10 * GameData.levelData[GameData.attackRow][GameData.factorColumn] + GameData.levelData[GameData.attackRow][GameData.offsetColumn] : 0);
        short skillCode = enemyStats[currentUnit.typeId - 3][0];
        short magicEffect = GameData.levelData[Math.abs(enemyStats[currentUnit.typeId - 3][17])][1];
        short magicValue = GameData.levelData[Math.abs(enemyStats[currentUnit.typeId - 3][17])][2];
        // The magic boost applies only to skill code 9. It adds column 18 times the effect, plus
        // the value, read from the levelData row |column 17|.
        short finalAtk = (short) (atk + (currentUnit.statusTurns[Actor.MAGIC_SHIELD] > 0 && skillCode == 9 ? enemyStats[currentUnit.typeId - 3][18] * magicEffect + magicValue : 0));

// 防御力计算
        short defense = (short) BattleState.party[targetIndex].getDefense();
        short damageBonus = (short) units[activeIndex].getDamageBonus();

// 属性抗性
        short magicResist = 0;
        boolean caseValid = false;

        if (enemyStats[units[activeIndex].typeId - 3][0] == 14) {
          // A kind-14 attacker's affinities, thunder, ice and fire, are its columns 9, 10 and 11
          int[] elementFlags = {enemyStats[units[activeIndex].typeId - 3][9], enemyStats[units[activeIndex].typeId - 3][10], enemyStats[units[activeIndex].typeId - 3][11]};
          if (elementFlags[0] > 0) {
            magicResist = heroStats[BattleState.party[targetIndex].typeId][15];
            caseValid = true;
          } else if (elementFlags[1] > 0) {
            magicResist = heroStats[BattleState.party[targetIndex].typeId][13];
            caseValid = true;
          } else if (elementFlags[2] > 0) {
            magicResist = heroStats[BattleState.party[targetIndex].typeId][14];
            caseValid = true;
          }
        }

        // The fallback resist picks the first positive of columns 9, 10 and 11. These map to the
        // target's columns 15, 13 and 14, and the resist is 0 if none is positive.
        if (!caseValid) {
          if (enemyStats[units[activeIndex].typeId - 3][9] > 0) {
            magicResist = heroStats[BattleState.party[targetIndex].typeId][15];
          } else if (enemyStats[units[activeIndex].typeId - 3][10] > 0) {
            magicResist = heroStats[BattleState.party[targetIndex].typeId][13];
          } else if (enemyStats[units[activeIndex].typeId - 3][11] > 0) {
            magicResist = heroStats[BattleState.party[targetIndex].typeId][14];
          } else {
            magicResist = 0;
          }
        }

// 伤害计算
        short rawDamage = (short) ((finalAtk - defense) * (damageBonus + 100 - magicResist) / 100);

        int damage;
        // Every hit that reaches this point deals at least 1, even when defense is higher than
        // attack.
        if (rawDamage <= 0) {
          damage = 1;
        } else {
          damage = rawDamage;
        }


        short hitrate = enemyStats[units[activeIndex].typeId - 3][6];
        int critReduction = units[activeIndex].statusTurns[Actor.BUFF_MECH_DISRUPT] > 0? 10 * GameData.levelData[GameData.disruptRow][GameData.factorColumn] + GameData.levelData[GameData.disruptRow][GameData.offsetColumn]:0;
        // Crit chance reuses the column 6 value, reduced while the disrupt effect is active. If
        // the reduction reaches that value, no roll can crit.
        boolean isCrit = (RandomUtil.next(100)< (hitrate - critReduction));

        // The flag stays set for the rest of this turn; the next turn starts without it
        // (Actor.tick).
        if (isCrit) {
          Actor.critical = true;
        }
        // The later steps override the earlier ones. Crit doubles the damage, guard then sets
        // recoil to the plain damage, and dodged halves damageCaused even after a crit. For
        // example, 72 becomes 36.
        if (Actor.critical && !Actor.dodged) {
          BattleState.party[targetIndex].damage = (short) (damage << 1);
          if (kind == recoilKind) {
            units[activeIndex].recoilDamage = (short) (damage << 1);
          }
        } else {
          BattleState.party[targetIndex].damage = (short)damage;
          if (kind == recoilKind) {
            units[activeIndex].recoilDamage = (short)damage;
          }
        }
        // Guard sets recoil to the unscaled damage whatever the skill code or crit. Dodged below
        // halves recoil only for the special skill code.
        if (BattleState.party[targetIndex].statusTurns[Actor.BARRIER] !=0) {
          units[activeIndex].recoilDamage = (short) damage;

        }
        if (Actor.dodged) {
          BattleState.party[targetIndex].damage = (short)(damage >> 1);
          if (kind ==recoilKind){
            units[activeIndex].recoilDamage = (short)(damage >> 1);
          }

        }

      }catch (Exception e){
        e.printStackTrace();
      }

    }







    /**
     * Applies the stored damage to the target. A target with recovery, guard or fire bolt active
     * gains no energy and loses no hp.
     */
    private void applyEnemyDamage() {
      if (BattleState.party[targetIndex].statusTurns[Actor.REFLECT] > 0 || BattleState.party[targetIndex].statusTurns[Actor.BARRIER] != 0 || BattleState.party[targetIndex].statusTurns[Actor.PHYSICAL_SHIELD] > 0) {
        return;
      }
      // Each hit taken gives the target 3 energy.
      BattleState.party[targetIndex].energy += 3;
      BattleState.party[targetIndex].setEnergy(BattleState.party[targetIndex].energy);
      BattleState.party[targetIndex].hp -= BattleState.party[targetIndex].damage;
      BattleState.party[targetIndex].setHp(BattleState.party[targetIndex].hp);

      // At hp 0 or below the target is put into state 13.
      if (BattleState.party[targetIndex].hp <= 0) {
        BattleState.party[targetIndex].setPose((byte) 13);
      }

    }








    private void drawItemDetail(Graphics g, Image iconImage, String[][] itemData, short[][] valueMatrix, short[][] indexList,
                            int selectedIndex, int rowIndex, byte colIndex, int x_ADD, boolean drawValues) {

        final int itemHeight = GameMenu.fontImage.getHeight() / 16;
    final int lineHeight = GameMenu.fontImage.getHeight() / 16;
    final int maxWidth = 75;

        // 绘制边框
        drawPanelFrame(g, 89, 25, 150, 150);
        drawPanelFrame(g, 239, 25, 80, 150);
        drawPanelFrame(g, 108, 12, 37, 18);

        // 绘制分割线
        g.setColor(0xA77833);
        g.drawRect(94, 32, 138, 132);
        RandomUtil.drawRegion(0, itemHeight * rowIndex, 23, lineHeight, 116, 15, g, GameMenu.fontImage, 0, 0);
        g.drawImage(iconImage, 90, 9, 0);

        // 绘制角色属性只有技能释放时需要绘制消耗和效果
        if (drawValues) {
          RandomUtil.drawRegion(0, 0, 11, 11, 241, 110, g, GameMenu.iconSheet, 0, 0);
          RandomUtil.drawRegion(11, 0, 11, 11, 274, 110, g, GameMenu.iconSheet, 0, 0);
          RandomUtil.drawRegion(165, 0, 44, 11, 241, 122, g, GameMenu.iconSheet, 0, 0);

          GameMenu.drawNumber(g, numberImage, BattleState.party[heroIndex].getMp(),
                  304 + 5 * GameMenu.digitCount(BattleState.party[heroIndex].getMp()),
                  112);
          GameMenu.drawNumber(g, numberImage, BattleState.party[heroIndex].spells[spellCursor][1],
                  304 + 5 * GameMenu.digitCount(BattleState.party[heroIndex].spells[spellCursor][1]),
                  124);
        }

        // 绘制表头
        RandomUtil.drawRegion(0, GameMenu.fontCharHeight * 12, GameMenu.fontCharWidth, GameMenu.fontCharHeight,
              119, 40, g, GameMenu.fontImage, 0, 0);
      RandomUtil.drawRegion(0, GameMenu.fontCharHeight * 11, GameMenu.fontCharWidth, GameMenu.fontCharHeight,
              184, 40, g, GameMenu.fontImage, 0, 0);
      RandomUtil.drawRegion(x_ADD, GameMenu.fontCharHeight * 14, GameMenu.fontCharWidth / 2, GameMenu.fontCharHeight,
              208, 40, g, GameMenu.fontImage, 0, 0);

        // 绘制表格线
        for (int i = 1; i <= (BattleState.screenHeight - 110) / 25; i++) {
      g.drawLine(114, 30 + i * 25, 219, 30 + i * 25);
    }

        // 获取描述文本
        String[] descLines = indexList.length > 0 ? TextUtil.wrap(itemData[indexList[selectedIndex][0]][2], maxWidth, 0) : new String[0];

        // 3. 绘制项目列表
        if (indexList.length <= visibleRows) {
      for(short i = 0; i < indexList.length; i++) {
        g.setColor(0x000000);
                // Row y is screenHeight / 2 - 60 + 25 * i. With a height of 240 this gives 60, 85,
                // 110 and 135.
                g.drawString(itemData[indexList[i][0]][0], 119, BattleState.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);

        // 绘制数值或属性
        if (valueMatrix[indexList[i][0]][colIndex] == -1) {
                    g.drawString(BattleState.party[heroIndex].getMaxEnergy()+"", 196,
                            BattleState.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
        } else {
                    g.drawString(valueMatrix[indexList[i][0]][colIndex]+"", 196,
                            BattleState.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
        }

        // 绘制选中效果，包括动画和描述
        if (indexList.length > 0) {
          //绘制目标列表
          RandomUtil.drawTransformed(g, GameMenu.cursorImage,
                  106 - BattleState.frameCount % 4,
                  BattleState.screenHeight / 2 - 30 - 65 + 35 + selectedIndex * 25,
                  0, RandomUtil.ROTATE_270);

          //绘制描述
          for (int j = 0; j < descLines.length; j++) {
            g.drawString(descLines[j], 244,
                    BattleState.screenHeight / 2 - 50 - 65 + 40 + j * BattleState.lineHeight, 0);
          }
        }
      }
      return;
    } else {
        // 滚动显示部分
        for (short i = listTop; i < listTop + visibleRows; i++) {
            g.setColor(0x000000);
            g.drawString(itemData[indexList[i][0]][0], 119,
                    BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - listTop), 0);

            if (valueMatrix[indexList[i][0]][colIndex] == -1) {
                g.drawString(BattleState.party[heroIndex].getMaxEnergy()+"", 196,
                        BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - listTop), 0);
            } else {
                g.drawString(valueMatrix[indexList[i][0]][colIndex] + "", 196,
                        BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - listTop), 0);
            }
        }

        if (indexList.length > 0) {
          //绘制目标列表
          RandomUtil.drawTransformed(g, GameMenu.cursorImage,
                  106 - BattleState.frameCount % 4,
                  BattleState.screenHeight / 2 - 30 - 65 + 35 + 25 * (selectedIndex - listTop),
                  0, RandomUtil.ROTATE_270);

          //绘制描述
          for (int j = 0; j < descLines.length; j++) {
            g.drawString(descLines[j], 244,
                    BattleState.screenHeight / 2 - 50 - 65 + 40 + j * BattleState.lineHeight, 0);
          }
        }
      }

        // 绘制滚动条
        g.setClip(94,35,10,120);
        g.drawImage(GameMenu.scrollBarImage, 94, 31, 0);
        g.setClip(94,150,10,20);
        g.drawImage(GameMenu.scrollBarImage, 94, 164, Graphics.BOTTOM|Graphics.LEFT);
        g.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);

    if (listTop == valueMatrix.length - visibleRows) {
      g.drawImage(GameMenu.scrollThumbImage, 95, 148, 0);
    } else {
      // The thumb moves from y 55 in proportion to listTop. For example, 10 entries, 4 visible
      // rows and listTop 3 give 55 + 279 / 6 = 101.
      g.drawImage(GameMenu.scrollThumbImage, 95, 55 + 93 * listTop / (indexList.length - visibleRows), 0);
    }

    }

  /**
   * The itemNames columns are used as follows: 1 is the name, 3 is the value and 2 is the
   * description. An empty list draws only the frames and the scrollbar.
   */
  private void drawItemMenu(Graphics g) {

        // 绘制各种面板
        final int itemHeight = GameMenu.fontImage.getHeight() / 16;
    final int lineHeight = GameMenu.fontImage.getHeight() / 16;

        // 绘制基本框架
        drawPanelFrame(g, 89, 25, 150, 150);
        drawPanelFrame(g, 239, 25, 80, 150);
        drawPanelFrame(g, 108, 12, 37, 18);

        // 绘制分割线
        g.setColor(0xA77833);
        g.drawRect(94, 32, 138, 132);

        RandomUtil.drawRegion(0, itemHeight, 23, lineHeight, 116, 15, g, GameMenu.fontImage, 0, 0);
        g.drawImage(itemButtonDown, 90, 9, 0);

        // 绘制表格线
        for (int i = 1; i <= (BattleState.screenHeight - 110) / 25; i++) {
      g.drawLine(114, 30 + i * 25, 219, 30 + i * 25);
    }

        // 4. 绘制表头
        RandomUtil.drawRegion(0, GameMenu.fontCharHeight * 12, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 119, 40, g, GameMenu.fontImage, 0, 0);
        RandomUtil.drawRegion(0, GameMenu.fontCharHeight * 13, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 189, 40, g, GameMenu.fontImage, 0, 0);

        // 5. 绘制列表内容
        if (itemNames.length > 0) {
      if (itemNames.length <= visibleRows) {
        for (short i = 0; i < itemNames.length; i++) {
          g.setColor(0x000000);
                    g.drawString(itemNames[i][1], 119, BattleState.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
                    g.drawString(itemNames[i][3], 196, BattleState.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);

          // 绘制当前选中项
          if (itemNames.length > 0) {
            RandomUtil.drawTransformed(g, GameMenu.cursorImage,
                    106 - BattleState.frameCount % 4,
                    BattleState.screenHeight / 2 - 30 - 65 + 40 + 25 * itemCursor,
                    0, RandomUtil.ROTATE_270);
          }
        }
      } else {
        // 绘制可滚动的列表部分
        for (short i = listTop; i < listTop + visibleRows; i++) {
          g.setColor(0x000000);
                    g.drawString(itemNames[i][1], 119, BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - listTop), 0);
                    g.drawString(itemNames[i][3], 196, BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - listTop), 0);
        }

        // 绘制选中项指示器
        RandomUtil.drawTransformed(g, GameMenu.cursorImage,
                106 - BattleState.frameCount % 4,
                BattleState.screenHeight / 2 - 30 - 65 + 40 + 25 * (itemCursor - listTop),
                0, RandomUtil.ROTATE_270);
      }

      // 绘制描述文本
      String[] descLines = TextUtil.wrap(itemNames[itemCursor][2], 75, 0);
      for (int j = 0; j < descLines.length; j++) {
        g.drawString(descLines[j], 244, BattleState.screenHeight / 2 - 50 - 65 + 40 + j * BattleState.lineHeight, 0);
      }
    }

        // 6. 绘制滚动条
        g.setClip(94,35,10,120);
        g.drawImage(GameMenu.scrollBarImage, 94, 31, 0);
        g.setClip(94,150,10,20);
        g.drawImage(GameMenu.scrollBarImage, 94, 164, Graphics.BOTTOM|Graphics.LEFT);
        g.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);

    if (listTop == itemNames.length - visibleRows) {
      g.drawImage(GameMenu.scrollThumbImage, 95, 148, 0);
    } else {
      g.drawImage(GameMenu.scrollThumbImage, 95, 55 + 93 * listTop / (itemNames.length - visibleRows), 0);
    }
    
    }




  /**
   * Draws the vertical turn-order column upward from the bottom. Each living hero takes 24 px, and
   * heroes with hp 0 or below take no slot.
   */
  private void drawQueue(Graphics graphics) {
    int arrived = 0;
    // animTimer falls by 2 per frame. The entries after minIndex start shifted down by 2 *
    // animTimer, so the shift closes as the timer falls.
    if(animTimer >0){
      animTimer -=2;
    }
    // Once started, animStep climbs by 4 per frame and is clamped at 24. From 4 it reaches 24 in 5
    // frames and then counts as arrived.
    if(animStep>0){
      animStep +=4;
    }

    if(animStep>=24){
      animStep=24;
      arrived=1;
    }
    graphics.drawImage(queueImage,10,200, Graphics.BOTTOM| Graphics.LEFT);
    // With delay at 12 this starts at screenHeight - 90, the same y as the header icon.
    int y = BattleState.screenHeight - 90+24-(delay<<1);
    graphics.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
    drawIcon(graphics,headerType,12,BattleState.screenHeight -90);

    for (int i = 0; i < minIndex+1; i++) {
      // While the timer runs, slot minIndex is kept empty but still takes its 24 px, and the
      // incoming icon is drawn there at jY.
      if(i==minIndex&&animTimer!=0){
        y -= 24;

      }else if(turnOrder[i].hp > 0) {
        // 生命值>0
        y -= 24;
        drawIcon(graphics,turnOrder[i].typeId,12,y);
        
        // The spinner marks the focused unit only in menu states 4, 5, 17 and 18.
        if ((menuState == 4 || menuState == 5||menuState ==18||menuState==17) && focusedUnitId == turnOrder[i].id) {
          drawSpinner( graphics,15, y + 5, 4, 10);
        }
        if(Actor.selectMode==1 && focusedUnitId == turnOrder[i].id){
          graphics.drawImage(queueCursorImage,12,y+2, Graphics.TOP| Graphics.LEFT);
        }
      }

    }
    int jY = y;
    y += animTimer << 1;
    for (int j = minIndex + 1; j < turnOrder.length; j++) {
      if(turnOrder[j].hp > 0) {
        y -= 24;
        drawIcon(graphics,turnOrder[j].typeId,12,y);
        if ((menuState == 4 || menuState == 5||menuState ==18||menuState==17) && focusedUnitId == turnOrder[j].id) {
          drawSpinner(graphics, 15, y + 5, 4, 10);
        }
        if(Actor.selectMode ==1 && focusedUnitId == turnOrder[j].id){
          graphics.drawImage(queueCursorImage,12,y+2, Graphics.TOP| Graphics.LEFT);
        }
      }

    }
    if(animStep>0&&arrived!=1){
      drawIcon(graphics,headerType,12,jY);
    }
    // The early flash shows at steps 4 and 8 and the late flash at 12 and 16. Steps 10, 20 and 24
    // show neither.
    if(animStep>0&&animStep<10){
      graphics.drawImage(flashEarlyImage,12,jY, 0);
    }else if(animStep>10&&animStep<20){
      graphics.drawImage(flashLateImage,12,jY, 0);
    }
    graphics.drawImage(queueMarkImage,7,BattleState.screenHeight - 95, 0);


  }



  /**
   * 按类型绘制头像，y 为纵坐标
   */
  private static void drawIcon(Graphics graphics, int typeId, int num, int y) {
    // num is unused and the icon column is always x 12. Ids 4 and 18, 9 and 11, and 13 and 16
    // share an image. Unknown ids draw nothing.
    if ( typeId==-1) {
      return;
    }

    switch (typeId) {
      case 0:
        graphics.drawImage(heroHead0,12,y, 0);
        break;
      case 1:
        graphics.drawImage(heroHead1, 12,y, 0);
        break;
      case 2:
        graphics.drawImage(heroHead2, 12,y, 0);
        break;
      case 3:
        graphics.drawImage(HEAD_DENGGUAI, 12,y, 0);
        break;
      case 4:
      case 18:
        graphics.drawImage(HEAD_HAMA, 12,y, 0);
        break;
      case 5:
        graphics.drawImage(HEAD_MAOQIU, 12,y, 0);
        break;
      case 6:
        graphics.drawImage(HEAD_HUAYAO, 12,y, 0);
        break;
      case 7:
        graphics.drawImage(HEAD_JIANGSHI, 12,y, 0);
        break;
      case 8:
        graphics.drawImage(HEAD_HUOHU, 12,y, 0);
        break;
      case 9:
        graphics.drawImage(HEAD_SHENV, 12,y, 0);
        break;
      case 10:
        graphics.drawImage(HEAD_NIAOREN, 12,y, 0);
        break;
      case 11:
        graphics.drawImage(HEAD_SHENV, 12,y, 0);
        break;
      case 12:
        graphics.drawImage(HEAD_BOLUODAWANG, 12,y, 0);
        break;
      case 13:
        graphics.drawImage(HEAD_KUIYAO, 12,y, 0);
        break;
      case 14:
        graphics.drawImage(HEAD_XUEHUNJI, 12,y, 0);
        break;
      case 15:
        graphics.drawImage(HEAD_LIAORI, 12,y, 0);
        break;
      case 16:
        graphics.drawImage(HEAD_KUIYAO, 12,y, 0);
        break;
      case 17:
        graphics.drawImage(HEAD_HUOHU_B, 12,y, 0);
        break;
      default:
        break;
    }
  }

  /**
   * Returns the queue and menu fields to their defaults. Keeping delay at 12 makes the queue start
   * at screenHeight - 90 again.
   */
  private static void resetState() {
    mode = 0;
    rowCursor = 0;
    listTop = 0;
    headerType = -1;
    confirmStage = 0;
    delay = 12;
    animStep =0;
    minIndex = 0;
  }


  /**
   * pressImage is split into three equal horizontal frames. In states 50 and 56 the middle frame
   * is used, or the last frame when pressLanded.
   */
  private void drawSelector(Graphics graphics) {

    if ((menuState == 50 || menuState == 56) && phase == 2) {


      if (!pressLanded) {
        drawImageClipped(graphics, pressImage,
                BattleState.party[heroIndex].x - 5, BattleState.party[heroIndex].y - 80,
                pressImage.getWidth() / 3, 0,
                pressImage.getWidth() / 3, pressImage.getHeight());
      }
      else {
        drawImageClipped(graphics, pressImage,
                BattleState.party[heroIndex].x - 5, BattleState.party[heroIndex].y - 80,
                pressImage.getWidth() - pressImage.getWidth() / 3, 0,
                pressImage.getWidth() / 3, pressImage.getHeight());
      }
    } else if (((releasePhase != 1)&&phase == 1)||(menuState == 51&& phase == 1) ||  (menuState == 10&& phase == 2)) {

      if(!isHidden){
        // The cursor alternates between the middle and first frames on odd and even frame counts.
        // Nothing is drawn while isHidden.
        if (BattleState.frameCount% 2 == 0)
          drawImageClipped(graphics, pressImage, BattleState.party[heroIndex].x-17, BattleState.party[heroIndex].y-75,  pressImage.getWidth() / 3, 0,
                  pressImage.getWidth() / 3, pressImage.getHeight());

        else
          drawImageClipped(graphics, pressImage, BattleState.party[heroIndex].x-17, BattleState.party[heroIndex].y-75,  0,0,
                  pressImage.getWidth() / 3, pressImage.getHeight());
      }
    }
  }
  private static int getSpellCode() {
    // Chained lookup. The skill id stored in column 0 of the skills entry must be a valid
    // GameData.skillData row.
    return GameData.skillData[BattleState.party[heroIndex].spells[spellCursor][0]][0];
  }

  private static int getSkillCode() {
    // The value in column 0 of the actions entry must be a valid GameData.skillData row.
    short aiIndex = BattleState.party[heroIndex].skills[skillCursor][0];
    return GameData.skillData[aiIndex][0];
  }
  

    public static Image spinnerIcon = null;
    private int selectedRow = 0;
    private static int pendingUnit = -1;
    private int hoverIndex = -1;
    private int menuCount = 6;
    private boolean firstFrame = true;
    private static short scrollOffset = 0;
    private int spinnerAngle = 10;

    /**
     * Runs the chosen command, picked by getSkillCode(). Every branch except an unaffordable
     * 2110 falls through to the shared tail, which pushes the hero's gauge back and restarts the
     * action timer.
     */
    private void onCommandSelected() {
        short hero = BattleState.party[heroIndex].skills[skillCursor][0];
        // Row into levelData used only by case 2240. For example, a stat of 0 or 2 gives row 1 and
        // a stat of 3 gives row 2.
        int rateRow = Math.abs(GameData.skillData[hero][1] - 1);
        switch (getSkillCode()) {
            case 2000:
            case 2001:
            case 2100:
            case 2200:
            case 2201:
                confirmStage = 1;
                this.targetsParty = false;
                // If several units are selected, the highest index wins. If none is selected,
                // actorIndex keeps its earlier value.
                for (short i = 0; i < units.length; i++) {
                    if (units[i].targeted) this.actorIndex = i;
                }
                focusedUnitId = units[this.actorIndex].id;
                selectUnit(this.actorIndex, 1);
                setMenuState((byte) 17);
                break;
            case 2010:
            case 2011:
                for (short i = 0; i < units.length; i++) {
                    if (units[i].targeted) this.actorIndex = i;
                }
                focusedUnitId = units[this.actorIndex].id;
                selectUnit(this.actorIndex, 1);
                applyBuffs();
                resetAllFlags();
                refreshAllUnits();
                setMenuState((byte) 39);
                break;
            case 2020:
            case 2120:
            case 2121:
                confirmStage = 1;
                this.targetsParty = true;
                // Stance 0 maps to party slot 1 and stance 1 to slot 0; any other stance maps to
                // slot 2.
                if (BattleState.party[heroIndex].typeId == 0) {
                    BattleState.targetCursor = 1;
                }
                else if (BattleState.party[heroIndex].typeId == 1) {
                    BattleState.targetCursor = 0;
                }
                else {
                    BattleState.targetCursor = 2;
                }
                // A party of one has only slot 0, so the slot is forced there before partyOrder is
                // read.
                if (BattleState.partyOrder.length < 2) {
                    BattleState.targetCursor = 0;
                }
                this.targetIndex = BattleState.partyOrder[BattleState.targetCursor];
                selectUnit(this.targetIndex, 0);
                focusedUnitId = BattleState.party[this.targetIndex].id;
                setMenuState((byte) 17);
                break;
            case 2040:
                resetAllFlags();
                refreshAllUnits();
                BattleState.party[heroIndex].statusTurns[Actor.CURSE] = -1;
                lastStatus = Actor.CURSE;
                BattleState.party[heroIndex].refreshStatus();
                setMenuState((byte) 33);
                break;
            case 2110: {
                short cost = 0;
                short heroSkill = BattleState.party[heroIndex].skills[skillCursor][0];
                // This is always 1, so the cost below always uses row 1 of levelData.
                int level = Math.abs(-1);
                try {
                    for (short i = 0; i < units.length; i++) {
                        if (units[i].targeted) {
                            units[i].damage = 0;
                            // Cost is (stat + bonusLevel) * factor + offset, floored at 0 and
                            // truncated to short. For example, stat 10, bonus 2, factor 3 and offset 5
                            // give 12 * 3 + 5 = 41.
                            if ((cost = (short) ((GameData.skillData[heroSkill][2] + BattleState.party[heroIndex].bonusLevel) * GameData.levelData[level][GameData.factorColumn] + GameData.levelData[level][GameData.offsetColumn]))
                                    <= 0) {
                                cost = 0;
                            }
                            units[i].damage = cost;
                        }
                    }
                    // Only the last selected unit's value is kept. With no selection the cost is
                    // 0, so the action always succeeds.
                    this.goldCost = cost;
                } catch (Exception e) {}
                // Gold is deducted only when it covers the whole cost. Otherwise the action fails
                // and the return skips the gauge and timer tail.
                if (this.goldCost <= GameData.money) {
                    GameData.money -= this.goldCost;
                    resetAllFlags();
                    refreshAllUnits();
                    setMenuState((byte) 65);
                    break;
                }
                actionFailed = 1;
                setMenuState((byte) 31);
                return;
            }
            case 2111:
            case 2210:
            case 2211:
                this.targetsParty = true;
                setMenuState((byte) 40);
                break;
            case 2112:
                for (short i = 0; i < units.length; i++) {
                    if (units[i].targeted) this.actorIndex = i;
                }
                focusedUnitId = units[this.actorIndex].id;
                selectUnit(this.actorIndex, 1);
                applyBuffs();
                resetAllFlags();
                refreshAllUnits();
                setMenuState((byte) 59);
                break;
            case 2202:
                this.targetsParty = false;
                for (short i = 0; i < units.length; i++) {
                    if (units[i].targeted) this.actorIndex = i;
                }
                selectUnit(this.actorIndex, 1);
                focusedUnitId = units[this.actorIndex].id;
                setMenuState((byte) 17);
                break;
            case 2240:
                resetAllFlags();
                refreshAllUnits();
                BattleState.party[heroIndex].statusTurns[Actor.SPELL_SLOT] = GameData.levelData[rateRow][GameData.turnsColumn];
                lastStatus = Actor.SPELL_SLOT;
                BattleState.party[heroIndex].refreshStatus();
                setMenuState((byte) 45);
                break;
            default:
                break;
        }
        // The tail below runs after every case that breaks, including unmatched codes.
        headerType = BattleState.party[heroIndex].typeId;
        // A faster hero gets a smaller gauge penalty. For example, speed 30 adds 70 and speed 80
        // adds 20.
        BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
        // This runs after the gauge update so the new gauge is already in place.
        bringLowestToFront(turnOrder);
        animTimer = 12;
        delay = 12;
        animStep = 1;
    }

    /**
     * Resolves the queued turn action, choosing the next state by getSpellCode(). Flags and units
     * are reset first, so every branch starts from a clean selection.
     */
    private void runTurnAction() {
        resetAllFlags();
        refreshAllUnits();
        phase = 0;
        switch (getSpellCode()) {
            case 3000:
            case 3001:
                setMenuState((byte) 50);
                break;
            case 3010:
            case 3011:
                setMenuState((byte) 56);
                break;
            case 3020:
            case 3120:
            case 3221:
                setMenuState((byte) 41);
                break;
            case 3100:
                setMenuState((byte) 49);
                break;
            case 3102: {
                short spellRow = BattleState.party[heroIndex].spells[spellCursor][0];
                // Half the hero's defense, shifted down. For example, defense 25 adds 12.
                int defenseBonus = BattleState.party[heroIndex].getDefense() >> 1;
                try {
                    units[this.actorIndex].damage = 0;
                    units[this.actorIndex].missed = 0;
                    // A roll below 5 out of 100 is a miss, and damage stays 0.
                    if (RandomUtil.next(100) < 5) {
                        units[this.actorIndex].missed = 1;
                    }
                    else {
                        short damage;
                        // Damage is (skill power + magic attack) * factor + offset + defense/2, using
                        // row 1 of levelData and floored at 0. For example, power 8, magic 12,
                        // factor 2, offset 4 and defense 25 give 20 * 2 + 4 + 12 = 56.
                        if ((damage = (short) ((GameData.skillData[spellRow][2] + BattleState.party[heroIndex].getMagicAttack()) * GameData.levelData[1][GameData.factorColumn] + GameData.levelData[1][GameData.offsetColumn] + defenseBonus))
                                <= 0) {
                            damage = 0;
                        }
                        units[this.actorIndex].damage = damage;
                    }
                }
                catch (Exception e2) {}
                setMenuState((byte) 49);
                break;
            }
            case 3110:
            case 3111:
                setMenuState((byte) 60);
                break;
            case 3200:
                setMenuState((byte) 10);
                break;
            case 3210:
                setMenuState((byte) 51);
                break;
            case 3220:
                setMenuState((byte) 42);
                break;
            default:
                break;
        }
        // Runs for every code, including unmatched ones.
        BattleState.party[heroIndex].refreshStats();
    }

    /**
     * Six buttons sit 60 degrees apart on a ring of radius buttonRadius around x 70. The button
     * matching mode is drawn in its pressed form, and some buttons switch to a greyed image while
     * the hero's slots are in use or the hero is locked.
     */
    private void drawActionButtons(Graphics g, int originX, int centerY, int originY, int angle) {
        int x = 53;
        int y2 = BattleState.screenHeight - 118;
        g.drawImage(ringImage, x, y2, 0);

        // The centre icon always matches the current mode. An out-of-range mode draws no icon.
        switch (mode) {
            case 0: g.drawImage(attackIcon, x+7, y2+7, 0); break;
            case 1: g.drawImage(magicIcon,   x+7, y2+7, 0); break;
            case 2: g.drawImage(skillIcon, x+7, y2+7, 0); break;
            case 3: g.drawImage(killAllIcon,   x+7, y2+7, 0); break;
            case 4: g.drawImage(shopIcon,  x+7, y2+7, 0); break;
            case 5: g.drawImage(itemIcon,   x+7, y2+7, 0); break;
        }


        if (mode == 0) {
            g.drawImage(attackButtonDown, offsetX(70, angle, buttonRadius), offsetY(centerY, angle, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(attackButton, offsetX(70, angle, buttonRadius), offsetY(centerY, angle, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 1) {
            // This button is available only while both the item slot and the attack slot are 0 and
            // the hero is unlocked.
            if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && BattleState.party[heroIndex].statusTurns[Actor.CURSE] == 0 && !BattleState.party[heroIndex].locked) {
                g.drawImage(magicButtonDown, offsetX(70, angle + 60, buttonRadius), offsetY(centerY, angle + 60, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(magicButtonGreyDown, offsetX(70, angle + 60, buttonRadius), offsetY(centerY, angle + 60, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && BattleState.party[heroIndex].statusTurns[Actor.CURSE] == 0 && !BattleState.party[heroIndex].locked) {
            g.drawImage(magicButton, offsetX(70, angle + 60, buttonRadius), offsetY(centerY, angle + 60, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(magicButtonGrey, offsetX(70, angle + 60, buttonRadius), offsetY(centerY, angle + 60, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 2) {
            // This button needs only an empty item slot and an unlocked hero.
            if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && !BattleState.party[heroIndex].locked) {
                g.drawImage(skillButtonDown, offsetX(70, angle + 120, buttonRadius), offsetY(centerY, angle + 120, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(skillButtonGreyDown, offsetX(70, angle + 120, buttonRadius), offsetY(centerY, angle + 120, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && !BattleState.party[heroIndex].locked) {
            g.drawImage(skillButton, offsetX(70, angle + 120, buttonRadius), offsetY(centerY, angle + 120, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(skillButtonGrey, offsetX(70, angle + 120, buttonRadius), offsetY(centerY, angle + 120, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 3) {
            g.drawImage(killAllButtonDown, offsetX(70, angle + 180, buttonRadius), offsetY(centerY, angle + 180, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(killAllButton, offsetX(70, angle + 180, buttonRadius), offsetY(centerY, angle + 180, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 4) {
            g.drawImage(shopButtonDown, offsetX(70, angle + 240, buttonRadius), offsetY(centerY, angle + 240, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(shopButton, offsetX(70, angle + 240, buttonRadius), offsetY(centerY, angle + 240, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 5) {
            // This button needs both the item slot and the skill slot to be 0, plus an unlocked
            // hero.
            if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && BattleState.party[heroIndex].statusTurns[Actor.SEAL_JOB] == 0 && !BattleState.party[heroIndex].locked) {
                g.drawImage(itemButtonDown, offsetX(70, angle + 300, buttonRadius), offsetY(centerY, angle + 300, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(itemButtonGreyDown, offsetX(70, angle + 300, buttonRadius), offsetY(centerY, angle + 300, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (BattleState.party[heroIndex].statusTurns[Actor.SILENCE] == 0 && BattleState.party[heroIndex].statusTurns[Actor.SEAL_JOB] == 0 && !BattleState.party[heroIndex].locked) {
            g.drawImage(itemButton, offsetX(70, angle + 300, buttonRadius), offsetY(centerY, angle + 300, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(itemButtonGrey, offsetX(70, angle + 300, buttonRadius), offsetY(centerY, angle + 300, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws four quarter-width cells of spinnerIcon at 0, 45, 90 and 135 degrees, plus barOffsetB,
     * on a radius-10 arc.
     */
    private void drawSpinner(Graphics g, int originX, int centerY, int w, int h) {
        for (int frame = 0; frame < 4; frame++) {
            spinnerAngle = frame * 180 / 4 + barOffsetB;
            drawImageClipped(g, spinnerIcon, offsetX(15, spinnerAngle, 10), offsetY(centerY, spinnerAngle, 10), frame * (spinnerIcon.getWidth() / 4), 0, spinnerIcon.getWidth() / 4, spinnerIcon.getHeight());
        }

        // Each call turns the arc back 30 degrees. On the first call the cells sit at 30, 75, 120
        // and 165.
        barOffsetB -= 30;
    }

    // Degrees are scaled by 25736 / 360 into the fixed-point angle of the 4096-based table.
    private static int offsetX(int base, int deg, int radius) {
        // The product is divided by 4096 with integer truncation, so small radii move in whole
        // pixels. For example, 90 degrees becomes table angle 6434.
        return base + radius * MathTable.sin(deg * 25736 / 360) / 4096;
    }

    private static int offsetY(int base, int deg, int radius) {
        // Subtracting the cosine puts 0 degrees straight up, because screen y grows downward.
        return base - radius * MathTable.cos(deg * 25736 / 360) / 4096;
    }

    /**
     * Shows a clipW by clipH window of img at x, y, starting clipOffsetX pixels into the image.
     */
    public static final void drawImageClipped(Graphics g, Image img, int x, int y, int clipOffsetX, int clipOffsetY, int clipW, int clipH) {
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        g.setClip(x, y, clipW, clipH);
        g.drawImage(img, x - clipOffsetX, y, 0);
        // The earlier clip's width and height are restored, anchored at 0,0.
        g.setClip(0, 0, prevClipW, prevClipH);
    }

    /**
     * The strip drawn after the frame always lands at fixed screen coordinates, whatever x and y
     * are.
     */
    private static void drawPanelFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(76, 56, 47);
        g.drawRect(x, y, width, height);
        g.setColor(10975288);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(16767884);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(76, 56, 47);
        g.fillRect(5, 230, 231, 24);
        g.setColor(166, 122, 56);
        g.fillRect(7, 232, 228, 20);
    }

    private static void drawBottomBar(Graphics g) {
        int bubbleW = GameMenu.cornerImage.getWidth();
        int bubbleH = GameMenu.cornerImage.getHeight();
        short W = BattleState.screenWidth;
        short H = BattleState.screenHeight;

        // The bar is the bottom 65 pixels, outlined by three nested rectangles in alternating
        // colours.
        int topY = H - 65;
        int borderH = 65;

        g.setColor(0x0100);
        g.drawRect(0, topY, W - 1, borderH - 1);

        g.setColor(0xFEB650);
        g.drawRect(1, topY + 1, W - 3, borderH - 3);

        g.setColor(0x0100);
        g.drawRect(2, topY + 2, W - 5, borderH - 5);

        // 左上コーナー
        RandomUtil.drawRegion(g, GameMenu.cornerImage,
                0, 0, bubbleW, bubbleH,
                0, topY,
                0);

        // 右上コーナー
        RandomUtil.drawRegion(g, GameMenu.cornerImage,
                0, 0, bubbleW, bubbleH,
                W - bubbleW, topY,
                RandomUtil.MIRROR);

        // 右下コーナー
        RandomUtil.drawRegion(g, GameMenu.cornerImage,
                0, 0, bubbleW, bubbleH,
                W - bubbleW, H - bubbleH,
                RandomUtil.ROTATE_180);

        // The bottom-left corner is drawn only from phase 8 on. Below phase 8, bottomImage covers
        // the bottom edge instead.
        if (BattleState.battlePhase >= 8) {
            // 左下コーナー
            RandomUtil.drawRegion(g, GameMenu.cornerImage,
                    0, 0, bubbleW, bubbleH,
                    0, H - bubbleH,
                    RandomUtil.FLIP_VERTICAL);
        }
        if (BattleState.battlePhase < 8) {
            g.drawImage(BattleState.bottomImage, 0, BattleState.screenHeight - BattleState.bottomImage.getHeight(), 0);
        }
    }

    /**
     * Snapshots exp, next-level exp, level, attack and defense per actor, and zeroes column 5. The
     * arrays have 3 rows, so at most 3 actors fit.
     */
    public final void saveUnitStats() {
        for (int i = 0; i < BattleState.party.length; i++) {
            this.shownStats[i][0] = BattleState.party[i].getExp();
            this.shownStats[i][1] = BattleState.party[i].getNextLevelExp();
            this.shownStats[i][2] = BattleState.party[i].getLevel();
            this.shownStats[i][3] = BattleState.party[i].getAttack();
            this.shownStats[i][4] = BattleState.party[i].getDefense();
            this.shownStats[i][5] = 0;
        }
    }

    /**
     * Only living actors are updated. A defeated actor keeps its earlier row.
     */
    public final void saveUnitStatsWithBonus() {
        for (int i = 0; i < BattleState.party.length; i++) {
            if (BattleState.party[i].hp > 0) {
                this.targetStats[i][0] = BattleState.party[i].getExp() + BattleState.party[i].expShare(
                        this.averageExp, BattleState.player.levelFor(BattleState.areaId));
                this.targetStats[i][1] = BattleState.party[i].getNextLevelExp();
                this.targetStats[i][2] = BattleState.party[i].getLevel();
                this.targetStats[i][3] = BattleState.party[i].getAttack();
                this.targetStats[i][4] = BattleState.party[i].getDefense();
            }
        }
    }

    /**
     * Slides the party stat panels in from above and draws one column per actor.
     */
    private void drawStatPanels(Graphics g, int widthDelta) {

        // Starting from -300 and rising by 50 per frame, the panels settle at 0 on the sixth call.
        resultsOffset += 50;
        if (resultsOffset >= 0) resultsOffset = 0;

        // For example, a 240-pixel screen gives panels 78 pixels wide.
        int panelWidth = (BattleState.screenWidth - 4) / 3;
        // The loop runs over party but reads partyOrder[i], so partyOrder needs at least as many
        // entries as party.
        for (int i = 0; i < BattleState.party.length; i++) {
            int panelX = 4 + i * panelWidth;
            int panelY = 5 + resultsOffset;
            int panelHeight = BattleState.screenHeight - 100 + 30;
            int panelWidthActual = panelWidth - 3;

            GameMenu.drawPanel(g, panelX, panelY, panelWidthActual, panelHeight);
            g.setColor(256);
            g.drawRect(panelX + 4, panelY + 4, panelWidthActual - 8, 27);
            g.drawRect(panelX + 6, panelY + 6, panelWidthActual - 12, 23);
            g.setColor(16692816);
            g.drawRect(panelX + 5, panelY + 5, panelWidthActual - 10, 25);
            g.setColor(5061169);
            g.fillRect(panelX + 7, panelY + 7, panelWidthActual - 13, 22);
            g.drawImage(GameMenu.cornerImage, panelX + 4, panelY + 4, 0);
            RandomUtil.drawTransformed(g, GameMenu.cornerImage, panelX + 4 + panelWidthActual - 7 - GameMenu.cornerImage.getWidth(), panelY + 4, 0, RandomUtil.MIRROR);
            RandomUtil.drawTransformed(g, GameMenu.cornerImage, panelX + 4, panelY + 4 + 28 - GameMenu.cornerImage.getHeight(), 0, RandomUtil.FLIP_VERTICAL);
            RandomUtil.drawTransformed(g, GameMenu.cornerImage, panelX + 4 + panelWidthActual - 7 - GameMenu.cornerImage.getWidth(), panelY + 4 + 28 - GameMenu.cornerImage.getHeight(), 0, RandomUtil.ROTATE_180);

            g.setColor(10975283);

            g.drawRect(8 + panelWidth * i, 39 + resultsOffset, panelWidth - 11, BattleState.screenHeight - 138 + 30);
            if (BattleState.partyMode == 0) {
                RandomUtil.drawRegion(0, 33, 35, 11, 34, 17 + resultsOffset, g, GameMenu.nameImage, 0, 0);
                RandomUtil.drawRegion(0, 0, 35, 11, panelWidth + 34, 17 + resultsOffset, g, GameMenu.nameImage, 0, 0);
            } else {
                RandomUtil.drawRegion(0, BattleState.party[BattleState.partyOrder[i]].typeId * 11, 35, 11, 34 + panelWidth * i, 17 + resultsOffset, g, GameMenu.nameImage, 0, 0);
            }

            RandomUtil.drawRegion(0, 0, 22, 11, 34 + panelWidth * i, BattleState.screenHeight - 220 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(22, 0, 11, 11, 21 + panelWidth * i, BattleState.screenHeight - 200 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(33, 0, 11, 11, 53 + panelWidth * i, BattleState.screenHeight - 200 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(44, 0, 11, 11, 21 + panelWidth * i, BattleState.screenHeight - 186 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(55, 0, 11, 11, 53 + panelWidth * i, BattleState.screenHeight - 186 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(66, 0, 11, 11, 41 + panelWidth * i, BattleState.screenHeight - 166 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(77, 0, 11, 11, 21 + panelWidth * i, BattleState.screenHeight - 150 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(88, 0, 11, 11, 57 + panelWidth * i, BattleState.screenHeight - 150 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(99, 0, 33, 11, 21 + panelWidth * i, BattleState.screenHeight - 127 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(132, 0, 33, 11, 21 + panelWidth * i, BattleState.screenHeight - 113 + resultsOffset + 30, g, GameMenu.iconSheet, 0, 0);
            // Exp, next-level exp, attack, defense and level come from the saved snapshot. Speed, magic
            // defense and the resistances are read live. Each number's x grows by 5 per digit.
            GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[i]][0], 60 + panelWidth * i + GameMenu.digitCount(this.shownStats[BattleState.partyOrder[i]][0]) * 5, BattleState.screenHeight - 125 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[i]][1], 60 + panelWidth * i + GameMenu.digitCount(this.shownStats[BattleState.partyOrder[i]][1]) * 5, BattleState.screenHeight - 111 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[i]][3], 34 + panelWidth * i + GameMenu.digitCount(this.shownStats[BattleState.partyOrder[i]][3]) * 5, BattleState.screenHeight - 198 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, BattleState.party[BattleState.partyOrder[i]].getSpeed(), 66 + panelWidth * i + GameMenu.digitCount(BattleState.party[BattleState.partyOrder[i]].getSpeed()) * 5, BattleState.screenHeight - 198 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[i]][4], 34 + panelWidth * i + GameMenu.digitCount(this.shownStats[BattleState.partyOrder[i]][4]) * 5, BattleState.screenHeight - 184 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, BattleState.party[BattleState.partyOrder[i]].getMagicDefense(), 66 + panelWidth * i + GameMenu.digitCount(BattleState.party[BattleState.partyOrder[i]].getMagicDefense()) * 5, BattleState.screenHeight - 184 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, BattleState.party[BattleState.partyOrder[i]].fireResist(), 54 + panelWidth * i + GameMenu.digitCount(BattleState.party[BattleState.partyOrder[i]].fireResist()) * 5, BattleState.screenHeight - 164 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, BattleState.party[BattleState.partyOrder[i]].iceResist(), 34 + panelWidth * i + GameMenu.digitCount(BattleState.party[BattleState.partyOrder[i]].iceResist()) * 5, BattleState.screenHeight - 148 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, BattleState.party[BattleState.partyOrder[i]].windResist(), 70 + panelWidth * i + GameMenu.digitCount(BattleState.party[BattleState.partyOrder[i]].windResist()) * 5, BattleState.screenHeight - 148 + resultsOffset + 30);
            GameMenu.drawNumber(g, numberImage, this.shownStats[BattleState.partyOrder[i]][2], 60 + panelWidth * i + GameMenu.digitCount(this.shownStats[BattleState.partyOrder[i]][2]) * 5, BattleState.screenHeight - 218 + resultsOffset + 30);

        }

        // In phase 11, a confirm or key 17 press moves the battle to phase 99.
        if (BattleState.battlePhase == 11 && (BattleState.isFirePressed() || BattleState.isKeyPressed(17))) {
            BattleState.battlePhase = 99;
        }
    }

    private static Image sceneImage = null;
    public static Image HARVEST_LABEL = null;
    public static Image HEAD_HUAYAO = null;
    public static Image HEAD_HAMA = null;
    public static Image PET_LABEL = null;
    private byte slotCount = 4;
    private static Image HEAD_DENGGUAI = null;
    private static Image HEAD_HUOHU = null;
    private static Image HEAD_HUOHU_B = null;
    private static Image HEAD_JIANGSHI = null;
    private static Image HEAD_KUIYAO = null;
    private static Image HEAD_LIAORI = null;
    private static Image HEAD_MAOQIU = null;
    private static Image HEAD_NIAOREN = null;
    private static Image HEAD_SHENV = null;
    private static Image HEAD_XUEHUNJI = null;
    private static Image HEAD_BOLUODAWANG = null;

    /**
     * Sets expTotal to the total experience and averageExp to each survivor's share. drawRewards
     * hands out averageExp, so this has to run first.
     */
    public final void calcExp() {
        short defeated = 0;
        int expSum = 0;
        
        // Count defeated party members
        for (short member = 0; member < BattleState.party.length; ++member) {
            if (BattleState.party[member].hp <= 0) {
                ++defeated;
            }
        }
        
        // Sum enemy level experience
        for (int unit = 0; unit < units.length; ++unit) {
            // Rows are offset by 3, so typeId 3 reads row 0 and only typeIds 3 to 17 fit the 15
            // rows. Column 21 is the last of the 22 columns.
            expSum += this.enemyStats[units[unit].typeId - 3][21];
        }
        
        // Apply experience multiplier and split it among the survivors
        this.expTotal = expSum * BattleState.canvas.store.getExpMultiplier();
        // Needs at least one survivor. With every member at hp <= 0 the divisor is zero and Java
        // integer division throws ArithmeticException. Example: expSum 120, rate 2, three members
        // with one down gives expTotal 240 and averageExp 120.
        this.averageExp = this.expTotal / (BattleState.party.length - defeated);
    }

    /**
     * Must run before a panel is reused for the next message. Otherwise a panel of the same size
     * reports open on its first frame and skips the grow animation.
     */
    public final void resetOpening() {
        this.opened = false;
        this.openWidth = 10;
        this.openHeight = 10;
    }

    /**
     * Grows a framed panel outward from the centre of (x, y, w, h) and returns true once it is
     * full size. drawBorder only decides whether the bobbing next arrow is shown. Both w/2 and h/2
     * must be at least 10, the reset size, because a smaller target is never matched and the call
     * keeps returning false.
     */
    public final boolean drawOpeningPanel(Graphics g, int x, int y, int w, int h, boolean drawBorder) {
        int panelW = GameMenu.cornerImage.getWidth();
        int panelH = GameMenu.cornerImage.getHeight();
        g.setColor(256);
        g.drawRect(x + 4 + w / 2 - openWidth, y + 4 + h / 2 - openHeight,
                (openWidth << 1) - 8, (openHeight << 1));
        g.drawRect(x + 6 + w / 2 - openWidth, y + 6 + h / 2 - openHeight,
                (openWidth << 1) - 12, (openHeight << 1) - 4);
        g.setColor(16692816);
        g.drawRect(x + 5 + w / 2 - openWidth, y + 5 + h / 2 - openHeight,
                (openWidth << 1) - 10, (openHeight << 1) - 2);
        g.setColor(5061169);
        g.fillRect(x + 7 + w / 2 - openWidth, y + 7 + h / 2 - openHeight,
                (openWidth << 1) - 13, (openHeight << 1) - 5);

        RandomUtil.drawRegion(g, GameMenu.cornerImage, 0, 0, panelW, panelH, (x - 3 + (openWidth << 1)) - panelW + w / 2 - openWidth, y + 4 + h / 2 - openHeight, RandomUtil.MIRROR);
        RandomUtil.drawRegion(g, GameMenu.cornerImage, 0, 0, panelW, panelH, x + 4 + w / 2 - openWidth, y + 5 + h / 2 + openHeight - panelH, RandomUtil.FLIP_VERTICAL);

        if (openWidth == w / 2 && openHeight == h / 2) {
            if (drawBorder) {
                // frameCount % 3 moves the arrow down by 0 to 2 pixels, giving the bob.
                g.drawImage(BattleState.nextArrow, (x + w / 2) + openWidth - BattleState.fontWidth, (y - 5 + h) - BattleState.fontHeight + BattleState.frameCount % 3, 0);
            }
            opened = true;
            return true;
        } else {
            // Grow the panel a quarter step per frame until it reaches full size
            if (openHeight < h / 2) {
                openHeight += h / 4;
                // The clamp lands exactly on h/2 so the equality test above can succeed. Example
                // with h 50: 10, then 22, then 34 clamped to 25.
                if (openHeight > h / 2) openHeight = h / 2;
            }
            if (openWidth < w / 2) {
                openWidth += w / 4;
                // Example with w 150: 10, then 47, then 84 clamped to 75. With h 50 as well, the
                // third call is the first to return true.
                if (openWidth > w / 2) openWidth = w / 2;
            }
            return false;
        }
    }

    public final void drawRewards(Graphics g) {
        byte row = 0;
        int totalExp = 0;
        
        // Award experience to living party members and total it
        for (int member = 0; member < BattleState.party.length; ++member) {
            if (BattleState.party[member].hp > 0) {
                totalExp += BattleState.party[member].expShare(this.averageExp, BattleState.player.levelFor(BattleState.areaId));
            }
        }

        // rewardPage picks the page: 0 for experience, 1 for money, 2 for items.
        if (rewardPage == 0) {
            if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 84, 150, 40 + BattleState.fontHeight, true)) {
                g.setColor(245, 213, 169);
                // Anchor 17 is HCENTER | TOP, and 20 below is TOP | LEFT, in MIDP Graphics.
                g.drawString("获得经验值 ", BattleState.screenWidth >> 1, 100, 17);
                g.drawString(new StringBuffer().append("").append(totalExp).toString(), BattleState.screenWidth >> 1, 120, 17);
            }
        }

        if (this.loot != null) {
            if (rewardPage == 1) {
                if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 84, 150, 20 + BattleState.fontHeight, true)) {
                    g.setColor(245, 213, 169);
                    g.drawString("获得", (BattleState.screenWidth >> 1) - 75 + 15, 100, 20);
                    // Row 0 of loot holds the money amount in column 1, scaled by the money
                    // rate. Item rows start at 1.
                    g.drawString(new StringBuffer().append("金钱 X ").append(this.loot[row][1] * BattleState.canvas.store.getMoneyMultiplier()).toString(), (BattleState.screenWidth >> 1) - 75 + 15 + (BattleState.fontWidth << 1), 100, 20);
                }
            }

            ++row;
            if (rewardPage == 2) {
                // With fewer than two rows of loot there are no item rows, so this returns before
                // clearKeys.
                if (rewardPage > this.loot.length) {
                    return;
                }

                if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 84, 150, 20 + BattleState.fontHeight * (this.loot.length - 1), true)) {
                    // Item rows end at the first id of -1 or at the table end. The row - 1 offset
                    // draws row 1 at y 100.
                    for (; row < this.loot.length && this.loot[row][0] != -1; ++row) {
                        String[] itemInfo = GameData.getInstance().getItemLabels(this.loot[row][0]);
                        g.setColor(245, 213, 169);
                        g.drawString("获得  ", (BattleState.screenWidth >> 1) - 75 + 15, 100 + (row - 1) * BattleState.fontHeight, 20);
                        g.drawString(new StringBuffer().append(itemInfo[0]).append(" X ").append(this.loot[row][1]).toString(), (BattleState.screenWidth >> 1) - 75 + 15 + (BattleState.fontWidth << 1), 100 + (row - 1) * BattleState.fontHeight, 20);
                    }
                }
            }
        }

        BattleState.clearKeys();
    }

    /**
     * Shows each member's newly learned skill, one per noticeSlot state: 0 for slot 0, 1 for slot
     * 1, 2 for slot 2, and 3 clears the flags and sets mode 11. Returning keeps the same state for
     * the next frame. Setting the flag and breaking moves on at the next call.
     */
    public final void drawSkillPhase(Graphics g) {
        int centerX = BattleState.screenWidth >> 1;
        String nameText;
        
        switch (noticeSlot) {
            case 0:
                if (BattleState.party[0].hasNewSkill()) {
                    nameText = BattleState.party[0].newSkillName();
                    if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 88, 150, 50, true)) {
                        g.setColor(245, 213, 169);
                        g.drawString("皇甫麟领悟技能: ", centerX, 100, 17);
                        g.drawString(nameText, centerX, 120, 17);
                    }
                    // Confirm only counts once the panel is fully open, so a held key cannot skip
                    // the notice mid-animation.
                    if (this.opened && (BattleState.isFirePressed() || BattleState.isKeyPressed(17))) {
                        this.resetOpening();
                        noticeSlot = 1;
                    }
                    return;
                }
                noticeSlot = 1;
                break;
                
            case 1:
                // A typeId 1 member in slot 1 leads to state 2, after its learned skill if it has one,
                // so that slot 2 is shown too. Every other case in slot 1 ends in state 3.
                if (BattleState.party.length == 1 || BattleState.party[1].typeId != 1) {
                    if (BattleState.party.length != 1 && BattleState.party[1].typeId == 2) {
                        if (BattleState.party[1].hasNewSkill()) {
                            nameText = BattleState.party[1].newSkillName();
                            if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 88, 150, 50, true)) {
                                g.setColor(245, 213, 169);
                                g.drawString("柳菲烟领悟技能: ", centerX, 100, 17);
                                g.drawString(nameText, centerX, 120, 17);
                            }
                            if (this.opened && (BattleState.isFirePressed() || BattleState.isKeyPressed(17))) {
                                this.resetOpening();
                                noticeSlot = 3;
                            }
                            return;
                        }
                        noticeSlot = 3;
                        break;
                    }
                    noticeSlot = 3;
                    break;
                }

                if (BattleState.party[1].hasNewSkill()) {
                    nameText = BattleState.party[1].newSkillName();
                    if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 88, 150, 50, true)) {
                        g.setColor(245, 213, 169);
                        g.drawString("温雅领悟技能: ", centerX, 100, 17);
                        g.drawString(nameText, centerX, 120, 17);
                    }
                    if (this.opened && (BattleState.isFirePressed() || BattleState.isKeyPressed(17))) {
                        this.resetOpening();
                        noticeSlot = 2;
                    }
                    return;
                }
                noticeSlot = 2;
                break;
                
            case 2:
                if (BattleState.party.length == 3 && BattleState.party[2].typeId == 2) {
                    if (BattleState.party[2].hasNewSkill()) {
                        nameText = BattleState.party[2].newSkillName();
                        if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 88, 150, 50, true)) {
                            g.setColor(245, 213, 169);
                            g.drawString("柳菲烟领悟技能: ", centerX, 100, 17);
                            g.drawString(nameText, centerX, 120, 17);
                        }
                        if (this.opened && (BattleState.isFirePressed() || BattleState.isKeyPressed(17))) {
                            this.resetOpening();
                            noticeSlot = 3;
                        }
                        return;
                    }
                    noticeSlot = 3;
                    break;
                }
                noticeSlot = 3;
                break;
                
            case 3:
                // Clearing waits until every notice has been shown.
                for (int i = 0; i < BattleState.party.length; ++i) {
                    BattleState.party[i].clearNewSkill();
                }
                noticeSlot = 0;
                BattleState.battlePhase = 11;
                break;
        }
    }

    /**
     * Fills itemNames with one row per item. Column 0 holds the itemData id as text, columns 1
     * and 2 hold itemText columns 0 and 2, and column 3 holds the count. getRowId parses column 0
     * back into a short, so it must stay numeric.
     */
    private void buildItemRows() {
        this.itemNames = null;
        
        // Count total reward entries (equipment + items)
        short totalRows = 0;
        // Counting stops at the first id of -1 in each table.
        for (int i = 0; i < this.dataTable.recoveryItems.length && this.dataTable.recoveryItems[i][0] != -1; ++i) {
            ++totalRows;
        }
        for (int i = 0; i < this.dataTable.attackItems.length && this.dataTable.attackItems[i][0] != -1; ++i) {
            ++totalRows;
        }
        
        this.itemNames = new String[totalRows][4];
        short row = 0;
        
        if (this.itemNames.length > 0) {
            // Add equipment rewards
            for (int i = 0; i < this.dataTable.recoveryItems.length; ++i) {
                if (this.dataTable.recoveryItems[i][1] > 0) {
                    this.itemNames[row][0] = String.valueOf(this.dataTable.itemData[this.dataTable.recoveryItems[i][0]][0]);
                    this.itemNames[row][1] = this.dataTable.itemText[this.dataTable.recoveryItems[i][0]][0];
                    this.itemNames[row][2] = this.dataTable.itemText[this.dataTable.recoveryItems[i][0]][2];
                    this.itemNames[row][3] = String.valueOf(this.dataTable.recoveryItems[i][1]);
                    ++row;
                }
            }

            // Add item rewards
            for (int i = 0; i < this.dataTable.attackItems.length; ++i) {
                if (this.dataTable.attackItems[i][1] > 0) {
                    this.itemNames[row][0] = String.valueOf(this.dataTable.itemData[this.dataTable.attackItems[i][0]][0]);
                    this.itemNames[row][1] = this.dataTable.itemText[this.dataTable.attackItems[i][0]][0];
                    this.itemNames[row][2] = this.dataTable.itemText[this.dataTable.attackItems[i][0]][2];
                    this.itemNames[row][3] = String.valueOf(this.dataTable.attackItems[i][1]);
                    ++row;
                }
            }
        }
    }

    /**
     * Falls back to row 0 when no entry matches, which cannot be told apart from a real match at
     * row 0.
     */
    private static int indexOfSkill(int skillId) {
        for (int i = 0; i < GameData.levelData.length; ++i) {
            if (GameData.levelData[i][0] == skillId) {
                return i;
            }
        }
        return 0;
    }

    private int getSkillValue() {
        short row = this.dataTable.indexOf(this.chosenItem);
        // The sign of the stored id is dropped, so -7 and 7 reach the same skill.
        int skillId = Math.abs(GameData.getInstance().itemData[row][2]);
        int index = indexOfSkill(skillId);
        return GameData.levelData[index][GameData.turnsColumn];
    }

    /**
     * Loads each portrait once and keeps it in its static field, so later calls for the same icon
     * do nothing. Ids 4 and 18 share one image, as do 9 and 11 and 13 and 16. Unlisted ids load
     * nothing.
     */
    public static void loadHeadImage(short iconId) {
        switch (iconId) {
            case 3:
                if (HEAD_DENGGUAI == null) {
                    HEAD_DENGGUAI = ImageLoader.loadImage("/head/dengguai_1.mpng");
                }
                break;
            case 4:
            case 18:
                if (HEAD_HAMA == null) {
                    HEAD_HAMA = ImageLoader.loadImage("/head/hama_1.mpng");
                }
                break;
            case 5:
                if (HEAD_MAOQIU == null) {
                    HEAD_MAOQIU = ImageLoader.loadImage("/head/maoqiu_1.mpng");
                }
                break;
            case 6:
                if (HEAD_HUAYAO == null) {
                    HEAD_HUAYAO = ImageLoader.loadImage("/head/huayao_1.mpng");
                }
                break;
            case 7:
                if (HEAD_JIANGSHI == null) {
                    HEAD_JIANGSHI = ImageLoader.loadImage("/head/jiangshi_1.mpng");
                }
                break;
            case 8:
                if (HEAD_HUOHU == null) {
                    HEAD_HUOHU = ImageLoader.loadImage("/head/huohu_1.mpng");
                }
                break;
            case 9:
            case 11:
                if (HEAD_SHENV == null) {
                    HEAD_SHENV = ImageLoader.loadImage("/head/shenv_1.mpng");
                }
                break;
            case 10:
                if (HEAD_NIAOREN == null) {
                    HEAD_NIAOREN = ImageLoader.loadImage("/head/niaoren_1.mpng");
                }
                break;
            case 12:
                if (HEAD_BOLUODAWANG == null) {
                    HEAD_BOLUODAWANG = ImageLoader.loadImage("/head/boluodawang_1.mpng");
                }
                break;
            case 13:
                if (HEAD_KUIYAO == null) {
                    HEAD_KUIYAO = ImageLoader.loadImage("/head/kuiyao_1.mpng");
                }
                break;
            case 14:
                if (HEAD_XUEHUNJI == null) {
                    HEAD_XUEHUNJI = ImageLoader.loadImage("/head/xuehunji_1.mpng");
                }
                break;
            case 15:
                if (HEAD_LIAORI == null) {
                    HEAD_LIAORI = ImageLoader.loadImage("/head/liaori_1.mpng");
                }
                break;
            case 16:
                if (HEAD_KUIYAO == null) {
                    HEAD_KUIYAO = ImageLoader.loadImage("/head/kuiyao_1.mpng");
                }
                break;
            case 17:
                if (HEAD_HUOHU_B == null) {
                    HEAD_HUOHU_B = ImageLoader.loadImage("/head/huohu_b_1.mpng");
                }
        }
    }

    /**
     * Replaces all five effect animators with fresh ones in state 2 and sets one position per
     * effect slot around the hero. heroIndex must already name a party slot.
     */
    private void initLabelPositions() {
        for (int i = 0; i < effects.length; ++i) {
            effects[i] = new SpriteAnimator();
            effects[i].setAnimType((byte) 2);
        }

        this.labelPositions[0][0] = BattleState.party[heroIndex].x - 15;
        this.labelPositions[0][1] = BattleState.party[heroIndex].y - 35;
        this.labelPositions[1][0] = BattleState.party[heroIndex].x + 15;
        this.labelPositions[1][1] = BattleState.party[heroIndex].y - 35;
        this.labelPositions[2][0] = BattleState.party[heroIndex].x + 30;
        this.labelPositions[2][1] = BattleState.party[heroIndex].y - 60;
        this.labelPositions[3][0] = BattleState.party[heroIndex].x - 2;
        this.labelPositions[3][1] = BattleState.party[heroIndex].y - 90;
        this.labelPositions[4][0] = BattleState.party[heroIndex].x - 30;
        this.labelPositions[4][1] = BattleState.party[heroIndex].y - 60;
    }

    private void drawSkillName(Graphics g) {
        int centerX = BattleState.screenWidth >> 1;
        // false hides the next arrow for this title panel.
        if (this.drawOpeningPanel(g, centerX - 45, 10, 90, 25, false)) {
            g.setColor(245, 213, 169);
            String skillName = GameData.skillTexts[GameData.skillRow(this.commandCode)][0];
            g.drawString(skillName, BattleState.screenWidth >> 1, 18, 17);
        }
    }

    private void drawAwakenPanel(Graphics g) {
        if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 88, 150, 50, false)) {
            g.setColor(245, 213, 169);
            g.drawString("激活仙术", BattleState.screenWidth >> 1, 100, 17);
            g.drawString(statusText, BattleState.screenWidth >> 1, 120, 17);
        }
    }

    private static int getSkillPower() {
        // heroIndex starts at -1 and must name a party slot before this is called.
        short skillId = BattleState.party[heroIndex].spells[spellCursor][0];
        return Math.abs(GameData.skillData[skillId][1]);
    }

    private short getRowId() {
        return (short) Integer.parseInt(this.itemNames[itemCursor][0]);
    }

    /**
     * If several units are selected, the last one becomes the actor. If none is, actorIndex keeps
     * its previous value, which starts at -1 and is out of range.
     */
    public final void startKillAll() {
        for (short i = 0; i < units.length; i++) {
            if (units[i].targeted) {
                this.actorIndex = i;
            }
        }

        focusedUnitId = units[this.actorIndex].id;
        selectUnit(this.actorIndex, 1);

        // Runs after selectUnit, so it acts on whichever units are selected once that call
        // returns.
        for (short i = 0; i < units.length; i++) {
            if (units[i].targeted) {
                units[i].shownHp = units[i].hp;
            }
        }

        resetAllFlags();
        refreshAllUnits();
        setMenuState((byte) 39);
    }

    /**
     * After an escape: true while a party member is down.
     */
    private static boolean hasDeadHeroes() {
        for (int i = 0; i < BattleState.party.length; i++) {
            if (BattleState.party[i].hp <= 0) {
                return true;
            }
        }
        return false;
    }
}
