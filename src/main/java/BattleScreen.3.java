import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
  private void drawHeaderPanel(Graphics graphics)
  {
    int by = Game.screenHeight - 60;
    int hy = Game.screenHeight - 60;
    int hr = Game.screenHeight - 49;
    int hb = Game.screenHeight - 32;
    int hm = Game.screenHeight - 15;
    graphics.setColor(255, 219, 140);
    // Outer band runs from hy - 5 to hy + 57 and the inner fill from hy - 2 to hy + 53, leaving a
    // 3 px rim on top and 4 px below.
    graphics.fillRect(0, hy - 5, Game.screenWidth, 62);
    graphics.setColor(77, 58, 49);
    graphics.fillRect(0, hy - 2, Game.screenWidth, 55);
    for (short slot = 0; slot < Game.party.length; slot = (short)(slot + 1))
    {
      graphics.drawImage(Game.portraitFrame, 2 + slot * Game.portraitFrame.getWidth(), by - 3, 0);
      // The badge source x steps 34 px per type while the clip width is a third of the strip.
      RandomUtil.drawRegion(graphics, skillBadge, Game.party[Game.partyOrder[slot]].type * 34, 0, skillBadge.getWidth() / 3, skillBadge.getHeight(), 8 + slot * Game.portraitFrame.getWidth(), by + 5, 0);
    }
    for (int i = 0; i < Game.party.length; i++)
    {
      int x = columnX[i];
      short value = Game.party[Game.partyOrder[i]].hp;
      int iValue = Game.party[Game.partyOrder[i]].getMaxHp();
      short value2 = Game.party[Game.partyOrder[i]].mp;
      int iValue2 = Game.party[Game.partyOrder[i]].getMaxMp();
      short value3 = Game.party[Game.partyOrder[i]].ap;
      int iValue3 = Game.party[Game.partyOrder[i]].getMaxAp();
      short value3Copy = value3;
      int iValue2Copy = iValue2;
      short value2Copy = value2;
      int iValueCopy = iValue;
      short valueCopy = value;
      int hmCopy = hm;
      int hbCopy = hb;
      int hrCopy = hr;
      int xCopy = x;
      Graphics g = graphics;
      BattleScreen battlescreen = this;
      // Multiply before dividing so integer math keeps the fraction: a 48 px bar at 30 of 60 gives
      // 48*30/60 = 24, while 30/60*48 would give 0.
      int xw = hpBarImage.getWidth() * valueCopy / iValueCopy;
      int mw = mpBarImage.getWidth() * value2Copy / iValue2Copy;
      int aw = apBarImage.getWidth() * value3Copy / iValue3;
      RandomUtil.drawRegion(g, hpBarImage, 0, 0, xw, 3, xCopy + 12, hrCopy, 0);
      RandomUtil.drawRegion(g, mpBarImage, 0, 0, mw, 3, xCopy + 12, hbCopy, 0);
      RandomUtil.drawRegion(g, apBarImage, 0, 0, aw, 3, xCopy + 12, hmCopy, 0);
      // Current values end at x + 70, where the separator glyph is drawn below, so they grow
      // leftward away from it.
      drawNumber(g, valueCopy, xCopy + 15 - 40 + 55, hrCopy - 6);
      // The max value's right edge moves 3 px per digit past the separator; for x = 32 and a max
      // of 250, drawNumber starts at 32+77+9 = 118.
      drawNumber(g, iValueCopy, xCopy + 15 - 40 + 55 + 7 + (digitCount(iValueCopy) * 3), hrCopy - 6);
      RandomUtil.drawRegion(g, effectImage, 50, 0, 5, 7, xCopy + 15 - 40 + 55, hrCopy - 6, 0);
      drawNumber(g, value2Copy, xCopy + 15 - 40 + 55, hbCopy - 6);
      drawNumber(g, iValue2Copy, xCopy + 15 - 40 + 55 + 7 + (digitCount(iValue2Copy) * 3), hbCopy - 6);
      RandomUtil.drawRegion(g, effectImage, 50, 0, 5, 7, xCopy + 15 - 40 + 55, hbCopy - 6, 0);
      drawNumber(g, value3Copy, xCopy + 15 - 40 + 55, hmCopy - 6);
      drawNumber(g, iValue3, xCopy + 15 - 40 + 55 + 7 + (digitCount(iValue3) * 3), hmCopy - 6);
      RandomUtil.drawRegion(g, effectImage, 50, 0, 5, 7, xCopy + 15 - 40 + 55, hmCopy - 6, 0);
    }
    for (int i = 0; i < Game.party.length; i++)
    {
      // Indexes party directly, not through partyOrder, and only members in state 2 or 4 draw the
      // banner.
      if ((Game.party[i].getState() != 2) && (Game.party[i].getState() != 4))
        continue;
      switch (bannerSlot)
      {
      case 0:
        if (Game.party.length < 2) {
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

  private void drawHeroIcon(Graphics graphics, int x, int y)
  {
    // Each hero type gets the upper arrow for one enemy element and the lower arrow for another;
    // the third element shows no arrow.
    switch (Game.party[heroIndex].type)
    {
    case 0:
      graphics.drawImage(buttonImage1, x, y, 0);
      if (units[actorIndex].getElement() == 2)
        RandomUtil.drawRegion(0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage2, 0, 0);
      if (units[actorIndex].getElement() != 0)
        break;
      RandomUtil.drawRegion(14, 0, 14, 28, x + 10, y + 10, graphics, arrowImage2, 0, 0);
      break;
    case 1:
      graphics.drawImage(buttonImage2, x, y, 0);
      if (units[actorIndex].getElement() == 1)
        RandomUtil.drawRegion(0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage2, 0, 0);
      if (units[actorIndex].getElement() != 2)
        break;
      RandomUtil.drawRegion(14, 0, 14, 28, x + 10, y + 10, graphics, arrowImage2, 0, 0);
      break;
    case 2:
      graphics.drawImage(buttonImage3, x, y, 0);
      if (units[actorIndex].getElement() == 0)
        RandomUtil.drawRegion(0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage2, 0, 0);
      if (units[actorIndex].getElement() != 1)
        break;
      RandomUtil.drawRegion(14, 0, 14, 28, x + 10, y + 10, graphics, arrowImage2, 0, 0);
    }
  }

  private void drawUnitStatus(Graphics graphics, int currentHp, int maxHp, int level)
  {
    int statusX = units[actorIndex].x - 20;
    int statusY;
    // Unit types 13 and 16 get their panel 20 px higher; the buff row below uses the same offset
    // (128 against 108) so it stays 18 px above the panel.
    if ((units[actorIndex].type == 13) || (units[actorIndex].type == 16))
      statusY = units[actorIndex].y - 110;
    else
      statusY = units[actorIndex].y - 90;
    int hpw = flashImage.getWidth() * currentHp / maxHp;
    // This element-to-frame mapping differs from drawHeroIcon's; elements outside 0..2 draw no
    // frame.
    switch (units[actorIndex].getElement())
    {
    case 0:
      graphics.drawImage(buttonImage2, statusX, statusY, 0);
      break;
    case 1:
      graphics.drawImage(buttonImage1, statusX, statusY, 0);
      break;
    case 2:
      graphics.drawImage(buttonImage3, statusX, statusY, 0);
    }
    // values from 1000 up are shown as a row of placeholder glyphs
    if (currentHp >= 1000)
    {
      // effectImage is cut into 13 equal frames and frame 12 is repeated; three go on each side of
      // the separator drawn at statusX + 37.
      RandomUtil.drawRegion(graphics, effectImage, effectImage.getWidth() / 13 * 12, 0, effectImage.getWidth() / 13, 7, statusX + 22, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, effectImage, effectImage.getWidth() / 13 * 12, 0, effectImage.getWidth() / 13, 7, statusX + 27, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, effectImage, effectImage.getWidth() / 13 * 12, 0, effectImage.getWidth() / 13, 7, statusX + 32, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, effectImage, effectImage.getWidth() / 13 * 12, 0, effectImage.getWidth() / 13, 7, statusX + 42, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, effectImage, effectImage.getWidth() / 13 * 12, 0, effectImage.getWidth() / 13, 7, statusX + 47, statusY + 8, 0);
      RandomUtil.drawRegion(graphics, effectImage, effectImage.getWidth() / 13 * 12, 0, effectImage.getWidth() / 13, 7, statusX + 52, statusY + 8, 0);
    }
    else
    {
      drawNumber(graphics, currentHp, statusX + 37, statusY + 8);
      // Steps 4 px per digit, the same advance drawNumber uses; a max of 250 starts at statusX +
      // 37 + 6 + 12 = 55.
      drawNumber(graphics, maxHp, statusX + 37 + 6 + (digitCount(maxHp) << 2), statusY + 8);
    }
    RandomUtil.drawRegion(graphics, effectImage, 50, 0, 5, 7, statusX + 37, statusY + 8, 0);
    drawNumber(graphics, level, statusX + 5, statusY + 14);
    graphics.setColor(-1);
    graphics.fillRect(statusX + 4, statusY + 22, 48, 5);
    RandomUtil.drawRegion(graphics, flashImage, 0, 0, hpw, 3, statusX + 5, statusY + 23, 0);
    for (int i = 0; i < units[actorIndex].statusEffects.length; i++)
    {
      if (units[actorIndex].statusEffects[i] == 0)
        continue;
      Unit unit = units[actorIndex];
      Graphics g = graphics;
      Unit unitCopy = unit;
      int bx = unit.x - buffImage.getWidth() / 17;
      int by = 0;
      if ((unitCopy.type == 13) || (unitCopy.type == 16))
        by = unitCopy.y - 128;
      else
        by = unitCopy.y - 108;
      // buffImage is a strip of 17 equal frames, so iconIndex must stay in 0..16.
      int bw = buffImage.getWidth() / 17;
      int bh = buffImage.getHeight();
      // The slot loop does not depend on i, so every slot is redrawn once per active effect.
      for (int slot = 0; slot < unitCopy.statusSlots.length; slot++)
      {
        if ((unitCopy.statusSlots[slot] != -1) && (unitCopy.statusVisible) && (unitCopy.statusEffects[unitCopy.statusSlots[slot]] != 0))
        {
          int index = unitCopy.statusSlots[slot];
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
          RandomUtil.drawRegion(bw * iconIndex, 0, bw, bh, bx + slot * bw, by, g, buffImage, 0, 0);
        }
        // Expired effects free their slot after the draw; this only runs while the outer loop
        // finds an active effect.
        if ((unitCopy.statusSlots[slot] != -1) && (unitCopy.statusEffects[unitCopy.statusSlots[slot]] == 0))
          unitCopy.statusSlots[slot] = -1;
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
      RandomUtil.drawRegion(graphics, effectImage, 0, 0, 5, 7, startX - 5, y, 0);
      return;
    }
    while (value > 0)
    {
      // Digit d comes from x = 5*d in effectImage; glyphs are 5 px wide but advance only 4, so
      // neighbours overlap by 1 px.
      RandomUtil.drawRegion(graphics, effectImage, 5 * (value % 10), 0, 5, 7, startX - 5, y, 0);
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
    frameCounter2 = 0;
    lastMenuKey = 0;
    Game.stepCounter = 0;
    if (Game.areaIndex >= 0)
    {
      Game.area.enemyIds = new byte[Game.area.getEnemyCount()];
      // Each enemy is drawn independently from the area's pool, so the same id can appear more
      // than once.
      for (byte b = 0; b < Game.area.enemyIds.length; b = (byte)(b + 1))
        Game.area.enemyIds[b] = (byte)Game.area.enemyPool[RandomUtil.randomRange(0, (short)(Game.area.enemyPool.length - 1))];
    }
  }

  public final void computeLayout()
  {
    for (short u = 0; u < units.length; u = (short)(u + 1))
    {
      // Rows of skillTable are addressed by type - 3, so unit types must be 3 or more.
      short value = skillTable[units[u].type - 3][0];
      short row = 0;
      for (short r = 0; r < skillTable.length; r = (short)(r + 1))
        if (value == skillTable[r][0])
          row = r;
      // A single unit whose matching row has -1 in column 14 cancels the whole roll and leaves
      // layout as it was.
      if (skillTable[row][14] == -1)
        return;
    }
    // row 0 holds the money; further rows hold an item id and its count
    layout = new short[1][2];
    for (short u = 0; u < units.length; u = (short)(u + 1))
    {
      // Column 14 is a 1-based row number into skillData.
      int dataRow = skillTable[units[u].type - 3][14] - 1;
      // Columns 1 and 2 of skillData bound each unit's money roll; row 0 sums all units.
      layout[0][1] += (short)RandomUtil.randomRange(skillData[dataRow][1], skillData[dataRow][2]);
    }
    for (short u = 0; u < units.length; u = (short)(u + 1))
    {
      int dataRow = skillTable[units[u].type - 3][14] - 1;
      // From column 3 on, skillData holds pairs of item id and percent chance; a chance of 25
      // passes only when random(100) is below 25.
      for (short col = 3; col < skillData[dataRow].length; col = (short)(col + 2))
      {
        if ((skillData[dataRow][col] == -1) || (skillData[dataRow][(col + 1)] == -1) || (RandomUtil.random(100) >= skillData[dataRow][(col + 1)]))
          continue;
        short slotIndex = skillData[dataRow][col];
        BattleScreen battlescreen = this;
        boolean found = false;
        // A repeated item id raises the existing count instead of adding a row.
        for (short i = 0; i < battlescreen.layout.length; i = (short)(i + 1))
        {
          if (battlescreen.layout[i][0] != slotIndex)
            continue;
          battlescreen.layout[i][1]++;
          found = true;
          break;
        }
        if (!found)
        {
          short[] slotEntry = { slotIndex, 1 };
          battlescreen.layout = RandomUtil.insertRow(battlescreen.layout, (short)battlescreen.layout.length, slotEntry);
        }
      }
    }
  }

  public final void applyLayoutRewards()
  {
    if (layout == null)
      return;
    // For 40 rolled money at a reward rate of 2, 80 is added before clamping to 0..maxMoney.
    int rewardAmount = layout[0][1] * Game.area.difficulty.getRewardRate();
    int result = PlayerData.money + rewardAmount;
    int resultCopy = result;
    int resultCopy2 = result;
    PlayerData.money = result;
    if (result > PlayerData.maxMoney)
      PlayerData.money = PlayerData.maxMoney;
    if (PlayerData.money < 0)
      PlayerData.money = 0;
    // Starts at 1 because row 0 is the money row, not an item.
    for (int i = 1; i < layout.length; i++)
      if (layout[i][1] > 0)
        PlayerData.getInstance().addItem(layout[i][0], layout[i][1]);
  }

  public static boolean tickTimers(int delta, int rate)
  {
    // A delta of zero counts as a backward step.
    if (delta > 0)
      Game.stepCounter++;
    else
      Game.stepCounter--;
    frameCounter2++;
    // Only the first three party members and first four units are advanced.
    switch (Game.party.length)
    {
    case 1:
      // Integer division: a delta smaller than rate steps by 0, and a rate of 0 throws.
      Game.party[0].step(delta / rate);
      break;
    case 2:
      Game.party[0].step(delta / rate);
      Game.party[1].step(delta / rate);
      break;
    case 3:
      Game.party[0].step(delta / rate);
      Game.party[1].step(delta / rate);
      Game.party[2].step(delta / rate);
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
    // Pinning at rate keeps this returning true on every later call until frameCounter2 is reset,
    // as reinitBattle does.
    if (frameCounter2 >= rate)
    {
      frameCounter2 = rate;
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
      // timeBase is read before the loop because the loop sets heroes[0].actionTime to zero; here
      // heroes in state 13 keep their time.
      timeBase = heroes[0].actionTime;
      for (short s = 0; s < heroes.length; s = (short)(s + 1))
        if (heroes[s].getState() != 13)
          heroes[s].actionTime -= timeBase;
      headerType = Game.party[heroIndex].type;
      bonusIndex = 0;
      battleMode = 0;
      itemCursor = 0;
      break;
    case 3:
      timeBase = heroes[0].actionTime;
      for (short i = 0; i < heroes.length; i = (short)(i + 1))
        heroes[i].actionTime -= timeBase;
      headerType = units[activeIndex].type;
      // Faster units wait less: speed 30 adds 70 to the next turn time.
      units[activeIndex].actionTime += 100 - units[activeIndex].getSpeed();
      // Reorders heroes after the rebase, so heroes[0] holds the lowest remaining time for the
      // next rebase.
      bringLowestToFront(heroes);
      delay = 12;
      animTimer = 12;
      animStep = 1;
      break;
    case 6:
      hitSprite.setAnimType((byte)0);
      break;
    case 10:
      moveMenu.setAnimType((byte)1);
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
        // Only state 59 also rebuilds attackMenus.
        if (menuState == 59)
          attackMenus[i] = new SpriteAnimator();
      }
      break;
    case 43:
      for (int i = 0; i < Game.party.length; i++)
        groupMenus[i] = new SpriteAnimator();
      break;
    case 46:
      bulletSprite.setAnimType((byte)4);
      break;
    case 14:
    case 29:
      timeBase = heroes[0].actionTime;
      for (short s = 0; s < heroes.length; s = (short)(s + 1))
        heroes[s].actionTime -= timeBase;
      headerType = Game.party[heroIndex].type;
      Game.party[heroIndex].actionTime += 100 - Game.party[heroIndex].getAgility();
      bringLowestToFront(heroes);
      animTimer = 12;
      delay = 12;
      animStep = 1;
      break;
    case 51:
    case 53:
      // Rebuilds all four entries of both arrays, whatever the party or unit count.
      for (int i = 0; i < groupMenus.length; i++)
      {
        groupMenus[i] = new SpriteAnimator();
        hitSprites[i] = new SpriteAnimator();
      }
    }
  }

  public static byte getMenuState() {
    return menuState;
  }

  private static Image windowImage = null;
  private static Image cursorImage = null;
  private static Image skillBadge = null;
  private static Image selectorImage = null;
  public static Image buffImage = null;
  private static Image shadowImage = null;
  public static Image effectImage = null;
  public static Image targetImage = null;
  public static Image selectImage = null;
  public static Image buttonImage3 = null;
  public static Image buttonImage1 = null;
  public static Image buttonImage2 = null;
  public static Image bannerImage = null;
  public static Unit[] units;
  private static byte menuState = 0;
  public static Actor[] heroes = null;
  private static SpriteAnimator moveMenu = new SpriteAnimator();
  private static SpriteAnimator bulletSprite = new SpriteAnimator();
  private static SpriteAnimator hitSprite = new SpriteAnimator();
  private static SpriteAnimator[] hitSprites = new SpriteAnimator[4];
  private static SpriteAnimator[] groupMenus = new SpriteAnimator[4];
  private static SpriteAnimator[] attackMenus = new SpriteAnimator[4];
  public static Image hpBarImage = null;
  public static Image mpBarImage = null;
  public static Image apBarImage = null;
  public static Image flashImage = null;
  private int[] columnX = { 32, 110, 188 };

  private byte bannerSlot = 0;

  private static Image arrowImage2 = null;

  public short[][] layout;

  public static int frameCounter2 = 0;

  public static int cellWidth = 116;

  public static int phase2 = 0;

  private short targetIndex = -1;

  private short actorIndex = -1;

  private static short heroIndex = -1;

  private static short activeIndex = -1;

  private int actionTimer2 = 0;

  private static int actionTimer = -1;

  private static int animTimer = 0;

  private static int delay = 12;

  public static int animStep = 0;

  private static int timeBase = 0;

  private boolean active = true;

  private static short lastMenuKey = 0;

  public static byte bonusIndex = 0;

  public static byte battleMode = 0;

  private static byte itemCursor = 0;

  public static int headerType = -1;

  private short anchorY = 0;

  public static short[][] skillTable = new short[15][22];

  public static short[][] skillData = new short[9][9];
  private static Image backgroundImage = null;

  private static Image buttonImage = null;

  private static Image catapultImage = null;

  private static Image backgroundImage2 = null;
}
