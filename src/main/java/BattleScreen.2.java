import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and sprite animators are static, so every BattleScreen instance shares them. paint draws
 * one battle frame from getState().
 */
public final class BattleScreen {

  private static Image divineImage = null;
  private static Image charImage = null;
  private static Image bannerImage = null;
  public static Image frameImage = null;
  private static Image headImage = null;
  public static Image effectImage = null;
  public static Image frameImage2 = null;
  public static Image numberImage = null;
  public static Image arrowImage = null;
  public static Image barImage = null;
  public static Image markerImage = null;
  public static Image rangeImage = null;
  public static Image cursorImage = null;
  public static Image iconImage = null;
  public static Unit[] units;
  private short subStep = 0;
  private boolean isAnimating = false;
  private static SpriteAnimator bulletSprite = new SpriteAnimator();
  private static SpriteAnimator actionMenu = new SpriteAnimator();
  private static SpriteAnimator cursorMenu = new SpriteAnimator();
  private static SpriteAnimator moveMenu = new SpriteAnimator();
  private static SpriteAnimator hitSprite = new SpriteAnimator();
  private static SpriteAnimator effectSprite = new SpriteAnimator();
  /**
   * These arrays start with null elements. paint indexes them by unit or hero index, so each slot
   * it uses must be assigned first.
   */
  private static SpriteAnimator[] hitSprites = new SpriteAnimator[4];
  private static SpriteAnimator[] effects = new SpriteAnimator[5];
  private static SpriteAnimator[] groupMenus = new SpriteAnimator[4];
  private static SpriteAnimator commandMenu = new SpriteAnimator();
  private static SpriteAnimator[] attackMenus = new SpriteAnimator[4];
  private int cursorX = 0;
  private int cursorY = 0;
  public static int lastSkillId = -1;
  public static boolean battleOver = false;
  private byte sourceIndex = 0;
  public short[][] layout;
  public static int rowHeight = 118;
  public static int phase2 = 0;
  private short targetIndex = -1;
  private short actorIndex = -1;
  private static short idleIndex = -1;
  private static short heroIndex = -1;
  private static short activeIndex = -1;
  private int actionTimer2 = 0;
  private byte actionType2 = -1;
  private int frameTicks = -1;
  private int targetSlot = -1;
  private int stepCounter = 0;
  public static byte difficulty = 0;
  byte escapeCount = 0;
  private static int animTimer = 0;
  private static int actionFailed = 0;
  private int messageTimer = 0;
  private short commandCode = 0;
  private boolean showCursor = false;
  private boolean active = true;
  private int effectFrame = 0;
  public static byte bonusIndex = 0;
  public static byte battleMode = 0;
  private short lastOption = -1;
  public static int headerType = -1;
  private int actorX = 0;
  private int actorY = 0;
  private short moveX = 0;
  private short moveY = 0;
  private int effectX = 0;
  private int effectY = 0;
  private byte counterSlot = 0;
  private static int angleDeg = 90;
  /**
   * This is the vertical offset for the results rows. At -300 they start 300 px above their
   * resting place.
   */
  int countdown = -300;
  private int[][] coords = new int[3][6];
  private String[][] itemNames = null;
  private static Image backgroundImage = null;
  private static Image buttonImage = null;
  private static Image catapultImage = null;
  private static Image cloudImage = null;
  private static Image overlayImage = null;
  private static Image shadowImage = null;
  /**
   * Holds x, y pairs for the effects array. It has 5 rows to match effects.
   */
  private int[][] labelPositions = new int[5][2];
  public static String statusText = "";
  private boolean hasDialog = false;

  // Draws the battle scene for the current state; units with depth above 30 are drawn before those below it.
  public final void paint(Graphics g)
  {
    try {
      // Backdrop, floor and the draw queue go down before any state content, so they are always
      // the bottom layer.
      drawScene(g, Game.backdropImage, Game.floorImage);
      drawQueue(g);
      // Most cases store in sourceIndex the index this frame refers to: idleIndex, heroIndex,
      // targetIndex or -1. Cases that don't assign it keep the value from the previous frame.
      switch (getState()) {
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        // The action buttons are anchored 102 px above the bottom edge: on a 320 px screen that is
        // y 218. angleDeg starts at 90.
        drawActionButtons(g, 70, Game.screenHeight - 102, 6, angleDeg);
        break;
      case 4:
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        // heroIndex and actorIndex must both be valid here. The cursor sits 10 px left of and 70
        // px above the selected hero.
        drawCursorAt(g, Game.heroes[heroIndex].x - 10, Game.heroes[heroIndex].y - 70);
        drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        // The actor panel and cursor are hidden while isAnimating is set.
        if (!this.isAnimating) {
          drawCursorAt(g, Game.heroes[heroIndex].x - 10, Game.heroes[heroIndex].y - 70);
          drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        }
        break;
      case 6:
      case 9:
      case 36:
        // State 9 leaves sourceIndex as it was.
        if (getState() == 6) {
          this.sourceIndex = (byte) heroIndex;
        } else if (getState() == 36) {
          this.sourceIndex = (byte) idleIndex;
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        // Which hero faces which way decides when the hit frame shows. Facing 1 shows it during
        // frameTicks 4 to 7 and 11 to 13. Any facing other than 0 or 1 shows it whenever the
        // actor's action is 7. The hit sprite is drawn before the heroes, so heroes cover it.
        if (Game.heroes[heroIndex].facing == 1) {
          if (((this.frameTicks >= 4) && (this.frameTicks <= 7)) || ((this.frameTicks >= 11) && (this.frameTicks <= 13)))
          {
            hitSprite.drawFrame(g, Game.hitImage, Game.hitData, this.effectX, this.effectY);
          }
        }
        else if (Game.heroes[heroIndex].facing == 0) {
          // The two ranges join, so facing 0 shows the hit frame for every frameTicks value from 1
          // to 8.
          if (((this.frameTicks >= 1) && (this.frameTicks <= 4)) || ((this.frameTicks >= 5) && (this.frameTicks <= 8)))
          {
            hitSprite.drawFrame(g, Game.hitImage, Game.hitData, this.effectX, this.effectY);
          }
        }
        else if (units[this.actorIndex].getAction() == 7) {
          hitSprite.drawFrame(g, Game.hitImage, Game.hitData, this.effectX, this.effectY);
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (!this.isAnimating) {
          drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        }
        if (getState() == 6) {
          // The cursor blinks with Actor.cursorBlink, but the markers are drawn on every frame of
          // state 6.
          if (Actor.cursorBlink) {
            cursorMenu.drawFrame(g, Game.cursorImage, Game.cursorData, units[this.actorIndex].x + 17, units[this.actorIndex].y - 50);
          }
          drawMarkers(g, units[this.actorIndex].x, units[this.actorIndex].y - 60);
        }
        break;
      case 7:
        // targetIndex is used here as an index into Game.heroes, not into units.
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        if ((units[activeIndex].depth > 30) && (units[activeIndex].layer == 1)) {
          units[activeIndex].paint(g);
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (Actor.targetBlink) {
          cursorMenu.drawFrame(g, Game.cursorImage, Game.cursorData, Game.heroes[this.targetIndex].x - 3, Game.heroes[this.targetIndex].y - 60);
        }
        drawMarkers(g, Game.heroes[this.targetIndex].x - 20, Game.heroes[this.targetIndex].y - 70);
        break;
      case 8:
        this.sourceIndex = (byte) idleIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        break;
      case 10:
        // The bullet starts at the actor's position, 8 px lower. Here the actor panel is drawn
        // before the units, so units cover it.
        this.actorX = units[this.actorIndex].x;
        this.actorY = (units[this.actorIndex].y + 8);
        drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        // The bullet is drawn in the same depth pass as its actor so that it layers with that
        // actor's depth group. It is drawn only when actionType2 is 1.
        if ((units[this.actorIndex].depth > 30) && (this.actionType2 == 1)) {
          bulletSprite.drawFrame(g, Game.bulletImage, Game.bulletData, this.actorX, this.actorY);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        if ((units[this.actorIndex].depth < 30) && (this.actionType2 == 1)) {
          bulletSprite.drawFrame(g, Game.bulletImage, Game.bulletData, this.actorX, this.actorY);
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (units[this.actorIndex].getAction() == 7) {
          hitSprite.drawFrame(g, Game.hitImage, Game.hitData, this.effectX, this.effectY);
        }
        if (this.showCursor) {
          cursorMenu.drawFrame(g, Game.cursorImage, Game.cursorData, Game.heroes[heroIndex].x - 3, Game.heroes[heroIndex].y - 60);
        }
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        drawSelector(g);
        drawMarkers(g, Game.heroes[heroIndex].x - 20, Game.heroes[heroIndex].y - 70);
        break;
      case 12:
      case 34:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        break;
      case 14:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        break;
      case 15:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        break;
      case 16:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        break;
      case 30:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        // The magic list is paired with bonusIndex here, while state 31 pairs the skill list with
        // battleMode.
        drawItemDetail(g, divineImage, Texts.magicTitle, Texts.magicHint, Game.heroes[heroIndex].magicList, bonusIndex, 2, (byte) 4, 12, true);
        // The shortage popup stays up for 12 painted frames. messageTimer is compared before it is
        // incremented, so the reset runs when it reads 11. The text is drawn only on frames where
        // drawOpeningPanel returns true.
        if (actionFailed == 1) {
          if (drawOpeningPanel(g, (Game.screenWidth >> 1) - 45, (Game.screenHeight >> 1) - 18, 90, 25, false)) {
            g.setColor(245, 213, 169);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on the screen's
            // middle column. The 90 x 25 panel is centred by the same half-width: screenWidth / 2
            // - 45.
            g.drawString("神不足!!", Game.screenWidth >> 1, (Game.screenHeight >> 1) - 10, 17);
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
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        drawItemDetail(g, charImage, Texts.skillTitle, Texts.skillHint, Game.heroes[heroIndex].skillList, battleMode, 3, (byte) 3, 0, false);
        if (actionFailed == 1) {
          if (drawOpeningPanel(g, (Game.screenWidth >> 1) - 45, (Game.screenHeight >> 1) - 18, 90, 25, false)) {
            g.setColor(245, 213, 169);
            // Unit type code 2110 shows the money shortage text; every other code shows the 气
            // shortage text.
            if (getUnitTypeCode() == 2110)
              g.drawString("金钱不足", Game.screenWidth >> 1, (Game.screenHeight >> 1) - 10, 17);
            else {
              g.drawString("气不足!!", Game.screenWidth >> 1, (Game.screenHeight >> 1) - 10, 17);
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
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        // actionType2 picks the overlay. 0 puts the command menu on the hero, and 1 puts the
        // effect 5 px right of and 1 px above the hero.
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x + 5, Game.heroes[heroIndex].y - 1);
        }
        break;
      case 37:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (!this.isAnimating) {
          drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        }
        if (phase2 == 7) {
          drawItemPanel(g);
        }
        break;
      case 38:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if ((units[i].getAction() == 7) && (getState() == 38)) {
              hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        // The effect position depends on the unit type code and on which depth pass the actor
        // falls in. Code 2001 is offset (+30, +10) when far and (+10, 0) when near. Codes not
        // listed draw no effect.
        if ((units[this.actorIndex].depth > 30) && (this.actionType2 == 1)) {
          switch (getUnitTypeCode()) {
          case 2001:
            effectSprite.drawFrameAt(g, units[this.actorIndex].x + 30, units[this.actorIndex].y + 10);
            break;
          case 2100:
            effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
            break;
          case 2200:
            effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
            break;
          default:
            break;
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if ((units[i].getAction() == 7) && (getState() == 38)) {
              hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if ((units[this.actorIndex].depth < 30) && (this.actionType2 == 1)) {
          switch (getUnitTypeCode()) {
          case 2001:
            effectSprite.drawFrameAt(g, units[this.actorIndex].x + 10, units[this.actorIndex].y);
            break;
          case 2100:
            effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
            break;
          case 2200:
            effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
            break;
          default:
            break;
          }
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        break;
      case 39:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].getAction() == 7) {
              // hitSprites is indexed by unit index and has 4 entries, so this holds only while
              // units has at most 4 entries. The same bound applies to groupMenus and attackMenus
              // wherever they are indexed by unit.
              hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if (units[i].getAction() == 7) {
              hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x + 10, Game.heroes[heroIndex].y - 20);
        }
        // actionType2 2 draws at the stored cursor position; 3 draws on the first unit, which
        // requires units to be non-empty.
        if (this.actionType2 == 2) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY);
        }
        if (this.actionType2 == 3) {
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        // Only this state checks for an actorIndex of -1 before drawing the actor panel.
        if ((!this.isAnimating) && (this.actorIndex != -1)) {
          drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        // These unit type codes put the effect on the target hero; the next checks put it on the
        // actor or on every targeted unit.
        if (((getUnitTypeCode() == 2020) || (getUnitTypeCode() == 2120) || (getUnitTypeCode() == 2121)) && (this.actionType2 == 1))
        {
          effectSprite.drawFrameAt(g, Game.heroes[this.targetIndex].x, Game.heroes[this.targetIndex].y + 5);
        }
        if ((getUnitTypeCode() == 2202) && (this.actionType2 == 1)) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
        }
        if (((getUnitTypeCode() == 2211) || (getUnitTypeCode() == 2210) || (getUnitTypeCode() == 2111)) && (this.actionType2 == 1))
        {
          for (int i = 0; i < units.length; i++) {
            if (units[i].targeted)
              effectSprite.drawFrameAt(g, units[i].x, units[i].y + 5);
          }
        }
        if (this.hasDialog) {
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (!this.isAnimating) {
          drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          // Skill power 4 raises the effect 20 px above the target hero.
          if (getSkillPower() == 4)
            effectSprite.drawFrameAt(g, Game.heroes[this.targetIndex].x, Game.heroes[this.targetIndex].y - 20);
          else {
            effectSprite.drawFrameAt(g, Game.heroes[this.targetIndex].x, Game.heroes[this.targetIndex].y);
          }
        }
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        break;
      case 42:
      case 62:
      {
        short skillId = this.lastOption;
        this.sourceIndex = (byte) heroIndex;
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);

          // battleOver is rewritten on every pass of the hero loop from lastOption alone. It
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
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, Game.heroes[this.targetIndex].x, Game.heroes[this.targetIndex].y);
        }
        if (!this.isAnimating) {
          drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        }
        // State 62 shares this drawing but never shows the awaken panel.
        if ((this.hasDialog) && (getState() == 42)) {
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
          // groupMenus is indexed by hero index here, so at most 4 heroes can show it. Only heroes
          // with hp above 0 get the overlay.
          if ((this.actionType2 == 1) && (Game.heroes[i].hp > 0)) {
            groupMenus[i].drawFrameAt(g, Game.heroes[i].x, Game.heroes[i].y - 10);
          }
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        break;
      case 44:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].getAction() == 7) {
              hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if ((units[this.actorIndex].depth > 30) && (this.actionType2 == 1)) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 10);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if (units[i].getAction() == 7) {
              hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if ((units[this.actorIndex].depth < 30) && (this.actionType2 == 1)) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 10);
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 2) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (this.actionType2 == 0) {
          moveMenu.drawFrame(g, Game.moveImage, Game.moveData, this.moveX, this.moveY);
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
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          // In state 48, this break leaves the whole switch after drawing on the acting unit, so
          // the target-hero draw below runs only for state 47.
          if (getState() == 48) {
            effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
            break;
          }
          effectSprite.drawFrameAt(g, Game.heroes[this.targetIndex].x, Game.heroes[this.targetIndex].y + 5);
        }
        break;
      case 49:
      case 60:
        // Only state 49 draws the actor panel, and it draws it first so units cover it. Hit frames
        // on targeted units appear only in state 60.
        if (getState() == 49) {
          drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if ((getState() == 60) && (units[i].targeted) && (units[i].getAction() == 7))
              hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if ((getState() == 60) && (units[i].targeted) && (units[i].getAction() == 7))
              hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        // The loop bound is inclusive, so counterSlot 0 draws one effect and counterSlot n draws n
        // + 1 effects. effects and labelPositions both have 5 entries, so counterSlot must stay
        // between 0 and 4.
        for (int i = 0; i <= this.counterSlot; i++) {
          if (this.actionType2 == 0) {
            effects[i].drawFrame(g, Game.effectImage, Game.effectData, this.labelPositions[i][0], this.labelPositions[i][1]);
          }
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, (Game.screenWidth >> 1) - 25, (Game.screenHeight >> 1) + 25);
        }
        if ((getState() == 49) && (units[this.actorIndex].getAction() == 7)) {
          hitSprite.drawFrame(g, Game.hitImage, Game.hitData, this.effectX, this.effectY);
        }
        drawSelector(g);
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        break;
      case 50:
        drawActor(g, units[this.actorIndex].type, units[this.actorIndex].getFrame(), units[this.actorIndex].slot);
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        if ((units[this.actorIndex].depth > 30) && (this.actionType2 == 2)) {
          actionMenu.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        if ((units[this.actorIndex].depth < 30) && (this.actionType2 == 2)) {
          actionMenu.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y + 5);
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (this.actionType2 == 1) {
          actionMenu.drawFrame(g, Game.actionImage, Game.actionData, Game.heroes[heroIndex].x - 20, Game.heroes[heroIndex].y - 55);
        }
        if (units[this.actorIndex].getAction() == 7) {
          hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[this.actorIndex].x - 5, units[this.actorIndex].y - 10);
        }
        if (this.showCursor) {
          // The cursor is offset 27 - 15 = 12 px right and 68 px up from the hero.
          cursorMenu.drawFrame(g, Game.cursorImage, Game.cursorData, Game.heroes[heroIndex].x + 27 - 15, Game.heroes[heroIndex].y - 68);
        }
        if (phase2 == 2) {
          drawSelector(g);
        }
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        break;
      case 51:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getAction() == 7) {
                hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
              }
              if (this.actionType2 == 0) {
                groupMenus[i].drawFrameAt(g, units[i].x, units[i].y + 8);
              }
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getAction() == 7) {
                hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
              }
              if (this.actionType2 == 0) {
                groupMenus[i].drawFrameAt(g, units[i].x, units[i].y + 8);
              }
            }
          }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (this.showCursor) {
          cursorMenu.drawFrameAt(g, Game.heroes[heroIndex].x - 3, Game.heroes[heroIndex].y - 60);
          // This draws only the rightmost third of frameImage. For a 90 px wide image, the source
          // x is 90 - 30 = 60 and the clip width is 30.
          drawImageClipped(g, frameImage, Game.heroes[heroIndex].x - 20, Game.heroes[heroIndex].y - 70, frameImage.getWidth() - frameImage.getWidth() / 3, 0,
              frameImage.getWidth() / 3, frameImage.getHeight());
        }
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        drawSelector(g);
        drawMarkers(g, Game.heroes[heroIndex].x - 20, Game.heroes[heroIndex].y - 70);
        break;
      case 52:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        if (this.actionType2 == 0) {
          // In these states the command menu follows the active unit rather than the hero.
          commandMenu.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y);
        }
        if (this.actionType2 == 1) {
          bulletSprite.drawFrame(g, Game.bulletImage, Game.bulletData, Game.heroes[this.targetIndex].x, Game.heroes[this.targetIndex].y + 10);
        }
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        drawSkillName(g);
        break;
      case 53:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
          // Heroes whose action is 13 get no overlay.
          if ((this.actionType2 == 1) && (Game.heroes[i].getAction() != 13)) {
            groupMenus[i].drawFrame(g, Game.bulletImage, Game.bulletData, Game.heroes[i].x, Game.heroes[i].y + 10);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        // The command menu appears only once the active unit's timer reaches 12.
        if ((units[activeIndex].timer >= 12) && (this.actionType2 == 0)) {
          commandMenu.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y);
        }
        drawSkillName(g);
        break;
      case 54:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y);
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y - 5);
        }
        drawSkillName(g);
        break;
      case 55:
      case 57:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        if (this.actionType2 == 1) {
          // State 57 uses screen-relative spots, switching position when the active unit's timer
          // reaches 12. State 55 draws on the target hero and uses the flipped variant for command
          // code 3100.
          if (getState() == 57) {
            if (units[activeIndex].timer >= 12)
              effectSprite.drawFrameAt(g, (Game.screenWidth >> 1) + 50, (Game.screenHeight >> 1) + 30);
            else {
              effectSprite.drawFrameAt(g, (Game.screenWidth >> 1) + 40, (Game.screenHeight >> 1) + 70);
            }
          }
          else if (this.commandCode != 3100)
            effectSprite.drawFrameAt(g, Game.heroes[this.targetIndex].x, Game.heroes[this.targetIndex].y + 5);
          else {
            effectSprite.drawFrameFlipped(g, Game.heroes[this.targetIndex].x, Game.heroes[this.targetIndex].y + 5, true, false);
          }
        }
        if ((units[activeIndex].timer >= 12) && (this.actionType2 == 0)) {
          commandMenu.drawFrameAt(g, units[activeIndex].x, units[activeIndex].y);
        }
        drawSkillName(g);
        if (getState() == 55) {
        }
        break;
      case 56:
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getAction() == 7) {
                hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
              }
              if (this.actionType2 == 3) {
                actionMenu.drawFrameAt(g, units[i].x, units[i].y + 10);
              }
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getAction() == 7) {
                hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
              }
              if (this.actionType2 == 3) {
                actionMenu.drawFrameAt(g, units[i].x, units[i].y + 10);
              }
            }
          }
        }
        // With actionType2 2, the action sprite is drawn at a fixed screen spot left of centre,
        // between the units and the heroes.
        if (this.actionType2 == 2) {
          actionMenu.drawFrameAt(g, (Game.screenWidth >> 1) - 50, (Game.screenHeight >> 1) + 30);
        }
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        if (this.actionType2 == 1) {
          actionMenu.drawFrame(g, Game.actionImage, Game.actionData, Game.heroes[heroIndex].x - 20, Game.heroes[heroIndex].y - 55);
        }
        if (this.showCursor) {
          cursorMenu.drawFrame(g, Game.cursorImage, Game.cursorData, Game.heroes[heroIndex].x + 27 - 15, Game.heroes[heroIndex].y - 68);
        }
        drawSelector(g);
        if (this.hasDialog) {
          drawAwakenPanel(g);
        }
        break;
      case 58:
      {
        // Each results column is 10 px wider than the gauge spacing. For a screenWidth of 240, the
        // gauge spacing is (240 - 4) / 3 = 78 and columnWidth is 88. The digits for slot 2 then
        // start at 50 + 176 = 226, while that slot's top gauge sits at 13 + 156 = 169.
        int columnWidth = 10 + (Game.screenWidth - 4) / 3;
        for (int slot = 0; slot < Game.heroes.length; slot++) {
          Game.heroes[slot].paint(g);
        }
        drawShade(g, 50);
        for (int slot = 0; slot < Game.heroes.length; slot++) {
          // Game.order maps a display slot to a hero index. A hero gets a results column only if
          // it is alive, has a statusId other than -1, is not removed and is shown. coords has 3
          // rows, so every hero index reached through Game.order must be 0 to 2.
          if ((Game.heroes[Game.order[slot]].hp > 0) && (Game.heroes[Game.order[slot]].statusId != -1) && (!Game.heroes[Game.order[slot]].removed)
              && (Game.heroes[Game.order[slot]].shown)) {
            if (Game.heroes[Game.order[slot]].resultType == 0) {
              // The number is pushed right by 5 px for each digit of the hero's exp: exp 1234 has
              // 4 digits, so it moves 20 px. Its y is offset by countdown, which starts at -300,
              // so this row begins 300 px above the resting position it has when countdown is 0.
              Digits.draw(g, numberImage, this.coords[Game.order[slot]][2], 50 + columnWidth * slot + MathUtil.digitCount(Game.heroes[Game.order[slot]].getExp()) * 5,
                  Game.screenHeight - 278 + 85 + this.countdown);
              Game.heroes[Game.order[slot]].resultSprite
                  .drawFrameAt(g, 60 + columnWidth * slot + MathUtil.digitCount(Game.heroes[Game.order[slot]].getExp()) * 5,
                  Game.screenHeight - 275 + 85 + this.countdown);
              Game.heroes[Game.order[slot]].topSprite.drawFrame(g, Game.gaugeImage, Game.gaugeData, 13 + (Game.screenWidth - 4) / 3 * slot, 12);
              Game.heroes[Game.order[slot]].bottomSprite
                  .drawFrame(g, Game.gaugeImage, Game.gaugeData, 52 + (Game.screenWidth - 4) / 3 * slot, Game.screenHeight - 215 + 7);
            }
            if (Game.heroes[Game.order[slot]].resultType == 1) {
              Digits.draw(g, numberImage, this.coords[Game.order[slot]][3], 32 + columnWidth * slot, 67);
              Game.heroes[Game.order[slot]].resultSprite.drawFrameAt(g, 42 + columnWidth * slot, 72);
              Game.heroes[Game.order[slot]].topSprite.drawFrame(g, Game.gaugeImage, Game.gaugeData, 13 + (Game.screenWidth - 4) / 3 * slot, 12);
              Game.heroes[Game.order[slot]].bottomSprite
                  .drawFrame(g, Game.gaugeImage, Game.gaugeData, 52 + (Game.screenWidth - 4) / 3 * slot, Game.screenHeight - 215 + 7);
            }
            if (Game.heroes[Game.order[slot]].resultType == 2) {
              Digits.draw(g, numberImage, this.coords[Game.order[slot]][4], 29 + columnWidth * slot, 82);
              Game.heroes[Game.order[slot]].resultSprite.drawFrameAt(g, 39 + columnWidth * slot, 87);
              Game.heroes[Game.order[slot]].topSprite.drawFrame(g, Game.gaugeImage, Game.gaugeData, 13 + (Game.screenWidth - 4) / 3 * slot, 12);
              Game.heroes[Game.order[slot]].bottomSprite
                  .drawFrame(g, Game.gaugeImage, Game.gaugeData, 52 + (Game.screenWidth - 4) / 3 * slot, Game.screenHeight - 215 + 7);
            }
            if (Game.heroes[Game.order[slot]].resultType == 3) {
              // resultType 3 draws coords column 1 and shifts it by that value's own digit count,
              // not by exp. resultTypes 1 and 2 use fixed y positions near the top of the screen.
              Digits.draw(g, numberImage, this.coords[Game.order[slot]][1], 50 + columnWidth * slot + MathUtil.digitCount(this.coords[Game.order[slot]][1]) * 5,
                  Game.screenHeight - 116 + 30);
              Game.heroes[Game.order[slot]].resultSprite.drawFrameAt(g, 70 + columnWidth * slot, Game.screenHeight - 106 + 30);
              Game.heroes[Game.order[slot]].topSprite.drawFrame(g, Game.gaugeImage, Game.gaugeData, 13 + (Game.screenWidth - 4) / 3 * slot, 12);
              Game.heroes[Game.order[slot]].bottomSprite
                  .drawFrame(g, Game.gaugeImage, Game.gaugeData, 52 + (Game.screenWidth - 4) / 3 * slot, Game.screenHeight - 215 + 7);
            }
          }
        }
        // While Game.mode is 8, the results state advances the stage from inside paint. The
        // results screen therefore moves on once per painted frame, not on a separate tick.
        if (Game.mode == 8) {
          updateStage();
        }
        break;
      }
      case 59:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getAction() == 7) {
                hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
              }
              // attackMenus is indexed by unit and drawn only on targeted units when actionType2
              // is 4.
              if (this.actionType2 == 4) {
                attackMenus[i].drawFrameAt(g, units[i].x, units[i].y);
              }
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if (units[i].targeted) {
              if (units[i].getAction() == 7) {
                hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
              }
              if (this.actionType2 == 4) {
                attackMenus[i].drawFrameAt(g, units[i].x, units[i].y);
              }
            }
          }
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x + 40, Game.heroes[heroIndex].y + 30);
        }
        if (this.actionType2 == 2) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y - 10);
        }
        if (this.actionType2 == 3) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY);
        }
        break;
      case 63:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if (units[i].getAction() == 7) {
              hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if (units[i].getAction() == 7) {
              hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x - 10, Game.heroes[heroIndex].y - 20);
        }
        if (this.actionType2 == 2) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY);
        }
        if (this.actionType2 == 3) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y);
        }
        break;
      case 64:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
          }
        }
        // The hit frame for the actor is drawn in the actor's own depth pass, so nearer units can
        // cover it.
        if ((units[this.actorIndex].depth > 30) && (units[this.actorIndex].getAction() == 7)) {
          hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[this.actorIndex].x - 5, units[this.actorIndex].y - 10);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
          }
        }
        if ((units[this.actorIndex].depth < 30) && (units[this.actorIndex].getAction() == 7)) {
          hitSprite.drawFrame(g, Game.hitImage, Game.hitData, units[this.actorIndex].x - 5, units[this.actorIndex].y - 10);
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x + 40, Game.heroes[heroIndex].y + 30);
        }
        if (this.actionType2 == 2) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y - 10);
        }
        if (this.actionType2 == 3) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY - 10);
        }
        if (this.actionType2 == 4) {
          effectSprite.drawFrameAt(g, units[this.actorIndex].x, units[this.actorIndex].y);
        }
        break;
      case 65:
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].paint(g);
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth > 30) {
            units[i].paint(g);
            if ((units[i].targeted) && (units[i].getAction() == 7)) {
              hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        for (int i = 0; i < units.length; i++) {
          if (units[i].depth < 30) {
            units[i].paint(g);
            if ((units[i].targeted) && (units[i].getAction() == 7)) {
              hitSprites[i].drawFrame(g, Game.hitImage, Game.hitData, units[i].x - 5, units[i].y - 10);
            }
          }
        }
        if (this.actionType2 == 0) {
          commandMenu.drawFrameAt(g, Game.heroes[heroIndex].x, Game.heroes[heroIndex].y);
        }
        if (this.actionType2 == 1) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x - 10, Game.heroes[heroIndex].y - 10);
        }
        if (this.actionType2 == 2) {
          effectSprite.drawFrameAt(g, Game.heroes[heroIndex].x - 20, Game.heroes[heroIndex].y - 10);
        }
        if (this.actionType2 == 3) {
          effectSprite.drawFrameAt(g, this.cursorX, this.cursorY);
        }
        if (this.actionType2 == 4) {
          // actionType2 4 anchors the effect to the first unit, offset 30 px left and 10 px down,
          // so units must be non-empty.
          effectSprite.drawFrameAt(g, units[0].x - 30, units[0].y + 10);
        }
        break;
      default:
        break;
      }
      // The bars are drawn after the state switch so they overlay whatever the state drew.
      drawTopBar(g);
      drawBottomBar(g);
      // Hero HUDs and buff icons are drawn only while Game.mode is below 6.
      if (Game.mode < 6) {
        for (int i = 0; i < Game.heroes.length; i++) {
          Game.heroes[i].drawHud(g, Game.heroes[i].facing);
          Game.heroes[i].drawBuffs(g, Game.heroes[i].facing);
        }
      }
      return;
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      return;
    }
  }
}
