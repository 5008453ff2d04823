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
    private static Image imgSlotFullDisabled = null;
    private static Image imgSlotFullDown = null;
    public static Image spinnerIcon = null;
    private static Image imgBtnDefendDown = null;
    private static Image arrowImage = null;
    private static Image imgBtnMoveUp = null;
    private static Image divineDisabledImage = null;
    private static Image attackImage = null;
    private static Image imgIconAttack = null;
    private static Image frameImage3 = null;
    private static Image backdropImage = null;
    private static Image imgIconLast = null;
    private static Image imgIconSpell = null;
    private static Image imgIconItem = null;
    public static Image effectImage = null;
    public static Image barImage = null;
    public static Image hudImage = null;
    public static Image cursorImage2 = null;
    public static Image bubbleImage2 = null;
    public static Unit[] units;
    private boolean menuOpen = false;
    public static Actor[] heroes = null;
    public static int lastSkillId = -1;
    public static int phase2 = 0;
    private short targetIndex = -1;
    private short actorIndex = -1;
    private static short heroIndex = -1;
    private int selectedRow = 0;
    private static int pendingUnit = -1;
    private int hoverIndex = -1;
    public static byte difficulty = 0;
    private static int actionTimer = 0;
    private static int actionDelay = 12;
    public static int animStep = 0;
    private static int actionFailed = 0;
    private int menuCount = 6;
    private boolean firstFrame = true;
    private short lastDamage = 0;
    public static boolean allHeroesDefeated = false;
    private static short scrollOffset = 0;
    private static byte mode = 0;
    public static byte bonusIndex = 0;
    public static byte battleMode = 0;
    public static int headerType = -1;
    private static int focusedUnitId = -1;
    public static short[][] skillTable = new short[15][22];
    private static byte confirmStage = 0;
    private int spinnerAngle = 10;
    private int barOffsetB = 30;
    private static int buttonRadius;
    int panelOffset2 = -300;
    private int[][] abilityScores = new int[3][5];
    private int[][] coords = new int[3][6];
    public int averageGold = -1;
    private String[][] itemNames = null;
    private static Image backgroundImage2 = null;
    public static String messageText = "";

    /**
     * Runs the chosen command, picked by getUnitTypeCode(). Every branch except an unaffordable
     * 2110 falls through to the shared tail, which pushes the hero's gauge back and restarts the
     * action timer.
     */
    private void onCommandSelected() {
        short hero = BattleState.actors[heroIndex].skills[battleMode][0];
        // Row into rateTable used only by case 2240. For example, a stat of 0 or 2 gives row 1 and
        // a stat of 3 gives row 2.
        int i15 = Math.abs(GameData.statTable[hero][1] - 1);
        switch (getUnitTypeCode()) {
            case 2000:
            case 2001:
            case 2100:
            case 2200:
            case 2201:
                confirmStage = 1;
                this.menuOpen = false;
                // If several units are selected, the highest index wins. If none is selected,
                // actorIndex keeps its earlier value.
                for (short i16 = 0; i16 < units.length; i16++) {
                    if (units[i16].selected) this.actorIndex = i16;
                }
                focusedUnitId = units[this.actorIndex].id;
                selectUnit(this.actorIndex, 1);
                enterState((byte) 17);
                break;
            case 2010:
            case 2011:
                for (short i17 = 0; i17 < units.length; i17++) {
                    if (units[i17].selected) this.actorIndex = i17;
                }
                focusedUnitId = units[this.actorIndex].id;
                selectUnit(this.actorIndex, 1);
                applyBuffs();
                resetAllFlags();
                refreshAllUnits();
                enterState((byte) 39);
                break;
            case 2020:
            case 2120:
            case 2121:
                confirmStage = 1;
                this.menuOpen = true;
                // Stance 0 maps to party slot 1 and stance 1 to slot 0; any other stance maps to
                // slot 2.
                if (BattleState.actors[heroIndex].stance == 0) {
                    BattleState.activeHero = 1;
                }
                else if (BattleState.actors[heroIndex].stance == 1) {
                    BattleState.activeHero = 0;
                }
                else {
                    BattleState.activeHero = 2;
                }
                // A party of one has only slot 0, so the slot is forced there before partyIndex is
                // read.
                if (BattleState.partyIndex.length < 2) {
                    BattleState.activeHero = 0;
                }
                this.targetIndex = BattleState.partyIndex[BattleState.activeHero];
                selectUnit(this.targetIndex, 0);
                focusedUnitId = BattleState.actors[this.targetIndex].id;
                enterState((byte) 17);
                break;
            case 2040:
                resetAllFlags();
                refreshAllUnits();
                BattleState.actors[heroIndex].slotValues[Actor.ATTACK_SLOT] = -1;
                lastSkillId = Actor.ATTACK_SLOT;
                BattleState.actors[heroIndex].reset();
                enterState((byte) 33);
                break;
            case 2110: {
                short depth = 0;
                short heroSkill = BattleState.actors[heroIndex].skills[battleMode][0];
                // This is always 1, so the cost below always uses row 1 of rateTable.
                int level = Math.abs(-1);
                try {
                    for (short i4 = 0; i4 < units.length; i4++) {
                        if (units[i4].selected) {
                            units[i4].damage = 0;
                            // Cost is (stat + bonusLevel) * colA + colB, floored at 0 and
                            // truncated to short. For example, stat 10, bonus 2, colA 3 and colB 5
                            // give 12 * 3 + 5 = 41.
                            if ((depth = (short) ((GameData.statTable[heroSkill][2] + BattleState.actors[heroIndex].bonusLevel) * GameData.rateTable[level][GameData.colA] + GameData.rateTable[level][GameData.colB]))
                                    <= 0) {
                                depth = 0;
                            }
                            units[i4].damage = depth;
                        }
                    }
                    // Only the last selected unit's value is kept. With no selection the cost is
                    // 0, so the action always succeeds.
                    this.lastDamage = depth;
                } catch (Exception e) {}
                // Gold is deducted only when it covers the whole cost. Otherwise the action fails
                // and the return skips the gauge and timer tail.
                if (this.lastDamage <= GameData.gold) {
                    GameData.gold -= this.lastDamage;
                    resetAllFlags();
                    refreshAllUnits();
                    enterState((byte) 65);
                    break;
                }
                actionFailed = 1;
                enterState((byte) 31);
                return;
            }
            case 2111:
            case 2210:
            case 2211:
                this.menuOpen = true;
                enterState((byte) 40);
                break;
            case 2112:
                for (short i17 = 0; i17 < units.length; i17++) {
                    if (units[i17].selected) this.actorIndex = i17;
                }
                focusedUnitId = units[this.actorIndex].id;
                selectUnit(this.actorIndex, 1);
                applyBuffs();
                resetAllFlags();
                refreshAllUnits();
                enterState((byte) 59);
                break;
            case 2202:
                this.menuOpen = false;
                for (short i18 = 0; i18 < units.length; i18++) {
                    if (units[i18].selected) this.actorIndex = i18;
                }
                selectUnit(this.actorIndex, 1);
                focusedUnitId = units[this.actorIndex].id;
                enterState((byte) 17);
                break;
            case 2240:
                resetAllFlags();
                refreshAllUnits();
                BattleState.actors[heroIndex].slotValues[Actor.SPELL_SLOT] = GameData.rateTable[i15][GameData.colC];
                lastSkillId = Actor.SPELL_SLOT;
                BattleState.actors[heroIndex].reset();
                enterState((byte) 45);
                break;
            default:
                break;
        }
        // The tail below runs after every case that breaks, including unmatched codes.
        headerType = BattleState.actors[heroIndex].stance;
        // A faster hero gets a smaller gauge penalty. For example, speed 30 adds 70 and speed 80
        // adds 20.
        BattleState.actors[heroIndex].gauge += 100 - BattleState.actors[heroIndex].speed();
        // This runs after the gauge update so the new gauge is already in place.
        bringLowestToFront(heroes);
        actionTimer = 12;
        actionDelay = 12;
        animStep = 1;
    }

    /**
     * Resolves the queued turn action, choosing the next state by getUnitLevel(). Flags and units
     * are reset first, so every branch starts from a clean selection.
     */
    private void runTurnAction() {
        resetAllFlags();
        refreshAllUnits();
        phase2 = 0;
        switch (getUnitLevel()) {
            case 3000:
            case 3001:
                enterState((byte) 50);
                break;
            case 3010:
            case 3011:
                enterState((byte) 56);
                break;
            case 3020:
            case 3120:
            case 3221:
                enterState((byte) 41);
                break;
            case 3100:
                enterState((byte) 49);
                break;
            case 3102: {
                short s4 = BattleState.actors[heroIndex].spellTable[bonusIndex][0];
                // Half the hero's defense, shifted down. For example, defense 25 adds 12.
                int i9 = BattleState.actors[heroIndex].defense() >> 1;
                try {
                    units[this.actorIndex].damage = 0;
                    units[this.actorIndex].missFlag = 0;
                    // A roll below 5 out of 100 is a miss, and damage stays 0.
                    if (RandomUtil.nextInt(100) < 5) {
                        units[this.actorIndex].missFlag = 1;
                    }
                    else {
                        short i8;
                        // Damage is (skill power + magicPower) * colA + colB + defense/2, using
                        // row 1 of rateTable and floored at 0. For example, power 8, magic 12,
                        // colA 2, colB 4 and defense 25 give 20 * 2 + 4 + 12 = 56.
                        if ((i8 = (short) ((GameData.skillStats[s4][2] + BattleState.actors[heroIndex].magicPower()) * GameData.rateTable[1][GameData.colA] + GameData.rateTable[1][GameData.colB] + i9))
                                <= 0) {
                            i8 = 0;
                        }
                        units[this.actorIndex].damage = i8;
                    }
                }
                catch (Exception e2) {}
                enterState((byte) 49);
                break;
            }
            case 3110:
            case 3111:
                enterState((byte) 60);
                break;
            case 3200:
                enterState((byte) 10);
                break;
            case 3210:
                enterState((byte) 51);
                break;
            case 3220:
                enterState((byte) 42);
                break;
            default:
                break;
        }
        // Runs for every code, including unmatched ones.
        BattleState.actors[heroIndex].refreshStats();
    }

    /**
     * Six buttons sit 60 degrees apart on a ring of radius buttonRadius around x 70. The button
     * matching mode is drawn in its pressed form, and some buttons switch to a greyed image while
     * the hero's slots are in use or the hero is locked.
     */
    private void drawActionButtons(Graphics g, int originX, int centerY, int originY, int angle) {
        int x = 53;
        int y2 = BattleState.screenHeight - 118;
        g.drawImage(attackImage, x, y2, 0);

        // The centre icon always matches the current mode. An out-of-range mode draws no icon.
        switch (mode) {
            case 0: g.drawImage(imgIconAttack, x+7, y2+7, 0); break;
            case 1: g.drawImage(frameImage3,   x+7, y2+7, 0); break;
            case 2: g.drawImage(backdropImage, x+7, y2+7, 0); break;
            case 3: g.drawImage(imgIconItem,   x+7, y2+7, 0); break;
            case 4: g.drawImage(imgIconSpell,  x+7, y2+7, 0); break;
            case 5: g.drawImage(imgIconLast,   x+7, y2+7, 0); break;
        }


        if (mode == 0) {
            g.drawImage(imgBtnAttackDown, offsetX(70, angle, buttonRadius), offsetY(centerY, angle, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(coinImage, offsetX(70, angle, buttonRadius), offsetY(centerY, angle, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 1) {
            // This button is available only while both the item slot and the attack slot are 0 and
            // the hero is unlocked.
            if (BattleState.actors[heroIndex].slotValues[Actor.ITEM_SLOT] == 0 && BattleState.actors[heroIndex].slotValues[Actor.ATTACK_SLOT] == 0 && !BattleState.actors[heroIndex].locked) {
                g.drawImage(divineImage, offsetX(70, angle + 60, buttonRadius), offsetY(centerY, angle + 60, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(divineDisabledImage, offsetX(70, angle + 60, buttonRadius), offsetY(centerY, angle + 60, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (BattleState.actors[heroIndex].slotValues[Actor.ITEM_SLOT] == 0 && BattleState.actors[heroIndex].slotValues[Actor.ATTACK_SLOT] == 0 && !BattleState.actors[heroIndex].locked) {
            g.drawImage(attackImage2, offsetX(70, angle + 60, buttonRadius), offsetY(centerY, angle + 60, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(imgBtnMoveUp, offsetX(70, angle + 60, buttonRadius), offsetY(centerY, angle + 60, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 2) {
            // This button needs only an empty item slot and an unlocked hero.
            if (BattleState.actors[heroIndex].slotValues[Actor.ITEM_SLOT] == 0 && !BattleState.actors[heroIndex].locked) {
                g.drawImage(charImage, offsetX(70, angle + 120, buttonRadius), offsetY(centerY, angle + 120, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(arrowImage, offsetX(70, angle + 120, buttonRadius), offsetY(centerY, angle + 120, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (BattleState.actors[heroIndex].slotValues[Actor.ITEM_SLOT] == 0 && !BattleState.actors[heroIndex].locked) {
            g.drawImage(imgBtnDefendDisabled, offsetX(70, angle + 120, buttonRadius), offsetY(centerY, angle + 120, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(imgBtnDefendDown, offsetX(70, angle + 120, buttonRadius), offsetY(centerY, angle + 120, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 3) {
            g.drawImage(imgBtnItemDown, offsetX(70, angle + 180, buttonRadius), offsetY(centerY, angle + 180, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(imgBtnItemUp, offsetX(70, angle + 180, buttonRadius), offsetY(centerY, angle + 180, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 4) {
            g.drawImage(imgBtnSkillDown, offsetX(70, angle + 240, buttonRadius), offsetY(centerY, angle + 240, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(imgBtnSkillUp, offsetX(70, angle + 240, buttonRadius), offsetY(centerY, angle + 240, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        }


        if (mode == 5) {
            // This button needs both the item slot and the skill slot to be 0, plus an unlocked
            // hero.
            if (BattleState.actors[heroIndex].slotValues[Actor.ITEM_SLOT] == 0 && BattleState.actors[heroIndex].slotValues[Actor.SKILL_SLOT] == 0 && !BattleState.actors[heroIndex].locked) {
                g.drawImage(headerImage, offsetX(70, angle + 300, buttonRadius), offsetY(centerY, angle + 300, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(imgSlotFullDown, offsetX(70, angle + 300, buttonRadius), offsetY(centerY, angle + 300, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (BattleState.actors[heroIndex].slotValues[Actor.ITEM_SLOT] == 0 && BattleState.actors[heroIndex].slotValues[Actor.SKILL_SLOT] == 0 && !BattleState.actors[heroIndex].locked) {
            g.drawImage(bgImage, offsetX(70, angle + 300, buttonRadius), offsetY(centerY, angle + 300, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(imgSlotFullDisabled, offsetX(70, angle + 300, buttonRadius), offsetY(centerY, angle + 300, buttonRadius), Graphics.HCENTER | Graphics.VCENTER);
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
        int bubbleW = bubbleImage2.getWidth();
        int bubbleH = bubbleImage2.getHeight();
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
        RandomUtil.drawClipped(g, bubbleImage2,
                0, 0, bubbleW, bubbleH,
                0, topY,
                0);

        // 右上コーナー
        RandomUtil.drawClipped(g, bubbleImage2,
                0, 0, bubbleW, bubbleH,
                W - bubbleW, topY,
                RandomUtil.FLIP_HORIZONTAL);

        // 右下コーナー
        RandomUtil.drawClipped(g, bubbleImage2,
                0, 0, bubbleW, bubbleH,
                W - bubbleW, H - bubbleH,
                RandomUtil.ROTATE_180);

        // The bottom-left corner is drawn only from phase 8 on. Below phase 8, bottomImage covers
        // the bottom edge instead.
        if (BattleState.phase >= 8) {
            // 左下コーナー
            RandomUtil.drawClipped(g, bubbleImage2,
                    0, 0, bubbleW, bubbleH,
                    0, H - bubbleH,
                    RandomUtil.FLIP_VERTICAL);
        }
        if (BattleState.phase < 8) {
            g.drawImage(BattleState.bottomImage, 0, BattleState.screenHeight - BattleState.bottomImage.getHeight(), 0);
        }
    }

    /**
     * Snapshots max HP, max MP, attack, defense and luck per actor, and zeroes column 5. The
     * arrays have 3 rows, so at most 3 actors fit.
     */
    public final void saveUnitStats() {
        for (int i = 0; i < BattleState.actors.length; i++) {
            this.coords[i][0] = BattleState.actors[i].maxHp();
            this.coords[i][1] = BattleState.actors[i].maxMp();
            this.coords[i][2] = BattleState.actors[i].attack();
            this.coords[i][3] = BattleState.actors[i].defense();
            this.coords[i][4] = BattleState.actors[i].luck();
            this.coords[i][5] = 0;
        }
    }

    /**
     * Only living actors are updated. A defeated actor keeps its earlier row.
     */
    public final void saveUnitStatsWithBonus() {
        for (int i = 0; i < BattleState.actors.length; i++) {
            if (BattleState.actors[i].hpCurrent > 0) {
                this.abilityScores[i][0] = BattleState.actors[i].maxHp() + BattleState.actors[i].bonusFor(
                        this.averageGold, BattleState.dataTable.lookup(BattleState.partyMode));
                this.abilityScores[i][1] = BattleState.actors[i].maxMp();
                this.abilityScores[i][2] = BattleState.actors[i].attack();
                this.abilityScores[i][3] = BattleState.actors[i].defense();
                this.abilityScores[i][4] = BattleState.actors[i].luck();
            }
        }
    }

    /**
     * Slides the party stat panels in from above and draws one column per actor.
     */
    private void drawUnitPanels(Graphics g, int widthDelta) {

        // Starting from -300 and rising by 50 per frame, the panels settle at 0 on the sixth call.
        panelOffset2 += 50;
        if (panelOffset2 >= 0) panelOffset2 = 0;

        // For example, a 240-pixel screen gives panels 78 pixels wide.
        int panelWidth = (BattleState.screenWidth - 4) / 3;
        // The loop runs over actors but reads partyIndex[i], so partyIndex needs at least as many
        // entries as actors.
        for (int i = 0; i < BattleState.actors.length; i++) {
            int panelX = 4 + i * panelWidth;
            int panelY = 5 + panelOffset2;
            int panelHeight = BattleState.screenHeight - 100 + 30;
            int panelWidthActual = panelWidth - 3;

            GameMenu.drawFrame(g, panelX, panelY, panelWidthActual, panelHeight);
            g.setColor(256);
            g.drawRect(panelX + 4, panelY + 4, panelWidthActual - 8, 27);
            g.drawRect(panelX + 6, panelY + 6, panelWidthActual - 12, 23);
            g.setColor(16692816);
            g.drawRect(panelX + 5, panelY + 5, panelWidthActual - 10, 25);
            g.setColor(5061169);
            g.fillRect(panelX + 7, panelY + 7, panelWidthActual - 13, 22);
            g.drawImage(GameMenu.cornerImage, panelX + 4, panelY + 4, 0);
            RandomUtil.drawTransformed(g, GameMenu.cornerImage, panelX + 4 + panelWidthActual - 7 - GameMenu.cornerImage.getWidth(), panelY + 4, 0, RandomUtil.FLIP_HORIZONTAL);
            RandomUtil.drawTransformed(g, GameMenu.cornerImage, panelX + 4, panelY + 4 + 28 - GameMenu.cornerImage.getHeight(), 0, RandomUtil.FLIP_VERTICAL);
            RandomUtil.drawTransformed(g, GameMenu.cornerImage, panelX + 4 + panelWidthActual - 7 - GameMenu.cornerImage.getWidth(), panelY + 4 + 28 - GameMenu.cornerImage.getHeight(), 0, RandomUtil.FLIP_BOTH);

            g.setColor(10975283);

            g.drawRect(8 + panelWidth * i, 39 + panelOffset2, panelWidth - 11, BattleState.screenHeight - 138 + 30);
            if (BattleState.partyMode == 0) {
                RandomUtil.drawRegion(0, 33, 35, 11, 34, 17 + panelOffset2, g, GameMenu.nameImage, 0, 0);
                RandomUtil.drawRegion(0, 0, 35, 11, panelWidth + 34, 17 + panelOffset2, g, GameMenu.nameImage, 0, 0);
            } else {
                RandomUtil.drawRegion(0, BattleState.actors[BattleState.partyIndex[i]].stance * 11, 35, 11, 34 + panelWidth * i, 17 + panelOffset2, g, GameMenu.nameImage, 0, 0);
            }

            RandomUtil.drawRegion(0, 0, 22, 11, 34 + panelWidth * i, BattleState.screenHeight - 220 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(22, 0, 11, 11, 21 + panelWidth * i, BattleState.screenHeight - 200 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(33, 0, 11, 11, 53 + panelWidth * i, BattleState.screenHeight - 200 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(44, 0, 11, 11, 21 + panelWidth * i, BattleState.screenHeight - 186 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(55, 0, 11, 11, 53 + panelWidth * i, BattleState.screenHeight - 186 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(66, 0, 11, 11, 41 + panelWidth * i, BattleState.screenHeight - 166 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(77, 0, 11, 11, 21 + panelWidth * i, BattleState.screenHeight - 150 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(88, 0, 11, 11, 57 + panelWidth * i, BattleState.screenHeight - 150 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(99, 0, 33, 11, 21 + panelWidth * i, BattleState.screenHeight - 127 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            RandomUtil.drawRegion(132, 0, 33, 11, 21 + panelWidth * i, BattleState.screenHeight - 113 + panelOffset2 + 30, g, GameMenu.iconSheet, 0, 0);
            // Max HP, max MP, defense, luck and attack come from the saved snapshot. Speed, magic
            // defense and the resistances are read live. Each number's x grows by 5 per digit.
            GameMenu.drawNumber(g, effectImage, this.coords[BattleState.partyIndex[i]][0], 60 + panelWidth * i + GameMenu.digitCount(this.coords[BattleState.partyIndex[i]][0]) * 5, BattleState.screenHeight - 125 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, this.coords[BattleState.partyIndex[i]][1], 60 + panelWidth * i + GameMenu.digitCount(this.coords[BattleState.partyIndex[i]][1]) * 5, BattleState.screenHeight - 111 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, this.coords[BattleState.partyIndex[i]][3], 34 + panelWidth * i + GameMenu.digitCount(this.coords[BattleState.partyIndex[i]][3]) * 5, BattleState.screenHeight - 198 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, BattleState.actors[BattleState.partyIndex[i]].speed(), 66 + panelWidth * i + GameMenu.digitCount(BattleState.actors[BattleState.partyIndex[i]].speed()) * 5, BattleState.screenHeight - 198 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, this.coords[BattleState.partyIndex[i]][4], 34 + panelWidth * i + GameMenu.digitCount(this.coords[BattleState.partyIndex[i]][4]) * 5, BattleState.screenHeight - 184 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, BattleState.actors[BattleState.partyIndex[i]].magicDefense(), 66 + panelWidth * i + GameMenu.digitCount(BattleState.actors[BattleState.partyIndex[i]].magicDefense()) * 5, BattleState.screenHeight - 184 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, BattleState.actors[BattleState.partyIndex[i]].fireResist(), 54 + panelWidth * i + GameMenu.digitCount(BattleState.actors[BattleState.partyIndex[i]].fireResist()) * 5, BattleState.screenHeight - 164 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, BattleState.actors[BattleState.partyIndex[i]].iceResist(), 34 + panelWidth * i + GameMenu.digitCount(BattleState.actors[BattleState.partyIndex[i]].iceResist()) * 5, BattleState.screenHeight - 148 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, BattleState.actors[BattleState.partyIndex[i]].windResist(), 70 + panelWidth * i + GameMenu.digitCount(BattleState.actors[BattleState.partyIndex[i]].windResist()) * 5, BattleState.screenHeight - 148 + panelOffset2 + 30);
            GameMenu.drawNumber(g, effectImage, this.coords[BattleState.partyIndex[i]][2], 60 + panelWidth * i + GameMenu.digitCount(this.coords[BattleState.partyIndex[i]][2]) * 5, BattleState.screenHeight - 218 + panelOffset2 + 30);

        }

        // In phase 11, a victory or flag 17 moves the battle to phase 99.
        if (BattleState.phase == 11 && (BattleState.isVictory() || BattleState.hasFlag(17))) {
            BattleState.phase = 99;
        }
    }
}
