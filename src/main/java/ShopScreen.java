/*
 * Runs the in-game shop. It has a scrollable list of nine offers, a detail page that takes one
 * offer through sending, failure and success, and a paged quantity picker whose yes/no
 * confirmation buys through the game menu. Purchase state lives in optionBytes: the constructor
 * loads it from the record store "rms_option" or copies the defaults, applyPurchase changes it,
 * and saveOptions writes it back. A separate per-save-slot array in "rms_tool_used" keeps the
 * encounter-item toggle. drawItemList calls selectItem to open the detail page, and tick then
 * handles that page: it hands the chosen id to SceneManager.goTo and polls SceneManager.getStatus
 * to decide whether applyPurchase runs. canBuy returns true when an offer is blocked, and both the
 * greying of list rows and selectItem rely on that meaning.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All shop state sits on one instance, except the paging fields, which are static and read by
 * other code through pageIndex, slotIndex and itemCount.
 */
public final class ShopScreen {
    /**
     * These are the left edge and top of the description text: textLeft is half a glyph plus 15
     * pixels, and selectItem sets textTop to 50.
     */
    private int textLeft;
    private int textTop;

    /**
     * Row labels in display order. drawItemList maps each row to an offer id (row 0 to 14, 1 to
     * 13, 2 to 7, 3 to 4, then 11, 12, 8, 9, 10), so reordering these strings without changing
     * that mapping puts wrong labels on offers.
     */
    private String[] itemNames = new String[]{"大富大贵      2元", "超级礼包     10元", "摄妖香          2元", "连升三级      2元", "赤环甲     2000金钱", "青绮绫     2000金钱", "无尘剑     2000金钱", "百炼锤     2000金钱", "七弦琴     2000金钱"};

    /**
     * Index into itemNames of the highlighted row; the up/down handling keeps it in
     * 0..itemNames.length-1.
     */
    private int cursor;
    private boolean active = false;

    /**
     * Number of rows shown at once. It is static and initScroll only ever lowers it to the item
     * count, so with nine items it stays 6.
     */
    private static int visibleRows = 6;
    /**
     * Half-open window [topIndex, bottomIndex) of itemNames drawn by drawItemList; after every
     * scroll step bottomIndex - topIndex equals visibleRows.
     */
    private int topIndex;
    private int bottomIndex;

    /**
     * Origin of the 5 by 130 pixel scroll track, set to fixed values in initScroll.
     */
    private int scrollX, scrollY;
    /**
     * Thumb height per item, and the row after which the thumb grows one pixel taller; initScroll
     * computes both so the thumb positions spread over the 130-pixel track.
     */
    private int thumbStep;
    private int thumbRemainder;

    /**
     * While set, drawItemList shows the popup for a blocked offer instead of handling list keys.
     */
    private boolean showMessage = false;

    /**
     * Paging state for the quantity picker in handleInput, set by initPaging; the selected entry
     * is pageIndex * GameMenu.pageSize + slotIndex.
     */
    private static int pageCount;
    public static int pageIndex, slotIndex, itemCount;
    /**
     * nextExpMultiplier is the value offer 0 would raise expMultiplier to; updateNextExpMultiplier
     * keeps it in step.
     */
    private int expMultiplier = 1, nextExpMultiplier = 0;
    /**
     * setToolFlag sets this to 1 when encounterOffItem is used and to 0 for encounterOnItem; it is
     * saved per save slot in toolBytes.
     */
    private int toolFlag = 0;

    /**
     * Live copy of optionBytes[1].
     */
    private int moneyMultiplier = 1;

    /**
     * Cached value of the gold held in optionBytes[14..17], refreshed by addGold; every 2000-money
     * check counts it together with GameData.money.
     */
    private int gold = 0;

    /**
     * Set by offer 16 and read through isKillAllPending; clearKillAllPending resets it.
     */
    private boolean killAllPending = false;
    /**
     * confirming switches handleInput into yes/no mode, and confirmYes is the current choice; it
     * starts as true and is set back to true on each cancel.
     */
    public boolean confirming = false;
    public boolean confirmYes = true;

    private boolean dirty = false;

    public static short[][] itemIds = new short[][]{{6201, 6202, 6204, 6205, 6209, 6301, 6302, 6214, 6219}};
    /**
     * Item ids of the encounter-off and encounter-on pair, which offer 7 and the completed bundle
     * grant together; setToolFlag matches used items against these.
     */
    public static int encounterOffItem = 6450;
    public static int encounterOnItem = 6451;

    /**
     * Description texts split ahead of time into lines of characters by initDescriptions, indexed
     * as [text][line][char].
     */
    private char[][][] wrappedText = null;

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The width of this one glyph is used as a fixed cell width for every character, both when
     * wrapping text and when placing each drawChar.
     */
    private int charWidth = font.charWidth('扯');
    private int lineHeight = font.getHeight() + 2;

    private Image titleImage;
    /**
     * selectedId is the offer or page shown on the detail screen. sendState is -1 while the
     * description is shown, 0 while waiting on SceneManager, 1 after status 1, and 2 after status
     * 2 or a money purchase.
     */
    private int selectedId, sendState;
    // item whose multi-message purchase is still in progress
    private int pendingItem;
    /**
     * showOptions enables the buy or confirm label on the description page. selecting, reported
     * through isSelecting, tells whether the detail page is open; the exit paths in tick and
     * handleOption clear it.
     */
    private boolean showOptions = false;
    private boolean selecting = false;

    /**
     * Fallbacks that are copied when a record store is empty, so changes to the in-memory arrays
     * never alter them.
     */
    private static byte[] defaultOptions;
    private static byte[] defaultTools;
    /**
     * Layout of optionBytes as used here. [0] is expMultiplier (1..3), [1] is moneyMultiplier (1
     * or 4), and [2], [3], [5], [6], [7] are owned flags. [4] and [8]..[12] are purchase counters,
     * [13] counts bundle messages sent (0..5), and [14]..[17] hold gold.
     */
    private byte[] optionBytes = null;
    /**
     * Per-save-slot tool flag bytes, null until loadToolUsed runs; saveToolUsed does nothing while
     * this is null.
     */
    private byte[] toolBytes = null;

    /**
     * Wraps the descriptions first, then reads the saved option bytes or a copy of the defaults.
     * From those bytes it derives expMultiplier, moneyMultiplier, the cached gold and
     * nextExpMultiplier, so all four agree with the stored state.
     */
    public ShopScreen(BattleState battleState) {
        this.titleImage = ImageLoader.load("/ui.pkg", "shangcheng.mpng");
        this.textLeft = this.charWidth / 2 + 15;
        this.initDescriptions();
        byte[] saved;
        if ((saved = loadRecord("rms_option")) == null) {
            // The copy keeps defaultOptions unchanged when purchases later write into optionBytes,
            // so it remains a clean fallback.
            saved = new byte[defaultOptions.length];
            System.arraycopy(defaultOptions, 0, saved, 0, defaultOptions.length);
        }

        this.optionBytes = saved;
        this.expMultiplier = this.optionBytes[0];
        this.moneyMultiplier = this.optionBytes[1];
        this.gold = this.readGold();
        this.updateNextExpMultiplier();
        SceneManager.goTo(BattleState.returnScene);
    }

    /**
     * Opens an offer. If canBuy reports it blocked, the list shows the popup with the reason
     * instead. Otherwise the detail page opens at sendState -1 with the offer's description. For
     * offer 13 after at least one bundle message, the page becomes id 20, which shows text 19 with
     * the sent and remaining counts, and pendingItem keeps 13 so handleOption and applyPurchase
     * continue the bundle.
     */
    public final void selectItem(int itemId) {
        this.selectedId = itemId;
        if (this.canBuy(this.selectedId)) {
            this.showMessage = true;
            BattleState.canvas.menu.resetAnimation();
        } else {
            this.selecting = true;
            this.showOptions = true;
            this.textTop = 50;
            this.sendState = -1;
            switch(this.selectedId) {
                // There is no break here: control falls into the empty default, which does
                // nothing.
                case 13:
                    if (this.optionBytes[13] > 0) {
                        this.pendingItem = 13;
                        this.selectedId = 20;
                    }
                default:
            }
        }
    }

    /**
     * Each call first handles keys for the current sendState, then polls SceneManager while
     * sendState is 0, then draws. Because polling comes before drawing, a status change shows in
     * the same call. Status 2 moves sendState off 0 before applyPurchase, so later calls do not
     * apply the purchase again.
     */
    public final void tick(Graphics g) {
        ShopScreen shop = this;
        if (this.sendState == -1) {
            if (BattleState.isKeyPressed(18)) {
                // Page 21 has no cancel label, so key 18 does not leave it; only handleOption
                // closes it.
                if (shop.selectedId != 21) {
                    shop.selecting = false;
                }
            } else if (BattleState.isKeyPressed(17) && shop.showOptions) {
                shop.handleOption(shop.selectedId);
            }
        } else if (shop.sendState == 1) {
            if (BattleState.isKeyPressed(17)) {
                shop.handleOption(shop.selectedId);
            } else if (BattleState.isKeyPressed(18)) {
                shop.selecting = false;
            }
        } else if (shop.sendState == 2 && BattleState.isKeyPressed(17)) {
            // On the success page, key 17 returns to the list at the top row with a fresh scroll
            // window.
            shop.cursor = 0;
            shop.initScroll();
            shop.selecting = false;
        }

        shop = this;
        // While waiting, status 0 closes the screen, 1 switches to the failure page, and 2
        // switches to success and applies the purchase; any other status keeps waiting.
        if (this.sendState == 0) {
            if (SceneManager.getStatus() == 0) {
                BattleState.closeScreen();
            } else if (SceneManager.getStatus() == 1) {
                shop.sendState = 1;
            } else if (SceneManager.getStatus() == 2) {
                shop.sendState = 2;
                shop.applyPurchase();
            }
        }

        this.drawFrame(g);
        g.setColor(16768391);
        g.fillRect(6, 40, BattleState.screenWidth - 12, 145);
        g.setFont(font);
        if (this.sendState == -1) {
            g.setColor(0);
            // The clip stops one line height above the bottom edge, so description text cannot
            // overlap the labels drawn there.
            g.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight - this.lineHeight);
            this.drawDescription(g, this.selectedId);
            g.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
            if (this.showOptions) {
                if (this.selectedId == 21) {
                    drawConfirmButton(g);
                } else {
                    drawBuyButton(g);
                }
            }

            if (this.selectedId != 21) {
                drawCancelButton(g);
            }
        } else {
            if (this.sendState == 0) {
                g.setColor(0);
                // Anchor 33 is BOTTOM|HCENTER. The return skips the labels while sending.
                g.drawString("发送中...", BattleState.screenWidth >> 1, (BattleState.screenHeight >> 1) - 5, 33);
                return;
            }

            if (this.sendState == 1) {
                g.setColor(0);
                g.drawString("发送失败，", BattleState.screenWidth >> 1, (BattleState.screenHeight >> 1) - 5, 33);
                // The two lines sit around the screen centre: the first ends 5 pixels above it and
                // the second, anchored TOP|HCENTER, starts 5 pixels below.
                g.drawString("是否重新发送", BattleState.screenWidth >> 1, (BattleState.screenHeight >> 1) + 5, 17);
                drawBuyButton(g);
                drawCancelButton(g);
            } else if (this.sendState == 2) {
                g.setColor(0);
                // Offers 4 and 8..12 grant items and show text 17; every other offer shows text
                // 18.
                if (this.selectedId != 8 && this.selectedId != 9 && this.selectedId != 10 && this.selectedId != 11 && this.selectedId != 12 && this.selectedId != 4) {
                    this.drawDescription(g, 18);
                } else {
                    this.drawDescription(g, 17);
                }

                drawConfirmButton(g);
            }
        }

    }

    /**
     * Draws one wrapped text character by character on a grid of charWidth by lineHeight, starting
     * at textLeft, textTop. Page ids 20 and 21 map to texts 19 and 20. Texts 0 and 19 replace 'n'
     * with live numbers; once both numbers are used, any further 'n' in those texts is skipped
     * rather than drawn.
     */
    private void drawDescription(Graphics g, int textId) {
        // each 'n' in the text is replaced by a number, at most two per text
        int numbersLeft = 2;
        int textIndex = textId == 20 ? 19 : textId;
        if (textIndex == 21) {
            textIndex = 20;
        }

        for(int row = 0; row < this.wrappedText[textIndex].length; ++row) {
            for(int col = 0; col < this.wrappedText[textIndex][row].length; ++col) {
                if (textIndex == 0) {
                    if (this.wrappedText[0][row][col] == 'n') {
                        if (numbersLeft == 2) {
                            // Only the first character of each number is drawn, so each
                            // placeholder holds one digit. In text 0 the first 'n' gets
                            // nextExpMultiplier and the second gets expMultiplier.
                            g.drawChar(String.valueOf(this.nextExpMultiplier).charAt(0), this.textLeft + col * this.charWidth, this.textTop + this.lineHeight * row, 17);
                            --numbersLeft;
                        } else if (numbersLeft == 1) {
                            g.drawChar(String.valueOf(this.expMultiplier).charAt(0), this.textLeft + col * this.charWidth, this.textTop + this.lineHeight * row, 17);
                            --numbersLeft;
                        }
                    } else {
                        g.drawChar(this.wrappedText[textIndex][row][col], this.textLeft + col * this.charWidth, this.textTop + this.lineHeight * row, 17);
                    }
                } else if (textIndex == 19) {
                    if (this.wrappedText[textIndex][row][col] == 'n') {
                        if (numbersLeft == 2) {
                            // Text 19 shows the messages sent, then 5 minus that count; with
                            // optionBytes[13] equal to 2 it reads 2 and then 3.
                            g.drawChar(String.valueOf(this.optionBytes[13]).charAt(0), this.textLeft + col * this.charWidth, this.textTop + this.lineHeight * row, 17);
                            --numbersLeft;
                        } else if (numbersLeft == 1) {
                            g.drawChar(String.valueOf(5 - this.optionBytes[13]).charAt(0), this.textLeft + col * this.charWidth, this.textTop + this.lineHeight * row, 17);
                            --numbersLeft;
                        }
                    } else {
                        g.drawChar(this.wrappedText[textIndex][row][col], this.textLeft + col * this.charWidth, this.textTop + this.lineHeight * row, 17);
                    }
                } else {
                    g.drawChar(this.wrappedText[textIndex][row][col], this.textLeft + col * this.charWidth, this.textTop + this.lineHeight * row, 17);
                }
            }
        }

    }

    /**
     * The confirm and buy labels share the bottom-left corner (anchor 36 is BOTTOM|LEFT), and each
     * caller draws only one of them.
     */
    private static void drawConfirmButton(Graphics g) {
        g.setColor(16777215);
        g.drawString("确定", 3, BattleState.screenHeight - 3, 36);
    }

    private static void drawBuyButton(Graphics g) {
        g.setColor(16777215);
        g.drawString("购买", 3, BattleState.screenHeight - 3, 36);
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT, which puts cancel in the opposite corner.
     */
    private static void drawCancelButton(Graphics g) {
        g.setColor(16777215);
        g.drawString("取消", BattleState.screenWidth - 3, BattleState.screenHeight - 3, 40);
    }

    /**
     * Draws the visible rows, the scroll thumb and both corner labels, then handles one input. The
     * blocked-offer popup takes keys first. Otherwise key 18 leaves the shop, key 17 opens the
     * offer on the cursor row, and up/down move the cursor while keeping it inside the visible
     * window.
     */
    public final void drawItemList(Graphics g) {
        this.drawFrame(g);

        int index = this.topIndex;
        for(int row = 0; index < this.bottomIndex; ++row) {
            // The cursor row gets a blinking arrow that shifts by one pixel; blocked rows use a
            // separate colour and all other rows use colour 0.
            if (index == this.cursor) {
                g.setColor(16711680);
                if (BattleState.canvas.menu.isBlinkOn(GameMenu.blinkPeriod, 2)) {
                    RandomUtil.drawTransformed(g, GameMenu.cursorImage, 45, 70 + row * 25 - 4, 36, RandomUtil.ROTATE_270);
                } else {
                    RandomUtil.drawTransformed(g, GameMenu.cursorImage, 46, 70 + row * 25 - 4, 36, RandomUtil.ROTATE_270);
                }
            } else if (index == 1 && this.canBuy(13) || index == 5 && this.canBuy(12) || index == 6 && this.canBuy(8) || index == 4 && this.canBuy(11) || index == 7 && this.canBuy(9) || index == 8 && this.canBuy(10) || index == 2 && this.canBuy(7) || index == 3 && this.canBuy(4)) {
                g.setColor(10066329);
            } else {
                g.setColor(0);
            }

            g.drawString(this.itemNames[index], 90, 70 + row * 25 - 2, 36);
            ++index;
        }

        for(int line = 0; line < visibleRows; ++line) {
            g.setColor(0);
            // The separators are 25 pixels apart from y 70, one under each row's text.
            g.drawLine(90, 70 + line * 25, 200, 70 + line * 25);
        }

        g.setColor(167, 120, 56);
        // The thumb sits at cursor * thumbStep, plus one extra pixel for each row past
        // thumbRemainder, and is one pixel taller past it. With step 14 and remainder 5, cursor 8
        // gives offset 8*14+3 = 115 and height 15, reaching the bottom edge of the track.
        g.fillRect(this.scrollX + 1, this.scrollY + 1 + this.cursor * this.thumbStep + (this.cursor > this.thumbRemainder ? this.cursor - this.thumbRemainder : 0), 4, this.cursor > this.thumbRemainder ? this.thumbStep + 1 : this.thumbStep);
        g.setColor(0);
        g.drawRect(this.scrollX, this.scrollY, 5, 130);
        drawConfirmButton(g);
        g.setColor(16777215);
        g.drawString("返回", BattleState.screenWidth - 3, BattleState.screenHeight - 3, 40);
        String message;
        // The reason text follows canBuy's blocked cases for the selected offer; an offer without
        // a case shows an empty line.
        if (this.showMessage) {
            message = "";

            switch(this.selectedId) {
                case 0:
                case 1:
                    message = "该功能已经开启";
                    break;
                case 2:
                case 3:
                case 5:
                case 6:
                default:
                    break;
                case 4:
                    if (BattleState.battleCount > 0) {
                        message = "战斗中无法升级";
                    } else {
                        message = "您已经达到购买等级上限";
                    }
                    break;
                case 7:
                    message = "您已购买该道具";
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    message = "您的金钱不够";
                    break;
                case 13:
                    message = "您已拥有超级礼包中所有功能";
            }

            g.setColor(0);
            // The text is drawn only on calls where animatePopup returns true.
            if (BattleState.canvas.menu.animatePopup(g, 0, BattleState.screenHeight - 80 >> 1, BattleState.screenWidth, 80)) {
                g.setColor(0);
                g.drawString(message, BattleState.screenWidth >> 1, BattleState.screenHeight - this.lineHeight >> 1, 17);
            }

            // Key 17 or select dismisses the popup; the list keys are not read while it is shown.
            if (BattleState.isKeyPressed(17) || isSelectPressed()) {
                this.showMessage = false;
            }
        } else if (BattleState.isKeyPressed(18)) {
            // Leaving clears storeFlag and, through setActive(false), puts the cursor and scroll
            // back to the top.
            BattleState.canvas.storeFlag = 0;
            this.setActive(false);
        } else {
            if (BattleState.isKeyPressed(17)) {
                switch(this.cursor) {
                    case 0:
                        this.selectItem(14);
                        break;
                    case 1:
                        this.selectItem(13);
                        break;
                    case 2:
                        this.selectItem(7);
                        break;
                    case 3:
                        this.selectItem(4);
                        break;
                    case 4:
                        this.selectItem(11);
                        break;
                    case 5:
                        this.selectItem(12);
                        break;
                    case 6:
                        this.selectItem(8);
                        break;
                    case 7:
                        this.selectItem(9);
                        break;
                    case 8:
                        this.selectItem(10);
                }
            } else if (isUpPressed()) {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }

                // Moving above the window makes the cursor the top row, and bottomIndex follows so
                // visibleRows rows stay shown.
                if (this.cursor < this.topIndex) {
                    this.topIndex -= this.topIndex - this.cursor;
                    if (this.topIndex < 0) {
                        this.topIndex = 0;
                        this.cursor = 0;
                    }

                    this.bottomIndex = this.topIndex + visibleRows;
                }
            } else if (isDownPressed()) {
                ++this.cursor;
                if (this.cursor >= this.itemNames.length) {
                    this.cursor = this.itemNames.length - 1;
                }

                // Moving below the window makes the cursor the bottom row. From top 0 and bottom
                // 6, moving to cursor 6 gives bottom 7 and top 1.
                if (this.cursor >= this.bottomIndex) {
                    this.bottomIndex += this.cursor - this.bottomIndex + 1;
                    if (this.bottomIndex >= this.itemNames.length) {
                        this.bottomIndex = this.itemNames.length;
                        this.cursor = this.itemNames.length - 1;
                    }

                    this.topIndex = this.bottomIndex - visibleRows;
                }
            }
        }
    }

    /**
     * Prepares the quantity picker for the menu's current labels and rounds the page count up.
     * With 10 labels and a page size of 4 this gives 3 pages, the last holding 2.
     */
    public final void initPaging() {
        short pageSize = GameMenu.pageSize;
        itemCount = BattleState.canvas.menu.currentLabels.length;
        pageCount = itemCount / pageSize + (itemCount % pageSize == 0 ? 0 : 1);
        pageIndex = 0;
        slotIndex = 0;
        this.confirmYes = true;
        this.confirming = false;
    }

    /**
     * Two modes. The list adjusts per-entry quantities in column 1; confirming is a yes/no
     * confirmation that buys through BattleState.canvas.menu when yes is chosen.
     */
    public final void handleInput() {
        // In confirm mode, keys 10/4 and 12/6 only move the choice; key 17 or select acts on it,
        // and key 18 backs out to the list with yes selected.
        if (this.confirming) {
            if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
                this.confirmYes = true;
                return;
            }

            if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
                this.confirmYes = false;
                return;
            }

            if (!BattleState.isKeyPressed(17) && !isSelectPressed()) {
                if (BattleState.isKeyPressed(18)) {
                    this.confirmYes = true;
                    this.confirming = false;
                }
                return;
            }

            // Choosing yes buys every queued quantity through the menu and closes the purchase
            // view; confirming stays set until initPaging runs again.
            if (this.confirmYes) {
                BattleState.canvas.menu.applyPurchase();
                BattleState.purchaseOpen = false;
                return;
            }

            this.confirmYes = true;
            this.confirming = false;
            return;
        }

        if (!BattleState.isKeyPressed(17) && !isSelectPressed()) {
            if (BattleState.isKeyPressed(18)) {
                BattleState.purchaseOpen = false;
                return;
            }

            // Moving up from slot 0 goes to the last slot of the previous page; on the first page
            // it stays at slot 0.
            if (isUpPressed()) {
                if (--slotIndex < 0) {
                    if (--pageIndex < 0) {
                        pageIndex = 0;
                        slotIndex = 0;
                        return;
                    }

                    slotIndex = GameMenu.pageSize - 1;
                    return;
                }
            } else if (isDownPressed()) {
                // On the last page, slotIndex is capped at the entries left there minus one: with
                // 10 entries, a page size of 4 and pageIndex 2, the cap is 1. On any other page,
                // passing the end moves to slot 0 of the next page.
                ++slotIndex;
                if (pageIndex == pageCount - 1) {
                    if (slotIndex >= itemCount - pageIndex * GameMenu.pageSize) {
                        slotIndex = itemCount - pageIndex * GameMenu.pageSize - 1;
                        return;
                    }
                } else if (slotIndex >= GameMenu.pageSize) {
                    if (++pageIndex >= pageCount) {
                        pageIndex = pageCount - 1;
                    }

                    slotIndex = 0;
                    return;
                }
            } else {
                // While key 10/4 or 12/6 is held, column 1 of the selected entry changes by one
                // per call; it never goes below 0.
                if (BattleState.isKeyHeld(10) || BattleState.isKeyHeld(4)) {
                    int count = BattleState.canvas.menu.currentEntries[pageIndex * GameMenu.pageSize + slotIndex][1];
                    if (--count < 0) {
                        count = 0;
                    }

                    BattleState.canvas.menu.currentEntries[pageIndex * GameMenu.pageSize + slotIndex][1] = (short)count;
                    return;
                }

                if (BattleState.isKeyHeld(12) || BattleState.isKeyHeld(6)) {
                    short[][] entries;
                    (entries = BattleState.canvas.menu.currentEntries)[pageIndex * GameMenu.pageSize + slotIndex][1]++;
                    // An increase is undone if totalCostDoubled(2) exceeds money plus shop gold,
                    // or if this quantity plus column 2 would pass 99.
                    if (BattleState.canvas.menu.totalCostDoubled(2) > GameData.money + this.gold) {
                        entries[pageIndex * GameMenu.pageSize + slotIndex][1]--;
                    }

                    if (entries[pageIndex * GameMenu.pageSize + slotIndex][1] + entries[pageIndex * GameMenu.pageSize + slotIndex][2] > 99) {
                        entries[pageIndex * GameMenu.pageSize + slotIndex][1]--;
                    }
                }
            }

            return;
        }

        // Key 17 or select enters confirm mode only when at least one entry has a positive
        // quantity; otherwise confirming is set false.
        boolean hasSelection = false;
        short[][] entries = BattleState.canvas.menu.currentEntries;
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i][1] > 0) {
                hasSelection = true;
                break;
            }
        }

        this.confirming = hasSelection;
    }

    /**
     * Resets the window to the top and sizes the thumb. With 9 items, thumbStep is 130/9 = 14 and
     * thumbRemainder is 9 - 130%9 = 5, so rows 6 to 8 get the 15-pixel thumb.
     */
    private void initScroll() {
        visibleRows = this.itemNames.length > visibleRows ? visibleRows : this.itemNames.length;
        this.topIndex = 0;
        this.bottomIndex = visibleRows;
        this.scrollX = 290;
        this.scrollY = 60;
        this.thumbStep = 130 / this.itemNames.length;
        this.thumbRemainder = this.itemNames.length - 130 % this.itemNames.length;
    }

    /**
     * Paints the background shared by the list and the detail page: a full-screen fill, three
     * nested borders, a header divider, a title bar with the centred title string and image, the
     * GameMenu panel and an inner outline. Everything else is drawn over it, so it runs first in
     * each draw.
     */
    private void drawFrame(Graphics gfx)
    {

        gfx.setColor(5061169);
        gfx.fillRect(0, 0, BattleState.screenWidth, BattleState.screenHeight);

        gfx.setColor(256);
        gfx.drawRect(0, 0, BattleState.screenWidth - 1, BattleState.screenHeight - 1);

        gfx.setColor(16692816);
        gfx.drawRect(1, 1, BattleState.screenWidth - 3, BattleState.screenHeight - 3);

        gfx.setColor(256);
        gfx.drawRect(2, 2, BattleState.screenWidth - 5, BattleState.screenHeight - 5);

        gfx.setColor(10975288);
        gfx.drawLine(3, 20, BattleState.screenWidth - 4, 20);
        gfx.setColor(16767884);
        gfx.drawLine(3, 21, BattleState.screenWidth - 4, 21);

        gfx.setColor(10975288);
        gfx.drawRect(3, 23, BattleState.screenWidth - 7, 14);
        gfx.setColor(16768391);
        gfx.fillRect(4, 24, BattleState.screenWidth - 8, 13);
        gfx.drawLine(BattleState.screenWidth - 4, 25, BattleState.screenWidth - 4, 35);
        gfx.drawLine(3, 25, 3, 35);

        GameMenu.drawPanel(gfx, 4, 38, BattleState.screenWidth - 8, BattleState.screenHeight - 58);
        gfx.setColor(16767884);
        gfx.drawString("超  级  商  城", BattleState.screenWidth >> 1, 3, 17);
        gfx.drawImage(this.titleImage, BattleState.screenWidth >> 1, 24, 17);

        gfx.setColor(10975288);
        gfx.drawRect(10, 45, BattleState.screenWidth - 20, BattleState.screenHeight - 72);
    }

    /**
     * Applies the selected offer's effect to optionBytes and game state. It runs after a
     * successful send, or straight from handleOption for money offers 8..12. Cases that break
     * reach saveOptions at the end. Case 13 and an unfinished bundle save on their own, while
     * cases 15, 16 and unlisted ids return without saving.
     */
    private void applyPurchase() {
        switch(this.selectedId) {
            case 0:
                // expMultiplier goes 1 -> 2 -> 3, and canBuy(0) blocks at 3.
                this.expMultiplier = this.nextExpMultiplier;
                this.updateNextExpMultiplier();
                this.optionBytes[0] = (byte)this.expMultiplier;
                GameData.money += 200;
                break;
            case 1:
                // The money multiplier is set both in the saved bytes and in the live field, and
                // two items are granted.
                this.optionBytes[1] = 4;
                GameData.getInstance().addItem((short)4010, (short)1);
                GameData.getInstance().addItem((short)4110, (short)1);
                this.moneyMultiplier = 4;
                break;
            case 2:
            case 3:
            case 5:
                // Offers 2, 3 and 5 only set their owned flag, at the index equal to the offer id,
                // which canBuy checks.
                this.optionBytes[this.selectedId] = 1;
                break;
            case 4:
                for(int i = 0; i < BattleState.party.length; ++i) {
                    BattleState.party[i].setLevel((short)(BattleState.party[i].getLevel() + 3));
                    Actor hero = BattleState.party[i];
                    short newLevel = BattleState.party[i].getLevel();
                    int exp = 0;

                    // Exp is rebuilt as the sum over levels 1..newLevel-1 of a*lv + b, with a and
                    // b from GameData.heroStats[0]. For newLevel 4 this is 6a + 3b.
                    for(int lv = 1; lv < newLevel; ++lv) {
                        exp += GameData.heroStats[0][16] * lv + GameData.heroStats[0][17];
                    }

                    hero.setExp(exp);
                }

                GameData.getInstance().addItem((short)6201, (short)3);
                // Byte 4 counts level-up purchases.
                this.optionBytes[4]++;
                break;
            case 6:
                BattleState.canvas.storyFlags[7] = 4095;
                GameData.money += 200;
                this.optionBytes[this.selectedId] = 1;
                break;
            case 7:
                GameData.getInstance().addItem((short)encounterOffItem, (short)1);
                GameData.getInstance().addItem((short)encounterOnItem, (short)1);
                this.optionBytes[7] = 1;
                break;
            case 8:
                GameData.getInstance().addItem((short)4016, (short)1);
                GameData.getInstance().addItem((short)6204, (short)1);
                // Each of offers 8 to 12 pays 2000 through GameMenu.spendMoney, adds one item of
                // its own and item 6204, and counts itself in the byte matching its id.
                GameMenu.spendMoney(2000);
                this.optionBytes[8]++;
                break;
            case 9:
                GameData.getInstance().addItem((short)4025, (short)1);
                GameData.getInstance().addItem((short)6204, (short)1);
                GameMenu.spendMoney(2000);
                this.optionBytes[9]++;
                break;
            case 10:
                GameData.getInstance().addItem((short)4045, (short)1);
                GameData.getInstance().addItem((short)6204, (short)1);
                GameMenu.spendMoney(2000);
                this.optionBytes[10]++;
                break;
            case 11:
                GameData.getInstance().addItem((short)4317, (short)1);
                GameData.getInstance().addItem((short)6204, (short)1);
                GameMenu.spendMoney(2000);
                this.optionBytes[11]++;
                break;
            case 12:
                GameData.getInstance().addItem((short)4368, (short)1);
                GameData.getInstance().addItem((short)6204, (short)1);
                GameMenu.spendMoney(2000);
                this.optionBytes[12]++;
                break;
            case 13:
                // After the count is saved, reselecting 13 routes to page 20, because
                // optionBytes[13] is now above 0.
                this.optionBytes[13]++;
                this.saveOptions();
                this.selectItem(13);
                return;
            case 14:
                this.addGold(2000);
                break;
            case 15:
                // Revives every party member: max HP is reset from base HP, HP is filled, and
                // status and action are reset.
                for(int i = 0; i < BattleState.party.length; ++i) {
                    BattleState.party[i].maxHp = (short)BattleState.party[i].getBaseHp();
                    BattleState.party[i].hp = (short)BattleState.party[i].getMaxHp();
                    BattleState.party[i].setPose((byte)4);
                    BattleState.party[i].resetStatus();
                    BattleState.party[i].setAction((byte)0);
                    // Back in the turn order, as a revive in battle puts a hero
                    BattleState.party[i].turnDelay = (short)(100 - BattleState.party[i].getSpeed());
                }

                // Turn delays have just changed, so the turn order is sorted again before the
                // battle menu state is reset.
                BattleScreen.sortByPriority(BattleScreen.turnOrder);
                BattleScreen.animStep = 0;
                BattleScreen.setMenuState((byte)1);
                BattleState.battleCount = 5;
                GameData.money += 200;
                return;
            case 16:
                // Sets the flag read through isKillAllPending, then starts the effect on the
                // battle screen.
                this.killAllPending = true;
                GameData.money += 200;
                BattleScreen.getInstance().startKillAll();
                return;
            case 20:
                // Each later bundle message raises the count. Messages 2 to 4 save and show the
                // progress page again, and the fifth, which brings the count to 5, grants the
                // whole bundle.
                if (this.pendingItem == 13) {
                    this.optionBytes[13]++;
                    if (this.optionBytes[13] < 5) {
                        this.saveOptions();
                        this.selectItem(13);
                        return;
                    }

                    this.optionBytes[0] = 3;
                    this.optionBytes[1] = 4;
                    this.optionBytes[2] = 1;
                    this.optionBytes[3] = 1;
                    this.optionBytes[6] = 1;
                    this.optionBytes[5] = 1;
                    this.optionBytes[7] = 1;
                    this.moneyMultiplier = this.optionBytes[1];
                    this.expMultiplier = this.optionBytes[0];
                    // grantReward adds 4000 gold and saves; the break below then saves the same
                    // bytes again.
                    this.grantReward(4000);
                    GameData.getInstance().addItem((short)6201, (short)3);
                    GameData.getInstance().addItem((short)6205, (short)2);
                    // The encounter pair is added only if the player holds no encounterOffItem, so
                    // owning it already adds no second copy.
                    if (GameData.getInstance().getItemCount((short)encounterOffItem) == 0) {
                        GameData.getInstance().addItem((short)encounterOffItem, (short)1);
                        GameData.getInstance().addItem((short)encounterOnItem, (short)1);
                    }
                    break;
                }

                return;
            default:
                return;
        }

        this.saveOptions();
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Every open or close puts the cursor back on the first row and resets the scroll window.
     */
    public final void setActive(boolean active) {
        this.active = active;
        this.cursor = 0;
        this.initScroll();
    }

    /**
     * Each of these key helpers accepts either of two key codes.
     */
    private static boolean isSelectPressed() {
        return BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5);
    }

    private static boolean isUpPressed() {
        return BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2);
    }

    private static boolean isDownPressed() {
        return BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8);
    }

    public final boolean isSelecting() {
        return this.selecting;
    }

    /**
     * Splits each text into lines of charsPerLine characters, breaking at any character, with the
     * width taken from the screen minus 30 pixels. A 50-character text at 12 characters per line
     * becomes 5 lines, the last holding 2. Text indices are the ids drawDescription uses: 0..16
     * match offer ids, 17 and 18 are success notes, 19 is the bundle progress and 20 the notice
     * for page 21.
     */
    private void initDescriptions() {
        String[] texts = new String[]{"开启n倍经验,附送200钱。当前为n倍经验。需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "开启四倍金钱，附送初级防具1个，初级武器1个。需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "昆仑就在前方！与温雅共同上昆仑。开启新的地图，需支付信息费2元，需发送1条短信，2元/条（不含通信费），游戏通关共需2元。", "与温雅共同夜探藏经阁。开启新的地图，需支付信息费2元，需发送1条短信，2元/条（不含通信费），游戏通关共需4元。", "当前队伍内所有角色连升3级，附送止血草3个。需支付信息费2元，需发送1条短信，2元/条（不含通信费），上限30级", "是否购买宝箱开启功能。需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "开启所有未开启的机关门，附送200钱。需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "使用摄妖香后可以避开遭遇敌人战斗，附送洞冥草，使用洞冥草后恢复遇敌战斗。需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "皇甫麟使用的高级武器，武+100，炎+10，眠。附赠鼠儿果1个。需消费2000金钱。", "温雅使用的高级武器，武+120，雷+10，定。附赠鼠儿果1个。需消费2000金钱。", "柳菲烟使用的高级武器，武+80，冰+15，封。附赠鼠儿果1个。需消费2000金钱。", "皇甫麟使用的高级防具，防+80，炎+15。附赠鼠儿果1个。需消费2000金钱。", "温雅和柳菲烟使用的高级防具，防+70，雷+20。附赠鼠儿果1个。需消费2000金钱。", "“昆仑地图”“解锁机关门”“摄妖香”“止血草”3个、“还神丹”2个、4000钱，同时获得主角能力的提升（三倍战斗经验、四倍战斗中金钱）。价值超过14元，购买后可畅通通关。需支付信息费10元，需发送5条短信，2元/条（不含通信费）", "获赠2000钱。需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "复活全体队友，附送200钱。需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "使用“炙天杀”秒杀所有敌人，仅限本次，推荐仅对强力怪使用。附送200钱。需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "购买成功，请及时存档，否则可能购买丢失。", "购买成功，请继续享受游戏", "您已成功发送n条短信，还需发送n条，是否发送？", "您尚未获得识途香，获得该道具后才可通过，请到超级商城中购买。"};
        this.wrappedText = new char[texts.length][][];
        int charsPerLine = (BattleState.screenWidth - 30) / this.charWidth;

        for(int t = 0; t < texts.length; ++t) {
            int length = texts[t].length();
            int lineCount = length / charsPerLine + (length % charsPerLine == 0 ? 0 : 1);
            this.wrappedText[t] = new char[lineCount][];
            int start = 0;

            for(int line = 0; line < lineCount; ++line) {
                this.wrappedText[t][line] = texts[t].substring(start, start + charsPerLine > length ? length : start + charsPerLine).toCharArray();
                start += charsPerLine;
            }
        }

    }

    /**
     * Replaces a record store with one that holds only data. Any store with that name is deleted
     * first, so the data becomes record 1 of a new store, the id loadRecord reads. A
     * RecordStoreException is printed and the save is dropped.
     */
    static void saveRecord(String name, byte[] data) {
        try {
            String[] stores = RecordStore.listRecordStores();

            for(int i = 0; i < stores.length; ++i) {
                if (name.equals(stores[i])) {
                    RecordStore.deleteRecordStore(name);
                }
            }

            RecordStore store;
            (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns record 1, or null when the store is new or empty or a RecordStoreException occurs;
     * opening with create set to true creates a missing store empty.
     */
    private static byte[] loadRecord(String name) {
        byte[] data = null;

        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                data = store.getRecord(1);
            }

            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    private void saveOptions() {
        if (this.optionBytes == null) {
            return;
        } else {
            saveRecord("rms_option", this.optionBytes);
        }
    }

    /**
     * Writes the current toolFlag into this save slot's byte, then stores the bytes for all slots.
     */
    public final void saveToolUsed() {
        if (this.toolBytes == null) {
            return;
        } else {
            // BattleState.selectedSaveSlot must be inside toolBytes. The default array has 5 entries.
            this.toolBytes[BattleState.selectedSaveSlot] = (byte)this.toolFlag;
            saveRecord("rms_tool_used", this.toolBytes);
        }
    }

    private void updateNextExpMultiplier() {
        // Below 3 the next multiplier is expMultiplier + 1. From 3 on it is 99.
        this.nextExpMultiplier = this.expMultiplier >= 3 ? 99 : this.expMultiplier + 1;
    }

    /**
     * Starts a purchase from the detail page. Page 20 sends for the pending offer, page 21 just
     * closes, and money offers 8..12 succeed at once without SceneManager. Every other id is
     * passed to SceneManager.goTo, and tick then polls its status at sendState 0.
     */
    private void handleOption(int itemId) {
        this.sendState = 0;
        if (itemId == 20) {
            SceneManager.goTo(this.pendingItem);
        } else if (itemId != 11 && itemId != 12 && itemId != 8 && itemId != 9 && itemId != 10) {
            if (itemId == 21) {
                this.selecting = false;
            } else {
                SceneManager.goTo(itemId);
            }
        } else {
            this.sendState = 2;
            this.applyPurchase();
        }
    }

    public final int getExpMultiplier() {
        return this.expMultiplier;
    }

    /**
     * Returns true when the offer is blocked. Offer 0 is blocked at multiplier 3 and 1 at
     * multiplier 4. Offer 13 is blocked when all the bundle flags it checks are set; byte 7 is not
     * among them. Offer 4 is blocked during battle or above the party leader's level limit, and
     * 8..12 when money plus gold is below 2000. Other ids below 14 are blocked when their byte is
     * 1, and ids 14 and up never are.
     */
    public final boolean canBuy(int itemId) {
        boolean result;
        if (itemId == 0) {
            if (this.optionBytes[itemId] == 3) {
                result = true;
            } else {
                result = false;
            }

            return result;
        } else if (itemId == 1) {
            if (this.optionBytes[itemId] == 4) {
                result = true;
            } else {
                result = false;
            }

            return result;
        } else if (itemId == 13) {
            if (this.optionBytes[0] == 3 && this.optionBytes[1] == 4 && this.optionBytes[2] == 1 && this.optionBytes[3] == 1 && this.optionBytes[5] == 1 && this.optionBytes[6] == 1) {
                result = true;
            } else {
                result = false;
            }

            return result;
        } else if (itemId != 11 && itemId != 12 && itemId != 8 && itemId != 9 && itemId != 10) {
            if (itemId == 4) {
                if (BattleState.battleCount > 0 || BattleState.party[0].level > BattleState.party[0].levelLimit) {
                    return true;
                }

                return false;
            } else {
                // Ids 14 to 16 are bought anew each time and 20 and 21 are pages: bytes 14 on are
                // the gold
                if (itemId < 14 && this.optionBytes[itemId] == 1) {
                    return true;
                }

                return false;
            }
        } else {
            if (GameData.money + this.gold < 2000) {
                return true;
            }

            return false;
        }
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final boolean isToolUsed() {
        boolean used;
        if (this.toolFlag == 1) {
            used = true;
        } else {
            used = false;
        }

        return used;
    }

    public final boolean isKillAllPending() {
        return this.killAllPending;
    }

    public final int getMoneyMultiplier() {
        return this.moneyMultiplier;
    }

    public final void clearKillAllPending(boolean flag) {
        this.killAllPending = false;
    }

    public final int getGold() {
        return this.gold;
    }

    /**
     * Any other item id leaves the flag unchanged.
     */
    public final void setToolFlag(int itemId) {
        if (itemId == encounterOffItem) {
            this.toolFlag = 1;
        } else if (itemId == encounterOnItem) {
            this.toolFlag = 0;
        }

    }

    /**
     * Loads the per-slot flags, or a copy of the defaults, and takes this slot's flag. If offer 7
     * is owned but the player holds no encounterOffItem, the pair is given again, so a save
     * without it regains the owned items.
     */
    public final void loadToolUsed() {
        byte[] saved;
        if ((saved = loadRecord("rms_tool_used")) == null) {
            saved = new byte[defaultTools.length];
            System.arraycopy(defaultTools, 0, saved, 0, defaultTools.length);
        }

        this.toolBytes = saved;
        this.toolFlag = this.toolBytes[BattleState.selectedSaveSlot];
        if (GameData.getInstance().getItemCount((short)encounterOffItem) == 0 && this.canBuy(7)) {
            GameData.getInstance().addItem((short)encounterOffItem, (short)1);
            GameData.getInstance().addItem((short)encounterOnItem, (short)1);
        }

    }

    public final void resetToolFlag() {
        this.toolFlag = 0;
    }

    /**
     * Adds gold and writes the record at once; addGold alone changes only memory.
     */
    public final void grantReward(int amount) {
        this.addGold(amount);
        this.saveOptions();
    }

    // gold is kept big-endian in option bytes 14..17
    private void addGold(int amount) {
        int total;
        // A negative sum is stored as 0.
        if ((total = this.readGold() + amount) < 0) {
            total = 0;
        }

        this.gold = total;
        int remaining = total;
        byte[] bytes = new byte[4];
        // The low byte is stored last. 2000 is 0x07D0, which gives bytes 0, 0, 7, 208, and 208 is
        // kept as the signed byte -48.
        for (int i = bytes.length - 1; i >= 0; --i) {
            bytes[i] = Integer.valueOf(String.valueOf(remaining & 255)).byteValue();
            remaining >>= 8;
        }

        this.optionBytes[14] = bytes[0];
        this.optionBytes[15] = bytes[1];
        this.optionBytes[16] = bytes[2];
        this.optionBytes[17] = bytes[3];
    }

    /**
     * Rebuilds the unsigned big-endian value: each negative byte b counts as 256 + b, and the
     * shift runs only after the first three bytes. Bytes 0, 0, 7, -48 give 7*256 + 208 = 2000.
     */
    private int readGold() {
        byte[] bytes = new byte[]{this.optionBytes[14], this.optionBytes[15], this.optionBytes[16], this.optionBytes[17]};
        int value = 0;

        for(int i = 0; i < 3; ++i) {
            if (bytes[i] >= 0) {
                value += bytes[i];
            } else {
                value = value + 256 + bytes[i];
            }

            value <<= 8;
        }

        if (bytes[3] >= 0) {
            value += bytes[3];
        } else {
            value = value + 256 + bytes[3];
        }

        return value;
    }

    static {
        // A fresh save starts at expMultiplier 1, moneyMultiplier 1, nothing owned and 0 gold.
        defaultOptions = new byte[]{1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        defaultTools = new byte[]{0, 0, 0, 0, 0};
    }
}
