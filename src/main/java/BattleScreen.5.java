import javax.microedition.lcdui.Image;

/**
 * Battle view and per-frame action driver. Images and sprite animators are static and shared. Most
 * action bookkeeping belongs to the instance, but phase2, heroIndex, activeIndex and actionTimer
 * are static.
 */
public final class BattleScreen {
  private static Image coinImage = null;
  private static Image attackImage2 = null;
  private static Image bgImage = null;
  private static Image charImage = null;
  private static Image panelImage = null;
  private static Image arrowImage = null;
  private static Image bombImage = null;
  private static Image attackImage = null;
  private static Image frameImage3 = null;
  private static Image backdropImage = null;
  private static Image fontImage = null;
  public static Image arrowImage3 = null;
  public static Image barImage = null;
  public static Image flashEarlyImage = null;
  public static Image hamaHead = null;
  public static Image hudImage = null;
  public static Image cursorImage2 = null;
  public static Image buttonImage2 = null;
  public static Unit[] units;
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
   * hitSprites, groupMenus and attackMenus are indexed by unit or party position.
   */
  private static SpriteAnimator[] hitSprites = new SpriteAnimator[4];
  /**
   * effects slots are indexed by counterSlot and rowIndex, 0..4, matching labelPositions.
   */
  private static SpriteAnimator[] effects = new SpriteAnimator[5];
  private static SpriteAnimator[] groupMenus = new SpriteAnimator[4];
  private static SpriteAnimator commandMenu = new SpriteAnimator();
  private static SpriteAnimator[] attackMenus = new SpriteAnimator[4];
  private int cursorX = 0;
  private int cursorY = 0;
  public static int lastSkillId = -1;
  public static boolean battleOver = false;
  public static Image overlayImage = null;
  public static Image flashImage = null;
  private static Image arrowImage2 = null;
  public static int frameCounter2 = 0;
  public static int panelOffset = 26;
  public static int panelHeight = 36;
  public static int baseSeed = 42;
  /**
   * phase2 is the sub-phase of the current state, and 0 is always the setup step. Every branch
   * sets it back to 0 before leaving its state.
   */
  public static int phase2 = 0;
  private int animOffset = 0;
  private int startY = 0;
  private int endX = 0;
  private int endY = 0;
  private short targetIndex = -1;
  private short actorIndex = -1;
  /**
   * heroIndex indexes BattleState.party and activeIndex indexes units. Both are -1 between actions
   * and are used without range checks while an action runs.
   */
  private static short heroIndex = -1;
  private static short activeIndex = -1;
  private int actionTimer2 = 0;
  private byte actionType2 = -1;
  private int speedDivisor = 1;
  /**
   * actionTimer starts at -1 so the first increment reads 0.
   */
  private static int actionTimer = -1;
  private int frameTicks = -1;
  /**
   * isCurrentTarget is the magic release counter; -1 is its resting value.
   */
  private int isCurrentTarget = -1;
  private int phase = 0;
  private int pageCount = 0;
  private int itemSelector = 0;
  private int homeX = 0;
  private int frameOffset = 0;
  private int frameCounter = 0;
  public static byte difficulty = 0;
  private static int animTimer = 0;
  private static int delay = 12;
  public static int animStep = 0;
  public static int damageAmount = 0;
  public static int roundCount = 0;
  private short commandCode = 0;
  /**
   * cursorFrame 6 is the starting value of the timed-window countdown, restored after each action.
   */
  private int cursorFrame = 6;
  private boolean facingLeft = false;
  private boolean active = true;
  private int effectFrame = 0;
  private byte boostCount = 0;
  /**
   * keyBuffer holds one slot per party position.
   */
  private byte[] keyBuffer = new byte[3];
  public static boolean allHeroesDefeated = false;
  private static boolean allDone = false;
  private static short lastMenuKey = 0;
  public static byte bonusIndex = 0;
  public static byte battleMode = 0;
  private byte visibleRows = 4;
  private static byte moveFlag = 0;
  private short lastOption = -1;
  public static int headerType = -1;
  private int actorX = 0;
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
  private byte itemWidth = 0;
  /**
   * skillTable rows are indexed by typeId - 3, so typeId must be 3..17.
   */
  public static short[][] skillTable = new short[15][22];
  private boolean isHidden = false;
  private int bonusTicks = 0;
  private int barOffsetA = 10;
  /**
   * angle, angleDeg and scrollSpeed drive the state 2 spin. 0, 90 and 360 are the starting values
   * the end phases restore.
   */
  private static int angle;
  private static int angleDeg = 90;
  private static int scrollSpeed = 360;
  private int[][] coords = new int[3][6];
  public int critFlag = -1;
  private static byte cancelFlag = 0;
  private String[][] itemNames = null;
  private static Image archerImage = null;
  private static Image backgroundImage = null;
  private static Image catapultImage = null;
  private static Image cloudImage = null;
  private static Image cannonImage = null;
  private static Image backgroundImage2 = null;
  private int[][] labelPositions = new int[5][2];
  public static String messageText = "";
  private boolean hasDialog = false;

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
        && (BattleState.party[i].hp * 100) / BattleState.party[i].getMaxHp() < 20 && getState() != 6 && !BattleState.party[i].boosted) {
        BattleState.party[i].setPose((byte) 8);
      }
    }

    switch (getState()) {
      case 1:
        resetAllFlags();
        headerType = -1;
        BattleScreen.phase2 = 0;
        battleOver = false;
        updateTurn();
        resetOpening();
        break;

      case 2:
        // This is the intro spin, starting from angleDeg 90, scrollSpeed 360 and angle 0, the
        // values the end phases restore. For the first eight frames angle is below 24 (0, 3, ...,
        // 21), so each frame drains 40 speed and turns 40 degrees. Four frames of 10 follow: 360 -
        // 8*40 = 40, then 40 falls to 0. angleDeg runs 130, ..., 370 wrapped to 10, 50, then
        // 60..90, so the spin stops where it began after 12 frames.
        if (scrollSpeed > 0) {
          scrollSpeed -= 10;
          // Subtracting -10 adds 10 degrees each frame.
          angleDeg -= -10;
          if (angle < 24) {
            angleDeg += 30;
            scrollSpeed -= 30;
            angle += 3;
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
        handleSelection();
        break;

      case 6:
        if (cursorMenu.finished) {
          cursorMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            effectX = units[actorIndex].x - 15;
            effectY = units[actorIndex].y - 22;
            animOffset = BattleState.party[heroIndex].x;
            startY = BattleState.party[heroIndex].y;
            endX = units[actorIndex].x + 15;
            endY = units[actorIndex].y + 15;
            // speedDivisor splits the path into that many steps. From x 200 to endX 95 with
            // divisor 5, each step is 21. Zero would throw ArithmeticException in the integer
            // division below.
            speedDivisor = BattleState.party[heroIndex].getStepCount(BattleState.party[heroIndex].moveType);
            BattleState.party[heroIndex].setPose((byte) 9);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 10);
              BattleState.party[heroIndex].x -= (animOffset - endX) / speedDivisor;
              BattleState.party[heroIndex].y -= (startY - endY) / speedDivisor;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            BattleState.party[heroIndex].x -= (animOffset - endX) / speedDivisor;
            BattleState.party[heroIndex].y -= (startY - endY) / speedDivisor;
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
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              BattleState.clearInput();
              BattleScreen.phase2 = 4;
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
                if (BattleState.isActionPressed()) {
                  cursorFrame = 0;
                  Actor.criticalHit = true;
                  attackEnemy();
                  cursorMenu.setAnimType((byte) 5);
                  cursorMenu.setAction((short) 0);
                  BattleState.party[heroIndex].setPose((byte) 5);
                  BattleScreen.phase2 = 5;
                }
              } else if (cursorFrame > 2 && BattleState.isActionPressed()) {
                cursorFrame = -1;
                Actor.criticalHit = false;
                attackEnemy();
                BattleState.party[heroIndex].setPose((byte) 5);
                BattleScreen.phase2 = 5;
              }
            } else if (actionTimer > 8) {
              cursorFrame = -1;
              Actor.criticalHit = false;
              attackEnemy();
              BattleState.party[heroIndex].setPose((byte) 5);
              BattleScreen.phase2 = 5;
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
                  lastSkillId = Actor.SLEEP;
                  units[actorIndex].clearStatus(lastSkillId);
                }
                units[actorIndex].hitTimer = 10;
                units[actorIndex].receiveDamage();
              }
              sortAfterStrike();
              BattleState.party[heroIndex].x += (animOffset - endX) / speedDivisor;
              BattleState.party[heroIndex].y += (startY - endY) / speedDivisor;
              BattleState.party[heroIndex].setPose((byte) 12);
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            BattleState.party[heroIndex].x += (animOffset - endX) / speedDivisor;
            BattleState.party[heroIndex].y += (startY - endY) / speedDivisor;
            // The return mirrors the approach with += and clamps at the saved start. When the pose
            // ends the hero is also snapped to the start, so truncation never leaves it off its
            // spot.
            if (BattleState.party[heroIndex].x > animOffset) {
              BattleState.party[heroIndex].x = animOffset;
            }
            if (BattleState.party[heroIndex].y > startY) {
              BattleState.party[heroIndex].y = startY;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].x = animOffset;
              BattleState.party[heroIndex].y = startY;
              BattleState.party[heroIndex].setPose((byte) 11);
              frameTicks = -1;
              BattleScreen.phase2 = 7;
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
                sortByPriority(heroes);
                BattleScreen.phase2 = 8;
              }
              if (units[actorIndex].hitTimer == 0) {
                if (units[actorIndex].hp <= 0) {
                  units[actorIndex].setPose((byte) 13);
                  units[actorIndex].hp = 0;
                  units[actorIndex].turnDelay = 999;
                  sortByPriority(heroes);
                }
                // The state leaves only when both the enemy's hitTimer and the hero's damageTimer
                // have reached 0.
                if (BattleState.party[heroIndex].damageTimer == 0) {
                  BattleScreen.phase2 = 8;
                }
              }
            }
            break;

          case 8:
            if (BattleState.party[heroIndex].statusTurns[Actor.RAGE] == 0 && BattleState.party[heroIndex].getPose() == 4
              && (BattleState.party[heroIndex].hp * 100) / BattleState.party[heroIndex].getMaxHp() < 20 && !BattleState.party[heroIndex].boosted) {
              BattleState.party[heroIndex].setPose((byte) 8);
            }
            if (units[actorIndex].animDone) {
              // These restore the starting values the timed window counts from: cursorFrame 6,
              // actionTimer -1 and frameTicks -1. Without them the next strike's window would be
              // shifted.
              cursorFrame = 6;
              facingLeft = false;
              actionTimer = -1;
              frameTicks = -1;
              hitSprite.active = true;
              cursorMenu.active = true;
              cursorMenu.finished = false;
              Actor.criticalHit = false;
              Actor.actionPending = false;
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 7:
        if (cursorMenu.finished) {
          cursorMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            animOffset = units[activeIndex].x;
            startY = units[activeIndex].y;
            // The enemy stops three facing units short of the target, on the side the target faces
            // away from. homeX/frameOffset save the target's spot for the return after a dodge.
            endX = BattleState.party[targetIndex].x - BattleState.party[targetIndex].facingX * 3;
            endY = BattleState.party[targetIndex].y - BattleState.party[targetIndex].facingY * 3;
            homeX = BattleState.party[targetIndex].x;
            frameOffset = BattleState.party[targetIndex].y;
            // The target hops 5 right and 5 down if it dodges. Phase 2 places it here, and phase 3
            // puts it back.
            pageCount = BattleState.party[targetIndex].x + 5;
            itemSelector = BattleState.party[targetIndex].y + 5;
            BattleScreen.phase2 = 1;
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
                  if (BattleState.isActionPressed()) {
                    Actor.dodged = true;
                    cursorMenu.setAnimType((byte) 5);
                    cursorMenu.setAction((short) 0);
                    cursorFrame = 0;
                    BattleState.party[targetIndex].setPose((byte) 15);
                    computeDamage();
                    units[activeIndex].setPose((byte) 5);
                    BattleScreen.phase2 = 2;
                  }
                } else if (cursorFrame > 2 && BattleState.isActionPressed()) {
                  cursorFrame = -1;
                  Actor.dodged = false;
                  computeDamage();
                  units[activeIndex].setPose((byte) 5);
                  BattleScreen.phase2 = 2;
                }
              } else if (actionTimer > 10) {
                cursorFrame = -1;
                Actor.dodged = false;
                computeDamage();
                units[activeIndex].setPose((byte) 5);
                BattleScreen.phase2 = 2;
              }
            } else {
              computeDamage();
              units[activeIndex].setPose((byte) 5);
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (units[activeIndex].getHitFrame(0) > 0) {
              if (!Actor.dodged) {
                BattleState.party[targetIndex].setPose((byte) 7);
              } else {
                BattleState.party[targetIndex].setPose((byte) 15);
                BattleState.party[targetIndex].x = pageCount;
                BattleState.party[targetIndex].y = itemSelector;
              }
            }
            if (units[activeIndex].animDone) {
              // REFLECT on the hero turns the hit onto the attacker. Otherwise the hero takes
              // damage only with none of REFLECT, BARRIER or PHYSICAL_SHIELD.
              if (BattleState.party[targetIndex].statusTurns[Actor.REFLECT] != 0) {
                units[activeIndex].hitTimer = 10;
                units[activeIndex].receiveDamage();
              } else {
                if (BattleState.party[targetIndex].statusTurns[Actor.REFLECT] == 0 && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0 && BattleState.party[targetIndex].statusTurns[Actor.PHYSICAL_SHIELD] == 0) {
                  BattleState.party[targetIndex].damageTimer = 10;
                  updateMovement();
                }
              }
              units[activeIndex].x = animOffset;
              units[activeIndex].y = startY;
              units[activeIndex].setPose((byte) 4);
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (Actor.dodged) {
              if (BattleState.party[targetIndex].animDone) {
                BattleState.party[targetIndex].x = homeX;
                BattleState.party[targetIndex].y = frameOffset;
                BattleState.party[targetIndex].setPose((byte) 9);
                BattleScreen.phase2 = 4;
              }
            } else {
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            units[activeIndex].layer = 0;
            if (BattleState.party[targetIndex].animDone) {
              BattleState.party[targetIndex].setPose((byte) 4);
            }
            if (activeIndex != -1) {
              units[activeIndex].x = animOffset;
              units[activeIndex].y = startY;
            }
            if (BattleState.party[targetIndex].statusTurns[Actor.REFLECT] != 0) {
              if (units[activeIndex].hitTimer == 0 && units[activeIndex].hp <= 0) {
                units[activeIndex].setPose((byte) 13);
                units[activeIndex].turnDelay = 999;
                sortByPriority(heroes);
              }
            } else if (BattleState.party[targetIndex].hp <= 0) {
              BattleState.party[targetIndex].setPose((byte) 13);
              BattleState.party[targetIndex].turnDelay = 999;
              sortByPriority(heroes);
            }
            // cursorIndex is a hold counter. It gains 2 per frame from 0 and passes 20 on the
            // eleventh frame, when sleep is cleared and the next step follows.
            cursorIndex += 2;
            if (cursorIndex > 20) {
              if (BattleState.party[targetIndex].statusTurns[Actor.SLEEP] > 0) {
                BattleState.party[targetIndex].statusTurns[Actor.SLEEP] = 0;
                lastSkillId = Actor.SLEEP;
                BattleState.party[targetIndex].removeStatus(lastSkillId);
              }
              selectTarget();
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            // skillTable rows are indexed by typeId - 3, so typeId must be 3..17. A unit whose
            // first entry equals row 11's first entry gets a follow-up: difficulty 1, then
            // onAttackFinished once hitTimer drains.
            if (skillTable[units[activeIndex].typeId - 3][0] == skillTable[11][0]) {
              difficulty = 1;
              units[activeIndex].hitTimer = 10;
              BattleScreen.phase2 = 6;
            } else {
              BattleScreen.phase2 = 7;
            }
            break;

          case 6:
            if (units[activeIndex].hitTimer == 0) {
              units[activeIndex].onAttackFinished();
              BattleScreen.phase2 = 7;
            }
            break;

          // This full reset returns every counter and flag of the enemy attack to its starting
          // value. difficulty goes back to 0 and targetIndex's defending flag is cleared.
          case 7:
            BattleState.party[targetIndex].defending = false;
            difficulty = 0;
            cursorIndex = 0;
            cursorFrame = 6;
            activeIndex = -1;
            facingLeft = false;
            cursorMenu.active = true;
            cursorMenu.finished = false;
            Actor.dodged = false;
            Actor.actionPending = false;
            actionTimer = -1;
            BattleScreen.phase2 = 0;
            BattleState.clearInput();
            setState((byte) 13);
            break;
        }
        break;

      case 9:
        onCommandSelected();
        break;

      case 10:
        if (cursorMenu.finished) {
          cursorMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actorX = units[actorIndex].x;
            actorY = units[actorIndex].y + 5;
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            BattleScreen.phase2 = 1;
            break;

          case 1:
            actionType2 = 1;
            moveMenu.setAction((short) 0);
            boostCount = 0;
            startMagicInput();
            BattleScreen.phase2 = 2;
            break;

          case 2:
            if (moveMenu.getFrameTile(0) > 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              units[actorIndex].setPose((byte) 7);
              units[actorIndex].hitTimer = 10;
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].receiveDamage();
            }
            if (moveMenu.finished) {
              // Once the animation ends it is pinned on its last frame, so the charge pose holds
              // through the wait.
              moveMenu.frame = (short) (moveMenu.data.actionFrames[moveMenu.action].length - 1);
            }
            actionTimer2++;
            // This holds the charge for 31 frames (actionTimer2 up to 30) unless levelBoost is 5,
            // which skips the wait.
            if (levelBoost != 5 && actionTimer2 <= 30) {
              break;
            }
            phase = 1;
            BattleScreen.phase2 = 3;
            break;

          case 3:
            boostCount = 5;
            moveMenu.frame = (short) (moveMenu.data.actionFrames[moveMenu.action].length - 1);
            isCurrentTarget++;
            // This is the same countdown again. isCurrentTarget starts at -1 and the window covers
            // 10..16, with cursorFrame reaching 2 at 13. A press at 10..12 takes the plain
            // release. A press at 13..16 takes the power release and sets magicBoost. With no
            // press, the plain release starts by itself at 17.
            if (isCurrentTarget >= 10 && isCurrentTarget <= 16) {
              cursorFrame--;
              if (cursorFrame < 3) {
                if (BattleState.isActionPressed()) {
                  actionType2 = 1;
                  facingLeft = true;
                  Actor.magicBoost = true;
                  startMagicInput();
                  cursorMenu.setAnimType((byte) 5);
                  cursorMenu.setAction((short) 0);
                  cursorFrame = 0;
                  moveMenu.setAction((short) SpriteAnimator.ACTION_POWER_RELEASE);
                  BattleScreen.phase2 = 4;
                }
              } else if (cursorFrame > 2 && BattleState.isActionPressed()) {
                actionType2 = 1;
                active = false;
                facingLeft = false;
                Actor.magicBoost = false;
                startMagicInput();
                cursorFrame = 0;
                moveMenu.setAction((short) SpriteAnimator.ACTION_RELEASE);
                BattleScreen.phase2 = 4;
              }
            } else if (isCurrentTarget > 16) {
              actionType2 = 1;
              active = false;
              Actor.magicBoost = false;
              facingLeft = false;
              startMagicInput();
              cursorFrame = 0;
              moveMenu.setAction((short) SpriteAnimator.ACTION_RELEASE);
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (moveMenu.getFrameTile(0) > 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              units[actorIndex].setPose((byte) 7);
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].receiveDamage();
            }
            if (moveMenu.finished) {
              moveMenu.active = false;
              BattleScreen.phase2 = 5;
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
                  sortByPriority(heroes);
                }
                BattleScreen.phase2 = 6;
              }
            }
            break;

          case 6:
            // Once talking has been seen, hasDialog keeps the hold going even after talking stops.
            // effectFrame must pass 20, so the hold lasts 21 frames and ends with both reset.
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                effectFrame = 0;
                hasDialog = false;
                BattleScreen.phase2 = 7;
              }
            } else {
              BattleScreen.phase2 = 7;
            }
            break;

          case 7:
            if (units[actorIndex].animDone) {
              units[actorIndex].flashFrames = 0;
              actorIndex = -1;
              actionTimer2 = 0;
              moveMenu.action = 0;
              levelBoost = 1;
              BattleScreen.phase2 = 0;
              actionType2 = -1;
              active = true;
              bulletSprite.active = true;
              moveMenu.active = true;
              cursorMenu.active = true;
              cursorMenu.finished = false;
              Actor.magicBoost = false;
              cursorFrame = 6;
              facingLeft = false;
              isCurrentTarget = -1;
              phase = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 12:
      case 34:
        switch (BattleScreen.phase2) {
          case 0:
            // Units with typeId 12 or above pan the camera by -125 at rate 8 before acting. The
            // phase waits until panCamera returns true.
            if (units[activeIndex].typeId >= 12) {
              if (panCamera(-125, 8)) {
                frameCounter2 = 0;
                BattleScreen.phase2 = 1;
              }
            } else {
              BattleScreen.phase2 = 1;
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
                BattleScreen.phase2 = 0;
                setState((byte) 55);
                break;

              case 3010:
              case 3011:
                BattleScreen.phase2 = 0;
                computeHitDamage();
                setState((byte) 57);
                break;

              case 3110:
                BattleScreen.phase2 = 0;
                computeHitDamage();
                setState((byte) 57);
                break;

              case 3111:
                BattleScreen.phase2 = 0;
                computeHitDamage();
                setState((byte) 57);
                break;

              case 3200:
                BattleScreen.phase2 = 0;
                setState((byte) 52);
                break;

              case 3210:
                BattleScreen.phase2 = 0;
                computeAreaDamage();
                setState((byte) 53);
                break;

              case 3220:
              case 3221:
                BattleScreen.phase2 = 0;
                setState((byte) 54);
                break;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              if (!panCamera(125, 8)) {
                break;
              }
              frameCounter2 = 0;
            }
            BattleScreen.phase2 = 0;
            activeIndex = -1;
            setState((byte) 13);
            break;
        }
        break;

      case 13:
        // A false result starts the next turn in state 1 with gameState 5. Otherwise either the
        // battle waits with targets cleared (allDone) or scene 15 is entered. The return skips
        // postUpdate.
        if (!checkAllDefeated()) {
          animStep = 0;
          setState((byte) 1);
          BattleState.gameState = 5;
          break;
        }
        if (allDone) {
          for (int i = 0; i < units.length; i++) {
            units[i].targeted = false;
          }
          break;
        }
        BattleState.game.controller.changeScene(15);
        return;

      case 14:
        switch (BattleScreen.phase2) {
          case 0:
            BattleState.party[heroIndex].setPose((byte) 15);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            // frameCounter++ is only evaluated once animDone is true, because && short-circuits.
            // The values 0, 1 and 2 fail, so state 1 resumes on the fourth such frame.
            if (BattleState.party[heroIndex].animDone && frameCounter++ > 2) {
              setState((byte) 1);
              frameCounter = 0;
              BattleScreen.phase2 = 0;
            }
            break;
        }
        break;

      case 15:
        switch (BattleScreen.phase2) {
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
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].damageTimer == 0) {
              BattleState.party[heroIndex].hp -= BattleState.party[heroIndex].pendingDamage;
              BattleState.party[heroIndex].pendingDamage = 0;
              if (BattleState.party[heroIndex].hp > 0) {
                BattleScreen.phase2 = 2;
              } else {
                BattleState.party[heroIndex].setPose((byte) 13);
                BattleState.party[heroIndex].turnDelay = 999;
                sortByPriority(heroes);
                BattleScreen.phase2 = 3;
              }
            }
            break;

          case 2:
            // Without STUN the hero acts. The spin values are reset to 90/360/0 so state 2 replays
            // its intro.
            if (BattleState.party[heroIndex].statusTurns[Actor.STUN] == 0) {
              BattleState.party[heroIndex].setActing(true);
              BattleScreen.phase2 = 0;
              angleDeg = 90;
              scrollSpeed = 360;
              angle = 0;
              setState((byte) 2);
            } else {
              BattleScreen.phase2 = 0;
              headerType = BattleState.party[heroIndex].typeId;
              // A stunned hero loses the turn. turnDelay grows by 100 minus speed, e.g. speed 35
              // adds 65. bringLowestToFront then reorders, and the delay counters are primed at 12
              // before returning to state 1.
              BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
              heroIndex = -1;
              bringLowestToFront(heroes);
              delay = 12;
              animTimer = 12;
              animStep = 1;
              setState((byte) 1);
            }
            break;

          case 3:
            // The state stays in this phase for as long as checkAllDefeated returns true.
            if (!checkAllDefeated()) {
              BattleState.party[heroIndex].dotType = -1;
              heroIndex = -1;
              BattleScreen.phase2 = 0;
              setState((byte) 1);
              BattleState.gameState = 5;
            }
            break;
        }
        break;

      case 16:
        switch (BattleScreen.phase2) {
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
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (units[activeIndex].hitTimer == 0) {
              units[activeIndex].hp -= units[activeIndex].pendingLoss;
              units[activeIndex].pendingLoss = 0;
              if (units[activeIndex].hp > 0) {
                BattleScreen.phase2 = 2;
              } else {
                units[activeIndex].setPose((byte) 13);
                units[activeIndex].turnDelay = 999;
                sortByPriority(heroes);
                BattleScreen.phase2 = 3;
              }
            }
            break;

          case 2:
            if (units[activeIndex].statusTurns[Actor.STUN] == 0) {
              BattleScreen.phase2 = 0;
              setState((byte) 3);
            } else {
              BattleScreen.phase2 = 0;
              headerType = units[activeIndex].typeId;
              units[activeIndex].turnDelay += 100 - units[activeIndex].getAgility();
              bringLowestToFront(heroes);
              setState((byte) 1);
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
              BattleScreen.phase2 = 0;
              delay = 12;
              setState((byte) 1);
              BattleState.gameState = 5;
            }
            break;
        }
        break;

      case 21:
        setState((byte) 1);
        BattleScreen.phase2 = 0;
        headerType = BattleState.party[heroIndex].typeId;
        BattleState.party[heroIndex].turnDelay += 100 - BattleState.party[heroIndex].getSpeed();
        bringLowestToFront(heroes);
        animStep = 1;
        delay = 12;
        animTimer = 12;
        break;

      case 22:
        switch (BattleScreen.phase2) {
          case 0:
            animOffset = BattleState.party[heroIndex].x;
            startY = BattleState.party[heroIndex].y;
            endX = BattleState.party[targetIndex].x + BattleState.party[targetIndex].facingX * 3;
            endY = BattleState.party[targetIndex].y + BattleState.party[targetIndex].facingY * 3;
            BattleScreen.phase2 = 1;
            break;

          case 1:
            BattleState.party[heroIndex].x = endX;
            BattleState.party[heroIndex].y = endY;
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 5);
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].getAttackFrame(0) > 0) {
              BattleState.party[targetIndex].setPose((byte) 7);
            }
            if (BattleState.party[heroIndex].animDone) {
              if (BattleState.party[targetIndex].statusTurns[Actor.PHYSICAL_SHIELD] == 0 && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[targetIndex].damageTimer = 10;
              }
              BattleState.party[heroIndex].setPose((byte) 4);
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (BattleState.party[targetIndex].hp < 0) {
              BattleState.party[targetIndex].setPose((byte) 13);
              BattleState.party[targetIndex].turnDelay = 999;
              bringLowestToFront(heroes);
              delay = 12;
              animStep = 1;
              animTimer = 12;
            }
            BattleState.party[heroIndex].x = animOffset;
            BattleState.party[heroIndex].y = startY;
            cursorIndex += 2;
            if (cursorIndex > 20) {
              if (BattleState.party[targetIndex].statusTurns[Actor.SLEEP] > 0) {
                BattleState.party[targetIndex].statusTurns[Actor.SLEEP] = 0;
                lastSkillId = Actor.SLEEP;
                BattleState.party[targetIndex].removeStatus(lastSkillId);
              }
              updateMovement();
              heroIndex = -1;
              cursorIndex = 0;
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 27:
        setState((byte) 1);
        BattleScreen.phase2 = 0;
        headerType = units[activeIndex].typeId;
        units[activeIndex].turnDelay += 100 - units[activeIndex].getAgility();
        bringLowestToFront(heroes);
        delay = 12;
        animStep = 1;
        animTimer = 12;
        break;

      case 29:
        performAttack();
        break;

      case 33:
      case 45:
        switch (BattleScreen.phase2) {
          case 0: {
            short skillId = BattleState.party[heroIndex].skillSlots[battleMode][0];
            int powerLevel = Math.abs(GameData.skillData[skillId][1] - 1);
            BattleState.party[heroIndex].showSprite = true;
            if (getState() == 33) {
              // State 33 sets RAGE, index 0, DEFENSE_UP and SPEED_UP to 7 turns and marks the hero
              // boosted. Each status is set before its call, with lastSkillId naming it. Keep that
              // pairing for every status call.
              BattleState.party[heroIndex].statusTurns[Actor.RAGE] = 7;
              BattleState.party[heroIndex].statusTurns[0] = 7;
              BattleState.party[heroIndex].statusTurns[Actor.DEFENSE_UP] = 7;
              BattleState.party[heroIndex].statusTurns[Actor.SPEED_UP] = 7;
              BattleState.party[heroIndex].boosted = true;
              if (BattleState.party[heroIndex].statusTurns[0] > 0) {
                lastSkillId = 0;
                BattleState.party[heroIndex].applyStatus();
              }
              if (BattleState.party[heroIndex].statusTurns[Actor.DEFENSE_UP] > 0) {
                lastSkillId = Actor.DEFENSE_UP;
                BattleState.party[heroIndex].applyStatus();
              }
              if (BattleState.party[heroIndex].statusTurns[Actor.SPEED_UP] > 0) {
                lastSkillId = Actor.SPEED_UP;
                BattleState.party[heroIndex].applyStatus();
              }
            } else {
              // State 45 sets FOCUS from durationTable and marks the hero focused. This stops the
              // dodge window and the low-hp pose change.
              BattleState.party[heroIndex].statusTurns[Actor.FOCUS] = GameData.durationTable[powerLevel][GameData.difficultyLevel];
              BattleState.party[heroIndex].focused = true;
              lastSkillId = Actor.PHYSICAL_SHIELD;
              BattleState.party[heroIndex].applyStatus();
            }
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;
          }

          case 1:
            if (commandMenu.finished) {
              // Type code 2040 plays animation 14; any other code plays 15.
              if (getUnitTypeCode() == 2040) {
                effectSprite.setAnimType((byte) 14);
                effectSprite.setAction((short) 0);
              } else {
                effectSprite.setAnimType((byte) 15);
                effectSprite.setAction((short) 0);
              }
              BattleState.party[heroIndex].setPose((byte) 4);
              BattleState.party[heroIndex].showSprite = false;
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              BattleState.party[heroIndex].showSprite = true;
              actionType2 = -1;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (BattleState.party[heroIndex].animDone) {
              actionType2 = -1;
              BattleScreen.phase2 = 0;
              resetAllFlags();
              refreshAllUnits();
              menuOpen = false;
              setState((byte) 1);
            }
            break;
        }
        break;

      case 36:
        switch (BattleScreen.phase2) {
          case 0:
            animOffset = BattleState.party[heroIndex].x;
            startY = BattleState.party[heroIndex].y;
            if (actorIndex != -1) {
              endX = units[actorIndex].x;
              endY = units[actorIndex].y;
            }
            BattleState.party[heroIndex].setPose((byte) 9);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 10);
              // This covers half the distance in one step, e.g. 200 toward 80 lands at 140. Phase
              // 2 then snaps to the target plus three times the hero's facing.
              BattleState.party[heroIndex].x -= (animOffset - endX) / 2;
              BattleState.party[heroIndex].y -= (startY - endY) / 2;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleState.party[heroIndex].x = endX + BattleState.party[heroIndex].facingX * 3;
              BattleState.party[heroIndex].y = endY + BattleState.party[heroIndex].facingY * 3;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 5);
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (BattleState.party[heroIndex].getAttackFrame(0) > 0) {
              units[actorIndex].setPose((byte) 7);
            }
            if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
              units[actorIndex].statusTurns[Actor.SLEEP] = 0;
              lastSkillId = Actor.SLEEP;
              units[actorIndex].clearStatus(lastSkillId);
            }
            if (BattleState.party[heroIndex].animDone) {
              // This hit uses 20 frames for both hitTimer and shakeTimer instead of the usual 10.
              units[actorIndex].hitTimer = 20;
              units[actorIndex].shakeTimer = 20;
              BattleState.party[heroIndex].x += (animOffset - endX) / 2;
              BattleState.party[heroIndex].y += (startY - endY) / 2;
              BattleState.party[heroIndex].setPose((byte) 12);
              units[actorIndex].receiveDamage();
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].x = animOffset;
              BattleState.party[heroIndex].y = startY;
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleScreen.phase2 = 6;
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
                bringLowestToFront(heroes);
                delay = 12;
                animStep = 1;
                animTimer = 12;
              }
              BattleScreen.phase2 = 7;
            }
            break;

          case 7:
            if (units[actorIndex].animDone) {
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 37:
        switch (BattleScreen.phase2) {
          case 0:
            animOffset = BattleState.party[heroIndex].x;
            startY = BattleState.party[heroIndex].y;
            endX = units[actorIndex].x;
            endY = units[actorIndex].y;
            BattleState.party[heroIndex].setPose((byte) 9);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 10);
              BattleState.party[heroIndex].x -= (animOffset - endX) / 2;
              BattleState.party[heroIndex].y -= (startY - endY) / 2;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleState.party[heroIndex].x = endX + BattleState.party[heroIndex].facingX * 3;
              BattleState.party[heroIndex].y = endY + BattleState.party[heroIndex].facingY * 3;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 14);
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (BattleState.party[heroIndex].animDone) {
              units[actorIndex].setPose((byte) 7);
              BattleState.party[heroIndex].x += (animOffset - endX) / 2;
              BattleState.party[heroIndex].y += (startY - endY) / 2;
              BattleState.party[heroIndex].setPose((byte) 12);
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].x = animOffset;
              BattleState.party[heroIndex].y = startY;
              BattleState.party[heroIndex].setPose((byte) 11);
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              BattleScreen.phase2 = 7;
            }
            break;

          case 7:
            // Post-increment compares before adding. The values 0..19 fail, so phase 8 begins on
            // the 21st frame and effectFrame goes back to 0.
            if (effectFrame++ >= 20) {
              BattleScreen.phase2 = 8;
              effectFrame = 0;
            }
            break;

          case 8:
            if (units[actorIndex].animDone) {
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 38:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            switch (getUnitTypeCode()) {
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
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            // The hit is applied on every frame the effect's first tile is above 0, not once.
            if (effectSprite.getFrameTile(0) > 0 && units[actorIndex].targeted
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                lastSkillId = Actor.SLEEP;
                units[actorIndex].clearStatus(lastSkillId);
              }
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].setPose((byte) 7);
              units[actorIndex].receiveDamage();
            }
            if (effectSprite.finished) {
              actionType2 = -1;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(heroes);
              }
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            angleDeg = 90;
            scrollSpeed = 360;
            angle = 0;
            if (units[actorIndex].animDone) {
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 39:
        switch (BattleScreen.phase2) {
          case 0:
            cursorX = BattleState.party[heroIndex].x + 10;
            cursorY = BattleState.party[heroIndex].y - 10;
            // After the loop, effectX/effectY hold the last unit's position.
            for (int i = 0; i < units.length; i++) {
              effectX = units[i].x - 5;
              effectY = units[i].y - 10;
            }
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            switch (getUnitTypeCode()) {
              case 2010:
              case 2011:
                effectSprite.setAnimType((byte) 10);
                effectSprite.setAction((short) 0);
                break;
            }
            // A special-active controller forces animation 10 whatever the type code. Phase 6
            // clears the flag.
            if (BattleState.game.controller.isSpecialActive()) {
              effectSprite.setAnimType((byte) 10);
              effectSprite.setAction((short) 0);
            }

            if (commandMenu.finished) {
              // Codes other than 2010, 2011 and 2112 without the special flag have no effect
              // flight and go straight to the hit phase.
              if (getUnitTypeCode() != 2010 && getUnitTypeCode() != 2011
                && getUnitTypeCode() != 2112 && !BattleState.game.controller.isSpecialActive()) {
                actionType2 = -1;
                BattleScreen.phase2 = 4;
              } else {
                actionType2 = 1;
                BattleScreen.phase2 = 2;
              }
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
            }
            if (effectSprite.finished) {
              // 2112 ends after its first effect, with no fly or land stage.
              if (getUnitTypeCode() != 2112) {
                actionType2 = 2;
                effectSprite.setAction((short) SpriteAnimator.ACTION_FLY);
                // The cursor moves half its distance toward units[0] once, before the land step.
                cursorX -= (cursorX - units[0].x) / 2;
                cursorY -= (cursorY - units[0].y) / 2;
                BattleScreen.phase2 = 3;
              } else {
                actionType2 = -1;
                BattleScreen.phase2 = 4;
              }
            }
            break;

          case 3:
            actionType2 = 3;
            effectSprite.setAction((short) SpriteAnimator.ACTION_LAND);
            BattleScreen.phase2 = 4;
            break;

          case 4:
            // Codes without their own effect apply the hit to every targeted unit in a single
            // frame. Effect codes 2010, 2011 and 2112 apply it on each frame the effect's first
            // tile is above 0.
            if (getUnitTypeCode() != 2010 && getUnitTypeCode() != 2011
              && getUnitTypeCode() != 2112) {
              if (BattleState.party[heroIndex].animDone) {
                BattleState.party[heroIndex].setPose((byte) 4);
              }
              for (int i = 0; i < units.length; i++) {
                // && binds before ||. A special-active controller lets the hit through
                // PHYSICAL_SHIELD and BARRIER, but only on targeted units.
                if (units[i].targeted
                  && (units[i].statusTurns[Actor.PHYSICAL_SHIELD] == 0 && units[i].statusTurns[Actor.BARRIER] == 0 || BattleState.game.controller.isSpecialActive())) {
                  if (units[i].statusTurns[Actor.SLEEP] > 0) {
                    units[i].statusTurns[Actor.SLEEP] = 0;
                    lastSkillId = Actor.SLEEP;
                    units[i].clearStatus(lastSkillId);
                  }
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  units[i].hitTimer = 10;
                  units[i].setPose((byte) 7);
                  units[i].receiveDamage();
                }
              }
              BattleScreen.phase2 = 5;
            } else {
              if (effectSprite.getFrameTile(0) > 0) {
                for (int i = 0; i < units.length; i++) {
                  if (units[i].targeted && units[i].statusTurns[Actor.BARRIER] == 0) {
                    if (units[i].statusTurns[Actor.SLEEP] > 0) {
                      units[i].statusTurns[Actor.SLEEP] = 0;
                      lastSkillId = Actor.SLEEP;
                      units[i].clearStatus(lastSkillId);
                    }
                    hitSprites[i].setAnimType((byte) 0);
                    hitSprites[i].setAction((short) 0);
                    units[i].hitTimer = 10;
                    units[i].setPose((byte) 7);
                    units[i].receiveDamage();
                  }
                }
              }
              if (effectSprite.finished) {
                actionType2 = -1;
                BattleScreen.phase2 = 5;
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
                    sortByPriority(heroes);
                  }
                  BattleScreen.phase2 = 6;
                }
              }
            }
            break;

          case 6:
            BattleState.game.controller.setSpecialActive(false);
            angleDeg = 90;
            scrollSpeed = 360;
            angle = 0;
            if (units[actorIndex].animDone) {
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 40:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            switch (getUnitTypeCode()) {
              case 2020:
              case 2111:
              case 2121:
              case 2210:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction((short) SpriteAnimator.ACTION_BURST);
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
                effectSprite.setAction((short) SpriteAnimator.ACTION_BURST_LARGE);
                break;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2: {
            // powerLevel is |skillData[id][1] - 1|, so a stored 1 gives 0, 3 gives 2, and 0 gives
            // 1. It selects the durationTable row; difficultyLevel selects the column.
            short skillId = BattleState.party[heroIndex].skillSlots[battleMode][0];
            int powerLevel = Math.abs(GameData.skillData[skillId][1] - 1);
            // This switch runs on every frame of phase 2 until effectSprite finishes, so each
            // branch and resetAllFlags are entered repeatedly, not once.
            switch (getUnitTypeCode()) {
              case 2020:
                if (BattleState.party[targetIndex].statusTurns[Actor.POISON] != 0 && !BattleState.party[targetIndex].boosted) {
                  BattleState.party[targetIndex].statusTurns[Actor.POISON] = 0;
                  lastSkillId = Actor.POISON;
                  BattleState.party[targetIndex].removeStatus(lastSkillId);
                }
                if (BattleState.party[targetIndex].statusTurns[Actor.STUN] > 0) {
                  BattleState.party[targetIndex].statusTurns[Actor.STUN] = 0;
                  lastSkillId = Actor.STUN;
                  BattleState.party[targetIndex].removeStatus(lastSkillId);
                  BattleState.party[targetIndex].removeStatus(lastSkillId);
                }
                if (BattleState.party[targetIndex].statusTurns[Actor.SILENCE] > 0) {
                  BattleState.party[targetIndex].statusTurns[Actor.SILENCE] = 0;
                  lastSkillId = Actor.SILENCE;
                  BattleState.party[targetIndex].removeStatus(lastSkillId);
                }
                if (BattleState.party[targetIndex].statusTurns[Actor.SLEEP] > 0) {
                  BattleState.party[targetIndex].statusTurns[Actor.SLEEP] = 0;
                  lastSkillId = Actor.SLEEP;
                  BattleState.party[targetIndex].removeStatus(lastSkillId);
                }
                break;

              case 2111:
                for (int i = 0; i < units.length; i++) {
                  if (skillTable[units[i].typeId - 3][0] < 12) {
                    units[i].statusTurns[Actor.SLEEP] = GameData.durationTable[powerLevel][GameData.difficultyLevel];
                    lastSkillId = Actor.SLEEP;
                    units[i].addStatus();
                  }
                }
                break;

              case 2120:
                if (BattleState.party[targetIndex].statusTurns[Actor.CURSE] > 0) {
                  BattleState.party[targetIndex].statusTurns[Actor.CURSE] = 0;
                  lastSkillId = Actor.CURSE;
                  BattleState.party[targetIndex].removeStatus(lastSkillId);
                }
                refreshAllUnits();
                break;

              case 2121:
                BattleState.party[targetIndex].statusTurns[Actor.BARRIER] = GameData.durationTable[powerLevel][GameData.difficultyLevel];
                lastSkillId = Actor.BARRIER;
                BattleState.party[targetIndex].applyStatus();
                refreshAllUnits();
                break;

              case 2202:
                if (skillTable[units[actorIndex].typeId - 3][0] < 12) {
                  units[actorIndex].statusTurns[Actor.STUN] = GameData.durationTable[powerLevel][GameData.difficultyLevel];
                  lastSkillId = Actor.STUN;
                  units[actorIndex].addStatus();
                }
                refreshAllUnits();
                break;

              case 2210:
                for (int i = 0; i < units.length; i++) {
                  if (units[i].statusTurns[Actor.BARRIER] > 0) {
                    units[i].statusTurns[Actor.BARRIER] = 0;
                    lastSkillId = Actor.BARRIER;
                    units[i].clearStatus(lastSkillId);
                  }
                  if (units[i].statusTurns[Actor.PHYSICAL_SHIELD] > 0) {
                    units[i].statusTurns[Actor.PHYSICAL_SHIELD] = 0;
                    lastSkillId = Actor.PHYSICAL_SHIELD;
                    units[i].clearStatus(lastSkillId);
                  }
                  if (units[i].statusTurns[Actor.MAGIC_SHIELD] > 0) {
                    units[i].statusTurns[Actor.MAGIC_SHIELD] = 0;
                    lastSkillId = Actor.MAGIC_SHIELD;
                    units[i].clearStatus(lastSkillId);
                  }
                }
                break;

              case 2211:
                for (int i = 0; i < units.length; i++) {
                  if (skillTable[units[i].typeId - 3][0] < 12) {
                    units[i].statusTurns[Actor.POISON] = GameData.durationTable[powerLevel][GameData.difficultyLevel];
                    lastSkillId = Actor.POISON;
                    units[i].addStatus();
                  }
                }
                break;
            }

            resetAllFlags();
            if (effectSprite.finished) {
              effectSprite.active = false;
              actionType2 = -1;
              BattleScreen.phase2 = 3;
            }
            break;
          }

          case 3:
            BattleScreen.phase2 = 0;
            effectSprite.active = true;
            menuOpen = false;
            setState((byte) 1);
            break;
        }
        break;

      case 41: {
        // The item and its powerLevel are read every frame, in every phase, so heroIndex and
        // bonusIndex must be valid throughout state 41.
        short itemId = BattleState.party[heroIndex].itemSlots[bonusIndex][0];
        int powerLevel = Math.abs(GameData.itemData[itemId][1] - 1);
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            // Only powers 3, 4 and 5 have an effect and a status; any other value keeps phase2 at
            // 3.
            switch (getSkillPower()) {
              case 3:
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction((short) SpriteAnimator.ACTION_SPARK);
                break;

              case 4:
                effectSprite.setAnimType((byte) 6);
                effectSprite.setAction((short) 0);
                break;

              case 5:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction((short) SpriteAnimator.ACTION_BURST);
                break;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              actionType2 = -1;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            switch (getSkillPower()) {
              case 3:
                BattleState.party[targetIndex].statusTurns[0] = GameData.durationTable[powerLevel][GameData.difficultyLevel];
                lastSkillId = 0;
                BattleState.party[targetIndex].applyStatus();
                BattleScreen.phase2 = 4;
                break;

              case 4:
                BattleState.party[targetIndex].statusTurns[Actor.DEFENSE_UP] = GameData.durationTable[powerLevel][GameData.difficultyLevel];
                lastSkillId = Actor.DEFENSE_UP;
                BattleState.party[targetIndex].applyStatus();
                BattleScreen.phase2 = 4;
                break;

              case 5:
                BattleState.party[targetIndex].statusTurns[Actor.SPEED_UP] = GameData.durationTable[powerLevel][GameData.difficultyLevel];
                lastSkillId = Actor.SPEED_UP;
                BattleState.party[targetIndex].applyStatus();
                BattleScreen.phase2 = 4;
                break;

              default:
                break;
            }
            break;

          case 4:
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                hasDialog = false;
                effectFrame = 0;
                resetAllFlags();
                refreshAllUnits();
                menuOpen = false;
                BattleScreen.phase2 = 0;
                setState((byte) 1);
              }
            } else {
              actionType2 = -1;
              resetAllFlags();
              refreshAllUnits();
              menuOpen = false;
              BattleScreen.phase2 = 0;
              setState((byte) 1);
            }
            break;

          default:
            break;
        }
        break;
      }

      case 42:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            effectSprite.setAnimType((byte) 12);
            effectSprite.setAction((short) 0);
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              BattleState.party[targetIndex].damageTimer = 10;
              updateMovementEffect();
              actionType2 = -1;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (BattleState.party[targetIndex].damageTimer == 0) {
              BattleState.party[targetIndex].restoreHp();
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            // The pose returns to 4 only once hp is above 20%; until then the state stays in phase
            // 4.
            if ((BattleState.party[targetIndex].hp * 100) / BattleState.party[targetIndex].getMaxHp() > 20) {
              BattleState.party[targetIndex].setPose((byte) 4);
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                hasDialog = false;
                effectFrame = 0;
                BattleScreen.phase2 = 0;
                resetAllFlags();
                refreshAllUnits();
                menuOpen = false;
                setState((byte) 1);
              }
            } else {
              actionType2 = -1;
              BattleScreen.phase2 = 0;
              resetAllFlags();
              refreshAllUnits();
              menuOpen = false;
              setState((byte) 1);
            }
            break;
        }
        break;

      case 43:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            for (int i = 0; i < BattleState.party.length; i++) {
              groupMenus[i].setAnimType((byte) 12);
              groupMenus[i].setAction((short) 0);
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            for (int i = 0; i < BattleState.party.length; i++) {
              // Any one finished member animation moves the state to phase 3. Damage timers start
              // only for members with hp above 0.
              if (groupMenus[i].finished) {
                if (BattleState.party[i].hp > 0) {
                  BattleState.party[i].damageTimer = 10;
                }
                actionType2 = -1;
                BattleScreen.phase2 = 3;
              }
            }
            break;

          case 3:
            for (int i = 0; i < BattleState.party.length; i++) {
              // Each living member is restored once its timer is 0. The first restore moves the
              // phase on.
              if (BattleState.party[i].hp > 0 && BattleState.party[i].damageTimer == 0) {
                BattleState.party[i].restoreHp();
                BattleScreen.phase2 = 4;
              }
            }
            break;

          case 4:
            for (int i = 0; i < BattleState.party.length; i++) {
              if ((BattleState.party[i].hp * 100) / BattleState.party[i].getMaxHp() > 20) {
                BattleState.party[i].setPose((byte) 4);
              }
            }
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                hasDialog = false;
                effectFrame = 0;
                BattleScreen.phase2 = 0;
                refreshAllUnits();
                resetAllFlags();
                actionType2 = -1;
                menuOpen = false;
                setState((byte) 1);
              }
            } else {
              actionType2 = -1;
              BattleScreen.phase2 = 0;
              refreshAllUnits();
              resetAllFlags();
              menuOpen = false;
              setState((byte) 1);
            }
            break;
        }
        break;

      case 44:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              effectSprite.setAnimType((byte) 7);
              effectSprite.setAction((short) 0);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.getFrameTile(0) > 0 && units[actorIndex].targeted
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                lastSkillId = Actor.SLEEP;
                units[actorIndex].clearStatus(lastSkillId);
              }
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].setPose((byte) 7);
              units[actorIndex].receiveDamage();
            }
            if (effectSprite.finished) {
              effectSprite.setAnimType((byte) 8);
              effectSprite.setAction((short) SpriteAnimator.ACTION_BURST);
              actionType2 = 2;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (effectSprite.finished) {
              actionType2 = -1;
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(heroes);
              }
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (units[actorIndex].animDone) {
              // After the enemy's hit resolves, the hero gets its own timer and then restoreMp.
              BattleState.party[heroIndex].damageTimer = 10;
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            if (BattleState.party[heroIndex].damageTimer == 0) {
              BattleState.party[heroIndex].restoreMp();
              BattleScreen.phase2 = 7;
            }
            break;

          case 7:
            angleDeg = 90;
            scrollSpeed = 360;
            angle = 0;
            BattleScreen.phase2 = 0;
            setState((byte) 13);
            break;
        }
        break;

      case 46:
        switch (BattleScreen.phase2) {
          case 0:
            // The anchor sits 5 left of and 60 above the hero.
            anchorX = (short) (BattleState.party[heroIndex].x - 5);
            anchorY = (short) (BattleState.party[heroIndex].y - 60);
            BattleState.party[heroIndex].setPose((byte) 6);
            bulletSprite.setAction((short) 0);
            actionType2 = 0;
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
            }
            if (bulletSprite.finished) {
              actionType2 = -1;
              bulletSprite.active = false;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              bulletSprite.active = true;
              finishAnimation();
            }
            break;
        }
        break;

      case 47:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              effectSprite.setAnimType((byte) 8);
              effectSprite.setAction((short) SpriteAnimator.ACTION_BURST);
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              actionType2 = -1;
              // 6216, 6222 and 6223 give a fixed 5 turns; the other timed statuses take
              // getSkillValue cast to short.
              switch (lastOption) {
                case 6212:
                  if (BattleState.party[targetIndex].statusTurns[Actor.POISON] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.POISON] = 0;
                    lastSkillId = Actor.POISON;
                    BattleState.party[targetIndex].removeStatus(lastSkillId);
                  }
                  refreshAllUnits();
                  break;

                case 6213:
                  if (BattleState.party[targetIndex].statusTurns[Actor.STUN] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.STUN] = 0;
                    lastSkillId = Actor.STUN;
                    BattleState.party[targetIndex].removeStatus(lastSkillId);
                  }
                  refreshAllUnits();
                  break;

                case 6214:
                  if (BattleState.party[targetIndex].statusTurns[Actor.SLEEP] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.SLEEP] = 0;
                    lastSkillId = Actor.SLEEP;
                    BattleState.party[targetIndex].removeStatus(lastSkillId);
                  }
                  refreshAllUnits();
                  break;

                case 6215:
                  if (BattleState.party[targetIndex].statusTurns[Actor.SILENCE] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.SILENCE] = 0;
                    lastSkillId = Actor.SILENCE;
                    BattleState.party[targetIndex].removeStatus(lastSkillId);
                  }
                  refreshAllUnits();
                  break;

                case 6216:
                  BattleState.party[targetIndex].statusTurns[Actor.REFLECT] = 5;
                  lastSkillId = Actor.REFLECT;
                  BattleState.party[targetIndex].applyStatus();
                  refreshAllUnits();
                  break;

                case 6217:
                  BattleState.party[targetIndex].statusTurns[Actor.PHYSICAL_SHIELD] = (short) getSkillValue();
                  lastSkillId = Actor.PHYSICAL_SHIELD;
                  BattleState.party[targetIndex].applyStatus();
                  refreshAllUnits();
                  break;

                case 6218:
                  BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] = (short) getSkillValue();
                  lastSkillId = Actor.MAGIC_SHIELD;
                  BattleState.party[targetIndex].applyStatus();
                  refreshAllUnits();
                  break;

                case 6219:
                  if (BattleState.party[targetIndex].statusTurns[Actor.CURSE] > 0) {
                    BattleState.party[targetIndex].statusTurns[Actor.CURSE] = 0;
                    lastSkillId = Actor.CURSE;
                    BattleState.party[targetIndex].removeStatus(lastSkillId);
                  }
                  refreshAllUnits();
                  break;

                case 6220:
                  BattleState.party[targetIndex].statusTurns[Actor.PROTECT] = (short) getSkillValue();
                  lastSkillId = Actor.PROTECT;
                  BattleState.party[targetIndex].applyStatus();
                  refreshAllUnits();
                  break;

                case 6221:
                  BattleState.party[targetIndex].statusTurns[Actor.SHELL] = (short) getSkillValue();
                  lastSkillId = Actor.SHELL;
                  BattleState.party[targetIndex].applyStatus();
                  refreshAllUnits();
                  break;

                case 6222:
                  BattleState.party[targetIndex].statusTurns[Actor.REGEN] = 5;
                  BattleState.party[targetIndex].statusTurns[Actor.HASTE] = 5;
                  // The tests after setting 5 always pass. applyStatus runs once per status with
                  // lastSkillId set to it.
                  if (BattleState.party[targetIndex].statusTurns[Actor.REGEN] > 0) {
                    lastSkillId = Actor.REGEN;
                    BattleState.party[targetIndex].applyStatus();
                  }
                  if (BattleState.party[targetIndex].statusTurns[Actor.HASTE] > 0) {
                    lastSkillId = Actor.HASTE;
                    BattleState.party[targetIndex].applyStatus();
                  }
                  refreshAllUnits();
                  break;

                case 6223:
                  BattleState.party[targetIndex].statusTurns[Actor.REGEN] = 5;
                  BattleState.party[targetIndex].statusTurns[Actor.HASTE] = 5;
                  BattleState.party[targetIndex].statusTurns[Actor.PROTECT] = 5;
                  BattleState.party[targetIndex].statusTurns[Actor.SHELL] = 5;
                  if (BattleState.party[targetIndex].statusTurns[Actor.REGEN] > 0) {
                    lastSkillId = Actor.REGEN;
                    BattleState.party[targetIndex].applyStatus();
                  }
                  if (BattleState.party[targetIndex].statusTurns[Actor.HASTE] > 0) {
                    lastSkillId = Actor.HASTE;
                    BattleState.party[targetIndex].applyStatus();
                  }
                  if (BattleState.party[targetIndex].statusTurns[Actor.PROTECT] > 0) {
                    lastSkillId = Actor.PROTECT;
                    BattleState.party[targetIndex].applyStatus();
                  }
                  if (BattleState.party[targetIndex].statusTurns[Actor.SHELL] > 0) {
                    lastSkillId = Actor.SHELL;
                    BattleState.party[targetIndex].applyStatus();
                  }
                  refreshAllUnits();
                  break;

                case 6224:
                  BattleState.party[targetIndex].statusTurns[Actor.BARRIER] = (short) getSkillValue();
                  lastSkillId = Actor.BARRIER;
                  BattleState.party[targetIndex].applyStatus();
                  refreshAllUnits();
                  break;
              }
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            resetAllFlags();
            BattleScreen.phase2 = 0;
            menuOpen = false;
            setState((byte) 1);
            break;
        }
        break;

      case 48:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              effectSprite.setAnimType((byte) 8);
              effectSprite.setAction((short) SpriteAnimator.ACTION_BURST);
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              actionType2 = -1;
              switch (lastOption) {
                case 6006:
                  // Each debuff first checks for the matching buff on the enemy: index 0 for 6006,
                  // DEFENSE_UP/DEFENSE_BOOST, SPEED_UP/SPEED_BOOST, or EVASION_UP. If the buff is
                  // present it is removed instead, and no debuff is added that time.
                  if (units[actorIndex].statusTurns[0] == 0) {
                    units[actorIndex].statusTurns[Actor.ATTACK_DOWN] = (short) getSkillValue();
                    lastSkillId = Actor.ATTACK_DOWN;
                    units[actorIndex].addStatus();
                  } else {
                    units[actorIndex].statusTurns[0] = 0;
                    lastSkillId = 0;
                    units[actorIndex].clearStatus(lastSkillId);
                  }
                  break;

                case 6007:
                  if (units[actorIndex].statusTurns[Actor.DEFENSE_UP] == 0 && units[actorIndex].statusTurns[Actor.DEFENSE_BOOST] == 0) {
                    units[actorIndex].statusTurns[Actor.DEFENSE_DOWN] = (short) getSkillValue();
                    lastSkillId = Actor.DEFENSE_DOWN;
                    units[actorIndex].addStatus();
                  } else {
                    units[actorIndex].statusTurns[Actor.DEFENSE_BOOST] = 0;
                    units[actorIndex].statusTurns[Actor.DEFENSE_UP] = 0;
                    lastSkillId = Actor.DEFENSE_UP;
                    units[actorIndex].clearStatus(lastSkillId);
                  }
                  break;

                case 6008:
                  if (units[actorIndex].statusTurns[Actor.SPEED_UP] == 0 && units[actorIndex].statusTurns[Actor.SPEED_BOOST] == 0) {
                    units[actorIndex].statusTurns[Actor.SPEED_DOWN] = (short) getSkillValue();
                    lastSkillId = Actor.SPEED_DOWN;
                    units[actorIndex].addStatus();
                  } else {
                    units[actorIndex].statusTurns[Actor.SPEED_BOOST] = 0;
                    units[actorIndex].statusTurns[Actor.SPEED_UP] = 0;
                    lastSkillId = Actor.SPEED_UP;
                    units[actorIndex].clearStatus(lastSkillId);
                  }
                  break;

                case 6009:
                  if (units[actorIndex].statusTurns[Actor.EVASION_UP] == 0) {
                    units[actorIndex].statusTurns[Actor.EVASION_DOWN] = (short) getSkillValue();
                    lastSkillId = Actor.EVASION_DOWN;
                    units[actorIndex].addStatus();
                  } else {
                    units[actorIndex].statusTurns[Actor.EVASION_UP] = 0;
                    lastSkillId = Actor.EVASION_UP;
                    units[actorIndex].clearStatus(lastSkillId);
                  }
                  break;

                case 6010:
                  if (skillTable[units[actorIndex].typeId - 3][0] < 12) {
                    units[actorIndex].statusTurns[Actor.POISON] = (short) getSkillValue();
                    lastSkillId = Actor.POISON;
                    units[actorIndex].addStatus();
                  }
                  break;

                case 6011:
                  if (skillTable[units[actorIndex].typeId - 3][0] < 12) {
                    units[actorIndex].statusTurns[Actor.STUN] = (short) getSkillValue();
                    lastSkillId = Actor.STUN;
                    units[actorIndex].addStatus();
                  }
                  break;

                case 6012:
                  if (skillTable[units[actorIndex].typeId - 3][0] < 12) {
                    units[actorIndex].statusTurns[Actor.SLEEP] = (short) getSkillValue();
                    lastSkillId = Actor.SLEEP;
                    units[actorIndex].addStatus();
                  }
                  break;

                case 6013:
                  units[actorIndex].statusTurns[Actor.BARRIER] = 0;
                  lastSkillId = Actor.BARRIER;
                  units[actorIndex].clearStatus(lastSkillId);
                  break;

                case 6014:
                  units[actorIndex].statusTurns[Actor.REFLECT] = 0;
                  lastSkillId = Actor.REFLECT;
                  units[actorIndex].clearStatus(lastSkillId);
                  break;
              }
              // This runs once, on the frame the burst finishes, whatever the option code.
              refreshAllUnits();
              resetAllFlags();
              BattleScreen.phase2 = 0;
              menuOpen = false;
              setState((byte) 1);
            }
            break;
        }
        break;

      case 49:
        if (cursorMenu.finished) {
          cursorMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            computeUnitDamage();
            // counterSlot picks one of the five effect slots (0..4) and the matching
            // labelPositions row.
            effects[counterSlot].setAnimType((byte) 2);
            effects[counterSlot].setAction((short) 0);
            actionType2 = 0;
            BattleScreen.phase2 = 1;
            break;

          case 1:
            actionTimer2++;
            // The slot effect plays 11 frames before the labels hide, except for counterSlot 4,
            // which skips that wait. The move to phase 2 still waits until actionTimer2 passes 12.
            if (counterSlot != 4 && actionTimer2 <= 10) {
              break;
            }
            isHidden = true;
            if (actionTimer2 > 12) {
              BattleScreen.phase2 = 2;
              actionTimer2 = 0;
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
                  lastSkillId = Actor.SLEEP;
                  units[actorIndex].clearStatus(lastSkillId);
                }
                computeComboDamage();
                units[actorIndex].setPose((byte) 7);
                effects[rowIndex].active = false;
                units[actorIndex].hitTimer = 10;
                hitSprite.setAnimType((byte) 0);
                hitSprite.setAction((short) 0);
                units[actorIndex].receiveDamage();
              }
              // itemWidth++ is tested before it grows. At values 0, 1 and 2 a row still short of
              // the target waits; at 3 the row is passed on regardless. A row that has arrived
              // moves on at once, so each row takes at most four frames.
              if (itemWidth++ <= 2 && labelPositions[rowIndex][0] > units[actorIndex].x) {
                break;
              }
              rowIndex++;
              itemWidth = 0;
              break;
            }
            rowIndex = 0;
            BattleScreen.phase2 = 3;
            break;

          case 3:
            for (int i = 0; i < units[actorIndex].damagePopups.length; i++) {
              if (units[actorIndex].damagePopups[i] == 0) {
                // The curse is added only for skill 3102, and only when the target has no
                // CURSE_WARD, BARRIER or MAGIC_SHIELD and its skillTable row is below 12. Setting
                // dotMode 0 makes each damage-over-time tick in state 16 take half the unit's hp.
                if (getSkillId() == 3102 && units[actorIndex].statusTurns[Actor.CURSE_WARD] == 0
                  && units[actorIndex].statusTurns[Actor.BARRIER] == 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
                  && skillTable[units[actorIndex].typeId - 3][0] < 12) {
                  units[actorIndex].dotMode = 0;
                  units[actorIndex].statusTurns[Actor.CURSE] = GameData.durationTable[GameData.basePowerLevel][GameData.difficultyLevel];
                  lastSkillId = Actor.CURSE;
                  units[actorIndex].addStatus();
                }
                if (units[actorIndex].hp <= 0) {
                  units[actorIndex].setPose((byte) 13);
                  units[actorIndex].hp = 0;
                  units[actorIndex].turnDelay = 999;
                  sortByPriority(heroes);
                }
              }
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                hasDialog = false;
                effectFrame = 0;
                BattleScreen.phase2 = 5;
              }
            } else {
              BattleScreen.phase2 = 5;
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
              actionTimer2 = 0;
              BattleScreen.phase2 = 0;
              actionType2 = -1;
              counterSlot = 0;
              active = true;
              bulletSprite.active = true;
              isHidden = false;
              cursorMenu.active = true;
              cursorMenu.finished = false;
              facingLeft = false;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 50:
        if (cursorMenu.finished) {
          cursorMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            BattleScreen.phase2 = 1;
            break;

          case 1:
            actionType2 = 1;
            actionMenu.setAnimType((byte) 3);
            actionMenu.setAction((short) 0);
            BattleScreen.phase2 = 2;
            break;

          case 2:
            if (cursorMenu.finished) {
              // The action menu is unpaused and opened only after cursorMenu finishes.
              actionMenu.paused = false;
              actionMenu.setAction((short) SpriteAnimator.ACTION_OPEN);
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (actionMenu.finished) {
              actionType2 = 2;
              actionMenu.active = false;
              // Groups 0..2 choose the blast size. Any other group keeps the menu inactive with no
              // new animation.
              switch (SpriteAnimator.getGroup()) {
                case 0:
                  actionMenu.setAnimType((byte) 8);
                  actionMenu.setAction((short) 0);
                  break;

                case 1:
                  actionMenu.setAnimType((byte) 8);
                  actionMenu.setAction((short) SpriteAnimator.ACTION_BLAST_MEDIUM);
                  break;

                case 2:
                  actionMenu.setAnimType((byte) 8);
                  actionMenu.setAction((short) SpriteAnimator.ACTION_BLAST_LARGE);
                  break;

                default:
                  break;
              }
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (actionMenu.getFrameTile(0) > 0 && units[actorIndex].targeted
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0) {
              if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                lastSkillId = Actor.SLEEP;
                units[actorIndex].clearStatus(lastSkillId);
              }
              hitSprite.setAnimType((byte) 0);
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].setPose((byte) 7);
            }

            if (actionMenu.finished) {
              actionType2 = -1;
              actionMenu.active = false;
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              // Damage is applied once here, after the hit timer. The earlier phase only poses and
              // starts timers.
              if (units[actorIndex].statusTurns[Actor.BARRIER] == 0 && units[actorIndex].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                units[actorIndex].receiveDamage();
              }
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(heroes);
              }
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                hasDialog = false;
                effectFrame = 0;
                BattleScreen.phase2 = 7;
              }
            } else {
              BattleScreen.phase2 = 7;
            }
            break;

          case 7:
            if (units[actorIndex].animDone) {
              cursorMenu.finished = false;
              facingLeft = false;
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 51:
        if (cursorMenu.finished) {
          cursorMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actionType2 = 0;
            // groupMenus and hitSprites have 4 slots indexed by unit position, so units must not
            // exceed 4.
            for (int i = 0; i < units.length; i++) {
              groupMenus[i].setAnimType((byte) 1);
              groupMenus[i].setAction((short) 0);
            }
            boostCount = 0;
            applyGroupHit();
            BattleScreen.phase2 = 1;
            break;

          case 1:
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                if (units[i].statusTurns[Actor.MAGIC_SHIELD] == 0 && units[i].statusTurns[Actor.BARRIER] == 0 && groupMenus[i].getFrameTile(0) > 0) {
                  units[i].setPose((byte) 7);
                  units[i].hitTimer = 10;
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  units[i].receiveDamage();
                }
                if (groupMenus[i].finished) {
                  groupMenus[i].frame = (short) (groupMenus[i].data.actionFrames[groupMenus[i].action].length - 1);
                }
              }
            }
            actionTimer2++;
            // && binds before ||. With levelBoost 5 the state moves on while actionTimer2 is under
            // 30; otherwise it waits until actionTimer2 passes 30, on the 31st frame.
            if (levelBoost == 5 && actionTimer2 < 30 || actionTimer2 > 30) {
              phase = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            boostCount = 5;
            isCurrentTarget++;
            for (int i = 0; i < units.length; i++) {
              groupMenus[i].frame = (short) (groupMenus[i].data.actionFrames[groupMenus[i].action].length - 1);
            }
            // The window numbers match the single-target magic state: counts 10..16, plain release
            // for presses at 10..12, power release at 13..16, and an automatic plain release at
            // 17. The release always zeroes isCurrentTarget.
            if (isCurrentTarget >= 10 && isCurrentTarget <= 16) {
              cursorFrame--;
              for (int i = 0; i < units.length; i++) {
                BattleState.party[heroIndex].setPose((byte) 6);
                if (cursorFrame < 3) {
                  if (BattleState.isActionPressed()) {
                    facingLeft = true;
                    Actor.magicBoost = true;
                    cursorMenu.setAnimType((byte) 5);
                    cursorMenu.setAction((short) 0);
                    cursorFrame = 0;
                    isCurrentTarget = 0;
                    for (i = 0; i < units.length; i++) {
                      groupMenus[i].setAnimType((byte) 1);
                      groupMenus[i].setAction((short) SpriteAnimator.ACTION_POWER_RELEASE);
                    }
                    BattleScreen.phase2 = 3;
                  }
                } else if (cursorFrame > 2 && BattleState.isActionPressed()) {
                  active = false;
                  facingLeft = false;
                  Actor.magicBoost = false;
                  cursorFrame = 0;
                  isCurrentTarget = 0;
                  for (i = 0; i < units.length; i++) {
                    groupMenus[i].setAnimType((byte) 1);
                    groupMenus[i].setAction((short) SpriteAnimator.ACTION_RELEASE);
                  }
                  BattleScreen.phase2 = 3;
                }
              }
            } else if (isCurrentTarget > 16) {
              active = false;
              Actor.magicBoost = false;
              facingLeft = false;
              cursorFrame = 0;
              isCurrentTarget = 0;
              for (int i = 0; i < units.length; i++) {
                groupMenus[i].setAnimType((byte) 1);
                groupMenus[i].setAction((short) SpriteAnimator.ACTION_RELEASE);
              }
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                if (groupMenus[i].getFrameTile(0) > 0 && units[i].statusTurns[Actor.MAGIC_SHIELD] == 0
                  && units[i].statusTurns[Actor.BARRIER] == 0) {
                  units[i].setPose((byte) 7);
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  // applyGroupHit runs for each targeted unit on every frame with a hit tile.
                  applyGroupHit();
                  units[i].flashFrames = 5;
                  units[i].hitTimer = 10;
                  units[i].receiveDamage();
                }
              }
              if (groupMenus[i].finished) {
                groupMenus[i].active = false;
                BattleScreen.phase2 = 4;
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
                      sortByPriority(heroes);
                    }
                    BattleScreen.phase2 = 5;
                  }
                }
              }
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                effectFrame = 0;
                hasDialog = false;
                BattleScreen.phase2 = 6;
              }
            } else {
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            if (units[actorIndex].animDone) {
              units[actorIndex].flashFrames = 0;
              actorIndex = -1;
              actionTimer2 = 0;
              levelBoost = 1;
              BattleScreen.phase2 = 0;
              actionType2 = -1;
              active = true;
              bulletSprite.active = true;
              for (int i = 0; i < units.length; i++) {
                units[i].flashFrames = 0;
                groupMenus[i].action = 0;
                groupMenus[i].active = true;
              }
              cursorMenu.active = true;
              cursorMenu.finished = false;
              Actor.magicBoost = false;
              cursorFrame = 6;
              facingLeft = false;
              isCurrentTarget = -1;
              phase = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 52:
        switch (BattleScreen.phase2) {
          case 0:
            // Only typeId above 12 plays the windup; others start charging at once.
            if (units[activeIndex].typeId > 12) {
              commandMenu.setAnimType((byte) 11);
              commandMenu.setAction((short) 0);
              actionType2 = 0;
              units[activeIndex].setPose((byte) 6);
            }
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (units[activeIndex].typeId > 12) {
              if (commandMenu.finished) {
                actionType2 = 1;
                moveMenu.setAnimType((byte) 1);
                moveMenu.setAction((short) SpriteAnimator.ACTION_CHARGE);
                BattleScreen.phase2 = 2;
              }
            } else {
              actionType2 = 1;
              moveMenu.setAnimType((byte) 1);
              moveMenu.setAction((short) SpriteAnimator.ACTION_CHARGE);
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              units[activeIndex].setPose((byte) 4);
            }
            if (moveMenu.getFrameTile(0) > 0 && BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
              BattleState.party[targetIndex].setPose((byte) 7);
              // boostCount counts charge hit frames and is set to 5 on the release hit. It goes
              // back to 0 before the state is left.
              boostCount++;
            }
            if (moveMenu.finished) {
              moveMenu.setAction((short) SpriteAnimator.ACTION_RELEASE);
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (moveMenu.getFrameTile(0) > 0 && BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
              BattleState.party[targetIndex].setPose((byte) 7);
              updateMovementImpact();
              boostCount = 5;
              BattleState.party[targetIndex].damageTimer = 10;
              BattleState.party[targetIndex].takeDamage();
            }
            if (moveMenu.finished) {
              actionType2 = -1;
              moveMenu.active = false;
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (BattleState.party[targetIndex].animDone) {
              if (BattleState.party[targetIndex].hp <= 0) {
                BattleState.party[targetIndex].setPose((byte) 13);
                BattleState.party[targetIndex].turnDelay = 999;
                sortByPriority(heroes);
                BattleScreen.phase2 = 5;
              } else {
                BattleScreen.phase2 = 5;
              }
            }
            break;

          case 5:
            // typeId below 12 ends at once. Others pan back by +125 and wait until panCamera
            // returns true.
            if (units[activeIndex].typeId < 12) {
              boostCount = 0;
              BattleScreen.phase2 = 0;
              activeIndex = -1;
              setState((byte) 13);
            } else if (panCamera(125, 8)) {
              frameCounter2 = 0;
              boostCount = 0;
              BattleScreen.phase2 = 0;
              activeIndex = -1;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 53:
        switch (BattleScreen.phase2) {
          case 0:
            if (units[activeIndex].typeId > 12) {
              commandMenu.setAnimType((byte) 11);
              commandMenu.setAction((short) 0);
              actionType2 = 0;
              units[activeIndex].setPose((byte) 6);
            }
            BattleScreen.phase2 = 1;
            break;

          case 1:
            for (int i = 0; i < BattleState.party.length; i++) {
              groupMenus[i].setAnimType((byte) 1);
              if (BattleState.party[i].getPose() != 13) {
                groupMenus[i].setAction((short) SpriteAnimator.ACTION_CHARGE);
              }
            }

            if (units[activeIndex].typeId > 12) {
              if (commandMenu.finished) {
                actionType2 = 1;
                BattleScreen.phase2 = 2;
              }
            } else {
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              units[activeIndex].setPose((byte) 4);
            }
            for (int i = 0; i < BattleState.party.length; i++) {
              if (groupMenus[i].getFrameTile(0) > 0 && BattleState.party[i].statusTurns[Actor.MAGIC_SHIELD] == 0
                && BattleState.party[i].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[i].setPose((byte) 7);
                computeAreaDamage();
                // keyBuffer counts charge hits per party slot and is set to 5 on release. It is
                // cleared in phase 5, and with 3 slots the party must not exceed 3.
                keyBuffer[i]++;
              }
              if (groupMenus[i].finished) {
                if (BattleState.party[i].getPose() != 13) {
                  groupMenus[i].setAction((short) SpriteAnimator.ACTION_RELEASE);
                }
                BattleScreen.phase2 = 3;
              }
            }
            break;

          case 3:
            for (int i = 0; i < BattleState.party.length; i++) {
              if (groupMenus[i].getFrameTile(0) > 0 && BattleState.party[i].statusTurns[Actor.MAGIC_SHIELD] == 0
                && BattleState.party[i].statusTurns[Actor.BARRIER] == 0) {
                BattleState.party[i].setPose((byte) 7);
                keyBuffer[i] = 5;
                BattleState.party[i].damageTimer = 10;
              }
              if (groupMenus[i].finished) {
                actionType2 = -1;
                groupMenus[i].active = false;
                BattleScreen.phase2 = 4;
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
                sortByPriority(heroes);
              }
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            for (int i = 0; i < keyBuffer.length; i++) {
              keyBuffer[i] = 0;
            }
            if (units[activeIndex].typeId < 12) {
              BattleScreen.phase2 = 0;
              activeIndex = -1;
              setState((byte) 13);
            } else if (panCamera(125, 8)) {
              frameCounter2 = 0;
              BattleScreen.phase2 = 0;
              activeIndex = -1;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 54:
        switch (BattleScreen.phase2) {
          case 0:
            if (units[activeIndex].typeId > 12) {
              commandMenu.setAnimType((byte) 11);
              commandMenu.setAction((short) 0);
              actionType2 = 0;
              units[activeIndex].setPose((byte) 6);
            }
            BattleScreen.phase2 = 1;
            break;

          case 1:
            effectSprite.setAnimType((byte) 6);
            effectSprite.setAction((short) 0);
            if (units[activeIndex].typeId > 12) {
              if (commandMenu.finished) {
                actionType2 = 1;
                BattleScreen.phase2 = 2;
              }
            } else {
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (units[activeIndex].typeId > 12) {
              units[activeIndex].setPose((byte) 4);
            }
            if (effectSprite.finished) {
              actionType2 = -1;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            switch (commandCode) {
              case 3221:
                // An enemy with DEFENSE_DOWN has it removed; otherwise it gains DEFENSE_UP for 5
                // turns.
                if (units[activeIndex].statusTurns[Actor.DEFENSE_DOWN] == 0) {
                  units[activeIndex].statusTurns[Actor.DEFENSE_UP] = 5;
                  lastSkillId = Actor.DEFENSE_UP;
                  units[activeIndex].addStatus();
                } else {
                  units[activeIndex].statusTurns[Actor.DEFENSE_DOWN] = 0;
                  lastSkillId = Actor.DEFENSE_DOWN;
                  units[activeIndex].addStatus();
                }
                break;
            }

            if (units[activeIndex].typeId < 12) {
              BattleScreen.phase2 = 0;
              activeIndex = -1;
              setState((byte) 13);
            } else if (panCamera(125, 8)) {
              frameCounter2 = 0;
              BattleScreen.phase2 = 0;
              activeIndex = -1;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 55:
        switch (BattleScreen.phase2) {
          case 0:
            if (units[activeIndex].typeId > 12) {
              actionType2 = 0;
              commandMenu.setAnimType((byte) 11);
              commandMenu.setAction((short) 0);
              units[activeIndex].setPose((byte) 6);
              BattleScreen.phase2 = 1;
            } else {
              BattleScreen.phase2 = 1;
            }
            break;

          case 1:
            actionType2 = 1;
            switch (commandCode) {
              case 3000:
              case 3001:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction((short) 0);
                break;

              case 3100:
              case 3102:
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction((short) SpriteAnimator.ACTION_STRIKE);
                break;
            }
            // Damage is rolled once, before the effect plays.
            rollDamage();
            BattleScreen.phase2 = 2;
            break;

          case 2:
            if (effectSprite.getFrameTile(0) > 0 && BattleState.party[targetIndex].statusTurns[Actor.MAGIC_SHIELD] == 0
              && BattleState.party[targetIndex].statusTurns[Actor.BARRIER] == 0) {
              BattleState.party[targetIndex].setPose((byte) 7);
              BattleState.party[targetIndex].damageTimer = 10;
            }
            if (effectSprite.finished) {
              actionType2 = -1;
              BattleScreen.phase2 = 3;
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
                sortByPriority(heroes);
                BattleScreen.phase2 = 4;
              } else {
                BattleScreen.phase2 = 4;
              }
            }
            break;

          case 4:
            BattleScreen.phase2 = 0;
            activeIndex = -1;
            setState((byte) 13);
            break;
        }
        break;

      case 56:
        if (cursorMenu.finished) {
          cursorMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            BattleScreen.phase2 = 1;
            break;

          case 1:
            actionType2 = 1;
            actionMenu.setAnimType((byte) 3);
            actionMenu.setAction((short) 0);
            BattleScreen.phase2 = 2;
            break;

          case 2:
            if (cursorMenu.finished) {
              actionMenu.paused = false;
              actionMenu.setAction((short) SpriteAnimator.ACTION_OPEN);
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (actionMenu.finished) {
              actionType2 = 2;
              actionMenu.active = false;
              switch (SpriteAnimator.getGroup()) {
                case 0:
                  actionMenu.setAnimType((byte) 8);
                  actionMenu.setAction((short) SpriteAnimator.ACTION_BURST_SMALL);
                  break;

                case 1:
                  actionMenu.setAnimType((byte) 8);
                  actionMenu.setAction((short) SpriteAnimator.ACTION_BURST_LARGE);
                  break;
              }
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (actionMenu.getFrameTile(0) > 0) {
              for (short unitIndex = 0; unitIndex < units.length; unitIndex++) {
                if (units[unitIndex].targeted && units[unitIndex].statusTurns[Actor.BARRIER] == 0 && units[unitIndex].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                  actorIndex = unitIndex;
                  if (units[unitIndex].statusTurns[Actor.SLEEP] > 0) {
                    units[unitIndex].statusTurns[Actor.SLEEP] = 0;
                    lastSkillId = Actor.SLEEP;
                    units[unitIndex].clearStatus(lastSkillId);
                  }
                  hitSprites[unitIndex].setAnimType((byte) 0);
                  hitSprites[unitIndex].setAction((short) 0);
                  units[unitIndex].hitTimer = 10;
                  units[unitIndex].setPose((byte) 7);
                }
              }
            }

            if (actionMenu.finished) {
              actionType2 = 3;
              actionMenu.active = false;
              actionMenu.setAnimType((byte) 8);
              // The finale plays after the burst; damage waits for it to finish.
              actionMenu.setAction((short) SpriteAnimator.ACTION_FINALE);
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (actionMenu.finished) {
              for (int i = 0; i < units.length; i++) {
                if (units[i].targeted) {
                  actorIndex = (short) i;
                  if (units[i].hitTimer == 0) {
                    if (units[i].statusTurns[Actor.BARRIER] == 0 && units[i].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                      units[i].receiveDamage();
                    }
                    if (units[i].hp <= 0) {
                      units[i].setPose((byte) 13);
                      units[i].turnDelay = 999;
                      sortByPriority(heroes);
                    }
                  }
                }
              }

              actionType2 = -1;
              actionMenu.active = false;
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                effectFrame = 0;
                hasDialog = false;
                BattleScreen.phase2 = 7;
              }
            } else {
              BattleScreen.phase2 = 7;
            }
            break;

          case 7:
            if (units[actorIndex].animDone) {
              actorIndex = -1;
              cursorMenu.finished = false;
              facingLeft = false;
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 57:
        switch (BattleScreen.phase2) {
          case 0:
            // typeId 12 plays the windup animation but keeps its own pose.
            if (units[activeIndex].typeId >= 12) {
              commandMenu.setAnimType((byte) 11);
              commandMenu.setAction((short) 0);
              actionType2 = 0;
              if (units[activeIndex].typeId != 12) {
                units[activeIndex].setPose((byte) 6);
              }
            }
            BattleScreen.phase2 = 1;
            break;

          case 1:
            switch (commandCode) {
              case 3010:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction((short) SpriteAnimator.ACTION_BURST_SMALL);
                break;

              case 3011:
                effectSprite.setAnimType((byte) 8);
                effectSprite.setAction((short) SpriteAnimator.ACTION_BURST_LARGE);
                break;

              case 3110:
              case 3111:
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction((short) SpriteAnimator.ACTION_WAVE);
                break;
            }

            if (units[activeIndex].typeId >= 12) {
              if (commandMenu.finished) {
                actionType2 = 1;
                BattleScreen.phase2 = 2;
              }
            } else {
              actionType2 = 1;
              BattleScreen.phase2 = 2;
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
              actionType2 = -1;
              BattleScreen.phase2 = 3;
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
                sortByPriority(heroes);
              }
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (units[activeIndex].typeId < 12) {
              BattleScreen.phase2 = 0;
              activeIndex = -1;
              setState((byte) 13);
            } else if (panCamera(125, 8)) {
              frameCounter2 = 0;
              BattleScreen.phase2 = 0;
              activeIndex = -1;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 59:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            for (int i = 0; i < units.length; i++) {
              effectX = units[i].x - 5;
              effectY = units[i].y - 10;
            }
            cursorX = BattleState.party[heroIndex].x;
            cursorY = BattleState.party[heroIndex].y;
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            switch (getUnitTypeCode()) {
              case 2112:
                effectSprite.setAnimType((byte) 13);
                effectSprite.setAction((short) 0);
                break;
            }
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectSprite.setAction((short) SpriteAnimator.ACTION_RISE);
              actionType2 = 2;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (effectSprite.finished) {
              effectSprite.setAction((short) SpriteAnimator.ACTION_DIVE);
              actionType2 = 3;
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            cursorX -= 40;
            cursorY -= 40;
            // The cursor drops 40 up and left each frame until cursorY is within half the screen
            // height plus 30. For a 320-pixel screen it stops at 190 or less.
            if (cursorY <= (BattleState.screenHeight >> 1) + 30) {
              actionType2 = 4;
              // attackMenus has 4 slots indexed by unit position.
              for (int i = 0; i < units.length; i++) {
                attackMenus[i].setAnimType((byte) 13);
                attackMenus[i].setAction((short) SpriteAnimator.ACTION_IMPACT);
                BattleScreen.phase2 = 5;
              }
            }
            break;

          case 5:
            for (int i = 0; i < units.length; i++) {
              if (attackMenus[i].getFrameTile(0) > 0 && units[i].targeted && units[i].statusTurns[Actor.BARRIER] == 0) {
                if (units[i].statusTurns[Actor.SLEEP] > 0) {
                  units[i].statusTurns[Actor.SLEEP] = 0;
                  lastSkillId = Actor.SLEEP;
                  units[i].clearStatus(lastSkillId);
                }
                hitSprites[i].setAnimType((byte) 0);
                hitSprites[i].setAction((short) 0);
                units[i].hitTimer = 10;
                units[i].setPose((byte) 7);
                units[i].receiveDamage();
              }
              if (attackMenus[i].finished) {
                actionType2 = -1;
                BattleScreen.phase2 = 6;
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
                    sortByPriority(heroes);
                  }
                  BattleScreen.phase2 = 7;
                }
              }
            }
            break;

          case 7:
            angleDeg = 90;
            scrollSpeed = 360;
            angle = 0;
            // The state moves on as soon as any unit's animation is done.
            for (int i = 0; i < units.length; i++) {
              if (units[i].animDone) {
                BattleScreen.phase2 = 0;
                setState((byte) 13);
              }
            }
            break;
        }
        break;

      case 60:
        if (cursorMenu.finished) {
          cursorMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            computeUnitDamage();
            effects[counterSlot].setAction((short) 0);
            actionType2 = 0;
            BattleScreen.phase2 = 1;
            break;

          case 1:
            actionTimer2++;
            if (counterSlot != 4 && actionTimer2 <= 10) {
              break;
            }
            isHidden = true;
            if (actionTimer2 > 12) {
              BattleScreen.phase2 = 2;
              actionTimer2 = 0;
            }
            break;

          case 2:
            if (rowIndex <= counterSlot) {
              // In this variant rows rise 60 per frame. Once negative they are parked at -20. Each
              // row is held four frames (itemWidth 0..3) before the next starts.
              labelPositions[rowIndex][1] -= 60;
              if (labelPositions[rowIndex][1] < 0) {
                labelPositions[rowIndex][1] = -20;
              }
              if (itemWidth++ > 2) {
                rowIndex++;
                itemWidth = 0;
              }
            } else {
              // The loop exits with rowIndex at counterSlot + 1. counterSlot 0..2 therefore plays
              // the normal wave, and 3..4 the large one.
              if (rowIndex <= 3) {
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction((short) SpriteAnimator.ACTION_WAVE);
              } else {
                effectSprite.setAnimType((byte) 16);
                effectSprite.setAction((short) SpriteAnimator.ACTION_WAVE_LARGE);
              }
              finishCombo();
              actionType2 = 1;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (effectSprite.getFrameTile(0) > 0) {
              for (int i = 0; i < units.length; i++) {
                if (units[i].targeted && units[i].statusTurns[Actor.BARRIER] == 0 && units[i].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                  if (units[i].statusTurns[Actor.SLEEP] > 0) {
                    units[i].statusTurns[Actor.SLEEP] = 0;
                    lastSkillId = Actor.SLEEP;
                    units[i].clearStatus(lastSkillId);
                  }
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  units[i].hitTimer = 10;
                  units[i].setPose((byte) 7);
                }
              }
            }

            if (effectSprite.finished) {
              actionType2 = -1;
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                if (units[i].hitTimer == 0) {
                  if (units[i].statusTurns[Actor.BARRIER] == 0 && units[i].statusTurns[Actor.MAGIC_SHIELD] == 0) {
                    units[i].receiveDamage();
                  }
                  if (units[i].hp <= 0) {
                    units[i].setPose((byte) 13);
                    units[i].turnDelay = 999;
                    sortByPriority(heroes);
                  }
                  BattleScreen.phase2 = 5;
                }
              }
            }
            break;

          case 5:
            if (BattleState.party[heroIndex].isTalking() || hasDialog) {
              effectFrame++;
              hasDialog = true;
              if (effectFrame > 20) {
                hasDialog = false;
                effectFrame = 0;
                BattleScreen.phase2 = 6;
              }
            } else {
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            if (units[actorIndex].animDone) {
              for (int i = 0; i < effects.length; i++) {
                effects[i].active = true;
              }
              actorIndex = -1;
              actionTimer2 = 0;
              rowIndex = 0;
              BattleScreen.phase2 = 0;
              actionType2 = -1;
              counterSlot = 0;
              isHidden = false;
              active = true;
              facingLeft = false;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 61:
        switch (BattleScreen.phase2) {
          case 0:
            for (int i = 0; i < BattleState.party.length; i++) {
              if (BattleState.party[i].hp > 0) {
                BattleState.party[i].setPose((byte) 9);
              }
              BattleScreen.phase2 = 1;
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
                BattleScreen.phase2 = 2;
              }
            }
            break;

          case 2:
            // gameState 99 and roundCount 1 are set before hasDeadHeroes runs and state 0 starts.
            BattleState.gameState = 99;
            allHeroesDefeated = false;
            roundCount = 1;
            hasDeadHeroes();
            BattleScreen.phase2 = 0;
            setState((byte) 0);
            break;
        }
        break;

      case 62:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            if (getSkillId() != 3220 && getSkillId() != 3230) {
              effectSprite.setAnimType((byte) 8);
              effectSprite.setAction((short) SpriteAnimator.ACTION_BURST);
            } else {
              effectSprite.setAnimType((byte) 12);
              effectSprite.setAction((short) 0);
            }

            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              BattleState.party[targetIndex].damageTimer = 10;
              actionType2 = -1;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3: {
            short option = lastOption;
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
              BattleScreen.phase2 = 4;
            }
            break;
          }

          case 4:
            // Unlike the single-heal state, this does not wait: the pose is set only if hp is
            // above 20%, and the state ends either way.
            if (BattleState.party[targetIndex].hp * 100 / BattleState.party[targetIndex].getMaxHp() > 20) {
              BattleState.party[targetIndex].setPose((byte) 4);
            }

            BattleScreen.phase2 = 0;
            resetAllFlags();
            refreshAllUnits();
            menuOpen = false;
            setState((byte) 1);
            break;
        }
        break;

      case 63:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            cursorX = BattleState.party[heroIndex].x - 20;
            cursorY = BattleState.party[heroIndex].y - 20;
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            switch (lastOption) {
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
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectSprite.setAction((short) SpriteAnimator.ACTION_SWOOP);
              actionType2 = 2;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            // Each frame the cursor eases half the remaining gap toward the unit's (x - 10, y -
            // 10). With cursorY 200 and unit y 80 it goes 200 to 135, 103, then 87. 87 is at or
            // below y + 12 = 92, so the hit pose starts on the third frame.
            cursorX -= (cursorX - units[actorIndex].x + 10) / 2;
            cursorY -= (cursorY - units[actorIndex].y + 10) / 2;

            if (cursorY <= units[actorIndex].y + 12) {
              actionType2 = 3;
              effectSprite.setAction((short) SpriteAnimator.ACTION_HIT);
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            if (effectSprite.getFrameTile(0) > 0) {
              if (units[actorIndex].targeted && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
                if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                  units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                  lastSkillId = Actor.SLEEP;
                  units[actorIndex].clearStatus(lastSkillId);
                }
                hitSprite.setAnimType((byte) 0);
                hitSprite.setAction((short) 0);
                units[actorIndex].hitTimer = 10;
                // updateStage runs before receiveDamage on the hit frame.
                updateStage();
                units[actorIndex].setPose((byte) 7);
                units[actorIndex].receiveDamage();
              }
              // The phase moves on at the first hit frame, so this strike lands at most once.
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (effectSprite.finished) {
              actionType2 = -1;
            }

            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(heroes);
              }
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            angleDeg = 90;
            scrollSpeed = 360;
            angle = 0;
            if (units[actorIndex].animDone) {
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 64:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            effectX = units[actorIndex].x - 5;
            effectY = units[actorIndex].y - 10;
            cursorX = BattleState.party[heroIndex].x;
            cursorY = BattleState.party[heroIndex].y;
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            effectSprite.setAnimType((byte) 13);
            effectSprite.setAction((short) 0);
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectSprite.setAction((short) SpriteAnimator.ACTION_RISE);
              actionType2 = 2;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (effectSprite.finished) {
              effectSprite.setAction((short) SpriteAnimator.ACTION_DIVE);
              actionType2 = 3;
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            cursorX -= (cursorX - units[actorIndex].x + 10) / 2;
            cursorY -= (cursorY - units[actorIndex].y + 10) / 2;
            if (cursorY <= units[actorIndex].y + 12) {
              actionType2 = 4;
              effectSprite.setAction((short) SpriteAnimator.ACTION_IMPACT);
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (effectSprite.getFrameTile(0) > 0 && units[actorIndex].targeted
              && units[actorIndex].statusTurns[Actor.BARRIER] == 0) {
              if (units[actorIndex].statusTurns[Actor.SLEEP] > 0) {
                units[actorIndex].statusTurns[Actor.SLEEP] = 0;
                lastSkillId = Actor.SLEEP;
                units[actorIndex].clearStatus(lastSkillId);
              }
              hitSprite.setAction((short) 0);
              units[actorIndex].hitTimer = 10;
              units[actorIndex].setPose((byte) 7);
              units[actorIndex].receiveDamage();
            }
            if (effectSprite.finished) {
              actionType2 = -1;
              BattleScreen.phase2 = 6;
            }
            break;

          case 6:
            if (units[actorIndex].targeted && units[actorIndex].hitTimer == 0) {
              if (units[actorIndex].hp <= 0) {
                units[actorIndex].setPose((byte) 13);
                units[actorIndex].turnDelay = 999;
                sortByPriority(heroes);
              }
              BattleScreen.phase2 = 7;
            }
            break;

          case 7:
            angleDeg = 90;
            scrollSpeed = 360;
            angle = 0;
            if (units[actorIndex].animDone) {
              BattleScreen.phase2 = 0;
              setState((byte) 13);
            }
            break;
        }
        break;

      case 65:
        if (commandMenu.finished) {
          commandMenu.active = false;
        }
        switch (BattleScreen.phase2) {
          case 0:
            for (int i = 0; i < units.length; i++) {
              effectX = units[i].x - 5;
              effectY = units[i].y - 10;
            }
            cursorX = BattleState.party[heroIndex].x - 30;
            cursorY = BattleState.party[heroIndex].y - 10;
            actionType2 = 0;
            commandMenu.setAnimType((byte) 11);
            commandMenu.setAction((short) 0);
            BattleState.party[heroIndex].setPose((byte) 6);
            BattleScreen.phase2 = 1;
            break;

          case 1:
            effectSprite.setAnimType((byte) 17);
            effectSprite.setAction((short) SpriteAnimator.ACTION_GATHER);
            if (BattleState.party[heroIndex].animDone) {
              BattleState.party[heroIndex].setPose((byte) 4);
              actionType2 = 1;
              BattleScreen.phase2 = 2;
            }
            break;

          case 2:
            if (effectSprite.finished) {
              effectSprite.setAction((short) SpriteAnimator.ACTION_SPIN);
              actionType2 = 2;
              BattleScreen.phase2 = 3;
            }
            break;

          case 3:
            if (effectSprite.finished) {
              effectSprite.setAction((short) SpriteAnimator.ACTION_DROP);
              actionType2 = 3;
              BattleScreen.phase2 = 4;
            }
            break;

          case 4:
            // The cursor eases toward units[0], not the chosen target: half the gap each frame
            // toward (x - 30, y - 10), stopping at y + 12. units must not be empty.
            cursorX -= (cursorX - (units[0].x - 30)) / 2;
            cursorY -= (cursorY - units[0].y + 10) / 2;
            if (cursorY <= units[0].y + 12) {
              actionType2 = 4;
              effectSprite.setAction((short) SpriteAnimator.ACTION_CRASH);
              BattleScreen.phase2 = 5;
            }
            break;

          case 5:
            if (effectSprite.getFrameTile(0) > 0) {
              for (int i = 0; i < units.length; i++) {
                if (units[i].targeted && units[i].statusTurns[Actor.BARRIER] == 0) {
                  if (units[i].statusTurns[Actor.SLEEP] > 0) {
                    units[i].statusTurns[Actor.SLEEP] = 0;
                    lastSkillId = Actor.SLEEP;
                    units[i].clearStatus(lastSkillId);
                  }
                  hitSprites[i].setAnimType((byte) 0);
                  hitSprites[i].setAction((short) 0);
                  units[i].hitTimer = 10;
                  units[i].setPose((byte) 7);
                  units[i].receiveDamage();
                }
                BattleScreen.phase2 = 6;
              }
            }
            break;

          case 6:
            if (effectSprite.finished) {
              actionType2 = -1;
            }
            for (int i = 0; i < units.length; i++) {
              if (units[i].targeted) {
                actorIndex = (short) i;
                if (units[i].hitTimer == 0) {
                  if (units[i].hp <= 0) {
                    units[i].setPose((byte) 13);
                    units[i].turnDelay = 999;
                    sortByPriority(heroes);
                  }
                  BattleScreen.phase2 = 7;
                }
              }
            }
            break;

          case 7:
            angleDeg = 90;
            scrollSpeed = 360;
            angle = 0;
            for (int i = 0; i < units.length; i++) {
              if (units[i].animDone) {
                BattleScreen.phase2 = 0;
                setState((byte) 13);
              }
            }
            break;
        }
        break;

      default:
        break;
    }
    // This runs after every state except when state 13 changes scene and returns early.
    postUpdate();
  }

}
