import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen state: portraits, the opening-panel animation, and the after-battle experience,
 * reward and skill-learned screens. Most fields are static, so every instance shares them.
 */
public final class BattleScreen {

    private static Image sceneImage = null;
    private static Image overlayImage = null;
    public static Image HARVEST_LABEL = null;
    public static Image HEAD_HUAYAO = null;
    public static Image HEAD_HAMA = null;
    public static Image PET_LABEL = null;
    public static Image bubbleImage2 = null;
    public static Unit[] units;
    private static SpriteAnimator[] effects = new SpriteAnimator[5];

    public short[][] layout;
    public static int baseSeed = 42;
    public static int phase2 = 0;

    private int animOffset = 0;
    private short actorIndex = -1;
    private static short heroIndex = -1;
    private short commandCode = 0;
    private boolean active = true;
    private byte[] keyBuffer = new byte[3];

    public static byte bonusIndex = 0;
    private static byte itemCursor = 0;
    private byte slotCount = 4;
    private short lastOption = -1;
    public static int headerType = -1;
    private static int focusedUnitId = -1;
    private short anchorY = 0;
    public static short[][] skillTable = new short[15][22];
    public int averageExp = -1;
    public int critFlag = -1;

    public static byte hitTally = 0;
    private static byte cancelFlag = 0;
    private GameData dataTable = GameData.getInstance();
    private String[][] itemNames = null;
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

    private int[][] labelPositions = new int[5][2];
    public static String statusText = "";

    /**
     * Sets critFlag to the total experience and averageExp to each survivor's share. drawRewards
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
            expSum += this.skillTable[units[unit].typeId - 3][21];
        }
        
        // Apply experience multiplier and split it among the survivors
        this.critFlag = expSum * BattleState.player.bonus.expRate();
        // Needs at least one survivor. With every member at hp <= 0 the divisor is zero and Java
        // integer division throws ArithmeticException. Example: expSum 120, rate 2, three members
        // with one down gives critFlag 240 and averageExp 120.
        this.averageExp = this.critFlag / (BattleState.party.length - defeated);
    }

    private int openWidth = 10;
    private int openHeight = 10;
    private boolean opened = false;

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
        int panelW = BattleScreen.bubbleImage2.getWidth();
        int panelH = BattleScreen.bubbleImage2.getHeight();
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

        GraphicsUtil.drawRegion(g, BattleScreen.bubbleImage2, 0, 0, panelW, panelH, (x - 3 + (openWidth << 1)) - panelW + w / 2 - openWidth, y + 4 + h / 2 - openHeight, GraphicsUtil.TOP_RIGHT_TRANSFORM);
        GraphicsUtil.drawRegion(g, BattleScreen.bubbleImage2, 0, 0, panelW, panelH, x + 4 + w / 2 - openWidth, y + 5 + h / 2 + openHeight - panelH, GraphicsUtil.BOTTOM_LEFT_TRANSFORM);

        if (openWidth == w / 2 && openHeight == h / 2) {
            if (drawBorder) {
                // tick % 3 moves the arrow down by 0 to 2 pixels, giving the bob.
                g.drawImage(BattleState.nextArrow, (x + w / 2) + openWidth - BattleState.fontWidth, (y - 5 + h) - BattleState.fontHeight + BattleState.tick % 3, 0);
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
                totalExp += BattleState.party[member].addExp(this.averageExp, BattleState.player.levelFor(BattleState.areaId));
            }
        }

        int expValue = totalExp;
        // hitTally picks the page: 0 for experience, 1 for money, 2 for items.
        if (hitTally == 0) {
            if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 84, 150, 40 + BattleState.fontHeight, true)) {
                g.setColor(245, 213, 169);
                // Anchor 17 is HCENTER | TOP, and 20 below is TOP | LEFT, in MIDP Graphics.
                g.drawString("获得经验值 ", BattleState.screenWidth >> 1, 100, 17);
                g.drawString(new StringBuffer().append("").append(expValue).toString(), BattleState.screenWidth >> 1, 120, 17);
            }
        }

        if (this.layout != null) {
            if (hitTally == 1) {
                if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 84, 150, 20 + BattleState.fontHeight, true)) {
                    g.setColor(245, 213, 169);
                    g.drawString("获得", (BattleState.screenWidth >> 1) - 75 + 15, 100, 20);
                    // Row 0 of layout holds the money amount in column 1, scaled by the money
                    // rate. Item rows start at 1.
                    g.drawString(new StringBuffer().append("金钱 X ").append(this.layout[row][1] * BattleState.player.bonus.moneyRate()).toString(), (BattleState.screenWidth >> 1) - 75 + 15 + (BattleState.fontWidth << 1), 100, 20);
                }
            }

            ++row;
            if (hitTally == 2) {
                // With fewer than two layout rows there are no item rows, so this returns before
                // clearKeys.
                if (hitTally > this.layout.length) {
                    return;
                }

                if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 84, 150, 20 + BattleState.fontHeight * (this.layout.length - 1), true)) {
                    // Item rows end at the first id of -1 or at the table end. The row - 1 offset
                    // draws row 1 at y 100.
                    for (; row < this.layout.length && this.layout[row][0] != -1; ++row) {
                        String[] itemInfo = GameData.getInstance().getItemInfo(this.layout[row][0]);
                        g.setColor(245, 213, 169);
                        g.drawString("获得  ", (BattleState.screenWidth >> 1) - 75 + 15, 100 + (row - 1) * BattleState.fontHeight, 20);
                        g.drawString(new StringBuffer().append(itemInfo[0]).append(" X ").append(this.layout[row][1]).toString(), (BattleState.screenWidth >> 1) - 75 + 15 + (BattleState.fontWidth << 1), 100 + (row - 1) * BattleState.fontHeight, 20);
                    }
                }
            }
        }

        BattleState.clearKeys();
    }

    /**
     * Shows each member's newly learned skill, one per cancelFlag state: 0 for slot 0, 1 for slot
     * 1, 2 for slot 2, and 3 clears the flags and sets mode 11. Returning keeps the same state for
     * the next frame. Setting the flag and breaking moves on at the next call.
     */
    public final void drawSkillPhase(Graphics g) {
        int centerX = BattleState.screenWidth >> 1;
        String nameText;
        
        switch (cancelFlag) {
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
                    if (this.opened && (BattleState.isConfirmPressed() || BattleState.isKeyPressed(17))) {
                        this.resetOpening();
                        cancelFlag = 1;
                    }
                    return;
                }
                cancelFlag = 1;
                break;
                
            case 1:
                // A typeId 1 member in slot 1 leads to state 2 only after showing a learned skill.
                // Every other case in slot 1 ends in state 3.
                if (BattleState.party.length == 1 || BattleState.party[1].typeId != 1) {
                    if (BattleState.party.length != 1 && BattleState.party[1].typeId == 2) {
                        if (BattleState.party[1].hasNewSkill()) {
                            nameText = BattleState.party[1].newSkillName();
                            if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 88, 150, 50, true)) {
                                g.setColor(245, 213, 169);
                                g.drawString("柳菲烟领悟技能: ", centerX, 100, 17);
                                g.drawString(nameText, centerX, 120, 17);
                            }
                            if (this.opened && (BattleState.isConfirmPressed() || BattleState.isKeyPressed(17))) {
                                this.resetOpening();
                                cancelFlag = 3;
                            }
                            return;
                        }
                        cancelFlag = 3;
                        break;
                    }
                    cancelFlag = 3;
                    break;
                }

                if (BattleState.party[1].hasNewSkill()) {
                    nameText = BattleState.party[1].newSkillName();
                    if (this.drawOpeningPanel(g, (BattleState.screenWidth >> 1) - 75, 88, 150, 50, true)) {
                        g.setColor(245, 213, 169);
                        g.drawString("温雅领悟技能: ", centerX, 100, 17);
                        g.drawString(nameText, centerX, 120, 17);
                    }
                    if (this.opened && (BattleState.isConfirmPressed() || BattleState.isKeyPressed(17))) {
                        this.resetOpening();
                        cancelFlag = 2;
                    }
                    return;
                }
                cancelFlag = 3;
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
                        if (BattleState.isConfirmPressed() || BattleState.isKeyPressed(17)) {
                            this.resetOpening();
                            cancelFlag = 3;
                        }
                        return;
                    }
                    cancelFlag = 3;
                    break;
                }
                cancelFlag = 3;
                break;
                
            case 3:
                // Clearing waits until every notice has been shown.
                for (int i = 0; i < BattleState.party.length; ++i) {
                    BattleState.party[i].clearNewSkill();
                }
                cancelFlag = 0;
                BattleState.mode = 11;
                break;
        }
    }

    /**
     * Fills itemNames with one row per reward. Column 0 holds the itemData id as text, columns 1
     * and 2 hold itemText columns 0 and 2, and column 3 holds the count. getRowId parses column 0
     * back into a short, so it must stay numeric.
     */
    private void buildRewardRows() {
        this.itemNames = null;
        
        // Count total reward entries (equipment + items)
        short totalRows = 0;
        // Counting stops at the first id of -1 in each table.
        for (int i = 0; i < this.dataTable.equipRewards.length && this.dataTable.equipRewards[i][0] != -1; ++i) {
            ++totalRows;
        }
        for (int i = 0; i < this.dataTable.itemRewards.length && this.dataTable.itemRewards[i][0] != -1; ++i) {
            ++totalRows;
        }
        
        this.itemNames = new String[totalRows][4];
        short row = 0;
        
        if (this.itemNames.length > 0) {
            // Add equipment rewards
            for (int i = 0; i < this.dataTable.equipRewards.length; ++i) {
                if (this.dataTable.equipRewards[i][1] > 0) {
                    this.itemNames[row][0] = String.valueOf(this.dataTable.itemData[this.dataTable.equipRewards[i][0]][0]);
                    this.itemNames[row][1] = this.dataTable.itemText[this.dataTable.equipRewards[i][0]][0];
                    this.itemNames[row][2] = this.dataTable.itemText[this.dataTable.equipRewards[i][0]][2];
                    this.itemNames[row][3] = String.valueOf(this.dataTable.equipRewards[i][1]);
                    ++row;
                }
            }

            // Add item rewards
            for (int i = 0; i < this.dataTable.itemRewards.length; ++i) {
                if (this.dataTable.itemRewards[i][1] > 0) {
                    this.itemNames[row][0] = String.valueOf(this.dataTable.itemData[this.dataTable.itemRewards[i][0]][0]);
                    this.itemNames[row][1] = this.dataTable.itemText[this.dataTable.itemRewards[i][0]][0];
                    this.itemNames[row][2] = this.dataTable.itemText[this.dataTable.itemRewards[i][0]][2];
                    this.itemNames[row][3] = String.valueOf(this.dataTable.itemRewards[i][1]);
                }
                ++row;
            }
        }
    }

    /**
     * Falls back to row 0 when no entry matches, which cannot be told apart from a real match at
     * row 0.
     */
    private static int indexOfSkill(int skillId) {
        for (int i = 0; i < GameData.skillEffects.length; ++i) {
            if (GameData.skillEffects[i][0] == skillId) {
                return i;
            }
        }
        return 0;
    }

    private int getSkillValue() {
        short row = this.dataTable.indexOf(this.lastOption);
        // The sign of the stored id is dropped, so -7 and 7 reach the same skill.
        int skillId = Math.abs(GameData.getInstance().itemData[row][2]);
        int index = indexOfSkill(skillId);
        short value = GameData.skillEffects[index][GameData.effectColumn];
        return value;
    }

    /**
     * Loads each portrait once and keeps it in its static field, so later calls for the same icon
     * do nothing. Ids 4 and 18 share one image, as do 13 and 16. Id 11 and unlisted ids load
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
                if (HEAD_SHENV == null) {
                    HEAD_SHENV = ImageLoader.loadImage("/head/shenv_1.mpng");
                }
                break;
            case 10:
                if (HEAD_NIAOREN == null) {
                    HEAD_NIAOREN = ImageLoader.loadImage("/head/niaoren_1.mpng");
                }
                break;
            case 11:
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
        int labelSize = effects.length;

        for (int i = 0; i < labelSize; ++i) {
            effects[i] = new SpriteAnimator();
            effects[i].setState((byte) 2);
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
            String skillName = GameData.commandNames[GameData.commandIndex(this.commandCode)][0];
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
        short skillId = BattleState.party[heroIndex].skills[bonusIndex][0];
        int power = Math.abs(GameData.skillData[skillId][1]);
        return power;
    }

    private short getRowId() {
        short idValue = (short) Integer.parseInt(this.itemNames[itemCursor][0]);
        return idValue;
    }

    /**
     * If several units are selected, the last one becomes the actor. If none is, actorIndex keeps
     * its previous value, which starts at -1 and is out of range.
     */
    public final void applyLevelUp() {
        for (short i = 0; i < units.length; i++) {
            if (units[i].selected) {
                this.actorIndex = i;
            }
        }

        focusedUnitId = units[this.actorIndex].unitId;
        selectUnit(this.actorIndex, 1);

        // Runs after selectUnit, so it acts on whichever units are selected once that call
        // returns.
        for (short i = 0; i < units.length; i++) {
            if (units[i].selected) {
                units[i].shownHp = units[i].hp;
            }
        }

        resetAllFlags();
        refreshAllUnits();
        changeState((byte) 39);
    }
}
