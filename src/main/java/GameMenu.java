/*
 * Runs the pause menu and the shop as one screen state machine keyed by the static mode byte.
 * updateInput and updateShop read BattleState key presses, move cursors, change party stats,
 * inventory and money through GameData and BattleState, and switch modes. paint, paintShop and
 * paintShopMenu then redraw the whole screen from the same fields. currentLabels and
 * currentEntries hold whatever list is open. loadItemsForTab, refreshCharacterStats,
 * loadCategoryItems, loadSellItems and the mode 4 confirm refill them, and every cursor and scroll
 * rule measures against their length. Popups grow over several frames through animatePopup after
 * resetAnimation, and every page draws images that loadImages fills, so it has to run before the
 * first paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pause menu and shop screens, driven by a byte mode. 99 is the top tab bar, 0 to 15 are its pages
 * and popups, and 30 to 36 are the shop. updateInput and paint serve the menu modes; updateShop
 * and paintShop serve the shop. Screen size, mode and scroll positions are static, so every
 * instance shares them.
 */
public final class GameMenu {
   /**
    * Screen size, wrap width and row spacing are static but assigned by every constructor call.
    * The newest instance's arguments therefore apply to all drawing, including the static helpers
    * paintBackground and paintDisabledSlots that use screenWidth and screenHeight.
    */
   private static int screenWidth;
   private static int screenHeight;
   private static int textWidth;
   private static int lineSpacing;
   public static Image cornerImage;
   private Image moneyImage;
   public static Image fontImage;
   public static int fontCharWidth;
   /**
    * fontImage is a vertical strip of 16 glyph rows, so loadImages sets the cell height to the
    * image height divided by 16 and the width to the full image width. Callers pick a row with n ×
    * fontCharHeight, such as row 12 above the list columns or row topTab for the page title.
    */
   public static int fontCharHeight;
   public static Image iconSheet;
   private Image iconSheetAlt;
   private Image healthBarImage;
   private Image starImage;
   public static Image tabFrame;
   private static Image statusTabIcon;
   private Image itemTabIcon;
   private Image spellTabIcon;
   private Image skillTabIcon;
   private Image bootsIcon;
   private static Image questTabIcon;
   public static Image saveTabIcon;
   private static Image equipTabIcon;
   private static Image iceIcon;
   private static Image fireIcon;
   private static Image thunderIcon;
   private static Image equipArrow;
   private static Image wearerArrow;
   private static Image dimOverlayImage;
   public static Image nameImage;
   static Image scrollBarImage;
   static Image scrollThumbImage;
   private Image arrowUpImage;
   private Image arrowDownImage;
   private Image arrowRightImage;
   private Image sellTotalImage;
   private Image buyTotalImage;
   private static Image digitImage;
   public static Image cursorImage;
   public static Image mapIcon;
   public static Image okIcon;
   public static Image backIcon;
   private static Image accessoryIcon;
   private static Image headgearIcon;
   private static Image clothesImage;
   public static Image titleImage;
   public static Image footerImage;
   public static Image avatarSheet;
   /**
    * Current screen state. In the shown code it changes only through setMode, which also clears
    * each party member's animation counters. Being static, one menu state is shared by every
    * instance.
    */
   private static byte mode;
   /**
    * Snapshots of the selected member's stats, taken by refreshCharacterStats. The equipment pages
    * draw these values instead of calling the getters on every frame, and the candidate preview
    * adds previewDeltas to them.
    */
   private int cachedAttack;
   private int cachedMagicAttack;
   private int cachedDefense;
   private int cachedMagicDefense;
   private int cachedEvasion;
   private int cachedSpeed;
   private int cachedAccuracy;
   /**
    * Text rows of the list on screen. Column [0] is the row name, and [1] and [2] are the two text
    * blocks shown in the side panels. Its length is the row count that every menu cursor, wrap and
    * scroll rule uses, so it must be reloaded whenever the underlying list changes.
    */
   public String[][] currentLabels;
   /**
    * Numbers parallel to currentLabels. In the menu lists, [0] indexes GameData.itemData and [1]
    * is the count drawn beside the name. In the shop, [0] is the unit price, [1] the quantity
    * being chosen and [2] the owned count. Sell rows also carry the item id in [3].
    */
   public short[][] currentEntries;
   private GameData gameData;
   /**
    * Top tab 0 to 6 while mode is 99. The shop's mode 30 reuses it as the option index 0 to 2, and
    * paintShopList treats topTab 0 as the buying side for its headers and total image.
    */
   public byte topTab;
   /**
    * Meaning depends on the mode. It is the item category in modes 1 and 7, and the party member
    * in modes 2, 3, 4 and 8 to 11. It is the quest row in mode 5, the record slot in modes 6, 12
    * and 13, and the shop category in modes 31 to 36.
    */
   public byte selectedIndex;
   /**
    * Row in the current list for modes 1, 3 and the shop lists. It is the equipment slot 0 to 5 in
    * modes 4, 8 and 9, and the element tab 0 to 2 in modes 10 and 11. In modes 12 and 13 it holds
    * the save (0) or load (1) choice.
    */
   public byte itemCursor;
   /**
    * Second-level cursor. It is the target member in mode 7, the candidate equipment row in modes
    * 8 and 9, and the spell row in modes 10 and 11. In modes 13, 33 and 36 it is the yes (0) or no
    * (1) answer.
    */
   public byte detailCursor;
   /**
    * Member who receives a single-target spell in mode 11. Each confirm press in mode 10 resets it
    * to 0, so every spell starts targeting the first member.
    */
   private byte targetCursor;
   private short visibleRowCount;
   /**
    * The window position is shared by every list: items, candidates, spells, skills, records and
    * the shop. Most transitions into a list therefore reset scrollOffset and cursorRow to 0 before
    * the list is drawn. Otherwise a window left from a longer list could index past a shorter one.
    */
   public static short scrollOffset;
   public static short cursorRow;
   /**
    * Window start and cursor row for the six-slot equipment list. They are kept apart from
    * scrollOffset so the slot position survives while modes 8 and 9 scroll the candidate list with
    * the shared pair. Leaving mode 4 with key 18, or equipping in mode 9, resets both.
    */
   private static short slotScroll;
   private static short slotCursorRow;
   private String[] equipSlotNames;
   private Image[] slotImages;
   private int visibleSlotRows;
   /**
    * Stat changes returned by GameData.previewEquip for the highlighted candidate. Mode 8
    * recomputes it whenever detailCursor moves and the list has rows. paintEquipChoice reads
    * indices 1 to 7 and adds each to the matching cached stat.
    */
   private short[] previewDeltas;
   /**
    * Scratch value holding the tens digit of an item id. Bit n of that digit lets party role n use
    * the item, and the digit is recomputed from itemData just before each check.
    */
   private short usableMask;
   /**
    * Effect code read from column 2 of itemData when an item is confirmed in mode 1. Mode 7
    * applies it to a member, and mode 15 chooses its popup message from it.
    */
   private short selectedEffect;
   private String selectedName;
   private String[] itemCategories;
   private String[] spellElements;
   /**
    * Window heights: two rows for the spell list and four for the skill list, both set in the
    * static block and compared against the filtered spell count or the member's skills length.
    */
   private static int maxSpellRows;
   private static int maxSkillRows;
   private String[][][] questData;
   /**
    * Built by buildQuestList with one row per listed quest: the questData chain index, the
    * progress value and the step row whose text is shown. It is null until the quest tab is first
    * reached in mode 99, so tab 5 cannot be drawn before that.
    */
   private short[][] questIndex;
   public Thread worker;
   /**
    * Number of record slots, five from the static block. The record page shows two at a time, so
    * the window start runs from 0 to recordSlots - 2 and the thumb pins at the last value.
    */
   public static int recordSlots;
   private int blinkTick;
   /**
    * Frames per half cycle of every blinking cursor. With 2, isBlinkOn is true for frames 0 and 1,
    * false for 2 and 3, and so on, so each cursor shifts one pixel every two frames.
    */
   public static int blinkPeriod;
   /**
    * Rows visible in the shop lists, four from the static block. The shop wrap and scroll code
    * uses it the way the menu lists use visibleRowCount.
    */
   static short pageSize;
   private String[] mainMenuLabels;
   private String[] confirmLabels;
   public static short[][] shopTableA;
   public static short[][] shopTableB;
   public static short[][] shopTableC;
   public static short[][] shopTableD;
   /**
    * Item ids per shop category, indexed by selectedIndex and then row. It starts null, so it has
    * to be filled before loadCategoryItems, the buy confirm or applyPurchase read it.
    */
   public static short[][] categoryItems;
   /**
    * Half-width, half-height and growth factor of the popup box. resetAnimation sets them to 0, 0
    * and 1, and each animatePopup call grows them until the box reaches its full size.
    */
   private int animWidth;
   private int animHeight;
   private int animScale;

   /**
    * Sets the per-instance cursors and text tables, then overwrites the shared static screen size,
    * wrap width and row spacing with the arguments.
    */
   public GameMenu(int width, int height, int wrapWidth, int rowSpacing) {
      this.currentLabels = null;
      this.gameData = GameData.getInstance();
      this.topTab = 0;
      this.selectedIndex = 0;
      this.itemCursor = 0;
      this.detailCursor = 0;
      this.targetCursor = 0;
      // Item and equipment lists show two rows at once, and the equipment slot list shows three
      // (visibleSlotRows).
      this.visibleRowCount = 2;
      this.equipSlotNames = new String[]{"武器", "盔甲", "头饰", "护足", "饰品1", "饰品2"};
      this.slotImages = new Image[6];
      this.visibleSlotRows = 3;
      this.usableMask = 0;
      this.selectedEffect = 0;
      this.selectedName = null;
      this.itemCategories = new String[]{"恢复道具", "攻击道具", "其他道具"};
      this.spellElements = new String[]{"炎属性仙术", "雷属性仙术", "冰属性仙术"};
      // Quest chains, each a list of steps given as {progress number as text, title, description}.
      // Within a chain the numbers rise, which lets buildQuestList find the step for a progress
      // value by scanning for the first larger number. Chain 3 has no steps.
      this.questData = new String[][][]{{{"1", "下山打酒", "去玉州西部的酒馆打酒。"}, {"4", "返回昆仑", "打完了酒，穿过青云崂回昆仑山上去吧。"}, {"6", "拜访酒鬼", "酒鬼住在昆仑西山的西北方，把酒送去好了。"}, {"8", "看热闹", "掌门在前山大殿集合门众，出了什么事呢？"}, {"9", "又见桃子妖", "跟去看看桃子妖怪跑上山做什么。"}, {"13", "气死我了", "这倒霉温雅，待我捉你来还上一拳！"}, {"14", "上了贼船", "唉，这姑娘要下山找常长老，我还得陪着！"}, {"15", "返回玉州", "遇到了个迷路的姑娘，正好带她回玉州。"}, {"16", "好色的妖怪", "敢调戏二位姑娘？虎皮精你会比我更惨。"}, {"17", "返回玉州", "遇到了个迷路的姑娘，正好带她回玉州。"}, {"18", "寻找长老", "经过废矿口穿过废矿，应该能找到常长老。"}, {"20", "事出突然 ", "常长老他们怎么了？快过去看看！"}, {"23", "越来越糟", "事情越来越奇怪了，唉，先回家报个平安吧。"}, {"24", "越来越糟", "大小姐就是脾气大，唉，先回家报个平安吧。"}, {"27", "夜探藏经阁", "藏经阁就在前山的东北角，去找找线索。"}, {"29", "夜探藏经阁", "一层没什么有用的线索啊，上楼瞧瞧去。"}, {"33", "夜探藏经阁", "明天就要下山拯救昆仑了，快回家洗洗睡吧！"}, {"36", "前往妖界", "穿过废矿前往妖界，一定要破坏妖王的仪式！"}, {"37", "前往妖界", "穿过废矿前往妖界，一定要破坏妖王的仪式！"}}, {{"2", "小虎的包裹", "把王大爷的包裹带给昆仑山上的小虎。"}}, {{"2", "喜顺的妈妈", "在青云崂帮喜顺找她的妈妈。"}, {"3", "玄天异果", "帮吴氏找一枚玄天异果用来治喜顺的病。"}}, new String[0][], {{"1", "奇怪女子", "昆仑西山的一间房子里有个奇怪女子啊！"}, {"2", "奇怪女子", "又遇到了那个奇怪的女子，不会是贼吧？"}}};
      this.questIndex = null;
      this.worker = null;
      this.blinkTick = 0;
      this.mainMenuLabels = new String[]{"购买物品", "卖出物品", "退   出"};
      this.confirmLabels = new String[]{"购买物品", "卖出物品", "是", "否"};
      this.animWidth = 0;
      this.animHeight = 0;
      this.animScale = 1;
      screenWidth = width;
      screenHeight = height;
      textWidth = wrapWidth;
      lineSpacing = rowSpacing;
   }

   /**
    * Loads each image only while its field is still null, so repeated calls do nothing once
    * everything is loaded. The whole sequence sits in one try block, so a RuntimeException from
    * ImageLoader stops the remaining loads and is only printed. A later call retries whatever is
    * still null.
    */
   public final void loadImages() {
      try {
         if(sellTotalImage == null) {
            sellTotalImage = ImageLoader.load("/ui.pkg", "+_1.mpng");
         }

         if(buyTotalImage == null) {
            buyTotalImage = ImageLoader.load("/ui.pkg", "__1.mpng");
         }

         if(cornerImage == null) {
            cornerImage = ImageLoader.load("/ui.pkg", "jiao_1.mpng");
         }

         if(moneyImage == null) {
            moneyImage = ImageLoader.load("/ui.pkg", "money_1.mpng");
         }

         if(fontImage == null) {
            fontImage = ImageLoader.load("/ui.pkg", "wenzi_1_1.mpng");
            fontCharWidth = fontImage.getWidth();
            fontCharHeight = fontImage.getHeight() / 16;
         }

         if(iconSheet == null) {
            iconSheet = ImageLoader.load("/ui.pkg", "wenzi_3_1.mpng");
         }

         if(this.iconSheetAlt == null) {
            this.iconSheetAlt = ImageLoader.load("/ui.pkg", "wenzi_3b_1.mpng");
         }

         if(this.healthBarImage == null) {
            this.healthBarImage = ImageLoader.load("/ui.pkg", "xuetiao_1.mpng");
         }

         if(this.starImage == null) {
            this.starImage = ImageLoader.load("/ui.pkg", "xing_1.mpng");
         }

         if(tabFrame == null) {
            tabFrame = ImageLoader.load("/ui.pkg", "ui001_1.mpng");
         }

         if(statusTabIcon == null) {
            statusTabIcon = ImageLoader.load("/ui.pkg", "ui001_1_1.mpng");
         }

         if(this.itemTabIcon == null) {
            this.itemTabIcon = ImageLoader.load("/ui.pkg", "ui001_2_1.mpng");
         }

         if(this.spellTabIcon == null) {
            this.spellTabIcon = ImageLoader.load("/ui.pkg", "ui001_3_1.mpng");
         }

         if(this.skillTabIcon == null) {
            this.skillTabIcon = ImageLoader.load("/ui.pkg", "ui001_4_1.mpng");
         }

         if(this.bootsIcon == null) {
            this.bootsIcon = ImageLoader.load("/ui.pkg", "ui001_5_1.mpng");
         }

         if(questTabIcon == null) {
            questTabIcon = ImageLoader.load("/ui.pkg", "ui001_6_1.mpng");
         }

         if(saveTabIcon == null) {
            saveTabIcon = ImageLoader.load("/ui.pkg", "ui001_7_1.mpng");
         }

         if(equipTabIcon == null) {
            equipTabIcon = ImageLoader.load("/ui.pkg", "ui001_8_1.mpng");
         }

         if(iceIcon == null) {
            iceIcon = ImageLoader.load("/ui.pkg", "properties-bing_1.mpng");
         }

         if(fireIcon == null) {
            fireIcon = ImageLoader.load("/ui.pkg", "properties-huo_1.mpng");
         }

         if(thunderIcon == null) {
            thunderIcon = ImageLoader.load("/ui.pkg", "properties-lei_1.mpng");
         }

         if(equipArrow == null) {
            equipArrow = ImageLoader.load("/ui.pkg", "zhuangbei_jiandou_1.mpng");
         }

         if(wearerArrow == null) {
            wearerArrow = ImageLoader.load("/ui.pkg", "zhuangbei_jiandou2_1.mpng");
         }

         if(dimOverlayImage == null) {
            dimOverlayImage = ImageLoader.load("/ui.pkg", "bantou_1.mpng");
         }

         if(nameImage == null) {
            nameImage = ImageLoader.load("/ui.pkg", "mingzi_1.mpng");
         }

         if(scrollBarImage == null) {
            scrollBarImage = ImageLoader.load("/ui.pkg", "ui005_1.mpng");
         }

         if(scrollThumbImage == null) {
            scrollThumbImage = ImageLoader.load("/ui.pkg", "ui006_1.mpng");
         }

         if(this.arrowUpImage == null) {
            this.arrowUpImage = ImageLoader.load("/ui.pkg", "ui009-jiatou1_1.mpng");
         }

         if(this.arrowDownImage == null) {
            this.arrowDownImage = ImageLoader.load("/ui.pkg", "ui009-jiatou2_1.mpng");
         }

         if(this.arrowRightImage == null) {
            this.arrowRightImage = ImageLoader.load("/ui.pkg", "ui009-jiatou3_1.mpng");
         }

         if(digitImage == null) {
            digitImage = ImageLoader.load("/ui.pkg", "digital_1.mpng");
         }

         if(cursorImage == null) {
            cursorImage = ImageLoader.load("/ui.pkg", "hand_1.mpng");
         }

         if(mapIcon == null) {
            mapIcon = ImageLoader.load("/ui.pkg", "map_06_1.mpng");
         }

         if(okIcon == null) {
            okIcon = ImageLoader.load("/ui.pkg", "duihao_1.mpng");
         }

         if(backIcon == null) {
            backIcon = ImageLoader.load("/ui.pkg", "fanhui_1.mpng");
         }

         if(accessoryIcon == null) {
            accessoryIcon = ImageLoader.load("/ui.pkg", "ui001_shipin_1.mpng");
         }

         if(headgearIcon == null) {
            headgearIcon = ImageLoader.load("/ui.pkg", "ui_toubu_1.mpng");
         }

         if(clothesImage == null) {
            clothesImage = ImageLoader.load("/ui.pkg", "ui001_yifu_1.mpng");
         }
      } catch (RuntimeException ex) {
         ex.printStackTrace();
      }

   }

   // Switches the menu state and resets the party members' animation counters.
   public static void setMode(byte newMode) {
      mode = newMode;

      for(short member = 0; member < BattleState.party.length; ++member) {
         BattleState.party[member].animFrame = 0;
         BattleState.party[member].animTimer = 0;
      }

   }

   /**
    * Handles one frame of keys for the current menu mode. Each case tests several key pairs in
    * sequence, so one frame can act on more than one. Branches that switch mode usually return at
    * once, so the rest of the case does not run against the new state. Key 18 steps back a level
    * or closes the menu.
    */
   public final void updateInput() {
      switch(mode) {
      // Mode 0 is the initial value from the static block. It draws the character panels, and key
      // 18 moves on to the tab bar.
      case 0:
         if(BattleState.isKeyPressed(18)) {
            setMode((byte)99);
            return;
         }
         break;
      case 1:
         // Keys 10/4 and 12/6 cycle the three item categories with wrap-around. Each change resets
         // the row cursor and window and reloads currentLabels and currentEntries, because the new
         // category's list may be shorter.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 2;
            }

            this.itemCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            this.loadItemsForTab();
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.selectedIndex;
            if(this.selectedIndex > 2) {
               this.selectedIndex = 0;
            }

            this.itemCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            this.loadItemsForTab();
         }

         // itemCursor is the absolute row, scrollOffset is the first visible row and cursorRow is
         // the cursor's row inside the window. With more rows than visibleRowCount, itemCursor
         // always equals scrollOffset + cursorRow.
         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.itemCursor;
            if(this.itemCursor < 0) {
               // Wrapping up from row 0 jumps to the last row with the window at the end. With 5
               // rows and 2 visible, the cursor becomes 4, cursorRow 1 and scrollOffset 3.
               this.itemCursor = (byte)(this.currentLabels.length - 1);
               if(this.currentLabels.length <= this.visibleRowCount) {
                  cursorRow = (short)(this.currentLabels.length - 1);
                  scrollOffset = 0;
               } else {
                  cursorRow = (short)(this.visibleRowCount - 1);
                  scrollOffset = (short)(this.currentLabels.length - this.visibleRowCount);
               }

               return;
            }

            // Inside the window a step up only lowers cursorRow. At the window's top row the
            // window scrolls instead: with cursor 3 at cursorRow 0 and scrollOffset 3, the cursor
            // becomes 2 and scrollOffset 2.
            --cursorRow;
            if(cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.itemCursor;
            // Passing the last row wraps to row 0 and resets the window, then returns so the
            // row-step code below does not move it again.
            if(this.itemCursor >= this.currentLabels.length) {
               this.itemCursor = 0;
               scrollOffset = 0;
               cursorRow = 0;
               return;
            }

            ++cursorRow;
            // With five rows and two visible, moving from row 1 (cursorRow 1, offset 0) to row 2
            // pushes cursorRow to 2. It is clamped back to 1 while scrollOffset rises to 1,
            // keeping itemCursor equal to scrollOffset plus cursorRow.
            if(this.currentLabels.length <= this.visibleRowCount) {
               if(cursorRow >= this.currentLabels.length) {
                  cursorRow = (short)(this.currentLabels.length - 1);
               }
            } else if(cursorRow >= this.visibleRowCount) {
               cursorRow = (short)(this.visibleRowCount - 1);
               ++scrollOffset;
               if(scrollOffset >= this.currentLabels.length - this.visibleRowCount) {
                  scrollOffset = (short)(this.currentLabels.length - this.visibleRowCount);
               }
            }
         }

         // Confirm does nothing in category 1. Elsewhere the row's itemData index in
         // currentEntries[row][0] yields the effect code from column 2. Only effects 1, 2, 33 or
         // 80 and above open the target picker in mode 7, and any other effect leaves the list as
         // it is.
         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.detailCursor = 0;
            if(this.selectedIndex == 1) {
               return;
            }

            if(this.currentLabels.length > 0) {
               this.selectedEffect = this.gameData.itemData[this.currentEntries[this.itemCursor][0]][2];
               if(this.selectedEffect == 1 || this.selectedEffect == 2 || this.selectedEffect == 33 || this.selectedEffect >= 80) {
                  setMode((byte)7);
               }
            }
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)99);
            return;
         }
         break;
      case 2:
         // Chooses whose spells to browse. selectedIndex wraps over the party size, and confirm
         // enters mode 10 only when the member has at least one spell in some element group, so an
         // empty list is never opened.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            this.itemCursor = 0;
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = (byte)(BattleState.party.length - 1);
            }
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            this.itemCursor = 0;
            ++this.selectedIndex;
            if(this.selectedIndex > BattleState.party.length - 1) {
               this.selectedIndex = 0;
            }
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.itemCursor = 0;
            this.detailCursor = 0;
            if(this.filterSpellsByElement((byte)0).length > 0 || this.filterSpellsByElement((byte)1).length > 0 || this.filterSpellsByElement((byte)2).length > 0) {
               setMode((byte)10);
            }
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)99);
            return;
         }
         break;
      case 3:
         // Skill list with the same window rule as the item list, using the member's skills array
         // and maxSkillRows. Switching member resets the window, because the new member's list may
         // be shorter.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            this.itemCursor = 0;
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = (byte)(BattleState.party.length - 1);
            }

            scrollOffset = 0;
            cursorRow = 0;
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            this.itemCursor = 0;
            ++this.selectedIndex;
            if(this.selectedIndex > BattleState.party.length - 1) {
               this.selectedIndex = 0;
            }

            scrollOffset = 0;
            cursorRow = 0;
         }

         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.itemCursor;
            if(this.itemCursor < 0) {
               this.itemCursor = (byte)(BattleState.party[this.selectedIndex].skills.length - 1);
               if(BattleState.party[this.selectedIndex].skills.length <= maxSkillRows) {
                  cursorRow = (short)(BattleState.party[this.selectedIndex].skills.length - 1);
                  scrollOffset = 0;
               } else {
                  cursorRow = (short)(maxSkillRows - 1);
                  scrollOffset = (short)(BattleState.party[this.selectedIndex].skills.length - maxSkillRows);
               }

               return;
            }

            --cursorRow;
            if(cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.itemCursor;
            if(this.itemCursor > BattleState.party[this.selectedIndex].skills.length - 1) {
               this.itemCursor = 0;
               scrollOffset = 0;
               cursorRow = 0;
               return;
            }

            ++cursorRow;
            if(BattleState.party[this.selectedIndex].skills.length <= maxSkillRows) {
               if(cursorRow >= BattleState.party[this.selectedIndex].skills.length) {
                  cursorRow = (short)(BattleState.party[this.selectedIndex].skills.length - 1);
               }
            } else if(cursorRow >= maxSkillRows) {
               cursorRow = (short)(maxSkillRows - 1);
               ++scrollOffset;
               if(scrollOffset >= BattleState.party[this.selectedIndex].skills.length - maxSkillRows) {
                  scrollOffset = (short)(BattleState.party[this.selectedIndex].skills.length - maxSkillRows);
               }
            }
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)99);
            return;
         }
         break;
      case 4:
         // Equipment slot page. Changing member re-snapshots the cached stats and reloads the
         // equipped labels the page reads. itemCursor walks the six slots, while slotScroll and
         // slotCursorRow keep the three-row window.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = (byte)(BattleState.party.length - 1);
            }

            this.refreshCharacterStats();
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.selectedIndex;
            if(this.selectedIndex > BattleState.party.length - 1) {
               this.selectedIndex = 0;
            }

            this.refreshCharacterStats();
         }

         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.itemCursor;
            if(this.itemCursor < 0) {
               // There are six equipment slots, shown three at a time in the visibleSlotRows
               // window.
               this.itemCursor = 5;
               if(6 <= maxSpellRows) {
                  slotCursorRow = 5;
                  slotScroll = 0;
               } else {
                  slotCursorRow = (short)(this.visibleSlotRows - 1);
                  slotScroll = (short)(6 - this.visibleSlotRows);
               }

               return;
            }

            --slotCursorRow;
            if(slotCursorRow < 0) {
               slotCursorRow = 0;
               --slotScroll;
               if(slotScroll < 0) {
                  slotScroll = 0;
               }
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.itemCursor;
            if(this.itemCursor > 5) {
               this.itemCursor = 0;
               slotScroll = 0;
               slotCursorRow = 0;
               return;
            }

            // With three rows visible, moving from slot 2 to slot 3 clamps slotCursorRow at 2 and
            // raises slotScroll to 1. slotScroll never passes 6 - 3 = 3.
            ++slotCursorRow;
            if(6 <= this.visibleSlotRows) {
               if(slotCursorRow >= 6) {
                  slotCursorRow = 5;
               }
            } else if(slotCursorRow >= this.visibleSlotRows) {
               slotCursorRow = (short)(this.visibleSlotRows - 1);
               ++slotScroll;
               if(slotScroll >= 6 - this.visibleSlotRows) {
                  slotScroll = (short)(6 - this.visibleSlotRows);
               }
            }
         }

         // Confirm loads the inventory list for the slot: weapons, armor, headgear or boots, with
         // accessories for both slots 4 and 5. The slot index itemCursor is passed on to
         // previewEquip and later to equip, and currentLabels is overwritten, replacing the
         // equipped table.
         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.detailCursor = 0;
            switch(this.itemCursor) {
            case 0:
               this.currentLabels = this.gameData.getLabels(this.gameData.weapons);
               this.currentEntries = this.gameData.weapons;
               break;
            case 1:
               this.currentLabels = this.gameData.getLabels(this.gameData.armors);
               this.currentEntries = this.gameData.armors;
               break;
            case 2:
               this.currentLabels = this.gameData.getLabels(this.gameData.headgear);
               this.currentEntries = this.gameData.headgear;
               break;
            case 3:
               this.currentLabels = this.gameData.getLabels(this.gameData.boots);
               this.currentEntries = this.gameData.boots;
               break;
            case 4:
               this.currentLabels = this.gameData.getLabels(this.gameData.accessories);
               this.currentEntries = this.gameData.accessories;
               break;
            case 5:
               this.currentLabels = this.gameData.getLabels(this.gameData.accessories);
               this.currentEntries = this.gameData.accessories;
            }

            if(this.currentLabels.length > 0) {
               // The preview is computed only when the list has rows. paintEquipChoice also draws
               // it only when there are rows.
               this.previewDeltas = this.gameData.previewEquip(this.currentEntries, this.detailCursor, (byte)BattleState.party[this.selectedIndex].typeId, this.itemCursor);
            }

            setMode((byte)8);
         }

         if(BattleState.isKeyPressed(18)) {
            slotScroll = 0;
            slotCursorRow = 0;
            setMode((byte)99);
            return;
         }
         break;
      case 5:
         // Moves through quest rows with wrap-around. There is no window, so paint places the
         // cursor at 59 + 25 × row.
         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = (byte)(this.questIndex.length - 1);
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.selectedIndex;
            if(this.selectedIndex >= this.questIndex.length) {
               this.selectedIndex = 0;
            }
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)99);
            return;
         }
         break;
      case 6:
         // Walks the record slots with the two-row window. Wrapping from the first slot lands on
         // the last one with cursorRow 1 and scrollOffset recordSlots - 2, which is 3 with five
         // slots.
         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
               this.selectedIndex = (byte)(recordSlots - 1);
               cursorRow = 1;
               scrollOffset = (short)(recordSlots - 2);
               return;
            }

            --cursorRow;
            if(cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.selectedIndex;
            if(this.selectedIndex >= recordSlots) {
               this.selectedIndex = 0;
               cursorRow = 0;
               scrollOffset = 0;
               return;
            }

            ++cursorRow;
            // Two slots fit on screen, so cursorRow stays 0 or 1.
            if(cursorRow >= 2) {
               cursorRow = 1;
               ++scrollOffset;
               if(scrollOffset >= recordSlots - 2) {
                  scrollOffset = (short)(recordSlots - 2);
               }
            }
         }

         // Confirm opens the save-or-load popup in mode 12. The popup animation restarts so the
         // box grows again from closed.
         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.itemCursor = 0;
            this.resetAnimation();
            setMode((byte)12);
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)99);
            return;
         }
         break;
      case 7:
         // Chooses the member who receives the item. detailCursor wraps over the party with keys
         // 10/4 and 12/6, and selectedIndex still holds the category drawn behind the popup.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.detailCursor;
            if(this.detailCursor < 0) {
               this.detailCursor = (byte)(BattleState.party.length - 1);
            }
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.detailCursor;
            if(this.detailCursor > BattleState.party.length - 1) {
               this.detailCursor = 0;
            }
         }

         // On confirm, a refused role check returns before any change, so the item is neither
         // applied nor removed. The player can pick another member.
         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            if(this.selectedEffect == 80 && BattleState.party[this.detailCursor].typeId == 0) {
               return;
            }

            if(this.selectedEffect == 81 && BattleState.party[this.detailCursor].typeId == 1) {
               return;
            }

            if(this.selectedEffect == 82 && BattleState.party[this.detailCursor].typeId == 2) {
               return;
            }

            short itemId;
            // Item ids 6301 and 6302 take the else branch, which applies effects 1, 2 or 33 to
            // every member instead of detailCursor. Other effect codes do nothing for those two
            // ids.
            if((itemId = this.gameData.itemData[this.currentEntries[this.itemCursor][0]][0]) != 6301 && itemId != 6302) {
               switch(this.selectedEffect) {
               case 1:
                  // HP gain is the absolute value of itemData column 3 times
                  // effectScale[1][difficulty]. A column value of 50 with a scale of 2 adds 100,
                  // and setHp then receives the raised value.
                  BattleState.party[this.detailCursor].hp += Math.abs(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][3]) * GameData.effectScale[1][GameData.difficulty];
                  BattleState.party[this.detailCursor].setHp(BattleState.party[this.detailCursor].hp);
                  break;
               case 2:
                  BattleState.party[this.detailCursor].mp += Math.abs(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][3]) * GameData.effectScale[2][GameData.difficulty];
                  BattleState.party[this.detailCursor].setMp(BattleState.party[this.detailCursor].mp);
                  break;
               case 33:
                  BattleState.party[this.detailCursor].hp += Math.abs(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][3]) * GameData.effectScale[1][GameData.difficulty];
                  BattleState.party[this.detailCursor].setHp(BattleState.party[this.detailCursor].hp);
                  BattleState.party[this.detailCursor].mp += Math.abs(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][3]) * GameData.effectScale[2][GameData.difficulty];
                  BattleState.party[this.detailCursor].setMp(BattleState.party[this.detailCursor].mp);
                  break;
               case 80:
                  // Above, effect 80 is refused for role 0, 81 for role 1 and 82 for role 2.
                  BattleState.party[this.detailCursor].learnSpell((short)3100);
                  break;
               case 81:
                  BattleState.party[this.detailCursor].learnSpell((short)3000);
                  break;
               case 82:
                  BattleState.party[this.detailCursor].learnSpell((short)3210);
                  break;
               case 83:
                  // Effects 83 to 93 each add 1 to one column of GameData.heroStats for the
                  // member's role, so the gain is stored per role (typeId) rather than on the
                  // party entry.
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][8];
                  break;
               case 84:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][12];
                  break;
               case 85:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][10];
                  break;
               case 86:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][4];
                  break;
               case 87:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][2];
                  break;
               case 89:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][5];
                  break;
               case 90:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][6];
                  break;
               case 91:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][13];
                  break;
               case 92:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][15];
                  break;
               case 93:
                  ++GameData.heroStats[BattleState.party[this.detailCursor].typeId][14];
                  break;
               case 94:
                  // Effect 94 raises the member's bonus points by one through the getter and
                  // setter pair.
                  BattleState.party[this.detailCursor].setBonusPoints((short)(BattleState.party[this.detailCursor].getBonusPoints() + 1));
                  break;
               case 99:
                  BattleState.canvas.store.setToolFlag(itemId);
               }
            } else {
               for(int member = 0; member < BattleState.party.length; ++member) {
                  switch(this.selectedEffect) {
                  case 1:
                     BattleState.party[member].hp += Math.abs(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][3]) * GameData.effectScale[1][GameData.difficulty];
                     BattleState.party[member].setHp(BattleState.party[member].hp);
                     break;
                  case 2:
                     BattleState.party[member].mp += Math.abs(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][3]) * GameData.effectScale[2][GameData.difficulty];
                     BattleState.party[member].setMp(BattleState.party[member].mp);
                     break;
                  case 33:
                     BattleState.party[member].hp += Math.abs(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][3]) * GameData.effectScale[1][GameData.difficulty];
                     BattleState.party[member].setHp(BattleState.party[member].hp);
                     BattleState.party[member].mp += Math.abs(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][3]) * GameData.effectScale[2][GameData.difficulty];
                     BattleState.party[member].setMp(BattleState.party[member].mp);
                  }
               }
            }

            // Items equal to ShopScreen.encounterOffItem or encounterOnItem stay in the inventory.
            // Every other item loses one copy, removed by its id from itemData column 0.
            if(itemId != ShopScreen.encounterOffItem && itemId != ShopScreen.encounterOnItem) {
               this.gameData.removeItem(this.gameData.itemData[this.currentEntries[this.itemCursor][0]][0], (short)1);
            }

            // Counts changed, so the category list is reloaded. The cursors go back to the top so
            // they stay within the reloaded rows.
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            this.loadItemsForTab();
            setMode((byte)1);
            // Skill-granting effects 80 to 82 override the mode 1 just set and show mode 15's
            // message popup. Any key in mode 15 returns to mode 1.
            if(this.selectedEffect == 80 || this.selectedEffect == 81 || this.selectedEffect == 82) {
               this.resetAnimation();
               setMode((byte)15);
            }
         }

         if(BattleState.isKeyPressed(18)) {
            this.detailCursor = 0;
            this.loadItemsForTab();
            setMode((byte)1);
            return;
         }
         break;
      case 8:
         // Candidate equipment list for slot itemCursor, windowed like the item list but driven by
         // detailCursor. Each move recomputes previewDeltas only when the list has rows, since an
         // empty list has no entry to preview.
         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.detailCursor;
            if(this.detailCursor < 0) {
               this.detailCursor = (byte)(this.currentLabels.length - 1);
               if(this.currentLabels.length <= this.visibleRowCount) {
                  cursorRow = (short)(this.currentLabels.length - 1);
                  scrollOffset = 0;
               } else {
                  cursorRow = (short)(this.visibleRowCount - 1);
                  scrollOffset = (short)(this.currentLabels.length - this.visibleRowCount);
               }

               if(this.currentLabels.length > 0) {
                  this.previewDeltas = this.gameData.previewEquip(this.currentEntries, this.detailCursor, (byte)BattleState.party[this.selectedIndex].typeId, this.itemCursor);
               }
               return;
            }

            --cursorRow;
            if(cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }

            if(this.currentLabels.length > 0) {
               this.previewDeltas = this.gameData.previewEquip(this.currentEntries, this.detailCursor, (byte)BattleState.party[this.selectedIndex].typeId, this.itemCursor);
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.detailCursor;
            if(this.detailCursor >= this.currentLabels.length) {
               this.detailCursor = 0;
               cursorRow = 0;
               scrollOffset = 0;
               if(this.currentLabels.length > 0) {
                  this.previewDeltas = this.gameData.previewEquip(this.currentEntries, this.detailCursor, (byte)BattleState.party[this.selectedIndex].typeId, this.itemCursor);
               }
               return;
            }

            ++cursorRow;
            if(this.currentLabels.length <= this.visibleRowCount) {
               if(cursorRow >= this.currentLabels.length) {
                  cursorRow = (short)(this.currentLabels.length - 1);
               }
            } else if(cursorRow >= this.visibleRowCount) {
               cursorRow = (short)(this.visibleRowCount - 1);
               ++scrollOffset;
               if(scrollOffset >= this.currentLabels.length - this.visibleRowCount) {
                  scrollOffset = (short)(this.currentLabels.length - this.visibleRowCount);
               }
            }

            if(this.currentLabels.length > 0) {
               this.previewDeltas = this.gameData.previewEquip(this.currentEntries, this.detailCursor, (byte)BattleState.party[this.selectedIndex].typeId, this.itemCursor);
            }
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            if(this.currentLabels.length == 0) {
               return;
            }

            // Confirm is refused unless the member's role bit is set in the tens digit of the item
            // id. For id 4160 the digit is 6, binary 110, so roles 1 and 2 may equip it and role 0
            // may not.
            this.usableMask = (short)(this.gameData.itemData[this.currentEntries[this.detailCursor][0]][0] / 10 % 10);
            if((this.usableMask >> BattleState.party[this.selectedIndex].typeId & 1) == 0) {
               return;
            }

            this.resetAnimation();
            setMode((byte)9);
         }

         if(BattleState.isKeyPressed(18)) {
            // Going back re-snapshots stats and restores currentLabels to the equipped table that
            // mode 4 draws, replacing the candidate list.
            this.refreshCharacterStats();
            setMode((byte)4);
            return;
         }
         break;
      case 9:
         // Equip confirmation. Confirm calls GameData.equip with the same list, row, role and slot
         // the preview used, then resets the candidate and slot windows and re-snapshots stats
         // before returning to the slot page.
         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.gameData.equip(this.currentEntries, this.detailCursor, (byte)BattleState.party[this.selectedIndex].typeId, this.itemCursor);
            this.detailCursor = 0;
            this.itemCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            this.refreshCharacterStats();
            slotScroll = 0;
            slotCursorRow = 0;
            setMode((byte)4);
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)8);
            return;
         }
         break;
      case 10:
         // Spell list for member selectedIndex, with itemCursor as the element tab and
         // detailCursor as the spell row. filterSpellsByElement is rebuilt on every use, so the
         // list matches the member's current spells.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            this.detailCursor = 0;
            --this.itemCursor;
            if(this.itemCursor < 0) {
               this.itemCursor = 2;
            }

            scrollOffset = 0;
            cursorRow = 0;
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            this.detailCursor = 0;
            ++this.itemCursor;
            if(this.itemCursor > 2) {
               this.itemCursor = 0;
            }

            scrollOffset = 0;
            cursorRow = 0;
         }

         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.detailCursor;
            if(this.detailCursor < 0) {
               this.detailCursor = (byte)(this.filterSpellsByElement(this.itemCursor).length - 1);
               if(this.filterSpellsByElement(this.itemCursor).length > maxSpellRows) {
                  cursorRow = (short)(maxSpellRows - 1);
                  scrollOffset = (short)(this.filterSpellsByElement(this.itemCursor).length - maxSpellRows);
                  return;
               } else {
                  cursorRow = (short)(this.filterSpellsByElement(this.itemCursor).length - 1);
                  scrollOffset = 0;
               }
            }

            --cursorRow;
            if(cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.detailCursor;
            if(this.detailCursor >= this.filterSpellsByElement(this.itemCursor).length) {
               this.detailCursor = 0;
               scrollOffset = 0;
               cursorRow = 0;
               return;
            }

            ++cursorRow;
            if(this.filterSpellsByElement(this.itemCursor).length <= maxSpellRows) {
               if(cursorRow >= this.filterSpellsByElement(this.itemCursor).length) {
                  cursorRow = (short)(this.filterSpellsByElement(this.itemCursor).length - 1);
               }
            } else if(cursorRow >= maxSpellRows) {
               cursorRow = (short)(maxSpellRows - 1);
               ++scrollOffset;
               if(scrollOffset >= this.filterSpellsByElement(this.itemCursor).length - maxSpellRows) {
                  scrollOffset = (short)(this.filterSpellsByElement(this.itemCursor).length - maxSpellRows);
               }
            }
         }

         if((BattleState.isFirePressed() || BattleState.isKeyPressed(17)) && this.filterSpellsByElement(this.itemCursor).length > 0) {
            // Column 1 of skillData must be 1, and the member's MP must cover the cost in column
            // 4. Otherwise confirm only resets the target cursor.
            if(GameData.skillData[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][1] == 1 && BattleState.party[this.selectedIndex].mp >= GameData.skillData[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][4]) {
               setMode((byte)11);
            }

            // targetCursor resets on every confirm, including one refused for the spell check or
            // lack of MP.
            this.targetCursor = 0;
         }

         if(BattleState.isKeyPressed(18)) {
            // Going back returns to member choice, or to the tab bar when the party has one
            // member, because mode 99 enters mode 10 directly in that case.
            setMode((byte)2);
            if(BattleState.party.length < 2) {
               setMode((byte)99);
            }

            return;
         }
         break;
      case 11:
         // Target choice for a castable spell. Confirm first deducts the MP cost from column 4 of
         // skillData, then applies the heal.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.targetCursor;
            if(this.targetCursor < 0) {
               this.targetCursor = (byte)(BattleState.party.length - 1);
            }
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.targetCursor;
            if(this.targetCursor > BattleState.party.length - 1) {
               this.targetCursor = 0;
            }
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            BattleState.party[this.selectedIndex].mp -= GameData.skillData[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][4];
            BattleState.party[this.selectedIndex].setMp(BattleState.party[this.selectedIndex].mp);
            // The tens digit of the spell's type code picks the targets. A code of 3035 gives 303
            // % 10 = 3 and heals everyone, while other digits heal only targetCursor. The amount
            // is the absolute value of column 2 times effectScale[1][difficulty].
            if(GameData.skillData[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][0] / 10 % 10 == 3) {
               for(int member = 0; member < BattleState.party.length; ++member) {
                  BattleState.party[member].hp += Math.abs(GameData.skillData[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][2]) * GameData.effectScale[1][GameData.difficulty];
                  BattleState.party[member].setHp(BattleState.party[member].hp);
               }
            } else {
               BattleState.party[this.targetCursor].hp += Math.abs(GameData.skillData[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][2]) * GameData.effectScale[1][GameData.difficulty];
               BattleState.party[this.targetCursor].setHp(BattleState.party[this.targetCursor].hp);
            }

            // Afterwards the spell cursors reset and the member choice screen returns.
            this.itemCursor = 0;
            this.detailCursor = 0;
            setMode((byte)2);
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)10);
            return;
         }
         break;
      case 12:
         // Two-row popup choice between save (0) and load (1), with wrap-around.
         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.itemCursor;
            if(this.itemCursor < 0) {
               this.itemCursor = 1;
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.itemCursor;
            if(this.itemCursor > 1) {
               this.itemCursor = 0;
            }
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            // Load is refused on a slot whose first label equals the marker that paintRecordSlots
            // shows as having no record. Save is always allowed.
            if(BattleState.slotLabels[this.selectedIndex][0].equals("空") && this.itemCursor == 1) {
               return;
            }

            this.detailCursor = 0;
            setMode((byte)13);
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)6);
            return;
         }
         break;
      case 13:
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.detailCursor;
            if(this.detailCursor < 0) {
               this.detailCursor = 1;
            }
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.detailCursor;
            if(this.detailCursor > 1) {
               this.detailCursor = 0;
            }
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)12);
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            // Answer 1 cancels straight back to the tab bar, skipping the slot list.
            if(this.detailCursor == 1) {
               setMode((byte)99);
               return;
            }

            // The chosen slot is written to BattleState.selectedSaveSlot before either branch, so
            // both the save thread and the load path can read it.
            BattleState.selectedSaveSlot = this.selectedIndex;
            switch(this.itemCursor) {
            case 0:
               this.worker = null;
               // Saving runs on its own thread. Mode 14 shows the waiting popup and takes no keys
               // here; it is set before the thread starts, whose end sets mode 99.
               this.worker = new SaveThread(this);
               setMode((byte)14);
               this.worker.start();
               return;
            case 1:
               // Loading leaves the menu: it flags a load request on the canvas, clears menuActive
               // and switches BattleState to its load state.
               BattleState.canvas.loadRequest = 1;
               BattleState.menuActive = false;
               BattleState.changeState(BattleState.STATE_LOAD);
            }

            return;
         }
         break;
      case 14:
      default:
         break;
      case 15:
         if(BattleState.isAnyKeyPressed()) {
            setMode((byte)1);
            return;
         }
         break;
      case 99:
         // Keys 10/4 and 12/6 cycle topTab over seven tabs with wrap and reset every cursor. They
         // also prepare what the new tab's preview needs (item list, stat snapshot, quest list or
         // popup animation), because paint draws the tab's page before it is entered.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            this.topTab--;
            if(this.topTab < 0) {
               this.topTab = 6;
            }

            this.selectedIndex = 0;
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            switch(this.topTab) {
            case 1:
               this.loadItemsForTab();
               break;
            case 4:
               this.refreshCharacterStats();
               break;
            case 5:
               this.buildQuestList();
               break;
            case 6:
               this.resetAnimation();
            }
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.topTab;
            if(this.topTab > 6) {
               this.topTab = 0;
            }

            this.selectedIndex = 0;
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            switch(this.topTab) {
            case 1:
               this.loadItemsForTab();
               break;
            case 4:
               this.refreshCharacterStats();
               break;
            case 5:
               this.buildQuestList();
               break;
            case 6:
               this.resetAnimation();
            }
         }

         // Confirm enters the tab's page. Tab 0 has no case and stays in mode 99. The spell tab
         // skips member choice when the party has one member.
         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.selectedIndex = 0;
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            switch(this.topTab) {
            case 1:
               this.loadItemsForTab();
               setMode((byte)1);
               break;
            case 2:
               if(BattleState.party.length < 2) {
                  setMode((byte)10);
               } else {
                  setMode((byte)2);
               }
               break;
            case 3:
               setMode((byte)3);
               break;
            case 4:
               setMode((byte)4);
               break;
            case 5:
               setMode((byte)5);
               break;
            case 6:
               setMode((byte)6);
            }
         }

         if(BattleState.isKeyPressed(18)) {
            // Key 18 closes the menu: each member's action is set to 0 and reset before menuActive
            // is cleared.
            for(short member = 0; member < BattleState.party.length; ++member) {
               BattleState.party[member].setAction((byte)0);
               BattleState.party[member].resetAction();
            }

            BattleState.menuActive = false;
            return;
         }
      }

   }

   /**
    * Draws the page for the current mode and then its cursor, which moves one pixel with
    * isBlinkOn. List cursors sit at 139 + 25 × (row - scrollOffset), so the window's first row is
    * at 139 and its second at 164.
    */
   public final void paint(Graphics g) {
      switch(mode) {
      case 0:
         this.paintCharacterPanels(g);
         break;
      case 1:
         this.paintItemList(g);
         if(this.isBlinkOn(blinkPeriod, 2)) {
            g.drawImage(cursorImage, 40 + 34 * this.selectedIndex, 48, 0);
         } else {
            g.drawImage(cursorImage, 40 + 34 * this.selectedIndex, 47, 0);
         }

         // When the list fits, itemCursor is its own screen row. An empty list ends the method
         // with no row cursor.
         if(this.currentLabels.length <= this.visibleRowCount) {
            if(this.currentLabels.length <= 0) {
               return;
            }

            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 22, 139 + 25 * this.itemCursor, 0, RandomUtil.ROTATE_270);
               return;
            }

            RandomUtil.drawTransformed(g, cursorImage, 21, 139 + 25 * this.itemCursor, 0, RandomUtil.ROTATE_270);
            return;
         }

         if(this.isBlinkOn(blinkPeriod, 2)) {
            RandomUtil.drawTransformed(g, cursorImage, 22, 139 + 25 * (this.itemCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
            return;
         }

         RandomUtil.drawTransformed(g, cursorImage, 21, 139 + 25 * (this.itemCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
         break;
      case 2:
         this.paintSpellList(g);
         // The overlay call with activeTab -1 covers all three element tabs. The member cursor
         // sits at 60 + 76 × selectedIndex.
         paintTabBar(g, 4, 45, 146, screenHeight - 100, 3, (byte)-1, true, this.topTab);
         if(this.isBlinkOn(blinkPeriod, 2)) {
            g.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 55, 0);
         } else {
            g.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 54, 0);
         }
         break;
      case 3:
         this.paintSkillPage(g);
         if(BattleState.party[this.selectedIndex].skills.length <= maxSkillRows) {
            if(BattleState.party[this.selectedIndex].skills.length > 0) {
               if(this.isBlinkOn(blinkPeriod, 2)) {
                  RandomUtil.drawTransformed(g, cursorImage, 22, 83 + 25 * this.itemCursor, 0, RandomUtil.ROTATE_270);
               } else {
                  RandomUtil.drawTransformed(g, cursorImage, 21, 83 + 25 * this.itemCursor, 0, RandomUtil.ROTATE_270);
               }
            }
         } else if(this.isBlinkOn(blinkPeriod, 2)) {
            RandomUtil.drawTransformed(g, cursorImage, 22, 83 + 25 * (this.itemCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
         } else {
            RandomUtil.drawTransformed(g, cursorImage, 21, 83 + 25 * (this.itemCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
         }

         if(BattleState.party.length > 1) {
            if(this.isBlinkOn(blinkPeriod, 2)) {
               g.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 55, 0);
            } else {
               g.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 54, 0);
            }
         }
         break;
      case 4:
         this.paintEquipSlots(g);
         if(this.isBlinkOn(blinkPeriod, 2)) {
            // Uses the same spacing as the slot rows in paintEquipSlots: 77 + 200 × (row + 1) / 7
            // gives 105, 134 and 162 for window rows 0 to 2.
            RandomUtil.drawTransformed(g, cursorImage, 27, 77 + 200 * (this.itemCursor - slotScroll + 1) / 7, 3, RandomUtil.ROTATE_270);
         } else {
            RandomUtil.drawTransformed(g, cursorImage, 26, 77 + 200 * (this.itemCursor - slotScroll + 1) / 7, 3, RandomUtil.ROTATE_270);
         }

         if(BattleState.party.length > 1) {
            if(this.isBlinkOn(blinkPeriod, 2)) {
               g.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 55, 0);
            } else {
               g.drawImage(cursorImage, 60 + 76 * this.selectedIndex, screenHeight - 54, 0);
            }
         }
         break;
      case 5:
         this.paintQuestList(g);
         if(this.questIndex.length < 1) {
            return;
         }

         if(this.isBlinkOn(blinkPeriod, 2)) {
            RandomUtil.drawTransformed(g, cursorImage, 22, 59 + 25 * this.selectedIndex, 0, RandomUtil.ROTATE_270);
         } else {
            RandomUtil.drawTransformed(g, cursorImage, 21, 59 + 25 * this.selectedIndex, 0, RandomUtil.ROTATE_270);
         }
         break;
      default:
         break;
      case 6:
         this.paintRecordSlots(g);
         if(this.isBlinkOn(blinkPeriod, 2)) {
            g.setColor(16777215);
         } else {
            g.setColor(10975283);
         }

         // The highlight frame alternates between two colours with the blink. It sits around
         // window row cursorRow at 54 + 71 × row, matching the card frames.
         drawCornerBrackets(g, 23, 54 + 71 * cursorRow, 283, 52);
         break;
      case 7:
         this.paintItemList(g);
         paintTabBar(g, 4, 45, 146, screenHeight - 100, 3, this.selectedIndex, true, this.topTab);
         g.setColor(16777215);
         if(this.currentLabels.length <= this.visibleRowCount) {
            if(this.currentLabels.length > 0) {
               drawCornerBrackets(g, 30, 133 + 25 * this.itemCursor, 100, 22);
            }
         } else {
            drawCornerBrackets(g, 30, 133 + 25 * (this.itemCursor - scrollOffset), 100, 22);
         }

         short itemId;
         // For most items the cursor marks detailCursor alone. For ids 6301 and 6302 and the two
         // encounter items, a cursor is drawn under every member.
         if((itemId = this.gameData.itemData[this.currentEntries[this.itemCursor][0]][0]) != 6301 && itemId != 6302 && itemId != ShopScreen.encounterOffItem && itemId != ShopScreen.encounterOnItem) {
            if(this.isBlinkOn(blinkPeriod, 2)) {
               g.drawImage(cursorImage, 70 + 76 * this.detailCursor, screenHeight - 55, 0);
            } else {
               g.drawImage(cursorImage, 70 + 76 * this.detailCursor, screenHeight - 54, 0);
            }
            break;
         }

         for(int member = 0; member < BattleState.party.length; ++member) {
            if(this.isBlinkOn(blinkPeriod, 2)) {
               g.drawImage(cursorImage, 60 + member * 76, screenHeight - 55, 0);
            } else {
               g.drawImage(cursorImage, 60 + member * 76, screenHeight - 54, 0);
            }
         }
         break;
      case 8:
         this.paintEquipChoice(g);
         if(this.currentLabels.length <= this.visibleRowCount) {
            if(this.currentLabels.length > 0) {
               if(this.isBlinkOn(blinkPeriod, 2)) {
                  RandomUtil.drawTransformed(g, cursorImage, 22, 139 + 25 * this.detailCursor, 0, RandomUtil.ROTATE_270);
               } else {
                  RandomUtil.drawTransformed(g, cursorImage, 21, 139 + 25 * this.detailCursor, 0, RandomUtil.ROTATE_270);
               }
            }
         } else if(this.isBlinkOn(blinkPeriod, 2)) {
            RandomUtil.drawTransformed(g, cursorImage, 22, 139 + 25 * (this.detailCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
         } else {
            RandomUtil.drawTransformed(g, cursorImage, 21, 139 + 25 * (this.detailCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
         }

         // Members other than the one being equipped are covered with the overlay image.
         for(int member = 0; member < BattleState.party.length; ++member) {
            if(this.selectedIndex != member) {
               paintDisabledSlots(g, 5 + member * 76, 268, 75, 30);
            }
         }
         break;
      case 9:
         this.paintEquipChoice(g);
         g.setColor(16777215);
         if(this.currentLabels.length <= this.visibleRowCount) {
            if(this.currentLabels.length > 0) {
               drawCornerBrackets(g, 30, 133 + 25 * this.detailCursor, 100, 22);
            }
         } else {
            drawCornerBrackets(g, 30, 133 + 25 * (this.detailCursor - scrollOffset), 100, 22);
         }

         for(int member = 0; member < BattleState.party.length; ++member) {
            if(this.selectedIndex != member) {
               paintDisabledSlots(g, 5 + member * 76, 268, 75, 30);
            }
         }

         // The question text is drawn only once animatePopup reports the box fully open, so it
         // never spills outside a growing box.
         if(this.animatePopup(g, 70, 100, 100, 60)) {
            g.setColor(0);
            g.drawString("装备？", 120, 120, 17);
         }
         break;
      case 10:
         this.paintSpellList(g);
         if(this.isBlinkOn(blinkPeriod, 2)) {
            g.drawImage(cursorImage, 40 + 34 * this.itemCursor, 48, 0);
         } else {
            g.drawImage(cursorImage, 40 + 34 * this.itemCursor, 47, 0);
         }

         if(this.filterSpellsByElement(this.itemCursor).length < maxSpellRows) {
            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 22, 139 + 25 * this.detailCursor, 0, RandomUtil.ROTATE_270);
            } else {
               RandomUtil.drawTransformed(g, cursorImage, 21, 139 + 25 * this.detailCursor, 0, RandomUtil.ROTATE_270);
            }
         } else if(this.isBlinkOn(blinkPeriod, 2)) {
            RandomUtil.drawTransformed(g, cursorImage, 22, 139 + 25 * (this.detailCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
         } else {
            RandomUtil.drawTransformed(g, cursorImage, 21, 139 + 25 * (this.detailCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
         }

         for(int member = 0; member < BattleState.party.length; ++member) {
            if(this.selectedIndex != member) {
               paintDisabledSlots(g, 5 + member * 76, 268, 75, 30);
            }
         }
         break;
      case 11:
         this.paintSpellList(g);
         paintTabBar(g, 4, 45, 146, screenHeight - 100, 3, this.itemCursor, true, this.topTab);
         g.setColor(16777215);
         if(this.filterSpellsByElement(this.itemCursor).length > 0) {
            // Spell rows start at y 148 rather than 153, so the frame sits at 128, keeping the
            // same 20-pixel gap the item list uses.
            drawCornerBrackets(g, 30, 128 + 25 * (this.detailCursor - scrollOffset), 100, 22);
         }

         // Type digit 3 marks every member and any other digit the chosen target, matching the
         // heal rule in updateInput.
         if(GameData.skillData[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][0] / 10 % 10 != 3) {
            if(this.isBlinkOn(blinkPeriod, 2)) {
               g.drawImage(cursorImage, 60 + 76 * this.targetCursor, screenHeight - 55, 0);
            } else {
               g.drawImage(cursorImage, 60 + 76 * this.targetCursor, screenHeight - 54, 0);
            }
         } else {
            for(int member = 0; member < BattleState.party.length; ++member) {
               if(this.isBlinkOn(blinkPeriod, 2)) {
                  g.drawImage(cursorImage, 60 + member * 76, screenHeight - 55, 0);
               } else {
                  g.drawImage(cursorImage, 60 + member * 76, screenHeight - 54, 0);
               }
            }
         }
         break;
      case 12:
         this.paintRecordSlots(g);
         if(this.animatePopup(g, 92, 70, 140, 100)) {
            g.setColor(0);
            g.drawString("保存", 165, 90, 17);
            // Load is drawn grey when the slot holds the no-record marker, matching the refusal in
            // updateInput.
            if(BattleState.slotLabels[this.selectedIndex][0].equals("空")) {
               g.setColor(8947848);
            }

            g.drawString("读取", 165, 130, 17);
            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 130, 95 + 40 * this.itemCursor, 0, RandomUtil.ROTATE_270);
            } else {
               RandomUtil.drawTransformed(g, cursorImage, 129, 95 + 40 * this.itemCursor, 0, RandomUtil.ROTATE_270);
            }
         }
         break;
      case 13:
         this.paintRecordSlots(g);
         if(this.animatePopup(g, 92, 70, 140, 100)) {
            g.setColor(0);
            if(this.itemCursor == 0) {
               g.drawString("保存记录？", 165, 90, 17);
            } else {
               g.drawString("读取记录？", 165, 90, 17);
            }

            g.drawString("是", 135, 130, 17);
            g.drawString("否", 195, 130, 17);
         }

         // The yes/no cursor is drawn even while the popup is still growing.
         if(this.isBlinkOn(blinkPeriod, 2)) {
            RandomUtil.drawTransformed(g, cursorImage, 110 + 60 * this.detailCursor, 135, 0, RandomUtil.ROTATE_270);
         } else {
            RandomUtil.drawTransformed(g, cursorImage, 109 + 60 * this.detailCursor, 135, 0, RandomUtil.ROTATE_270);
         }
         break;
      case 14:
         this.paintRecordSlots(g);
         if(this.animatePopup(g, 92, 70, 140, 100)) {
            g.setColor(0);
            g.drawString("保存中", 165, 110, 17);
         }
         break;
      case 15:
         this.paintItemList(g);
         if(this.animatePopup(g, 50, 100, 140, 60)) {
            g.setColor(0);
            if(this.selectedEffect == 80) {
               g.drawString("炎咒仙术激活！", 120, 120, 17);
            } else if(this.selectedEffect == 81) {
               g.drawString("雷咒仙术激活！", 120, 120, 17);
            } else {
               g.drawString("冰咒仙术激活！", 120, 120, 17);
            }
         }
         break;
      // In the tab bar each tab shows a preview of its page. The page painters grey their rows
      // because mode is 99.
      case 99:
         switch(this.topTab) {
         case 0:
            this.paintCharacterPanels(g);
            break;
         case 1:
            this.paintItemList(g);
            paintTabBar(g, 4, 45, 146, screenHeight - 100, 3, (byte)-1, true, this.topTab);
            break;
         case 2:
            this.paintSpellList(g);
            paintTabBar(g, 4, 45, 146, screenHeight - 100, 3, (byte)-1, true, this.topTab);
            break;
         case 3:
            this.paintSkillPage(g);
            break;
         case 4:
            this.paintEquipSlots(g);
            break;
         case 5:
            this.paintQuestList(g);
            break;
         case 6:
            this.paintRecordSlots(g);
         }
      }

   }

   /**
    * Draws one column per party member, each (screenWidth - 4) / 3 wide. On a 320-pixel screen
    * that is 105, so member 1 starts at x 109. Each column holds a name row, an element icon for
    * roles 0 to 2, labels cut from iconSheet in 11-pixel cells, and stat numbers placed with
    * drawNumber.
    */
   private void paintCharacterPanels(Graphics g) {
      paintFrame(g);

      for(int member = 0; member < BattleState.party.length; ++member) {
         paintTabBar(g, 4 + (screenWidth - 4) / 3 * member, 45, (screenWidth - 4) / 3 - 3, screenHeight - 100, 0, this.topTab, false, this.topTab);
         g.setColor(10975283);
         drawCornerBrackets(g, 8 + (screenWidth - 4) / 3 * member, 78, (screenWidth - 4) / 3 - 11, screenHeight - 136);
         // nameImage stacks 11-pixel rows, one per role, so row typeId × 11 holds this member's
         // name.
         RandomUtil.drawRegion(0, BattleState.party[member].typeId * 11, 35, 11, 35 + (screenWidth - 4) / 3 * member, 57, g, nameImage, 0, 0);
         if(BattleState.party[member].typeId == 0) {
            g.drawImage(fireIcon, 12 + (screenWidth - 4) / 3 * member, screenHeight - 160, 0);
         }

         if(BattleState.party[member].typeId == 1) {
            g.drawImage(thunderIcon, 12 + (screenWidth - 4) / 3 * member, screenHeight - 160, 0);
         }

         if(BattleState.party[member].typeId == 2) {
            g.drawImage(iceIcon, 12 + (screenWidth - 4) / 3 * member, screenHeight - 160, 0);
         }

         RandomUtil.drawRegion(0, 0, 11, 11, 14 + (screenWidth - 4) / 3 * member, screenHeight - 130, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(11, 0, 11, 11, 14 + (screenWidth - 4) / 3 * member, screenHeight - 116, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(22, 0, 11, 11, 41 + (screenWidth - 4) / 3 * member, screenHeight - 160, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(33, 0, 11, 11, 73 + (screenWidth - 4) / 3 * member, screenHeight - 160, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(44, 0, 11, 11, 41 + (screenWidth - 4) / 3 * member, screenHeight - 146, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(55, 0, 11, 11, 73 + (screenWidth - 4) / 3 * member, screenHeight - 146, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(66, 0, 11, 11, 61 + (screenWidth - 4) / 3 * member, screenHeight - 126, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(77, 0, 11, 11, 41 + (screenWidth - 4) / 3 * member, screenHeight - 110, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(88, 0, 11, 11, 77 + (screenWidth - 4) / 3 * member, screenHeight - 110, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(99, 0, 33, 11, 11 + (screenWidth - 4) / 3 * member, screenHeight - 87, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(132, 0, 33, 11, 11 + (screenWidth - 4) / 3 * member, screenHeight - 73, g, iconSheet, 0, 0);
         // Adding digitCount × 5 to x turns drawNumber's right edge into a left start. Level 12 at
         // base 12 gets x 22, drawing its ones digit at 17 to 22 and its tens digit four pixels
         // left.
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].level, 12 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].level) * 5, screenHeight - 100);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getAttack(), 54 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].getAttack()) * 5, screenHeight - 158);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getDefense(), 86 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].getDefense()) * 5, screenHeight - 158);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getMagicAttack(), 54 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].getMagicAttack()) * 5, screenHeight - 144);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getMagicDefense(), 86 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].getMagicDefense()) * 5, screenHeight - 144);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getSpeed(), 74 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].getSpeed()) * 5, screenHeight - 124);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getAccuracy(), 54 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].getAccuracy()) * 5, screenHeight - 108);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getEvasion(), 90 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].getEvasion()) * 5, screenHeight - 108);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].exp, 50 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].exp) * 5, screenHeight - 85);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getNextLevelExp(), 50 + (screenWidth - 4) / 3 * member + digitCount(BattleState.party[member].getNextLevelExp()) * 5, screenHeight - 71);
      }

   }

   /**
    * Reloads the equipped labels and snapshots seven stats of the selected member. The equipment
    * pages draw only these snapshots, so this must run after any change of member or equipment. It
    * also replaces currentLabels, which mode 4 reads as the equipped table.
    */
   private void refreshCharacterStats() {
      this.currentLabels = this.gameData.getEquippedLabels();
      this.cachedAttack = BattleState.party[this.selectedIndex].getAttack();
      this.cachedMagicAttack = BattleState.party[this.selectedIndex].getMagicAttack();
      this.cachedDefense = BattleState.party[this.selectedIndex].getDefense();
      this.cachedMagicDefense = BattleState.party[this.selectedIndex].getMagicDefense();
      this.cachedEvasion = BattleState.party[this.selectedIndex].getEvasion();
      this.cachedSpeed = BattleState.party[this.selectedIndex].getSpeed();
      this.cachedAccuracy = BattleState.party[this.selectedIndex].getAccuracy();
   }

   private void paintEquipSlots(Graphics g) {
      paintFrame(g);
      paintTabBar(g, 4, 45, 146, screenHeight - 100, 0, this.itemCursor, false, this.topTab);
      drawPanel(g, 152, 47, 83, 88);
      drawPanel(g, 152, 137, 163, 48);
      g.setColor(255, 219, 139);
      g.drawString(this.equipSlotNames[this.itemCursor], 75, 55, 17);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 80, 138, 100);
      // A fresh copy of each slot icon is made on every paint. Slots 4 and 5 share the accessory
      // icon.
      this.slotImages[0] = Image.createImage(equipTabIcon);
      this.slotImages[1] = Image.createImage(clothesImage);
      this.slotImages[2] = Image.createImage(headgearIcon);
      this.slotImages[3] = Image.createImage(this.bootsIcon);
      this.slotImages[4] = Image.createImage(accessoryIcon);
      this.slotImages[5] = Image.createImage(accessoryIcon);

      // Draws the visibleSlotRows slots starting at slotScroll. The labels hold six rows per role,
      // so the member's row is slot + 6 × roleId.
      for(int slot = slotScroll; slot < this.visibleSlotRows + slotScroll; ++slot) {
         g.drawImage(this.slotImages[slot], 43, 79 + 200 * (slot - slotScroll + 1) / 7, 3);
         g.setColor(14069604);
         g.fillRoundRect(62, 67 + 200 * (slot - slotScroll + 1) / 7, 80, 22, 15, 15);
         g.setColor(10975288);
         g.drawRoundRect(62, 67 + 200 * (slot - slotScroll + 1) / 7, 80, 22, 15, 15);
         if(mode == 99) {
            g.setColor(8947848);
         } else {
            g.setColor(0);
         }

         // Labels hold six rows per role, so slot 3 of role 2 is row 3 + 12 = 15.
         g.drawString(this.currentLabels[slot + 6 * BattleState.party[this.selectedIndex].typeId][0], 70, 69 + 200 * (slot - slotScroll + 1) / 7, 0);
      }

      g.setClip(9, 82, 10, 90);
      g.drawImage(scrollBarImage, 9, 82, 0);
      g.setClip(9, 172, 10, 20);
      g.drawImage(scrollBarImage, 9, 180, 36);
      g.setClip(0, 0, screenWidth, screenHeight);
      if(slotScroll == 6 - this.visibleRowCount) {
         g.drawImage(scrollThumbImage, 10, 165, 0);
      } else {
         // The thumb moves 58 pixels over the scroll range, so slotScroll 1 of 3 puts it at 107 +
         // 19 = 126.
         g.drawImage(scrollThumbImage, 10, 107 + slotScroll * 58 / (6 - this.visibleSlotRows), 0);
      }

      // Text [2] goes into the narrow upper panel wrapped at 75 pixels, and text [1] into the wide
      // lower one wrapped at 150.
      String[] lines = TextUtil.wrap(this.currentLabels[this.itemCursor + 6 * BattleState.party[this.selectedIndex].typeId][2], 75, 0);

      int line;
      for(line = 0; line < lines.length; ++line) {
         g.drawString(lines[line], 155, 50 + line * lineSpacing, 0);
      }

      lines = TextUtil.wrap(this.currentLabels[this.itemCursor + 6 * BattleState.party[this.selectedIndex].typeId][1], 150, 0);

      for(line = 0; line < lines.length; ++line) {
         g.drawString(lines[line], 155, 140 + line * lineSpacing, 0);
      }

      // Stores the equipped piece's name for paintEquipChoice, which draws it above the candidate
      // list.
      this.selectedName = this.currentLabels[this.itemCursor + 6 * BattleState.party[this.selectedIndex].typeId][0];
      RandomUtil.drawRegion(22, 0, 11, 11, 245, 47, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(33, 0, 11, 11, 245, 60, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(44, 0, 11, 11, 245, 73, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(55, 0, 11, 11, 245, 86, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(66, 0, 11, 11, 265, 99, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(77, 0, 11, 11, 245, 112, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(88, 0, 11, 11, 286, 112, g, this.iconSheetAlt, 0, 0);
      g.setColor(256);
      g.drawLine(screenWidth - 1, 30, screenWidth - 1, 100);
      g.drawLine(screenWidth - 3, 30, screenWidth - 3, 100);
      g.setColor(16692816);
      g.drawLine(screenWidth - 2, 30, screenWidth - 2, 100);
      drawNumber(g, BattleScreen.numberImage, this.cachedAttack, 270, 49);
      drawNumber(g, BattleScreen.numberImage, this.cachedDefense, 270, 62);
      drawNumber(g, BattleScreen.numberImage, this.cachedMagicAttack, 270, 75);
      drawNumber(g, BattleScreen.numberImage, this.cachedMagicDefense, 270, 88);
      drawNumber(g, BattleScreen.numberImage, this.cachedSpeed, 290, 101);
      drawNumber(g, BattleScreen.numberImage, this.cachedAccuracy, 266, 114);
      drawNumber(g, BattleScreen.numberImage, this.cachedEvasion, 307, 114);
   }

   /**
    * Draws the candidate list for slot itemCursor beneath the equipped name. Rows the member
    * cannot use are greyed by the same role-bit rule that mode 8 confirm applies. The stat panel
    * shows each cached value beside cached plus previewDeltas, with the first equipArrow cell for
    * a positive change, the second for a negative one and none for zero.
    */
   private void paintEquipChoice(Graphics g) {
      paintFrame(g);
      paintTabBar(g, 4, 45, 146, screenHeight - 100, 0, this.detailCursor, false, this.topTab);
      drawPanel(g, 152, 47, 83, 88);
      drawPanel(g, 152, 137, 163, 48);
      g.setColor(255, 219, 139);
      g.drawString(this.equipSlotNames[this.itemCursor], 75, 55, 17);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 80, 138, 20);
      drawCornerBrackets(g, 8, 105, 138, screenHeight - 163);
      g.setColor(7484421);
      // selectedName is the slot's current piece, stored by paintEquipSlots, so that page must have
      // been painted before this one.
      g.drawString(this.selectedName, 140, 98, 72);

      int row;
      for(row = 0; row < (screenHeight - 165) / 25; ++row) {
         g.drawLine(30, 130 + row * 25, 130, 130 + row * 25);
      }

      RandomUtil.drawRegion(0, 12 * fontCharHeight, fontCharWidth, fontCharHeight, 35, 117, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 13 * fontCharHeight, fontCharWidth, fontCharHeight, 105, 117, g, fontImage, 0, 0);
      g.setColor(7484421);
      int line;
      if(this.currentLabels.length <= this.visibleRowCount) {
         for(row = 0; row < this.currentLabels.length; ++row) {
            g.setColor(0);
            this.usableMask = (short)(this.gameData.itemData[this.currentEntries[row][0]][0] / 10 % 10);
            if((this.usableMask >> BattleState.party[this.selectedIndex].typeId & 1) == 0) {
               g.setColor(8947848);
            }

            g.drawString(this.currentLabels[row][0], 35, 153 + row * 25, 68);
            g.drawString("" + this.currentEntries[row][1], 130, 153 + row * 25, 72);
         }
      } else {
         for(row = scrollOffset; row < this.visibleRowCount + scrollOffset; ++row) {
            g.setColor(0);
            this.usableMask = (short)(this.gameData.itemData[this.currentEntries[row][0]][0] / 10 % 10);
            if((this.usableMask >> BattleState.party[this.selectedIndex].typeId & 1) == 0) {
               g.setColor(8947848);
            }

            g.drawString(this.currentLabels[row][0], 35, 153 + 25 * (row - scrollOffset), 68);
            g.drawString("" + this.currentEntries[row][1], 130, 153 + 25 * (row - scrollOffset), 72);
         }

         g.setClip(9, 106, 10, 56);
         g.drawImage(scrollBarImage, 9, 106, 0);
         g.setClip(9, 162, 10, 20);
         g.drawImage(scrollBarImage, 9, 182, 36);
         g.setClip(0, 0, screenWidth, screenHeight);
         if(scrollOffset == this.currentLabels.length - this.visibleRowCount) {
            g.drawImage(scrollThumbImage, 10, 165, 0);
         } else {
            // With five rows and two visible, scrollOffset 1 puts the thumb at 130 + 35 / 3 = 141.
            // At the last offset it is pinned at 165.
            g.drawImage(scrollThumbImage, 10, 130 + scrollOffset * 35 / (this.currentLabels.length - this.visibleRowCount), 0);
         }
      }

      if(this.currentLabels.length > 0) {
         g.setColor(0);
         this.usableMask = (short)(this.gameData.itemData[this.currentEntries[this.detailCursor][0]][0] / 10 % 10);
         if((this.usableMask >> BattleState.party[this.selectedIndex].typeId & 1) == 0) {
            g.setColor(8947848);
         }

         String[] lines = TextUtil.wrap(this.currentLabels[this.detailCursor][2], 75, 0);

         for(line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], 155, 50 + line * lineSpacing, 0);
         }

         lines = TextUtil.wrap(this.currentLabels[this.detailCursor][1], 150, 0);

         for(line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], 155, 140 + line * lineSpacing, 0);
         }
      }

      RandomUtil.drawRegion(22, 0, 11, 11, 245, 47, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(33, 0, 11, 11, 245, 60, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(44, 0, 11, 11, 245, 73, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(55, 0, 11, 11, 245, 86, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(66, 0, 11, 11, 265, 99, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(77, 0, 11, 11, 245, 112, g, this.iconSheetAlt, 0, 0);
      RandomUtil.drawRegion(88, 0, 11, 11, 286, 112, g, this.iconSheetAlt, 0, 0);
      g.setColor(256);
      g.drawLine(screenWidth - 1, 30, screenWidth - 1, 100);
      g.drawLine(screenWidth - 3, 30, screenWidth - 3, 100);
      g.setColor(16692816);
      g.drawLine(screenWidth - 2, 30, screenWidth - 2, 100);
      drawNumber(g, BattleScreen.numberImage, this.cachedAttack, 270, 49);
      drawNumber(g, BattleScreen.numberImage, this.cachedDefense, 270, 62);
      drawNumber(g, BattleScreen.numberImage, this.cachedMagicAttack, 270, 75);
      drawNumber(g, BattleScreen.numberImage, this.cachedMagicDefense, 270, 88);
      drawNumber(g, BattleScreen.numberImage, this.cachedSpeed, 290, 101);
      drawNumber(g, BattleScreen.numberImage, this.cachedAccuracy, 266, 114);
      drawNumber(g, BattleScreen.numberImage, this.cachedEvasion, 307, 114);
      if(this.currentLabels.length != 0) {
         this.usableMask = (short)(this.gameData.itemData[this.currentEntries[this.detailCursor][0]][0] / 10 % 10);
         if((this.usableMask >> BattleState.party[this.selectedIndex].typeId & 1) != 0) {
            drawNumber(g, BattleScreen.numberImage, this.cachedAttack + this.previewDeltas[1], 292, 49);
            if(this.previewDeltas[1] > 0) {
               RandomUtil.drawRegion(0, 0, 5, 7, 271, 49, g, equipArrow, 0, 0);
            } else if(this.previewDeltas[1] < 0) {
               RandomUtil.drawRegion(5, 0, 5, 7, 271, 49, g, equipArrow, 0, 0);
            }

            drawNumber(g, BattleScreen.numberImage, this.cachedDefense + this.previewDeltas[2], 292, 62);
            if(this.previewDeltas[2] > 0) {
               RandomUtil.drawRegion(0, 0, 5, 7, 271, 62, g, equipArrow, 0, 0);
            } else if(this.previewDeltas[2] < 0) {
               RandomUtil.drawRegion(5, 0, 5, 7, 271, 62, g, equipArrow, 0, 0);
            }

            drawNumber(g, BattleScreen.numberImage, this.cachedMagicAttack + this.previewDeltas[4], 292, 75);
            if(this.previewDeltas[4] > 0) {
               RandomUtil.drawRegion(0, 0, 5, 7, 271, 75, g, equipArrow, 0, 0);
            } else if(this.previewDeltas[4] < 0) {
               RandomUtil.drawRegion(5, 0, 5, 7, 271, 75, g, equipArrow, 0, 0);
            }

            drawNumber(g, BattleScreen.numberImage, this.cachedMagicDefense + this.previewDeltas[3], 292, 88);
            if(this.previewDeltas[3] > 0) {
               RandomUtil.drawRegion(0, 0, 5, 7, 271, 88, g, equipArrow, 0, 0);
            } else if(this.previewDeltas[3] < 0) {
               RandomUtil.drawRegion(5, 0, 5, 7, 271, 88, g, equipArrow, 0, 0);
            }

            drawNumber(g, BattleScreen.numberImage, this.cachedSpeed + this.previewDeltas[6], 312, 101);
            if(this.previewDeltas[6] > 0) {
               RandomUtil.drawRegion(0, 0, 5, 7, 291, 101, g, equipArrow, 0, 0);
            } else if(this.previewDeltas[6] < 0) {
               RandomUtil.drawRegion(5, 0, 5, 7, 291, 101, g, equipArrow, 0, 0);
            }

            drawNumber(g, BattleScreen.numberImage, this.cachedAccuracy + this.previewDeltas[5], 283, 114);
            if(this.previewDeltas[5] > 0) {
               RandomUtil.drawRegion(0, 0, 5, 7, 267, 114, g, equipArrow, 0, 0);
            } else if(this.previewDeltas[5] < 0) {
               RandomUtil.drawRegion(5, 0, 5, 7, 267, 114, g, equipArrow, 0, 0);
            }

            drawNumber(g, BattleScreen.numberImage, this.cachedEvasion + this.previewDeltas[7], 324, 114);
            if(this.previewDeltas[7] > 0) {
               RandomUtil.drawRegion(0, 0, 5, 7, 308, 114, g, equipArrow, 0, 0);
            } else if(this.previewDeltas[7] < 0) {
               RandomUtil.drawRegion(5, 0, 5, 7, 308, 114, g, equipArrow, 0, 0);
            }
         }

      }
   }

   /**
    * selectedIndex 0, 1 and 2 map to the recovery, attack and other item arrays. currentEntries is
    * assigned the GameData array itself, so shop-style writes to it would reach GameData.
    */
   private void loadItemsForTab() {
      switch(this.selectedIndex) {
      case 0:
         this.currentLabels = this.gameData.getLabels(this.gameData.recoveryItems);
         this.currentEntries = this.gameData.recoveryItems;
         break;
      case 1:
         this.currentLabels = this.gameData.getLabels(this.gameData.attackItems);
         this.currentEntries = this.gameData.attackItems;
         break;
      case 2:
         this.currentLabels = this.gameData.getLabels(this.gameData.otherItems);
         this.currentEntries = this.gameData.otherItems;
      }

   }

   /**
    * Text [1] of the highlighted item goes into the upper panel and [2] into the lower, both
    * wrapped at 150 pixels. Rows are grey while mode is 99.
    */
   private void paintItemList(Graphics g) {
      paintFrame(g);
      paintTabBar(g, 4, 45, 146, screenHeight - 100, 3, this.selectedIndex, false, this.topTab);
      drawPanel(g, 152, 45, 163, 85);
      drawPanel(g, 152, 132, 163, 53);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 80, 138, 20);
      g.setColor(7484421);
      g.drawString(this.itemCategories[this.selectedIndex], 140, 98, 72);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 105, 138, screenHeight - 165);

      int row;
      for(row = 0; row < (screenHeight - 165) / 25; ++row) {
         g.drawLine(30, 130 + row * 25, 135, 130 + row * 25);
      }

      RandomUtil.drawRegion(0, 12 * fontCharHeight, fontCharWidth, fontCharHeight, 35, 117, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 13 * fontCharHeight, fontCharWidth, fontCharHeight, 105, 117, g, fontImage, 0, 0);
      if(mode == 99) {
         g.setColor(8947848);
      } else {
         g.setColor(0);
      }

      if(this.currentLabels.length <= this.visibleRowCount) {
         for(row = 0; row < this.currentLabels.length; ++row) {
            g.drawString(this.currentLabels[row][0], 35, 153 + row * 25, 68);
            g.drawString("" + this.currentEntries[row][1], 130, 153 + row * 25, 72);
         }
      } else {
         for(row = scrollOffset; row < this.visibleRowCount + scrollOffset; ++row) {
            g.drawString(this.currentLabels[row][0], 35, 153 + 25 * (row - scrollOffset), 68);
            g.drawString("" + this.currentEntries[row][1], 130, 153 + 25 * (row - scrollOffset), 72);
         }

         g.setClip(9, 106, 10, 74);
         g.drawImage(scrollBarImage, 9, 106, 0);
         g.setClip(9, 160, 10, 20);
         g.drawImage(scrollBarImage, 9, 180, 36);
         g.setClip(0, 0, screenWidth, screenHeight);
         if(scrollOffset == this.currentLabels.length - this.visibleRowCount) {
            g.drawImage(scrollThumbImage, 10, 164, 0);
         } else {
            // With six rows and two visible, scrollOffset 2 puts the thumb at 130 + 68 / 4 = 147.
            // At the last offset it is pinned at 164.
            g.drawImage(scrollThumbImage, 10, 130 + scrollOffset * 34 / (this.currentLabels.length - this.visibleRowCount), 0);
         }
      }

      if(this.currentLabels.length > 0) {
         String[] lines = TextUtil.wrap(this.currentLabels[this.itemCursor][1], 150, 0);

         for(row = 0; row < lines.length; ++row) {
            g.drawString(lines[row], 155, 48 + row * lineSpacing, 0);
         }

         lines = TextUtil.wrap(this.currentLabels[this.itemCursor][2], 150, 0);

         for(row = 0; row < lines.length; ++row) {
            g.drawString(lines[row], 155, 135 + row * lineSpacing, 0);
         }
      }

   }

   // Collects the selected member's spells whose type code belongs to the given element tab.
   private short[][] filterSpellsByElement(byte element) {
      // Type code / 100 selects the group: 31 for element 0, 30 for element 1 and 32 for element
      // 2, so a type code of 3105 lands in element 0. Matches collect in a five-row buffer keeping
      // the spell id and its second column, and the result is trimmed to the count.
      short[][] found = new short[5][2];
      int count = 0;

      for(int spell = 0; spell < BattleState.party[this.selectedIndex].spells.length; ++spell) {
         switch(element) {
         case 0:
            if(GameData.skillData[BattleState.party[this.selectedIndex].spells[spell][0]][0] / 100 == 31) {
               found[count][0] = BattleState.party[this.selectedIndex].spells[spell][0];
               found[count][1] = BattleState.party[this.selectedIndex].spells[spell][1];
               ++count;
            }
            break;
         case 1:
            if(GameData.skillData[BattleState.party[this.selectedIndex].spells[spell][0]][0] / 100 == 30) {
               found[count][0] = BattleState.party[this.selectedIndex].spells[spell][0];
               found[count][1] = BattleState.party[this.selectedIndex].spells[spell][1];
               ++count;
            }
            break;
         case 2:
            if(GameData.skillData[BattleState.party[this.selectedIndex].spells[spell][0]][0] / 100 == 32) {
               found[count][0] = BattleState.party[this.selectedIndex].spells[spell][0];
               found[count][1] = BattleState.party[this.selectedIndex].spells[spell][1];
               ++count;
            }
         }
      }

      // System.arraycopy copies the row references, so the result rows are the same arrays filled
      // above.
      short[][] result = new short[count][2];
      System.arraycopy(found, 0, result, 0, count);
      return result;
   }

   /**
    * Spell list for the element tab in itemCursor, windowed by maxSpellRows and scrollOffset.
    */
   private void paintSpellList(Graphics g) {
      paintFrame(g);
      paintTabBar(g, 4, 45, 146, screenHeight - 100, 3, this.itemCursor, false, this.topTab);
      drawPanel(g, 152, 45, 83, 90);
      drawPanel(g, 152, 137, 163, 48);
      g.drawImage(fireIcon, screenWidth - 50, 50, 0);
      g.drawImage(iceIcon, screenWidth - 70, 75, 0);
      g.drawImage(thunderIcon, screenWidth - 30, 75, 0);
      g.drawImage(this.arrowUpImage, screenWidth - 60, 65, 0);
      g.drawImage(this.arrowDownImage, screenWidth - 43, 83, 0);
      g.drawImage(this.arrowRightImage, screenWidth - 27, 65, 0);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 80, 138, 20);
      drawCornerBrackets(g, 8, 105, 138, screenHeight - 165);
      g.setColor(7484421);
      g.drawString(this.spellElements[this.itemCursor], 140, 98, 72);

      int row;
      for(row = 0; row < (screenHeight - 165) / 25; ++row) {
         g.drawLine(30, 125 + row * 25, 135, 125 + row * 25);
      }

      RandomUtil.drawRegion(0, 12 * fontCharHeight, fontCharWidth, fontCharHeight, 35, 112, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 11 * fontCharHeight, fontCharWidth, fontCharHeight, 100, 112, g, fontImage, 0, 0);
      RandomUtil.drawRegion(12, 14 * fontCharHeight, fontCharWidth / 2, fontCharHeight, 124, 112, g, fontImage, 0, 0);
      // Rows are grey in modes 99 and 2, where the list is only shown, and black while modes 10
      // and 11 browse it.
      if(mode != 99 && mode != 2) {
         g.setColor(0);
      } else {
         g.setColor(8947848);
      }

      int line;
      if(this.filterSpellsByElement(this.itemCursor).length <= maxSpellRows) {
         for(row = 0; row < this.filterSpellsByElement(this.itemCursor).length; ++row) {
            g.drawString(GameData.skillTexts[this.filterSpellsByElement(this.itemCursor)[row][0]][0], 35, 148 + row * 25, 68);
            g.drawString("" + GameData.skillData[this.filterSpellsByElement(this.itemCursor)[row][0]][4], 130, 148 + row * 25, 72);
         }
      } else {
         for(row = scrollOffset; row < maxSpellRows + scrollOffset; ++row) {
            g.drawString(GameData.skillTexts[this.filterSpellsByElement(this.itemCursor)[row][0]][0], 35, 148 + 25 * (row - scrollOffset), 68);
            g.drawString("" + GameData.skillData[this.filterSpellsByElement(this.itemCursor)[row][0]][4], 130, 148 + 25 * (row - scrollOffset), 72);
         }

         g.setClip(9, 106, 10, 74);
         g.drawImage(scrollBarImage, 9, 106, 0);
         g.setClip(9, 160, 10, 20);
         g.drawImage(scrollBarImage, 9, 180, 36);
         g.setClip(0, 0, screenWidth, screenHeight);
         if(scrollOffset == this.filterSpellsByElement(this.itemCursor).length - maxSpellRows) {
            g.drawImage(scrollThumbImage, 10, 164, 0);
         } else {
            g.drawImage(scrollThumbImage, 10, 130 + scrollOffset * 34 / (this.filterSpellsByElement(this.itemCursor).length - maxSpellRows), 0);
         }
      }

      if(this.filterSpellsByElement(this.itemCursor).length > 0) {
         RandomUtil.drawRegion(0, 0, 11, 11, 157, 110, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(11, 0, 11, 11, 190, 110, g, iconSheet, 0, 0);
         RandomUtil.drawRegion(165, 0, 44, 11, 157, 122, g, iconSheet, 0, 0);
         // The first number is spells column 1 / 10 + 1, and the second is column 1 itself. A
         // value of 25 shows 3 and 25.
         drawNumber(g, BattleScreen.numberImage, this.filterSpellsByElement(this.itemCursor)[this.detailCursor][1] / 10 + 1, 210 + digitCount(this.filterSpellsByElement(this.itemCursor)[this.detailCursor][1] / 10 + 1) * 5, 112);
         drawNumber(g, BattleScreen.numberImage, this.filterSpellsByElement(this.itemCursor)[this.detailCursor][1], 210 + digitCount(this.filterSpellsByElement(this.itemCursor)[this.detailCursor][1]) * 5, 124);
         String[] lines = TextUtil.wrap(GameData.skillTexts[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][1], 75, 0);

         for(line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], 155, 47 + line * lineSpacing, 0);
         }

         lines = TextUtil.wrap(GameData.skillTexts[this.filterSpellsByElement(this.itemCursor)[this.detailCursor][0]][2], 150, 0);

         for(line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], 155, 140 + line * lineSpacing, 0);
         }
      }

   }

   /**
    * Skill list for member selectedIndex, up to maxSkillRows rows from y 98. A skill whose
    * skillData column 3 is -1 shows the member's getMaxEnergy value instead of a fixed number.
    */
   private void paintSkillPage(Graphics g) {
      paintFrame(g);
      drawPanel(g, 4, 45, 146, screenHeight - 100);
      drawPanel(g, 152, 45, 163, 90);
      drawPanel(g, 152, 137, 163, 48);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 50, 138, screenHeight - 110);
      g.setColor(7484421);

      int row;
      for(row = 0; row < (screenHeight - 110) / 25; ++row) {
         g.drawLine(30, 75 + row * 25, 135, 75 + row * 25);
      }

      RandomUtil.drawRegion(0, 12 * fontCharHeight, fontCharWidth, fontCharHeight, 35, 62, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 11 * fontCharHeight, fontCharWidth, fontCharHeight, 100, 62, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 14 * fontCharHeight, fontCharWidth / 2, fontCharHeight, 124, 62, g, fontImage, 0, 0);
      if(mode == 99) {
         g.setColor(8947848);
      } else {
         g.setColor(0);
      }

      int line;
      if(BattleState.party[this.selectedIndex].skills.length <= maxSkillRows) {
         for(row = 0; row < BattleState.party[this.selectedIndex].skills.length; ++row) {
            g.drawString(GameData.skillTexts[BattleState.party[this.selectedIndex].skills[row][0]][0], 35, 98 + row * 25, 68);
            if(GameData.skillData[BattleState.party[this.selectedIndex].skills[row][0]][3] == -1) {
               g.drawString("" + BattleState.party[this.selectedIndex].getMaxEnergy(), 130, 98 + row * 25, 72);
            } else {
               g.drawString("" + GameData.skillData[BattleState.party[this.selectedIndex].skills[row][0]][3], 130, 98 + row * 25, 72);
            }
         }
      } else {
         for(row = scrollOffset; row < maxSkillRows + scrollOffset; ++row) {
            g.drawString(GameData.skillTexts[BattleState.party[this.selectedIndex].skills[row][0]][0], 35, 98 + 25 * (row - scrollOffset), 68);
            if(GameData.skillData[BattleState.party[this.selectedIndex].skills[row][0]][3] == -1) {
               g.drawString("" + BattleState.party[this.selectedIndex].getMaxEnergy(), 130, 98 + 25 * (row - scrollOffset), 72);
            } else {
               g.drawString("" + GameData.skillData[BattleState.party[this.selectedIndex].skills[row][0]][3], 130, 98 + 25 * (row - scrollOffset), 72);
            }
         }

         g.setClip(9, 56, 10, 124);
         g.drawImage(scrollBarImage, 9, 56, 0);
         g.setClip(9, 160, 10, 20);
         g.drawImage(scrollBarImage, 9, 180, 36);
         g.setClip(0, 0, screenWidth, screenHeight);
         if(scrollOffset == BattleState.party[this.selectedIndex].skills.length - maxSkillRows) {
            g.drawImage(scrollThumbImage, 10, 164, 0);
         } else {
            // With six skills and four visible, scrollOffset 1 puts the thumb at 80 + 84 / 2 =
            // 122. At the last offset it is pinned at 164.
            g.drawImage(scrollThumbImage, 10, 80 + scrollOffset * 84 / (BattleState.party[this.selectedIndex].skills.length - maxSkillRows), 0);
         }
      }

      if(BattleState.party[this.selectedIndex].skills.length > 0) {
         String[] lines = TextUtil.wrap(GameData.skillTexts[BattleState.party[this.selectedIndex].skills[this.itemCursor][0]][1], 150, 0);

         for(line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], 155, 48 + line * lineSpacing, 0);
         }

         lines = TextUtil.wrap(GameData.skillTexts[BattleState.party[this.selectedIndex].skills[this.itemCursor][0]][2], 150, 0);

         for(line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], 155, 140 + line * lineSpacing, 0);
         }
      }

   }

   /**
    * Two passes with the same filter: the first counts, the second fills a questIndex of exactly
    * that size. A chain is listed when its progress is non-zero and at most 37. Chains 1 and 2
    * also need progress of at least 2, and chain 3 is never listed, so its empty step list is
    * never read below.
    */
   private void buildQuestList() {
      int count = 0;

      short quest;
      for(quest = 0; quest < this.questData.length; ++quest) {
         if((quest != 1 || BattleState.canvas.questProgress[1] >= 2) && (quest != 2 || BattleState.canvas.questProgress[2] >= 2) && quest != 3 && BattleState.canvas.questProgress[quest] != 0 && BattleState.canvas.questProgress[quest] <= 37) {
            ++count;
         }
      }

      this.questIndex = new short[count][3];
      count = 0;

      for(quest = 0; quest < this.questData.length; ++quest) {
         if((quest != 1 || BattleState.canvas.questProgress[1] >= 2) && (quest != 2 || BattleState.canvas.questProgress[2] >= 2) && quest != 3 && BattleState.canvas.questProgress[quest] != 0 && BattleState.canvas.questProgress[quest] <= 37) {
            this.questIndex[count][0] = quest;
            this.questIndex[count][1] = BattleState.canvas.questProgress[quest];
            // The shown step is the one before the first step whose number exceeds the progress.
            // Chain 0 at progress 5 stops at step 2 (number 6) and shows step 1 (number 4).
            // Progress equal to the chain's last number takes the last step directly.
            if(this.questIndex[count][1] != Integer.parseInt(this.questData[this.questIndex[count][0]][this.questData[this.questIndex[count][0]].length - 1][0])) {
               for(int step = 0; step < this.questData[this.questIndex[count][0]].length; ++step) {
                  if(this.questIndex[count][1] < Integer.parseInt(this.questData[this.questIndex[count][0]][step][0])) {
                     this.questIndex[count][2] = (short)(step - 1);
                     break;
                  }
               }
            } else {
               this.questIndex[count][2] = (short)(this.questData[this.questIndex[count][0]].length - 1);
            }

            ++count;
         }
      }

   }

   /**
    * Lists the current step title of each quest. Only the row at selectedIndex gets its
    * description, wrapped at textWidth × 8, in the right panel.
    */
   private void paintQuestList(Graphics g) {
      paintFrame(g);
      drawPanel(g, 4, 45, 146, screenHeight - 100);
      drawPanel(g, 152, 45, 163, screenHeight - 100);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 50, 138, screenHeight - 110);
      g.setColor(7484421);

      int row;
      for(row = 0; row < (screenHeight - 110) / 25; ++row) {
         g.drawLine(30, 75 + row * 25, 135, 75 + row * 25);
      }

      if(mode == 99) {
         g.setColor(8947848);
      } else {
         g.setColor(0);
      }

      for(row = 0; row < this.questIndex.length; ++row) {
         g.drawString(this.questData[this.questIndex[row][0]][this.questIndex[row][2]][1], 35, 73 + row * 25, 68);
         if(this.selectedIndex == row) {
            String[] lines = TextUtil.wrap(this.questData[this.questIndex[row][0]][this.questIndex[row][2]][2], textWidth << 3, 0);

            for(int line = 0; line < lines.length; ++line) {
               g.drawString(lines[line], 155, 48 + line * lineSpacing, 0);
            }
         }
      }

   }

   /**
    * Draws two record cards from scrollOffset, 71 pixels apart. The thumb sits at 71 + offset × 95
    * / 3, so offset 1 gives 102, and the last offset pins it at 166. A slot marked empty gets a
    * one-line heading; otherwise label [1] joins the heading and [0] goes one font height below.
    */
   private void paintRecordSlots(Graphics g) {
      paintFrame(g);
      drawPanel(g, 4, 45, 311, screenHeight - 100);
      g.setClip(5, 47, 10, 130);
      g.drawImage(scrollBarImage, 5, 47, 0);
      g.setClip(5, 165, 10, 20);
      g.drawImage(scrollBarImage, 5, 183, 36);
      g.setClip(0, 0, screenWidth, screenHeight);
      if(scrollOffset == recordSlots - 2) {
         g.drawImage(scrollThumbImage, 6, 166, 0);
      } else {
         g.drawImage(scrollThumbImage, 6, 71 + scrollOffset * 95 / (recordSlots - 2), 0);
      }

      for(int slot = scrollOffset; slot < 2 + scrollOffset; ++slot) {
         drawPanel(g, 19, 50 + 71 * (slot - scrollOffset), 291, 60);
         g.setColor(10975283);
         drawCornerBrackets(g, 23, 54 + 71 * (slot - scrollOffset), 283, 52);
         if(mode == 99) {
            g.setColor(8947848);
         } else {
            g.setColor(0);
         }

         if(BattleState.slotLabels[slot][0].equals("空")) {
            g.drawString("记录" + (slot + 1) + ": " + "无记录", screenWidth >> 1, 60 + 71 * (slot - scrollOffset), 17);
         } else {
            g.drawString("记录" + (slot + 1) + ": " + BattleState.slotLabels[slot][1], screenWidth >> 1, 60 + 71 * (slot - scrollOffset), 17);
            g.drawString(BattleState.slotLabels[slot][0], screenWidth >> 1, 60 + 71 * (slot - scrollOffset) + BattleState.fontHeight, 17);
         }
      }

   }

   /**
    * Shared frame for the menu pages: background, money bar, member bars and seven tab icons at n
    * × screenWidth / 8 for n 1 to 7. Tab n holds page n - 1, so topTab 2 sits at 3 × width / 8.
    * Outside mode 99, every tab but the open one gets the overlay.
    */
   private void paintFrame(Graphics g) {
      paintBackground(g);
      paintTopBar(g);
      paintCharacterBars(g);

      for(int tab = 1; tab < 8; ++tab) {
         g.drawImage(tabFrame, tab * screenWidth / 8 + 1, 4, 17);
      }

      g.drawImage(statusTabIcon, 1 * screenWidth / 8, 4, 17);
      g.drawImage(this.itemTabIcon, 2 * screenWidth / 8, 4, 17);
      g.drawImage(this.spellTabIcon, 3 * screenWidth / 8, 4, 17);
      g.drawImage(this.skillTabIcon, 4 * screenWidth / 8, 4, 17);
      g.drawImage(equipTabIcon, 5 * screenWidth / 8, 4, 17);
      g.drawImage(questTabIcon, 6 * screenWidth / 8, 4, 17);
      g.drawImage(saveTabIcon, 7 * screenWidth / 8, 4, 17);
      if(mode != 99) {
         for(int tab = 1; tab < 8; ++tab) {
            if(tab != this.topTab + 1) {
               g.drawImage(dimOverlayImage, tab * screenWidth / 8 + 1, 4, 17);
            }
         }
      }

      RandomUtil.drawRegion(0, this.topTab * fontCharHeight, fontCharWidth, fontCharHeight, (this.topTab + 1) * screenWidth / 8 + 1 - fontCharWidth / 2, 31, g, fontImage, 0, 0);
      if(mode == 99) {
         if(this.isBlinkOn(blinkPeriod, 2)) {
            RandomUtil.drawTransformed(g, cursorImage, (this.topTab + 1) * screenWidth / 8 + 1, 17, 17, RandomUtil.FLIP_VERTICAL);
         } else {
            RandomUtil.drawTransformed(g, cursorImage, (this.topTab + 1) * screenWidth / 8 + 1, 18, 17, RandomUtil.FLIP_VERTICAL);
         }
      }

   }

   /**
    * Draws the header strip and the bottom money bar sized around okIcon's width. The money shown
    * is GameData.money plus the store's gold, the same sum the shop checks before buying.
    */
   private void paintTopBar(Graphics g) {
      g.setColor(10975288);
      g.drawLine(3, 26, screenWidth - 4, 26);
      g.setColor(16767884);
      g.drawLine(3, 27, screenWidth - 4, 27);
      g.setColor(10975288);
      g.drawRect(3, 29, screenWidth - 7, 14);
      g.setColor(16768391);
      g.fillRect(4, 30, screenWidth - 8, 13);
      g.drawLine(screenWidth - 4, 31, screenWidth - 4, 41);
      g.drawLine(3, 31, 3, 41);
      g.setColor(10975288);
      g.drawRect(okIcon.getWidth() + 4, screenHeight - 19, screenWidth - (okIcon.getWidth() << 1) - 9, 15);
      g.setColor(16768391);
      g.fillRect(okIcon.getWidth() + 5, screenHeight - 18, screenWidth - (okIcon.getWidth() << 1) - 10, 14);
      g.drawImage(moneyImage, okIcon.getWidth() + 7, screenHeight - 18, 0);
      drawNumber(g, BattleScreen.numberImage, GameData.money + BattleState.canvas.store.getGold(), okIcon.getWidth() + 22 + digitCount(GameData.money + BattleState.canvas.store.getGold()) * 5, screenHeight - 14);
   }

   /**
    * Member n's block starts at x 6 + n × 230 / 3, giving 6, 82 and 159. Each of the HP, energy
    * and MP bars is value × 42 / max pixels long, so 50 of 200 HP draws 10 pixels. Digit cell 50
    * of digitImage is drawn between the current value and the maximum.
    */
   private void paintCharacterBars(Graphics g) {
      for(int member = 0; member < BattleState.party.length; ++member) {
         g.drawImage(this.healthBarImage, 6 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 22, 0);
         RandomUtil.drawRegion(23 * BattleState.party[member].typeId, 0, 23, 24, 53 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 21, g, avatarSheet, 0, 0);
         g.setColor(16217385);
         g.drawLine(13 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 18, 12 + member * 230 / 3 + BattleState.party[member].hp * 42 / BattleState.party[member].getMaxHp(), screenHeight - this.healthBarImage.getHeight() - 18);
         g.setColor(14419470);
         g.fillRect(13 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 17, BattleState.party[member].hp * 42 / BattleState.party[member].getMaxHp(), 2);
         RandomUtil.drawRegion(50, 0, 5, 7, 36 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 23, g, digitImage, 0, 0);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].hp, 36 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 23);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getMaxHp(), 36 + member * 230 / 3 + (digitCount(BattleState.party[member].getMaxHp()) << 2) + 6, screenHeight - this.healthBarImage.getHeight() - 23);
         g.setColor(10874879);
         g.drawLine(9 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 9, 8 + member * 230 / 3 + BattleState.party[member].energy * 42 / BattleState.party[member].getMaxEnergy(), screenHeight - this.healthBarImage.getHeight() - 9);
         g.setColor(54015);
         g.fillRect(9 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 8, BattleState.party[member].energy * 42 / BattleState.party[member].getMaxEnergy(), 2);
         RandomUtil.drawRegion(50, 0, 5, 7, 26 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 14, g, digitImage, 0, 0);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].energy, 26 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 14);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getMaxEnergy(), 26 + member * 230 / 3 + (digitCount(BattleState.party[member].getMaxEnergy()) << 2) + 6, screenHeight - this.healthBarImage.getHeight() - 14);
         g.setColor(14902524);
         g.drawLine(13 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 1, 12 + member * 230 / 3 + BattleState.party[member].mp * 42 / BattleState.party[member].getMaxMp(), screenHeight - this.healthBarImage.getHeight() - 1);
         g.setColor(9307358);
         g.fillRect(13 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight(), BattleState.party[member].mp * 42 / BattleState.party[member].getMaxMp(), 3);
         RandomUtil.drawRegion(50, 0, 5, 7, 36 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 5, g, digitImage, 0, 0);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].mp, 36 + member * 230 / 3, screenHeight - this.healthBarImage.getHeight() - 5);
         drawNumber(g, BattleScreen.numberImage, BattleState.party[member].getMaxMp(), 36 + member * 230 / 3 + (digitCount(BattleState.party[member].getMaxMp()) << 2) + 6, screenHeight - this.healthBarImage.getHeight() - 5);
      }

   }

   /**
    * The outer border lines stop two pixels short of each corner, giving clipped corners. An inner
    * rectangle follows, then a fill starting two pixels in.
    */
   public static void drawPanel(Graphics g, int x, int y, int width, int height) {
      g.setColor(10975288);
      g.drawLine(x, y + 2, x, y + height - 2);
      g.drawLine(x + width, y + 2, x + width, y + height - 2);
      g.drawLine(x + 2, y, x + width - 2, y);
      g.drawLine(x + 2, y + height, x + width - 2, y + height);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(16767884);
      g.fillRect(x + 2, y + 2, width - 3, height - 3);
   }

   /**
    * With overlayOnly false it draws the panel, a header box with four mirrored corner pieces, and
    * the icons of page 1 or 2. With true it only covers every tab but activeTab, so -1 covers all.
    * Tab n sits at x + 5 + (width - 10) × (n + 1) / (tabCount + 1): for x 4, width 146 and three
    * tabs, that is 43, 77 and 111.
    */
   private static void paintTabBar(Graphics g, int x, int y, int width, int height, int tabCount, byte activeTab, boolean overlayOnly, byte page) {
      if(!overlayOnly) {
         drawPanel(g, x, 45, width, height);
         g.setColor(256);
         g.drawRect(x + 4, 49, width - 8, 27);
         g.drawRect(x + 6, 51, width - 12, 23);
         g.setColor(16692816);
         g.drawRect(x + 5, 50, width - 10, 25);
         g.setColor(5061169);
         g.fillRect(x + 7, 52, width - 13, 22);
         g.drawImage(cornerImage, x + 4, 49, 0);
         RandomUtil.drawTransformed(g, cornerImage, x + 4 + width - 7 - cornerImage.getWidth(), 49, 0, RandomUtil.MIRROR);
         RandomUtil.drawTransformed(g, cornerImage, x + 4, 77 - cornerImage.getHeight(), 0, RandomUtil.FLIP_VERTICAL);
         RandomUtil.drawTransformed(g, cornerImage, x + 4 + width - 7 - cornerImage.getWidth(), 77 - cornerImage.getHeight(), 0, RandomUtil.ROTATE_180);
         Image[] icons = new Image[tabCount];
         switch(page) {
         case 1:
            icons[0] = statusTabIcon;
            icons[1] = equipTabIcon;
            icons[2] = questTabIcon;
            break;
         case 2:
            icons[0] = fireIcon;
            icons[1] = thunderIcon;
            icons[2] = iceIcon;
         }

         for(int tab = 0; tab < tabCount; ++tab) {
            g.drawImage(icons[tab], x + 5 + (width - 10) * (tab + 1) / (tabCount + 1), 63, 3);
         }
      } else {
         for(int tab = 0; tab < tabCount; ++tab) {
            if(tab != activeTab) {
               g.drawImage(dimOverlayImage, x + 5 + (width - 10) * (tab + 1) / (tabCount + 1), 63, 3);
            }
         }
      }

   }

   /**
    * Covers one member's 75 × 30 block at y 268 with the overlay image tiled 22 pixels apart,
    * clipped to the block. The clip is restored to the full screen afterwards.
    */
   private static void paintDisabledSlots(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, 268, 75, 30);
      g.drawImage(dimOverlayImage, x, 268, 0);

      for(int row = 0; row <= 1; ++row) {
         for(int column = 0; column <= 3; ++column) {
            g.drawImage(dimOverlayImage, x + column * 22, 268 + row * 22, 0);
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Right-aligns value so its ones digit ends at x, stepping four pixels left per digit and
    * cutting 5 × 7 cells at 5 × digit from the strip. 305 draws 5 at x - 5, 0 at x - 9 and 3 at x
    * - 13. Zero draws one digit, negatives draw nothing, and drawing errors are printed and
    * swallowed.
    */
   public static void drawNumber(Graphics g, Image digits, int value, int x, int y) {
      if(value < 0) {
         return;
      } else {
         try {
            if(value == 0) {
               RandomUtil.drawRegion(0, 0, 5, 7, x - 5, y, g, digits, 0, 0);
            } else {
               while(value > 0) {
                  RandomUtil.drawRegion(5 * (value % 10), 0, 5, 7, x - 5, y, g, digits, 0, 0);
                  x -= 4;
                  value /= 10;
               }
            }

         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Gives the digit count callers use to shift a right-aligned number into place. Negatives count
    * 0, matching drawNumber, which draws nothing for them.
    */
   public static int digitCount(int value) {
      if(value < 0) {
         return 0;
      } else if(value < 10) {
         return 1;
      } else if(value < 100) {
         return 2;
      } else if(value < 1000) {
         return 3;
      } else if(value < 10000) {
         return 4;
      } else {
         return value < 100000?5:1;
      }
   }

   // True on even periods of the global tick counter.
   public final boolean isBlinkOn(int period, int unused) {
      this.blinkTick = BattleState.frameCount;
      if(this.blinkTick >= Integer.MAX_VALUE) {
         this.blinkTick = 0;
      }

      // With period 2, frames 4 and 5 give 2 and return true, while frames 6 and 7 give 3 and
      // return false.
      if(this.blinkTick / period % 2 == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Shop state machine. Mode 30 is the three-option menu, modes 31 and 34 choose a category, 32
    * and 35 set per-row quantities, and 33 and 36 confirm. Chosen quantities live in
    * currentEntries[row][1] and are cleared when key 18 leaves a quantity list.
    */
   public final void updateShop() {
      switch(mode) {
      case 30:
         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.topTab;
            if(this.topTab < 0) {
               this.topTab = 2;
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.topTab;
            if(this.topTab > 2) {
               this.topTab = 0;
            }
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.selectedIndex = 0;
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            switch(this.topTab) {
            case 0:
               this.loadCategoryItems();
               setMode((byte)31);
               break;
            case 1:
               this.loadSellItems();
               setMode((byte)34);
               break;
            case 2:
               // Option 2 and key 18 both leave the shop by clearing BattleState.shopActive.
               BattleState.shopActive = false;
            }
         }

         if(BattleState.isKeyPressed(18)) {
            BattleState.shopActive = false;
            return;
         }
         break;
      case 31:
         // Two buy categories. Each change rebuilds rows from categoryItems with prices and owned
         // counts and drops any chosen quantities.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 1;
            }

            this.loadCategoryItems();
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.selectedIndex;
            if(this.selectedIndex > 1) {
               this.selectedIndex = 0;
            }

            this.loadCategoryItems();
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            setMode((byte)32);
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)30);
            return;
         }
         break;
      case 32:
         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.itemCursor;
            if(this.itemCursor < 0) {
               this.itemCursor = (byte)(this.currentLabels.length - 1);
               if(this.currentLabels.length <= pageSize) {
                  cursorRow = (short)(this.currentLabels.length - 1);
                  scrollOffset = 0;
               } else {
                  cursorRow = (short)(pageSize - 1);
                  scrollOffset = (short)(this.currentLabels.length - pageSize);
               }

               return;
            }

            --cursorRow;
            if(cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.itemCursor;
            if(this.itemCursor >= this.currentLabels.length) {
               this.itemCursor = 0;
               cursorRow = 0;
               scrollOffset = 0;
               return;
            }

            ++cursorRow;
            if(this.currentLabels.length <= pageSize) {
               if(cursorRow >= this.currentLabels.length) {
                  cursorRow = (short)(this.currentLabels.length - 1);
               }
            } else if(cursorRow >= pageSize) {
               cursorRow = (short)(pageSize - 1);
               ++scrollOffset;
               if(scrollOffset >= this.currentLabels.length - pageSize) {
                  scrollOffset = (short)(this.currentLabels.length - pageSize);
               }
            }
         }

         // Keys 10/4 lower the highlighted row's quantity, stopping at 0.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            this.currentEntries[this.itemCursor][1]--;
            if(this.currentEntries[this.itemCursor][1] < 0) {
               this.currentEntries[this.itemCursor][1] = 0;
            }
         }

         // A raise is undone when the new total exceeds money plus store gold, or when quantity
         // plus owned count would pass 99. Owning 97 allows a quantity of 2, not 3.
         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            this.currentEntries[this.itemCursor][1]++;
            if(GameData.money + BattleState.canvas.store.getGold() < this.totalSelectedCost() || this.currentEntries[this.itemCursor][1] + this.gameData.getItemCount(categoryItems[this.selectedIndex][this.itemCursor]) > 99) {
               this.currentEntries[this.itemCursor][1]--;
            }
         }

         // Confirm opens the buy popup only when at least one row has a non-zero quantity.
         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            for(int row = 0; row < this.currentLabels.length; ++row) {
               if(this.currentEntries[row][1] != 0) {
                  this.detailCursor = 0;
                  this.resetAnimation();
                  setMode((byte)33);
               }
            }
         }

         // Leaving clears every chosen quantity, so a later visit starts from zero.
         if(BattleState.isKeyPressed(18)) {
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;

            for(int row = 0; row < this.currentLabels.length; ++row) {
               this.currentEntries[row][1] = 0;
            }

            setMode((byte)31);
            return;
         }
         break;
      case 33:
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.detailCursor;
            if(this.detailCursor < 0) {
               this.detailCursor = 1;
            }
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.detailCursor;
            if(this.detailCursor > 1) {
               this.detailCursor = 0;
            }
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            // Yes adds each chosen quantity of the row's item id and then pays totalSelectedCost.
            // Payment must come before loadCategoryItems, which rebuilds the rows and zeroes the
            // quantities the total is summed from.
            if(this.detailCursor == 0) {
               for(int row = 0; row < this.currentEntries.length; ++row) {
                  if(this.currentEntries[row][1] > 0) {
                     this.gameData.addItem(categoryItems[this.selectedIndex][row], this.currentEntries[row][1]);
                  }
               }

               spendMoney(this.totalSelectedCost());
               this.loadCategoryItems();
               this.itemCursor = 0;
               this.detailCursor = 0;
               scrollOffset = 0;
               cursorRow = 0;
            }

            // Either answer returns to the list. Answering no keeps the chosen quantities.
            setMode((byte)32);
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)32);
            return;
         }
         break;
      case 34:
         // Two sell categories: 0 merges recovery and attack items, and 1 merges every equipment
         // kind.
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 1;
            }

            this.loadSellItems();
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.selectedIndex;
            if(this.selectedIndex > 1) {
               this.selectedIndex = 0;
            }

            this.loadSellItems();
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;
            setMode((byte)35);
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)30);
            return;
         }
         break;
      case 35:
         if(BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
            --this.itemCursor;
            if(this.itemCursor < 0) {
               this.itemCursor = (byte)(this.currentLabels.length - 1);
               if(this.currentLabels.length <= pageSize) {
                  cursorRow = (short)(this.currentLabels.length - 1);
                  scrollOffset = 0;
               } else {
                  cursorRow = (short)(pageSize - 1);
                  scrollOffset = (short)(this.currentLabels.length - pageSize);
               }

               return;
            }

            --cursorRow;
            if(cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if(BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
            ++this.itemCursor;
            if(this.itemCursor >= this.currentLabels.length) {
               this.itemCursor = 0;
               cursorRow = 0;
               scrollOffset = 0;
               return;
            }

            ++cursorRow;
            if(this.currentLabels.length <= pageSize) {
               if(cursorRow >= this.currentLabels.length) {
                  cursorRow = (short)(this.currentLabels.length - 1);
               }
            } else if(cursorRow >= pageSize) {
               cursorRow = (short)(pageSize - 1);
               ++scrollOffset;
               if(scrollOffset >= this.currentLabels.length - pageSize) {
                  scrollOffset = (short)(this.currentLabels.length - pageSize);
               }
            }
         }

         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            // An empty sell list ends the frame here, before row itemCursor of an empty array
            // would be indexed.
            if(this.currentEntries.length < 1) {
               return;
            }

            this.currentEntries[this.itemCursor][1]--;
            if(this.currentEntries[this.itemCursor][1] < 0) {
               this.currentEntries[this.itemCursor][1] = 0;
            }
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            if(this.currentEntries.length < 1) {
               return;
            }

            this.currentEntries[this.itemCursor][1]++;
            // A row's quantity may not exceed the owned count in column 2.
            if(this.currentEntries[this.itemCursor][1] > this.currentEntries[this.itemCursor][2]) {
               this.currentEntries[this.itemCursor][1]--;
            }
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            for(int row = 0; row < this.currentLabels.length; ++row) {
               if(this.currentEntries[row][1] != 0) {
                  this.detailCursor = 0;
                  this.resetAnimation();
                  setMode((byte)36);
               }
            }
         }

         if(BattleState.isKeyPressed(18)) {
            this.itemCursor = 0;
            this.detailCursor = 0;
            scrollOffset = 0;
            cursorRow = 0;

            for(int row = 0; row < this.currentLabels.length; ++row) {
               this.currentEntries[row][1] = 0;
            }

            setMode((byte)34);
            return;
         }
         break;
      case 36:
         if(BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
            --this.detailCursor;
            if(this.detailCursor < 0) {
               this.detailCursor = 1;
            }
         }

         if(BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
            ++this.detailCursor;
            if(this.detailCursor > 1) {
               this.detailCursor = 0;
            }
         }

         if(BattleState.isFirePressed() || BattleState.isKeyPressed(17)) {
            if(this.detailCursor == 0) {
               // Each sold row removes its quantity, looked up by the item id in column 3.
               for(int row = 0; row < this.currentEntries.length; ++row) {
                  if(this.currentEntries[row][1] > 0) {
                     this.gameData.removeItem(this.currentEntries[row][3], this.currentEntries[row][1]);
                  }
               }

               // The total is read from the rows being sold, so money must be added before
               // loadSellItems replaces currentEntries.
               GameData.money += this.totalSelectedCost();
               this.loadSellItems();
               this.itemCursor = 0;
               this.detailCursor = 0;
               scrollOffset = 0;
               cursorRow = 0;
            }

            setMode((byte)35);
         }

         if(BattleState.isKeyPressed(18)) {
            setMode((byte)35);
         }
      }

   }

   /**
    * Sums quantity × unit price over rows with a positive quantity. Three at 20 and one at 50 give
    * 110.
    */
   private int totalSelectedCost() {
      int total = 0;

      for(int row = 0; row < this.currentEntries.length; ++row) {
         if(this.currentEntries[row][1] > 0) {
            total += this.currentEntries[row][1] * this.currentEntries[row][0];
         }
      }

      return total;
   }

   /**
    * Same sum doubled, since the shift applies after the multiplication. Three at a unit price of
    * 20 add 120.
    */
   public final int totalCostDoubled(int unused) {
      int total = 0;

      for(int row = 0; row < this.currentEntries.length; ++row) {
         if(this.currentEntries[row][1] > 0) {
            total += this.currentEntries[row][1] * this.currentEntries[row][0] << 1;
         }
      }

      return total;
   }

   /**
    * Adds each non-zero quantity of categoryItems[selectedIndex][row], then charges the doubled
    * total that paintShopMenu displays.
    */
   public final void applyPurchase() {
      for(int row = 0; row < this.currentEntries.length; ++row) {
         if(this.currentEntries[row][1] > 0) {
            this.gameData.addItem(categoryItems[this.selectedIndex][row], this.currentEntries[row][1]);
         }
      }

      spendMoney(this.totalCostDoubled(2));
   }

   // Pays from the shop credit first and takes the rest from the money.
   public static void spendMoney(int cost) {
      // A cost of 100 with 30 store gold takes all 30 through grantReward(-30) and the remaining
      // 70 from money. A cost of 20 takes 20 from the store gold and leaves money unchanged.
      int amount = cost;
      int credit = BattleState.canvas.store.getGold();
      BattleState.canvas.store.grantReward(amount > credit?-credit:-amount);
      cost = amount - credit;
      GameData.money -= cost > 0?cost:0;
   }

   /**
    * Mode 30 draws its three options inside BattleScreen's opening panel, and only when
    * drawOpeningPanel returns true. The highlighted option gets a lighter colour and a cursor at
    * 95 + 25 × topTab.
    */
   public final void paintShop(Graphics g) {
      switch(mode) {
      case 30:
         if(BattleScreen.getInstance().drawOpeningPanel(g, 90, 80, 140, 85, false)) {
            for(int option = 0; option < 3; ++option) {
               if(this.topTab == option) {
                  g.setColor(16767885);
               } else {
                  g.setColor(12228711);
               }

               g.drawString(this.mainMenuLabels[option], 160, 90 + option * 25, 17);
            }

            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 106, 95 + 25 * this.topTab, 0, RandomUtil.ROTATE_270);
            } else {
               RandomUtil.drawTransformed(g, cursorImage, 105, 95 + 25 * this.topTab, 0, RandomUtil.ROTATE_270);
            }
         }
         break;
      case 31:
      case 34:
         this.paintShopList(g);
         break;
      case 32:
      case 35:
         this.paintShopList(g);
         // Besides the row cursor, the quantity cell gets mapIcon on both sides, one copy
         // mirrored, plus a filled frame with the quantity in a light colour.
         if(this.currentLabels.length <= pageSize) {
            if(this.currentLabels.length <= 0) {
               return;
            }

            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 22, 83 + 25 * this.itemCursor, 0, RandomUtil.ROTATE_270);
               g.drawImage(mapIcon, 141, 79 + 25 * this.itemCursor, 0);
               RandomUtil.drawTransformed(g, mapIcon, 177, 79 + 25 * this.itemCursor, 0, RandomUtil.MIRROR);
            } else {
               RandomUtil.drawTransformed(g, cursorImage, 21, 83 + 25 * this.itemCursor, 0, RandomUtil.ROTATE_270);
               g.drawImage(mapIcon, 140, 79 + 25 * this.itemCursor, 0);
               RandomUtil.drawTransformed(g, mapIcon, 178, 79 + 25 * this.itemCursor, 0, RandomUtil.MIRROR);
            }

            g.setColor(8149592);
            drawSelectFrame(g, 153, 78 + 25 * this.itemCursor, 21, 17);
            g.setColor(16767932);
            g.drawString("" + this.currentEntries[this.itemCursor][1], 163, 93 + 25 * this.itemCursor, 65);
         } else {
            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 22, 83 + 25 * (this.itemCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
               g.drawImage(mapIcon, 141, 79 + 25 * (this.itemCursor - scrollOffset), 0);
               RandomUtil.drawTransformed(g, mapIcon, 177, 79 + 25 * (this.itemCursor - scrollOffset), 0, RandomUtil.MIRROR);
            } else {
               RandomUtil.drawTransformed(g, cursorImage, 21, 83 + 25 * (this.itemCursor - scrollOffset), 0, RandomUtil.ROTATE_270);
               g.drawImage(mapIcon, 140, 79 + 25 * (this.itemCursor - scrollOffset), 0);
               RandomUtil.drawTransformed(g, mapIcon, 178, 79 + 25 * (this.itemCursor - scrollOffset), 0, RandomUtil.MIRROR);
            }

            g.setColor(8149592);
            drawSelectFrame(g, 153, 78 + 25 * (this.itemCursor - scrollOffset), 21, 17);
            g.setColor(16767932);
            g.drawString("" + this.currentEntries[this.itemCursor][1], 163, 93 + 25 * (this.itemCursor - scrollOffset), 65);
         }
         break;
      case 33:
      case 36:
         this.paintShopList(g);
         // The popup heading is the buy label in mode 33 and the sell label in mode 36. The chosen
         // answer is drawn black and the other grey.
         if(this.animatePopup(g, 90, 70, 140, 90)) {
            g.setColor(0);
            if(mode == 33) {
               g.drawString(this.confirmLabels[0], 160, 90, 17);
            } else {
               g.drawString(this.confirmLabels[1], 160, 90, 17);
            }

            if(this.detailCursor == 0) {
               g.drawString(this.confirmLabels[2], 135, 130, 17);
               g.setColor(8947848);
               g.drawString(this.confirmLabels[3], 195, 130, 17);
            } else {
               g.setColor(8947848);
               g.drawString(this.confirmLabels[2], 135, 130, 17);
               g.setColor(0);
               g.drawString(this.confirmLabels[3], 195, 130, 17);
            }

            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 112 + 60 * this.detailCursor, 135, 0, RandomUtil.ROTATE_270);
            } else {
               RandomUtil.drawTransformed(g, cursorImage, 111 + 60 * this.detailCursor, 135, 0, RandomUtil.ROTATE_270);
            }
         }
      }

   }

   /**
    * Builds fresh rows for category selectedIndex: the label triple from getItemLabels and, per
    * row, the price, a quantity of 0 and the owned count. Category 0 takes its price from item
    * data column 1, and any other category from column 10.
    */
   public final void loadCategoryItems() {
      this.currentLabels = new String[categoryItems[this.selectedIndex].length][3];
      this.currentEntries = new short[categoryItems[this.selectedIndex].length][3];
      byte priceColumn;
      if(this.selectedIndex == 0) {
         priceColumn = 1;
      } else {
         priceColumn = 10;
      }

      for(int row = 0; row < this.currentLabels.length; ++row) {
         this.currentLabels[row] = this.gameData.getItemLabels(categoryItems[this.selectedIndex][row]);
         this.currentEntries[row][0] = this.gameData.getItemData(categoryItems[this.selectedIndex][row])[priceColumn];
         this.currentEntries[row][1] = 0;
         this.currentEntries[row][2] = this.gameData.getItemCount(categoryItems[this.selectedIndex][row]);
      }

   }

   /**
    * Builds sell rows by joining inventory arrays, each read up to its first id of -1. Each loop
    * also raises the end markers of later groups, so an empty group gets a zero-length range. Two
    * weapons, no armor and one headgear give end0 = end1 = 2 and end2 = 3, so headgear fills row
    * 2.
    */
   private void loadSellItems() {
      int total = 0;
      int end0 = 0;
      int end1 = 0;
      int end2 = 0;
      int end3 = 0;
      int end4 = 0;
      switch(this.selectedIndex) {
      case 0:
         int index;
         for(index = 0; index < this.gameData.recoveryItems.length && this.gameData.recoveryItems[index][0] != -1; ++index) {
            ++total;
            end0 = total;
         }

         for(index = 0; index < this.gameData.attackItems.length && this.gameData.attackItems[index][0] != -1; ++index) {
            ++total;
            end1 = total;
         }

         this.currentLabels = new String[total][2];
         this.currentEntries = new short[total][4];

         int row;
         for(row = 0; row < end0; ++row) {
            this.currentLabels[row] = this.gameData.itemText[this.gameData.recoveryItems[row][0]];
            // Sell price is half of column 1, rounded down by integer division, so 25 sells for
            // 12.
            this.currentEntries[row][0] = (short)(this.gameData.itemData[this.gameData.recoveryItems[row][0]][1] / 2);
            this.currentEntries[row][1] = 0;
            this.currentEntries[row][2] = this.gameData.recoveryItems[row][1];
            this.currentEntries[row][3] = this.gameData.itemData[this.gameData.recoveryItems[row][0]][0];
         }

         for(row = end0; row < end1; ++row) {
            this.currentLabels[row] = this.gameData.itemText[this.gameData.attackItems[row - end0][0]];
            this.currentEntries[row][0] = (short)(this.gameData.itemData[this.gameData.attackItems[row - end0][0]][1] / 2);
            this.currentEntries[row][1] = 0;
            this.currentEntries[row][2] = this.gameData.attackItems[row - end0][1];
            this.currentEntries[row][3] = this.gameData.itemData[this.gameData.attackItems[row - end0][0]][0];
         }
         break;
      case 1:
         int slot;
         for(slot = 0; slot < this.gameData.weapons.length && this.gameData.weapons[slot][0] != -1; ++slot) {
            ++total;
            end1 = total;
            end2 = total;
            end3 = total;
            end4 = total;
            end0 = total;
         }

         for(slot = 0; slot < this.gameData.armors.length && this.gameData.armors[slot][0] != -1; ++slot) {
            ++total;
            end2 = total;
            end3 = total;
            end4 = total;
            end1 = total;
         }

         for(slot = 0; slot < this.gameData.headgear.length && this.gameData.headgear[slot][0] != -1; ++slot) {
            ++total;
            end3 = total;
            end4 = total;
            end2 = total;
         }

         for(slot = 0; slot < this.gameData.boots.length && this.gameData.boots[slot][0] != -1; ++slot) {
            ++total;
            end4 = total;
            end3 = total;
         }

         for(slot = 0; slot < this.gameData.accessories.length && this.gameData.accessories[slot][0] != -1; ++slot) {
            ++total;
            end4 = total;
         }

         this.currentLabels = new String[total][2];
         this.currentEntries = new short[total][4];

         int entry;
         for(entry = 0; entry < end0; ++entry) {
            this.currentLabels[entry] = this.gameData.itemText[this.gameData.weapons[entry][0]];
            // The equipment price is column 10 of itemData, the same column loadCategoryItems
            // uses when buying equipment. A piece is sold for half of it.
            this.currentEntries[entry][0] = (short)(this.gameData.itemData[this.gameData.weapons[entry][0]][10] / 2);
            this.currentEntries[entry][1] = 0;
            this.currentEntries[entry][2] = this.gameData.weapons[entry][1];
            this.currentEntries[entry][3] = this.gameData.itemData[this.gameData.weapons[entry][0]][0];
         }

         for(entry = end0; entry < end1; ++entry) {
            this.currentLabels[entry] = this.gameData.itemText[this.gameData.armors[entry - end0][0]];
            this.currentEntries[entry][0] = (short)(this.gameData.itemData[this.gameData.armors[entry - end0][0]][10] / 2);
            this.currentEntries[entry][1] = 0;
            this.currentEntries[entry][2] = this.gameData.armors[entry - end0][1];
            this.currentEntries[entry][3] = this.gameData.itemData[this.gameData.armors[entry - end0][0]][0];
         }

         for(entry = end1; entry < end2; ++entry) {
            this.currentLabels[entry] = this.gameData.itemText[this.gameData.headgear[entry - end1][0]];
            this.currentEntries[entry][0] = (short)(this.gameData.itemData[this.gameData.headgear[entry - end1][0]][10] / 2);
            this.currentEntries[entry][1] = 0;
            this.currentEntries[entry][2] = this.gameData.headgear[entry - end1][1];
            this.currentEntries[entry][3] = this.gameData.itemData[this.gameData.headgear[entry - end1][0]][0];
         }

         for(entry = end2; entry < end3; ++entry) {
            this.currentLabels[entry] = this.gameData.itemText[this.gameData.boots[entry - end2][0]];
            this.currentEntries[entry][0] = (short)(this.gameData.itemData[this.gameData.boots[entry - end2][0]][10] / 2);
            this.currentEntries[entry][1] = 0;
            this.currentEntries[entry][2] = this.gameData.boots[entry - end2][1];
            this.currentEntries[entry][3] = this.gameData.itemData[this.gameData.boots[entry - end2][0]][0];
         }

         for(entry = end3; entry < end4; ++entry) {
            this.currentLabels[entry] = this.gameData.itemText[this.gameData.accessories[entry - end3][0]];
            this.currentEntries[entry][0] = (short)(this.gameData.itemData[this.gameData.accessories[entry - end3][0]][10] / 2);
            this.currentEntries[entry][1] = 0;
            this.currentEntries[entry][2] = this.gameData.accessories[entry - end3][1];
            this.currentEntries[entry][3] = this.gameData.itemData[this.gameData.accessories[entry - end3][0]][0];
         }
      }

   }

   /**
    * Shared page for modes 31 to 36. It shows two category tabs, with the unselected one covered
    * once a list is active, and four columns (name, price, quantity, owned) windowed by pageSize.
    * While quantities are being chosen or confirmed it also shows the running total with the buy
    * or sell image.
    */
   private void paintShopList(Graphics g) {
      paintBackground(g);
      this.paintTopBar(g);
      this.paintCharacterBars(g);
      g.drawImage(tabFrame, screenWidth / 2 - 20 + 1, 4, 17);
      g.drawImage(this.itemTabIcon, screenWidth / 2 - 20, 4, 17);
      g.drawImage(tabFrame, screenWidth / 2 + 20 + 1, 4, 17);
      g.drawImage(equipTabIcon, screenWidth / 2 + 20, 4, 17);
      if(mode != 31 && mode != 34) {
         if(this.selectedIndex == 0) {
            g.drawImage(dimOverlayImage, screenWidth / 2 + 20 + 1, 4, 17);
         } else {
            g.drawImage(dimOverlayImage, screenWidth / 2 - 20 + 1, 4, 17);
         }
      }

      if(this.topTab == 0) {
         RandomUtil.drawRegion(0, 7 * fontCharHeight, fontCharWidth, fontCharHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1 - fontCharWidth, 31, g, fontImage, 0, 0);
      } else {
         RandomUtil.drawRegion(0, 8 * fontCharHeight, fontCharWidth, fontCharHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1 - fontCharWidth, 31, g, fontImage, 0, 0);
      }

      if(this.selectedIndex == 0) {
         RandomUtil.drawRegion(0, 1 * fontCharHeight, fontCharWidth, fontCharHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 25 - fontCharWidth, 31, g, fontImage, 0, 0);
      } else {
         RandomUtil.drawRegion(0, 4 * fontCharHeight, fontCharWidth, fontCharHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 25 - fontCharWidth, 31, g, fontImage, 0, 0);
      }

      if(mode == 31 || mode == 34) {
         if(this.isBlinkOn(blinkPeriod, 2)) {
            RandomUtil.drawTransformed(g, cursorImage, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1, 17, 17, RandomUtil.FLIP_VERTICAL);
         } else {
            RandomUtil.drawTransformed(g, cursorImage, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1, 18, 17, RandomUtil.FLIP_VERTICAL);
         }
      }

      drawPanel(g, 4, 45, screenWidth - 90, screenHeight - 100);
      drawPanel(g, 236, 45, 79, 113);
      drawPanel(g, 236, 160, 79, 58);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 50, screenWidth - 18 - 80, screenHeight - 110);
      g.setColor(7484421);

      int row;
      for(row = 0; row < (screenHeight - 100) / 25; ++row) {
         g.drawLine(30, 72 + row * 25, 220, 72 + row * 25);
      }

      RandomUtil.drawRegion(0, 12 * fontCharHeight, fontCharWidth, fontCharHeight, 45, 59, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 15 * fontCharHeight, fontCharWidth, fontCharHeight, 110, 59, g, fontImage, 0, 0);
      if(mode != 31 && mode != 32 && mode != 33) {
         RandomUtil.drawRegion(0, 8 * fontCharHeight, fontCharWidth, fontCharHeight, 152, 59, g, fontImage, 0, 0);
      } else {
         RandomUtil.drawRegion(0, 7 * fontCharHeight, fontCharWidth, fontCharHeight, 152, 59, g, fontImage, 0, 0);
      }

      RandomUtil.drawRegion(0, 9 * fontCharHeight, fontCharWidth, fontCharHeight, 195, 59, g, fontImage, 0, 0);
      if(mode != 31 && mode != 34) {
         g.setColor(0);
      } else {
         g.setColor(8947848);
      }

      if(this.currentLabels.length <= pageSize) {
         for(row = 0; row < this.currentLabels.length; ++row) {
            g.drawString(this.currentLabels[row][0], 31, 95 + row * 25, 68);
            g.drawString("" + this.currentEntries[row][0], 139, 95 + row * 25, 72);
            g.drawString("" + this.currentEntries[row][1], 163, 95 + row * 25, 65);
            g.drawString("" + this.currentEntries[row][2], 215, 95 + row * 25, 72);
         }
      } else {
         for(row = scrollOffset; row < pageSize + scrollOffset; ++row) {
            g.drawString(this.currentLabels[row][0], 31, 95 + 25 * (row - scrollOffset), 68);
            g.drawString("" + this.currentEntries[row][0], 139, 95 + 25 * (row - scrollOffset), 72);
            g.drawString("" + this.currentEntries[row][1], 163, 95 + 25 * (row - scrollOffset), 65);
            g.drawString("" + this.currentEntries[row][2], 215, 95 + 25 * (row - scrollOffset), 72);
         }

         g.setClip(9, 50, 10, 100);
         g.drawImage(scrollBarImage, 9, 51, 0);
         g.setClip(9, 137, 10, 80);
         g.drawImage(scrollBarImage, 9, 181, 36);
         g.setClip(0, 0, screenWidth, screenHeight);
         if(scrollOffset == this.currentLabels.length - pageSize) {
            g.drawImage(scrollThumbImage, 10, 165, 0);
         } else {
            // With six rows and four visible, scrollOffset 1 puts the thumb at 75 + 90 / 2 = 120.
            // At the last offset it is pinned at 165.
            g.drawImage(scrollThumbImage, 10, 75 + scrollOffset * 90 / (this.currentLabels.length - pageSize), 0);
         }
      }

      // When buying equipment (topTab 0, category 1), an arrow blinks over each member whose role
      // bit is set in the tens digit of the highlighted id. This is the same rule the equipment
      // menu uses to grey rows.
      if(this.topTab == 0 && this.selectedIndex == 1) {
         if(this.currentLabels.length > 0) {
            if(mode != 31) {
               int roleMask = categoryItems[this.selectedIndex][this.itemCursor] / 10 % 10;

               for(int member = 0; member < BattleState.party.length; ++member) {
                  if((roleMask >> BattleState.party[member].typeId & 1) != 0) {
                     if(this.isBlinkOn(blinkPeriod, 2)) {
                        g.drawImage(wearerArrow, 60 + member * 75, screenHeight - 59, 0);
                     } else {
                        g.drawImage(wearerArrow, 60 + member * 75, screenHeight - 60, 0);
                     }
                  }
               }
            }

            String[] lines = TextUtil.wrap(this.currentLabels[this.itemCursor][1], textWidth * 3, 0);

            for(row = 0; row < lines.length; ++row) {
               g.drawString(lines[row], 240, 50 + row * lineSpacing, 0);
            }

            lines = TextUtil.wrap(this.currentLabels[this.itemCursor][2], textWidth << 2, 0);

            for(row = 0; row < lines.length; ++row) {
               g.drawString(lines[row], 240, 165 + row * lineSpacing, 0);
            }
         }
      } else if(this.currentLabels.length > 0) {
         String[] lines = TextUtil.wrap(this.currentLabels[this.itemCursor][1], textWidth * 3, 0);

         for(row = 0; row < lines.length; ++row) {
            g.drawString(lines[row], 240, 50 + row * lineSpacing, 0);
         }

         lines = TextUtil.wrap(this.currentLabels[this.itemCursor][2], textWidth << 2, 0);

         for(row = 0; row < lines.length; ++row) {
            g.drawString(lines[row], 240, 165 + row * lineSpacing, 0);
         }
      }

      if(mode != 31 && mode != 34) {
         if(this.topTab == 0) {
            g.drawImage(this.buyTotalImage, 95, screenHeight - 12, 24);
         } else {
            g.drawImage(this.sellTotalImage, 95, screenHeight - 14, 24);
         }

         drawNumber(g, digitImage, this.totalSelectedCost(), 100 + digitCount(this.totalSelectedCost()) * 5, screenHeight - 14);
      }

   }

   /**
    * Draws the ShopScreen buy page. ShopScreen.pageIndex selects a pageSize-row window, rows past
    * ShopScreen.itemCount stay blank, and prices are shown doubled to match totalCostDoubled.
    */
   public final void paintShopMenu(Graphics g) {
      paintBackground(g);
      paintTopBar(g);
      paintCharacterBars(g);
      g.drawImage(tabFrame, screenWidth / 2 - 20 + 1, 4, 17);
      g.drawImage(this.itemTabIcon, screenWidth / 2 - 20, 4, 17);
      RandomUtil.drawRegion(0, 7 * fontCharHeight, fontCharWidth, fontCharHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 1 - fontCharWidth, 31, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 1 * fontCharHeight, fontCharWidth, fontCharHeight, screenWidth / 2 - 20 + this.selectedIndex * 40 + 25 - fontCharWidth, 31, g, fontImage, 0, 0);
      drawPanel(g, 4, 45, screenWidth - 90, screenHeight - 100);
      drawPanel(g, 236, 45, 79, 113);
      drawPanel(g, 236, 160, 79, 58);
      g.setColor(10975283);
      drawCornerBrackets(g, 8, 50, screenWidth - 18 - 80, screenHeight - 110);
      g.setColor(7484421);

      int line;
      for(line = 0; line < (screenHeight - 100) / 25; ++line) {
         g.drawLine(30, 72 + line * 25, 220, 72 + line * 25);
      }

      RandomUtil.drawRegion(0, 12 * fontCharHeight, fontCharWidth, fontCharHeight, 45, 59, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 15 * fontCharHeight, fontCharWidth, fontCharHeight, 110, 59, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 7 * fontCharHeight, fontCharWidth, fontCharHeight, 152, 59, g, fontImage, 0, 0);
      RandomUtil.drawRegion(0, 9 * fontCharHeight, fontCharWidth, fontCharHeight, 195, 59, g, fontImage, 0, 0);
      int entry = ShopScreen.pageIndex * pageSize;
      int row = 0;

      // row counts screen rows from 0 while entry walks the page's entries. Page 1 with pageSize 4
      // covers entries 4 to 7, and rows past ShopScreen.itemCount are left blank.
      while(entry < ShopScreen.pageIndex * pageSize + pageSize) {
         if(entry < ShopScreen.itemCount) {
            g.setColor(0);
            g.drawString(this.currentLabels[entry][0], 35, 80 + row * 25, 0);
            g.drawString("" + (this.currentEntries[entry][0] << 1), 139, 95 + row * 25, 72);
            g.drawString("" + this.currentEntries[entry][1], 163, 95 + row * 25, 65);
            g.drawString("" + this.currentEntries[entry][2], 215, 95 + row * 25, 72);
         }

         ++entry;
         ++row;
      }

      if(this.isBlinkOn(blinkPeriod, 2)) {
         RandomUtil.drawTransformed(g, cursorImage, 22, 83 + 25 * ShopScreen.slotIndex, 0, RandomUtil.ROTATE_270);
         g.drawImage(mapIcon, 141, 79 + 25 * ShopScreen.slotIndex, 0);
         RandomUtil.drawTransformed(g, mapIcon, 177, 79 + 25 * ShopScreen.slotIndex, 0, RandomUtil.MIRROR);
      } else {
         RandomUtil.drawTransformed(g, cursorImage, 21, 83 + 25 * ShopScreen.slotIndex, 0, RandomUtil.ROTATE_270);
         g.drawImage(mapIcon, 140, 79 + 25 * ShopScreen.slotIndex, 0);
         RandomUtil.drawTransformed(g, mapIcon, 178, 79 + 25 * ShopScreen.slotIndex, 0, RandomUtil.MIRROR);
      }

      g.setColor(8149592);
      drawSelectFrame(g, 153, 78 + 25 * ShopScreen.slotIndex, 21, 17);
      g.setColor(16767932);
      // slotIndex is relative to the page, so the entry index is slotIndex + pageIndex × pageSize.
      g.drawString("" + this.currentEntries[ShopScreen.slotIndex + ShopScreen.pageIndex * pageSize][1], 163, 93 + 25 * ShopScreen.slotIndex, 65);
      g.setColor(0);
      String[] lines = TextUtil.wrap(this.currentLabels[ShopScreen.slotIndex + ShopScreen.pageIndex * pageSize][1], textWidth * 3, 0);

      for(line = 0; line < lines.length; ++line) {
         g.drawString(lines[line], 240, 50 + line * lineSpacing, 0);
      }

      lines = TextUtil.wrap(this.currentLabels[ShopScreen.slotIndex + ShopScreen.pageIndex * pageSize][2], textWidth << 2, 0);

      for(line = 0; line < lines.length; ++line) {
         g.drawString(lines[line], 240, 165 + line * lineSpacing, 0);
      }

      g.drawImage(this.buyTotalImage, 95, screenHeight - 12, 24);
      drawNumber(g, digitImage, this.totalCostDoubled(2), 100 + digitCount(this.totalCostDoubled(2)) * 5, screenHeight - 14);
      // The confirmation popup appears only while the store's confirming flag is set. confirmYes
      // chooses which answer is black and where the cursor sits.
      if(BattleState.canvas.store.confirming && this.animatePopup(g, 90, 70, 140, 90)) {
         g.setColor(0);
         g.drawString(this.confirmLabels[0], 160, 90, 17);
         if(BattleState.canvas.store.confirmYes) {
            g.drawString(this.confirmLabels[2], 135, 130, 17);
            g.setColor(8947848);
            g.drawString(this.confirmLabels[3], 195, 130, 17);
            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 112, 135, 0, RandomUtil.ROTATE_270);
            } else {
               RandomUtil.drawTransformed(g, cursorImage, 111, 135, 0, RandomUtil.ROTATE_270);
            }
         } else {
            g.setColor(8947848);
            g.drawString(this.confirmLabels[2], 135, 130, 17);
            g.setColor(0);
            g.drawString(this.confirmLabels[3], 195, 130, 17);
            if(this.isBlinkOn(blinkPeriod, 2)) {
               RandomUtil.drawTransformed(g, cursorImage, 172, 135, 0, RandomUtil.ROTATE_270);
            } else {
               RandomUtil.drawTransformed(g, cursorImage, 171, 135, 0, RandomUtil.ROTATE_270);
            }
         }
      }

   }

   /**
    * Draws an open-cornered box at fixed x 153 to 174, 17 pixels tall from y, then fills its
    * inside with the current colour.
    */
   private static void drawSelectFrame(Graphics g, int x, int y, int width, int height) {
      g.drawLine(153, y + 1, 153, y + 17 - 1);
      g.drawLine(174, y + 1, 174, y + 17 - 1);
      g.drawLine(154, y, 173, y);
      g.drawLine(154, y + 17, 173, y + 17);
      g.fillRect(154, y + 1, 20, 16);
   }

   /**
    * Draws four lines, each one pixel short of the corners, so the outline has open corners. It
    * uses whatever colour the caller has set.
    */
   public static void drawCornerBrackets(Graphics g, int x, int y, int width, int height) {
      g.drawLine(x, y + 1, x, y + height - 1);
      g.drawLine(x + width, y + 1, x + width, y + height - 1);
      g.drawLine(x + 1, y, x + width - 1, y);
      g.drawLine(x + 1, y + height, x + width - 1, y + height);
   }

   /**
    * Fills the whole screen, draws a three-ring border, puts okIcon and backIcon in the bottom
    * corners, and places cornerImage in all four corners, mirrored, flipped or rotated as needed.
    */
   public static void paintBackground(Graphics g) {
      g.setColor(5061169);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(256);
      g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
      g.setColor(16692816);
      g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
      g.setColor(256);
      g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
      g.drawImage(okIcon, 3, screenHeight - 2, 36);
      g.drawImage(backIcon, screenWidth - 3, screenHeight - 2, 40);
      g.drawImage(cornerImage, 0, 0, 0);
      RandomUtil.drawTransformed(g, cornerImage, screenWidth - cornerImage.getWidth(), 0, 0, RandomUtil.MIRROR);
      RandomUtil.drawTransformed(g, cornerImage, 0, screenHeight - cornerImage.getHeight(), 0, RandomUtil.FLIP_VERTICAL);
      RandomUtil.drawTransformed(g, cornerImage, screenWidth - cornerImage.getWidth(), screenHeight - cornerImage.getHeight(), 0, RandomUtil.ROTATE_180);
   }

   /**
    * Closes the popup box so the next animatePopup call grows it again from nothing. Every mode
    * that opens a popup calls this just before setMode.
    */
   public final void resetAnimation() {
      this.animWidth = 0;
      this.animHeight = 0;
      this.animScale = 1;
   }

   // Grows the popup box a little on every call; returns true once it is fully open.
   public final boolean animatePopup(Graphics g, int x, int y, int width, int height) {
      if(this.animWidth < width / 2) {
         this.animWidth = width * this.animScale / 40;
         if(this.animWidth > width / 2) {
            this.animWidth = width / 2;
         }
      }

      if(this.animHeight < height / 2) {
         this.animHeight = height * this.animScale / 40;
         if(this.animHeight > height / 2) {
            this.animHeight = height / 2;
         }
      }

      // animScale triples each call: 1, 3, 9, 27. For width 140 the half-width goes 3, 10, 31,
      // then 94 is capped at 70; for height 100 it goes 2, 7, 22, then capped at 50. The box is
      // fully open on the fourth call.
      this.animScale *= 3;
      drawPanel(g, x + width / 2 - this.animWidth, y + height / 2 - this.animHeight, this.animWidth << 1, this.animHeight << 1);
      g.setColor(10975283);
      drawCornerBrackets(g, x + 4 + width / 2 - this.animWidth, y + 4 + height / 2 - this.animHeight, (this.animWidth << 1) - 8, (this.animHeight << 1) - 8);
      g.setColor(15120485);
      g.fillRect(x + 5 + width / 2 - this.animWidth, y + 5 + height / 2 - this.animHeight, (this.animWidth << 1) - 9, (this.animHeight << 1) - 9);
      return this.animWidth >= width / 2 && this.animHeight >= height / 2;
   }

   static {
      screenWidth = 0;
      screenHeight = 0;
      textWidth = 0;
      lineSpacing = 0;
      cornerImage = null;
      fontImage = null;
      iconSheet = null;
      tabFrame = null;
      statusTabIcon = null;
      questTabIcon = null;
      saveTabIcon = null;
      equipTabIcon = null;
      iceIcon = null;
      fireIcon = null;
      thunderIcon = null;
      equipArrow = null;
      wearerArrow = null;
      dimOverlayImage = null;
      nameImage = null;
      scrollBarImage = null;
      scrollThumbImage = null;
      digitImage = null;
      cursorImage = null;
      mapIcon = null;
      okIcon = null;
      backIcon = null;
      accessoryIcon = null;
      headgearIcon = null;
      clothesImage = null;
      titleImage = null;
      footerImage = null;
      avatarSheet = null;
      mode = 0;
      recordSlots = 5;
      blinkPeriod = 2;
      pageSize = 4;
      shopTableA = new short[][]{{6201, 6204, 6209, 6219}, {4110, 4160}};
      shopTableB = new short[][]{{6201, 6204, 6209, 6214, 6219}, {4111, 4161, 4410, 4460}};
      shopTableC = new short[][]{{6201, 6204, 6209, 6214, 6219}, {4211, 4261, 4311, 4361}};
      shopTableD = new short[][]{{6201, 6202, 6204, 6205, 6209, 6214, 6219}, {4011, 4021, 4041, 4211, 4261, 4311, 4361}};
      categoryItems = null;
      scrollOffset = 0;
      cursorRow = 0;
      slotScroll = 0;
      slotCursorRow = 0;
      maxSpellRows = 2;
      maxSkillRows = 4;
   }
}
