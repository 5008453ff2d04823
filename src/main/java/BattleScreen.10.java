import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    public static Unit[] units;
    private static byte menuState = 0;
    private static Image headerImage = null;
    private static Image panelImage = null;
    public static Image frameImage = null;
    private static Image backdropImage = null;
    public static Image effectImage = null;
    public static Image barImage = null;
    public static Image flashLateImage = null;
    public static Image flashEarlyImage = null;
    public static Image cursorImage = null;
    private short cursorIndex = 0;
    public static Actor[] heroes = null;
    public static int panelHeight = 36;
    public static Image huayaoHead = null;
    public static Image hamaHead = null;
    public static Image footerImage = null;
    public static Image iconImage0 = null;
    public static Image iconImage1 = null;
    public static Image hudImage = null;
    public static Image cursorImage2 = null;
    public static int phase2 = 0;
    private short targetIndex = -1;
    private static short heroIndex = -1;
    private static short activeIndex = -1;
    private int actionTimer2 = 0;
    private int phase = 0;
    private int pageCount = 0;
    private int frameCounter = 0;
    public static byte difficulty = 0;
    public static int minIndex = 0;
    private static int animTimer = 0;
    private static int delay = 12;
    public static int animStep = 0;
    public static int damageAmount = 0;
    private boolean facingLeft = false;
    private boolean active = true;
    private static byte mode = 0;
    public static byte bonusIndex = 0;
    public static byte battleMode = 0;
    private static byte itemCursor = 0;
    private byte visibleRows = 4;
    private static byte moveFlag = 0;
    private static byte rowCursor = 0;
    public static int headerType = -1; // 默认值为 -1
    private static int focusedUnitId = -1;
    private byte itemWidth = 0;
    public static short[][] unitStats = new short[3][18];
    public static short[][] skillTable = new short[15][22];
    private boolean isHidden = false;
    private static byte confirmStage = 0;
    private int barOffsetA = 10;
    public int critFlag = -1;
    private String[][] itemNames = null;

    //绘制头像
    private static Image dengguaiHead=null;
    private static Image archerImage=null;
    private static Image backgroundImage=null;
    private static Image buttonImage=null;
    private static Image kuiyaoHead=null;
    private static Image catapultImage=null;
    private static Image cloudImage=null;
    private static Image niaorenHead=null;
    private static Image cannonImage=null;
    private static Image backgroundImage2=null;
    private static Image boluodawangHead=null;

    
    public static String statusText = "";









    private void computeDamage(){
      try {
        // Both outputs are cleared first, so an early return or a caught exception leaves zero
        // damage rather than the previous attack's result.
        BattleState.emy[targetIndex].damageCaused = 0;
        BattleState.emy[targetIndex].missFlag = 0;
        // 命中判定
        int RanshowNum= RandomUtil.nextInt(100);
        // The hit roll draws 0 to 99 and hits while it stays below 85 plus the attacker's column 6
        // minus the target's column 6. For example, 10 against 4 hits on rolls under 91, which is
        // 91 of 100. The attacker's value must be at least 3 to index skillTable, and the target's
        // must be 0 to 2 to index unitStats.
        boolean bolAttack=(RanshowNum<(85+(skillTable[units[activeIndex].isFacingRight-3][6]-unitStats[BattleState.emy[targetIndex].isFacingRight][6])));

        // A failed roll counts as a miss only while Actor.weakened is set. Otherwise the attack
        // goes on and deals damage as usual.
        if (!bolAttack&&Actor.weakened){
          BattleState.emy[targetIndex].missFlag=1;
          return;
        }
        // 攻击力计算
        short critCheckFlag = skillTable[units[activeIndex].isFacingRight - 3][0];
        short specialskillCode = skillTable[11][0];
        Actor currentUnit = units[activeIndex];
        int baseAtk = skillTable[currentUnit.isFacingRight - 3][1] * currentUnit.currentStrength + skillTable[currentUnit.isFacingRight - 3][2];
        // While beffect[0] is active, attack gains (skillInfo[6][2] + 1) times the attack row's
        // scale, plus its base.
        int atk = baseAtk + (currentUnit.beffect[0] > 0 ? ((GameData.skillInfo[6][2] + 1) * GameData.buffInfo[GameData.attackRow][GameData.scaleColumn]) + GameData.buffInfo[GameData.attackRow][GameData.baseColumn] : 0);
        // Armor subtracts a fixed 10 times the same row's scale, plus its base, from attack.
        atk -= (currentUnit.beffect[Actor.BUFF_SELF_ARMOR] > 0 ? 10 * GameData.buffInfo[GameData.attackRow][GameData.scaleColumn] + GameData.buffInfo[GameData.attackRow][GameData.baseColumn] : 0);
        short skillCode = skillTable[currentUnit.isFacingRight - 3][0];
        short magicEffect = GameData.buffInfo[Math.abs(skillTable[currentUnit.isFacingRight - 3][17])][1];
        short magicValue = GameData.buffInfo[Math.abs(skillTable[currentUnit.isFacingRight - 3][17])][2];
        // The magic boost applies only to skill code 9. It adds column 18 times the effect, plus
        // the value, read from the buffInfo row |column 17|.
        short finalAtk = (short) (atk + (currentUnit.beffect[Actor.BUFF_MAGIC_BOOST] > 0 && skillCode == 9 ? skillTable[currentUnit.isFacingRight - 3][18] * magicEffect + magicValue : 0));

// 防御力计算
        short defense = (short) BattleState.emy[targetIndex].getDefense();
        short damageBonus = (short) units[activeIndex].getDamageBonus();

// 属性抗性
        short magicResist = 0;
        boolean caseValid = false;

        if (skillTable[units[activeIndex].isFacingRight - 3][0] == 14) {
          // 此数组从未赋值，读取时抛出异常并中止本次计算
          int[] elementFlags = null;
          if (elementFlags[0] > 0) {
            magicResist = unitStats[BattleState.emy[targetIndex].isFacingRight][15];
            caseValid = true;
          } else if (elementFlags[1] > 0) {
            magicResist = unitStats[BattleState.emy[targetIndex].isFacingRight][13];
            caseValid = true;
          } else if (elementFlags[2] > 0) {
            magicResist = unitStats[BattleState.emy[targetIndex].isFacingRight][14];
            caseValid = true;
          }
        }

        // The fallback resist picks the first positive of columns 9, 10 and 11. These map to the
        // target's columns 15, 13 and 14, and the resist is 0 if none is positive.
        if (!caseValid) {
          if (skillTable[units[activeIndex].isFacingRight - 3][9] > 0) {
            magicResist = unitStats[BattleState.emy[targetIndex].isFacingRight][15];
          } else if (skillTable[units[activeIndex].isFacingRight - 3][10] > 0) {
            magicResist = unitStats[BattleState.emy[targetIndex].isFacingRight][13];
          } else if (skillTable[units[activeIndex].isFacingRight - 3][11] > 0) {
            magicResist = unitStats[BattleState.emy[targetIndex].isFacingRight][14];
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


        short hitrate = skillTable[units[activeIndex].isFacingRight - 3][6];
        int critReduction = units[activeIndex].beffect[Actor.BUFF_MECH_DISRUPT] > 0? 10 * GameData.buffInfo[GameData.disruptRow][GameData.scaleColumn] + GameData.buffInfo[GameData.disruptRow][GameData.baseColumn]:0;
        // Crit chance reuses the column 6 value, reduced while the disrupt effect is active. If
        // the reduction reaches that value, no roll can crit.
        boolean isCrit = (RandomUtil.nextInt(100)< (hitrate - critReduction));

        // This flag is only ever set here, never cleared. If it was set earlier, the damage is
        // still doubled without a new crit roll.
        if (isCrit) {
          Actor.critical = true;
        }
        // The later steps override the earlier ones. Crit doubles the damage, guard then sets
        // recoil to the plain damage, and weakened halves damageCaused even after a crit. For
        // example, 72 becomes 36.
        if (Actor.critical && !Actor.weakened) {
          BattleState.emy[targetIndex].damageCaused = (short) (damage << 1);
          if (critCheckFlag == specialskillCode) {
            units[activeIndex].recoilDamage = (short) (damage << 1);
          }
        } else {
          BattleState.emy[targetIndex].damageCaused = (short)damage;
          if (critCheckFlag == specialskillCode) {
            units[activeIndex].recoilDamage = (short)damage;
          }
        }
        // Guard sets recoil to the unscaled damage whatever the skill code or crit. Weakened below
        // halves recoil only for the special skill code.
        if (BattleState.emy[targetIndex].beffect[Actor.BUFF_GUARD] !=0) {
          units[activeIndex].recoilDamage = (short) damage;

        }
        if (Actor.weakened) {
          BattleState.emy[targetIndex].damageCaused = (short)(damage >> 1);
          if (critCheckFlag ==specialskillCode){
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
    private void updateMovement() {
      if (BattleState.emy[targetIndex].beffect[Actor.BUFF_RECOVERY] > 0 || BattleState.emy[targetIndex].beffect[Actor.BUFF_GUARD] != 0 || BattleState.emy[targetIndex].beffect[Actor.BUFF_FIRE_BOLT] > 0) {
        return;
      }
      // Each hit taken gives the target 3 energy.
      BattleState.emy[targetIndex].energy += 3;
      BattleState.emy[targetIndex].setEnergy(BattleState.emy[targetIndex].energy);
      BattleState.emy[targetIndex].hp -= BattleState.emy[targetIndex].damageCaused;
      BattleState.emy[targetIndex].setHp(BattleState.emy[targetIndex].hp);

      // At hp 0 or below the target is put into state 13.
      if (BattleState.emy[targetIndex].hp <= 0) {
        BattleState.emy[targetIndex].setState((byte) 13);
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

          GameMenu.drawNumber(g, effectImage, BattleState.emy[heroIndex].getMp(),
                  304 + 5 * GameMenu.digitCount(BattleState.emy[heroIndex].getMp()),
                  112);
          GameMenu.drawNumber(g, effectImage, BattleState.emy[heroIndex].skills[bonusIndex][1],
                  304 + 5 * GameMenu.digitCount(BattleState.emy[heroIndex].skills[bonusIndex][1]),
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
        String[] descLines = TextUtil.wrap(itemData[indexList[selectedIndex][0]][2], maxWidth, 0);

        // 3. 绘制项目列表
        if (indexList.length <= visibleRows) {
      for(short i = 0; i < indexList.length; i++) {
        g.setColor(0x000000);
                // Row y is screenHeight / 2 - 60 + 25 * i. With a height of 240 this gives 60, 85,
                // 110 and 135.
                g.drawString(itemData[indexList[i][0]][0], 119, BattleState.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);

        // 绘制数值或属性
        if (valueMatrix[indexList[i][0]][colIndex] == -1) {
                    g.drawString(BattleState.emy[heroIndex].getCurrentValue()+"", 196,
                            BattleState.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
        } else {
                    g.drawString(valueMatrix[indexList[i][0]][colIndex]+"", 196,
                            BattleState.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
        }

        // 绘制选中效果，包括动画和描述
        if (indexList.length > 0) {
          //绘制目标列表
          RandomUtil.drawTransformed(g, GameMenu.pointerImage,
                  106 - BattleState.frameTick % 4,
                  BattleState.screenHeight / 2 - 30 - 65 + 35 + selectedIndex * 25,
                  0, RandomUtil.cursorTransform);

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
        for (short i = moveFlag; i < moveFlag + visibleRows; i++) {
            g.setColor(0x000000);
            g.drawString(itemData[indexList[i][0]][0], 119,
                    BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - moveFlag), 0);

            if (valueMatrix[indexList[i][0]][colIndex] == -1) {
                g.drawString(BattleState.emy[heroIndex].getCurrentValue()+"", 196,
                        BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - moveFlag), 0);
            } else {
                g.drawString(valueMatrix[indexList[i][0]][colIndex] + "", 196,
                        BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - moveFlag), 0);
            }
        }

        if (indexList.length > 0) {
          //绘制目标列表
          RandomUtil.drawTransformed(g, GameMenu.pointerImage,
                  106 - BattleState.frameTick % 4,
                  BattleState.screenHeight / 2 - 30 - 65 + 35 + 25 * (selectedIndex - moveFlag),
                  0, RandomUtil.cursorTransform);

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

    if (moveFlag == valueMatrix.length - visibleRows) {
      g.drawImage(GameMenu.scrollThumbImage, 95, 148, 0);
    } else {
      // The thumb moves from y 55 in proportion to moveFlag. For example, 10 entries, 4 visible
      // rows and moveFlag 3 give 55 + 279 / 6 = 101.
      g.drawImage(GameMenu.scrollThumbImage, 95, 55 + 93 * moveFlag / (indexList.length - visibleRows), 0);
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
        g.drawImage(headerImage, 90, 9, 0);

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
            RandomUtil.drawTransformed(g, GameMenu.pointerImage,
                    106 - BattleState.frameTick % 4,
                    BattleState.screenHeight / 2 - 30 - 65 + 40 + 25 * itemCursor,
                    0, RandomUtil.cursorTransform);
          }
        }
      } else {
        // 绘制可滚动的列表部分
        for (short i = moveFlag; i < moveFlag + visibleRows; i++) {
          g.setColor(0x000000);
                    g.drawString(itemNames[i][1], 119, BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - moveFlag), 0);
                    g.drawString(itemNames[i][3], 196, BattleState.screenHeight / 2 - 35 - 65 + 40 + 25 * (i - moveFlag), 0);
        }

        // 绘制选中项指示器
        RandomUtil.drawTransformed(g, GameMenu.pointerImage,
                106 - BattleState.frameTick % 4,
                BattleState.screenHeight / 2 - 30 - 65 + 40 + 25 * (itemCursor - moveFlag),
                0, RandomUtil.cursorTransform);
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

    if (moveFlag == itemNames.length - visibleRows) {
      g.drawImage(GameMenu.scrollThumbImage, 95, 148, 0);
    } else {
      g.drawImage(GameMenu.scrollThumbImage, 95, 55 + 93 * moveFlag / (itemNames.length - visibleRows), 0);
    }
    
    }




  /**
   * Draws the vertical turn-order column upward from the bottom. Each living hero takes 24 px, and
   * heroes with hp 0 or below take no slot.
   */
  private void drawQueue(Graphics graphics) {
    int arrived = 0;
    // animTimer falls by 2 per frame. The heroes after minIndex start shifted down by 2 *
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
    graphics.drawImage(footerImage,10,200, Graphics.BOTTOM| Graphics.LEFT);
    // With delay at 12 this starts at screenHeight - 90, the same y as the header icon.
    int y = BattleState.screenHeight - 90+24-(delay<<1);
    graphics.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
    drawIcon(graphics,headerType,12,BattleState.screenHeight -90);

    for (int i = 0; i < minIndex+1; i++) {
      // While the timer runs, slot minIndex is kept empty but still takes its 24 px, and the
      // incoming icon is drawn there at jY.
      if(i==minIndex&&animTimer!=0){
        y -= 24;

      }else if(heroes[i].hp > 0) {
        // 生命值>0
        y -= 24;
        drawIcon(graphics,heroes[i].isFacingRight,12,y);
        
        // The spinner marks the focused unit only in menu states 4, 5, 17 and 18.
        if ((menuState == 4 || menuState == 5||menuState ==18||menuState==17) && focusedUnitId == heroes[i].unitId) {
          drawSpinner( graphics,15, y + 5, 4, 10);
        }
        if(Actor.selectMode==1 && focusedUnitId == heroes[i].unitId){
          graphics.drawImage(cursorImage,12,y+2, Graphics.TOP| Graphics.LEFT);
        }
      }

    }
    int jY = y;
    y += animTimer << 1;
    for (int j = minIndex + 1; j < heroes.length; j++) {
      if(heroes[j].hp > 0) {
        y -= 24;
        drawIcon(graphics,heroes[j].isFacingRight,12,y);
        if ((menuState == 4 || menuState == 5||menuState ==18||menuState==17) && focusedUnitId == heroes[j].unitId) {
          drawSpinner(graphics, 15, y + 5, 4, 10);
        }
        if(Actor.selectMode ==1 && focusedUnitId == heroes[j].unitId){
          graphics.drawImage(cursorImage,12,y+2, Graphics.TOP| Graphics.LEFT);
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
    graphics.drawImage(cursorImage2,7,BattleState.screenHeight - 95, 0);


  }



  /**
   * 按类型绘制头像，x 为纵坐标
   */
  private static void drawIcon(Graphics graphics, int ID, int num, int x) {
    // num is unused and the icon column is always x 12. Ids 4 and 18, 9 and 11, and 13 and 16
    // share an image. Unknown ids draw nothing.
    if ( ID==-1) {
      return;
    }

    switch (ID) {
      case 0:
        graphics.drawImage(iconImage0,12,x, 0);
        break;
      case 1:
        graphics.drawImage(iconImage1, 12,x, 0);
        break;
      case 2:
        graphics.drawImage(hudImage, 12,x, 0);
        break;
      case 3:
        graphics.drawImage(dengguaiHead, 12,x, 0);
        break;
      case 4:
      case 18:
        graphics.drawImage(hamaHead, 12,x, 0);
        break;
      case 5:
        graphics.drawImage(cloudImage, 12,x, 0);
        break;
      case 6:
        graphics.drawImage(huayaoHead, 12,x, 0);
        break;
      case 7:
        graphics.drawImage(buttonImage, 12,x, 0);
        break;
      case 8:
        graphics.drawImage(archerImage, 12,x, 0);
        break;
      case 9:
        graphics.drawImage(cannonImage, 12,x, 0);
        break;
      case 10:
        graphics.drawImage(niaorenHead, 12,x, 0);
        break;
      case 11:
        graphics.drawImage(cannonImage, 12,x, 0);
        break;
      case 12:
        graphics.drawImage(boluodawangHead, 12,x, 0);
        break;
      case 13:
        graphics.drawImage(kuiyaoHead, 12,x, 0);
        break;
      case 14:
        graphics.drawImage(backgroundImage2, 12,x, 0);
        break;
      case 15:
        graphics.drawImage(catapultImage, 12,x, 0);
        break;
      case 16:
        graphics.drawImage(kuiyaoHead, 12,x, 0);
        break;
      case 17:
        graphics.drawImage(backgroundImage, 12,x, 0);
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
    moveFlag = 0;
    headerType = -1;
    confirmStage = 0;
    delay = 12;
    animStep =0;
    minIndex = 0;
  }


  /**
   * frameImage is split into three equal horizontal frames. In states 50 and 56 the middle frame
   * is used, or the last frame when facingLeft.
   */
  private void drawSelector(Graphics graphics) {

    if ((menuState == 50 || menuState == 56) && phase2 == 2) {


      if (!facingLeft) {
        drawImageClipped(graphics, frameImage,
                BattleState.emy[heroIndex].x - 5, BattleState.emy[heroIndex].y - 80,
                frameImage.getWidth() / 3, 0,
                frameImage.getWidth() / 3, frameImage.getHeight());
      }
      else {
        drawImageClipped(graphics, frameImage,
                BattleState.emy[heroIndex].x - 5, BattleState.emy[heroIndex].y - 80,
                frameImage.getWidth() - frameImage.getWidth() / 3, 0,
                frameImage.getWidth() / 3, frameImage.getHeight());
      }
    } else if (((phase != 1)&&phase2 == 1)||(menuState == 51&& phase2 == 1) ||  (menuState == 10&& phase2 == 2)) {

      if(!isHidden){
        // The cursor alternates between the middle and first frames on odd and even frame counts.
        // Nothing is drawn while isHidden.
        if (BattleState.frameCount% 2 == 0)
          drawImageClipped(graphics, frameImage, BattleState.emy[heroIndex].x-17, BattleState.emy[heroIndex].y-75,  frameImage.getWidth() / 3, 0,
                  frameImage.getWidth() / 3, frameImage.getHeight());

        else
          drawImageClipped(graphics, frameImage, BattleState.emy[heroIndex].x-17, BattleState.emy[heroIndex].y-75,  0,0,
                  frameImage.getWidth() / 3, frameImage.getHeight());
      }
    }
  }
  private static int getUnitLevel() {
    // Chained lookup. The skill id stored in column 0 of the skills entry must be a valid
    // skillInfo row.
    return GameData.skillInfo[BattleState.emy[heroIndex].skills[bonusIndex][0]][0];
  }

  private static int getUnitTypeCode() {
    // The value in column 0 of the actions entry must be a valid typeTable row.
    short aiIndex = BattleState.emy[heroIndex].actions[battleMode][0];
    return GameData.typeTable[aiIndex][0];
  }
  
}
