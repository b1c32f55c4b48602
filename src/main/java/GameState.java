/*
 * Runs a full-screen menu covering hero stats, the bag and equipment sockets, buying and selling,
 * a quest list and a root menu for save, volume, help, quit and load. openMenu or beginSession
 * store the screen to return to and the menu variant, then call initScreen, which loads images and
 * builds the tabs and item categories; close reports any result to the script or scene, clears
 * every overlay and returns to that screen. updateMenu gives key input to the first open overlay
 * in a fixed order, or else to the handler for screenState, and paintMenu draws the panel for
 * screenState and then every overlay on top. All state is held in shared static fields: the
 * cursors, the filtered item list visibleItems with its count, the overlay flags and gold, which
 * socket attempts and boosts take through spendGold.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one menu per process and its fields keep their values
 * between openings. initScreen resets the cursors and overlay flags when the menu opens, and close
 * clears the overlay flags and most images when it leaves.
 */
public final class GameState {
    /**
     * Currency drawn on the bar at the bottom of the screen. spendGold and the chance boost in
     * updateActionMenu take from it. Cancelling a boosted socket attempt returns chanceCost to it,
     * and a purchase whose popupAction is above 300 adds popupCount to it.
     */
    public static int gold = 0;
    /**
     * Per-hero bonuses, indexed by hero slot and sized for seven slots. applyItemEffect adds to
     * these two arrays for effect codes 11 and 12, multiplying the amount by the number of items
     * used.
     */
    public static short[] potionHealthBonus = new short[7];
    public static short[] potionManaBonus = new short[7];
    /**
     * Per-hero bonus totals raised by applyItemStat and applySkillStat. Those methods pick one of
     * these four arrays from the item's kind value 0 to 3 and index it through
     * GameData.reserveSlots; kind 4 adds experience instead. The arrays hold shorts, so a total
     * above 32767 wraps to a negative value.
     */
    public static short[] attackBonus = new short[7];
    public static short[] defenseBonus = new short[7];
    public static short[] healthBonus = new short[7];
    public static short[] manaBonus = new short[7];
    public static Image slotFrame = null;
    public static Image iconSheet = null;
    public static Image lifeBar = null;
    public static Image swordIcon1 = null;
    public static Image swordIcon2 = null;
    public static Image sceneImage = null;
    public static Image textSheet = null;
    public static Image itemSheet = null;
    public static Image backgroundImage = null;
    public static Image chuzhanImage = null;
    public static Image panelImage = null;
    /**
     * Set by select-list entry 28. While it is true, updateMenu sends input only to
     * updateItemCard, and drawItemCard draws the item panel over everything painted before it.
     */
    public static boolean itemCardOpen = false;
    /**
     * Number of icons per row in the slotBackground sheet. Icon index n is cut from column n % 7
     * and row n / 7, each cell 20 pixels square, so index 16 is read at x 40, y 40.
     */
    public static byte gridColumns = 7;
    /**
     * Chooses the panel that paintMenu draws and updateMenu drives. 0 is the tab row, 1 to 6 are
     * the panels reached from tabs 0 to 5, and 8, 9 and 10 are also handled. setScreenState
     * changes it and resets the cursors; the mode helpers assign it directly.
     */
    public static byte screenState;
    /**
     * Number of quest rows counted by SmsPayCanvas.countSlots when the menu opens. Rows at this
     * index and beyond show a placeholder text instead of a stage name, and updateQuestList keeps
     * itemCursor below it.
     */
    public static int rowCount;
    /**
     * Height of the quest window in rows. Half of it, 3, is the margin that keeps the cursor
     * centred while the list scrolls, and drawCursor repeats the same arithmetic so the cursor and
     * the highlighted row stay together.
     */
    private static int visibleRows = 6;
    public static int slotSpacing = 15;
    /**
     * Canvas state read from SmsPayCanvas.currentState when the menu opens. close switches back to
     * it unless a cutscene is running.
     */
    public static int returnScreen = -1;
    /**
     * Menu variant 0 to 5 passed to openMenu. It decides which tabs and categories initScreen
     * builds, which source setScreenState lists, and how the 262144 key leaves in updateSubScreen.
     * Only variant 0 loads and releases headImage.
     */
    public static int menuType = -1;
    public static Image slotBackground;
    public static Image equipIcon;
    /**
     * Hero being viewed, mapped through GameData.reserveSlots wherever stats are read. Several
     * entry points force it: openDetail and openUpgrade set 0, while openStatus and the tab with
     * id 46 set 2.
     */
    public static int focusIndex = 0;
    /**
     * Column or row inside the current panel, such as grid column 0 to 4, socket 0 to 5 or root
     * entry index. -1 means nothing is selected: initScreen and setScreenState(0) set it, and
     * while it is negative drawBagGrid draws no item icons and drawQuestList highlights no row.
     */
    public static int cursorIndex = -1;
    /**
     * Row cursor. In grid panels 0 means the category labels have focus and rows from 1 upward
     * hold items. The cell under the cursor is visibleItems[(itemCursor - 1) * 5 + cursorIndex],
     * so row 3, column 2 is entry 12. The quest list and root menu use it as a plain row or page
     * index.
     */
    public static int itemCursor;
    /**
     * Button index in two-button dialogs, 0 for the first and 1 for the second. Some item-screen
     * paths set it to 2, and updateDetail treats 2 as the bulk case that applies popupCount items
     * instead of one.
     */
    public static int subCursor;
    /**
     * Step inside a multi-step dialog. The socket dialog uses step 0 for the chance and step 1 for
     * the buttons; the upgrade view moves through hero, count and buttons as steps 0, 1 and 2.
     */
    public static int subStep;
    /**
     * Grid position stored before a sub-panel opens and restored by returnFromSubMenu,
     * enterSubState and enterFormMode. In the socket flow savedCursor is the socket column and
     * savedSubCursor the socket row, combined as savedCursor + 3 * savedSubCursor.
     */
    public static int savedCursor = 0;
    public static int savedItemCursor = 0;
    public static int savedSubCursor = 0;
    /**
     * Index into tabIds. updateTabs opens the highlighted tab with setScreenState(tabCursor + 1).
     */
    public static int tabCursor = 0;
    /**
     * Index into listIds and listArgs for the highlighted category. It stays -1 until setList or
     * setScreenState assigns it, and drawBagGrid draws no items while it is negative.
     */
    public static int listIndex = -1;
    /**
     * Glyph text ids of the top tabs, also used as keys by paintMenu and updateTabs. close sets it
     * to null, and each initScreen branch that builds tabs assigns a new array.
     */
    public static int[] tabIds;
    private static int tabCount;
    /**
     * Parallel arrays: listIds[i] is a category id that is also a glyph text id, and listArgs[i]
     * is the item group (the hundreds digit of an item id) that rebuildList keeps. The pairs used
     * here are 49 with group 2, 50 with 1, 51 with 3 and 52 with 0, the same mapping drawItemCard
     * uses for its info modes.
     */
    public static int[] listIds = new int[]{};
    public static byte[] listArgs = new byte[]{};
    /**
     * Number of categories. setList keeps it equal to listIds.length, and drawListTabs centres the
     * label when there is only one.
     */
    public static int listCount = listIds.length;
    /**
     * Horizontal spacing of category labels, set by setList to 240 / (listCount + 1).
     */
    private static int columnWidth = 0;
    public static Image menuTextImage;
    public static Image menuFrameImage;
    public static Image cursorImage;
    public static Image portraitImage;
    public static Image headImage;
    /**
     * Counts 0 to 15 and wraps in updateMenu. animationTick >> 3 is 0 for eight updates and 1 for
     * the next eight, which drawArrows gets as its phase.
     */
    public static byte animationTick = 0;
    /**
     * Maps a stat index from the item tables to the glyph text id of its label; stat 2, for
     * example, reads glyph 9.
     */
    public static int[] statLabelIds = new int[]{12, 13, 9, 10, 11, 17, 14, 15, 16, 19, 18, 20};
    /**
     * Rows the grid shows, filled by rebuildList or rebuildFilteredList and valid up to
     * visibleCount. Column 0 is the item id (hundreds digit is the group, remainder the row in
     * that group) and column 1 is a count. Rows built from another table carry that table's row
     * from column 2 on, so its column k is read at k + 2.
     */
    public static short[][] visibleItems = new short[100][];
    public static int visibleCount = 0;
    /**
     * Glyph ids for finalStats indexes 5 to 11, looked up as fieldIndexes[i - 5] by drawHeroStats.
     */
    public static final int[] fieldIndexes = new int[]{17, 14, 15, 16, 19, 18, 20};
    /**
     * First grid row on screen. The grid shows three rows of five, so entries scrollOffset * 5
     * through scrollOffset * 5 + 14 of visibleItems are drawn.
     */
    public static int scrollOffset = 0;
    /**
     * Root menu entries in display order. updateRoot and drawSubMenuPanel switch on the value at
     * cursorIndex, not on its position, so the order can change without touching the handlers.
     */
    public static final int[] rootMenuIds = new int[]{67, 68, 69, 70, 75};
    /**
     * Becomes true on the first 196640 press on the save entry; the next 196640 press then writes
     * the save.
     */
    private static boolean saveConfirmOpen = false;
    /**
     * Set by saveToSlot once a save has been attempted. While it is true, the next key of any kind
     * closes the result box.
     */
    private static boolean waitingInput = false;
    /**
     * Glyph text id shown in the save box. prepareSaveConfirm sets 73 or 74 depending on whether
     * the slot is in use, and saveToSlot sets 76 or 77 from the save result.
     */
    private static int messageId;
    /**
     * Help text paging set by initHelpText: scrollPos is the first line shown, scrollMax the
     * number of start positions, and pageLen the number of lines drawn per page.
     */
    private static short scrollPos = 0;
    private static short scrollMax = 0;
    private static short pageLen = 0;
    public static boolean popupOpen = false;
    /**
     * Popup kind. Kind 0 removes popupCount items from the bag. Kind 1 pays unitPrice * popupCount
     * through GameData.addCoins and adds the items. Kind 2 removes the items and pays the player.
     * It also indexes popupTitleIds, and kinds 1 and 2 get a taller box with a price.
     */
    private static byte popupType = -1;
    /**
     * Upper end of the popup count. updatePopup wraps popupCount from popupMax back to 1 and from
     * 1 up to popupMax.
     */
    private static int popupMax = 99;
    public static int popupCount = 1;
    /**
     * Price of one item in the popup, multiplied by popupCount for the total shown and charged.
     */
    private static int unitPrice = 1;
    /**
     * Value the popup acts on. For kind 1 it is the id added to the bag or passed to
     * ItemPanel.addItem; for kind 2 it is the id removed.
     */
    private static int popupArg = 1;
    /**
     * Extra target set only through openPopupWithExtra and reset to -1 after every 196640 confirm.
     * -1 selects the bag, 0 to 300 routes to ItemPanel, and above 300 a purchase adds to gold.
     */
    private static int popupAction = -1;
    /**
     * Title glyph ids, indexed by popupType.
     */
    private static int[] popupTitleIds = new int[]{54, 100, 101};
    /**
     * Promotion price chosen by setPopupRows type 8 from the hero's promotion tier.
     * updateActionMenu charges it divided by SmsPayCanvas.priceDivisor.
     */
    public static int promotionCost = 0;
    /**
     * Percent chance shown in the socket dialog. setPopupRows loads the item's base chance, and
     * each boost step adds 5 for 150 / priceDivisor gold, which is totalled in chanceCost so it
     * can be refunded.
     */
    public static int successChance = 0;
    public static int chanceCost = 0;
    /**
     * Overlay flags. updateMenu gives input to the first open overlay in a fixed order, paintMenu
     * draws every open one over the panel, and close clears all of them.
     */
    public static boolean selectListOpen = false;
    public static boolean detailOpen = false;
    public static boolean statusOpen = false;
    public static boolean upgradeOpen = false;
    public static boolean equipPickOpen = false;
    public static boolean equipSlotOpen = false;
    public static boolean actionOpen = false;
    /**
     * Rows of glyph text ids for drawDialog, built by setPopupRows. The last row holds one number,
     * a cost, which drawDialog prints after the last text of the row before it.
     */
    private static short[][] popupRows;
    /**
     * Entries of the open select list as glyph text ids, together with their count and the
     * highlighted position.
     */
    private static int[] menuItems;
    private static int menuItemCount;
    private static int menuItemIndex;
    /**
     * Full id (group times 100 plus row) of the item the current overlay acts on.
     */
    public static int selectedItemId = 0;
    /**
     * Preview of a socket change, built by buildStatChanges. Each row is {stat index, direction,
     * amount}, with direction 0 for a gain, 1 for a loss and 2 for no change. Row 0 describes the
     * new item; row 1, when not null, describes the stat lost by removing a different item already
     * in the socket.
     */
    public static short[][] statChanges = new short[2][3];
    public static int level;
    public static int actionCount;
    public static int sessionId;

    /**
     * Opens the menu as canvas state 11. It stores the current state for close and the variant,
     * and runs initScreen before the state switch, so images and lists are ready when state 11
     * starts.
     */
    public static void openMenu(int screenType)
    {
        returnScreen = SmsPayCanvas.currentState;
        menuType = screenType;
        initScreen();
        SmsPayCanvas.setState(11);
    }

    /**
     * Same preparation as openMenu for the full variant 0, but the canvas state is left unchanged;
     * the caller decides when the menu shows. endSession is the matching exit.
     */
    public static void beginSession()
    {
        returnScreen = SmsPayCanvas.currentState;
        menuType = 0;
        initScreen();
    }

    /**
     * Leaves through close, so the report for ScriptVars.menuContext and the return to
     * returnScreen happen as for any other exit.
     */
    public static void endSession()
    {
        close();
    }

    /**
     * Resets every cursor and overlay flag, loads the menu images, then builds tabs and categories
     * for menuType. Order matters: setScreenState at the end of a branch rebuilds visibleItems
     * from the lists set just before it and sets itemCursor to 0, which the last check may then
     * raise to 1.
     */
    public static void initScreen()
    {
        visibleCount = 0;
        animationTick = 0;
        selectListOpen = false;
        popupOpen = false;
        UiPainter.messageVisible = false;
        tabCursor = 0;
        listIndex = -1;
        scrollOffset = 0;
        // Read once here; it is not refreshed while the menu stays open.
        rowCount = SmsPayCanvas.countSlots();
        screenState = 0;
        cursorIndex = -1;
        itemCursor = 0;
        subCursor = 0;
        focusIndex = 0;
        slotFrame = IconSheets.loadImageSimple("");
        slotBackground = IconSheets.loadImageSimple("");
        iconSheet = IconSheets.loadImageSimple("/u/ui_money");
        lifeBar = IconSheets.loadImageSimple("/u/ui_lifebar");
        equipIcon = IconSheets.loadImageSimple("/u/ui_equip");
        swordIcon1 = IconSheets.loadImageSimple("/u/ui_sword1");
        swordIcon2 = IconSheets.loadImageSimple("/u/ui_sword2");
        backgroundImage = IconSheets.loadImageSimple("");
        IconSheets.loadImageSimple("");
        itemSheet = IconSheets.loadImageSimple("");
        chuzhanImage = IconSheets.loadImageSimple("/u/ui_chuzhan");
        // The portrait sheet is loaded only for the full variant, and close releases it under the
        // same condition.
        if (menuType == 0)
        {
            headImage = IconSheets.loadImageSimple("/h/head_small");
        }
        panelImage = IconSheets.loadImageSimple("");
        switch (menuType)
        {
            // Six tabs, in the order of states 1 to 6: the tab at index t opens state t + 1.
            case 0:
                tabIds = new int[]
                        {
                        0, 27, 46, 47, 65, 66
                        };
                tabCount = tabIds.length;
                ItemPanel.pageCount = 8;
                ItemPanel.scrollRow = 0;
                break;

            case 1:
                tabIds = new int[]
                        {
                        47
                        };
                tabCount = tabIds.length;
                // Shop variant. With shop entry 100 the categories start at 51 and setScreenState
                // lists GameData.shopStock; with 101 they start at 49 and list the bag. Any other
                // entry keeps the previous listIds.
                if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 100)
                {
                    setList(new int[]{51, 52, 49, 50}, new byte[]{3, 0, 2, 1});
                }
                else
                if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 101)
                {
                    setList(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
                }
                setScreenState(4);
                break;

            // Variants 2 and 4 open straight onto the grid, with categories chosen by
            // ScriptVars.menuContext in reloadSubList.
            case 2:
            case 4:
                tabIds = new int[]
                        {
                        47
                        };
                tabCount = tabIds.length;
                reloadSubList();
                setScreenState(4);
                screenState = 4;
                break;

            case 3:
                prepareSaveConfirm();
                break;

            // Variant 5 with shop entry 100 passes the current lists back to setList, which copies
            // them; the visible effect is that listIndex goes back to 0.
            case 5:
                tabIds = new int[]
                        {
                        47
                        };
                tabCount = tabIds.length;
                if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 100)
                {
                    setList(listIds, listArgs);
                }
                else
                if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 101)
                {
                    setList(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
                }
                setScreenState(4);
                break;

            default:
                break;
        }
        // With one tab, the first item row gets focus at once. This runs after setScreenState,
        // which leaves itemCursor at 0.
        if (tabIds.length <= 1)
        {
            itemCursor = 1;
        }
    }

    /**
     * Chooses grid categories from ScriptVars.menuContext: contexts 3 and 8 get three categories,
     * 5 and 10 get only category 51, and any other context keeps the lists set earlier.
     */
    private static void reloadSubList()
    {
        switch (ScriptVars.menuContext)
        {
            case 3:
            case 8:
                setList(new int[]{51, 52, 49}, new byte[]{3, 0, 2});
                break;

            case 5:
            case 10:
                setList(new int[]{51}, new byte[]{3});
                return;

            default:
                break;
        }
    }

    /**
     * Leaves the menu. It first reports to the script or scene according to
     * ScriptVars.menuContext, then drops image references and closes every overlay, and last
     * switches to returnScreen unless ScriptRunner.inCutscene is set. iconSheet and lifeBar are
     * not cleared here.
     */
    public static void close()
    {
        SmsPayCanvas.codeMenuOpen = false;
        switch (ScriptVars.menuContext)
        {
            case 3:
            case 8:
                break;

            case 4:
            case 9:
                // An item was chosen on the grid (variant 2 in updateSubScreen stores it).
                // Contexts 4 and 9 report result 2 with itemResult 0, while 5 and 10 report result
                // 0 with itemResult -1; nothing is reported while selectedItem is -1.
                if (ScriptVars.selectedItem != -1)
                {
                    ScriptVars.itemResult = 0;
                    SmsPayCanvas.scene.setResult(2);
                }
                break;

            case 5:
            case 10:
                if (ScriptVars.selectedItem != -1)
                {
                    ScriptVars.itemResult = -1;
                    SmsPayCanvas.scene.setResult(0);
                }
                break;

            case 6:
            case 11:
                SmsPayCanvas.scene.finish(true);
                break;

            // Context 15 sets canvas state 10 and enters scene 1 itself; the
            // setState(returnScreen) at the end still runs unless a cutscene is active.
            case 15:
                SmsPayCanvas.currentState = 10;
                SmsPayCanvas.enterScene(1, true);
                break;

            default:
                IconSheets.playSound(IconSheets.musicId);
                break;
        }
        slotFrame = null;
        slotBackground = null;
        equipIcon = null;
        if (menuType == 0)
        {
            headImage = null;
        }
        backgroundImage = null;
        itemSheet = null;
        chuzhanImage = null;
        panelImage = null;
        swordIcon1 = null;
        swordIcon2 = null;
        tabIds = null;
        // Resets the shop cursor so the next opening starts on the first shop entry.
        SmsPayCanvas.shopMenuCursor = 0;
        itemCardOpen = false;
        selectListOpen = false;
        popupOpen = false;
        actionOpen = false;
        equipPickOpen = false;
        equipSlotOpen = false;
        ItemScreen.submenuOpen = false;
        UpgradeScreen.showPanel = false;
        UpgradeScreen.showInfo = false;
        statusOpen = false;
        upgradeOpen = false;
        detailOpen = false;
        // While a cutscene runs, the canvas state is left to the script runner.
        if (!ScriptRunner.inCutscene)
        {
            SmsPayCanvas.setState(returnScreen);
        }
    }

    /**
     * Draws the base panel for screenState, then every overlay in a fixed order so that later ones
     * cover earlier ones: tab bar, select list, popup, dialog, detail, status, upgrade, item card,
     * cursor and messages. Each overlay method returns at once when its flag is off, so this order
     * alone decides the stacking.
     */
    public static void paintMenu(Graphics g)
    {
        UiPainter.setFullClip(g);
        drawBackground(g);
        UiPainter.drawButtons(g, true, true);
        switch (screenState)
        {
            case 0:
                // On the tab row the highlighted tab's panel is drawn as a preview; the tab ids
                // lead to the same drawers as states 1 to 6.
                switch (tabIds[tabCursor])
                {
                    case 0:
                        drawMainPanel(g);
                        break;

                    case 27:
                        UpgradeScreen.render(g);
                        break;

                    case 46:
                        ItemScreen.drawScreen(g);
                        break;

                    case 47:
                        drawEquipPanel(g);
                        break;

                    case 65:
                        drawQuestList(g);
                        break;

                    case 66:
                        drawSubMenuPanel(g);
                        break;

                    default:
                        break;
                }
                break;

            case 1:
            case 8:
            case 9:
            case 10:
                drawMainPanel(g);
                break;

            case 2:
                UpgradeScreen.render(g);
                break;

            case 3:
                ItemScreen.drawScreen(g);
                break;

            case 4:
                drawEquipPanel(g);
                break;

            case 5:
                drawQuestList(g);
                break;

            case 6:
                drawSubMenuPanel(g);
                break;

            default:
                break;
        }
        drawTabBar(g);
        drawSelectList(g);
        drawPopup(g);
        drawDialog(g, 100, popupRows);
        drawDetailView(g);
        drawStatusView(g);
        drawUpgradeView(g);
        drawItemCard(g);
        drawCursor(g);
        ItemPanel.drawMessage(g);
        UpgradeScreen.drawUnlockInfo(g);
        UpgradeScreen.drawPanel(g);
        UiPainter.drawMessage(g);
    }

    /**
     * Draws six quest rows using one of three windows. With at most three unlocked rows the window
     * starts at 0. When the cursor is within three entries of the end of GameData.stageData, the
     * window is fixed on the last six. Otherwise it starts three rows above the cursor. drawCursor
     * case 5 makes the same choice.
     */
    private static void drawQuestList(Graphics g)
    {
        UiPainter.fillFrameRect(g, 9, 50, 222, 233, 16,
                3381759, 0, 0);

        // Short list: rows stay fixed from the top, and none is drawn in the highlight colour.
        if (rowCount <= visibleRows >> 1)
        {
            for (int i = 0; i < visibleRows; i++)
            {
                UiPainter.fillFrameRect(g, 55, 67 + 28 * i, 140, 24, 11,
                        2679240, 276549, 0);

                if (i < rowCount)
                {
                    UiPainter.setFullClip(g);
                    // The sign of the slot value picks one of two badges; zero draws neither.
                    if (SmsPayCanvas.slotValues[i] < 0)
                    {
                        UiPainter.drawImageRegion(g, slotFrame, 92, 55, 32, 15, 0, 20, 70 + 28 * i);
                    }
                    else
                    if (SmsPayCanvas.slotValues[i] > 0)
                    {
                        UiPainter.drawImageRegion(g, slotFrame, 60, 56, 32, 15, 0, 20, 70 + 28 * i);
                    }
                    UiPainter.drawText(g, GameData.stageData[i], 115, 77 + 28 * i, 12758616, 0xffffffff, 3);
                }
                else
                {
                    UiPainter.drawText(g, IconSheets.glyphTexts[81], 115, 77 + 28 * i, 12758616, 0xffffffff, 3);
                }
            }
        }
        else
        if (itemCursor >= GameData.stageData.length - (visibleRows >> 1))
        {
            int first = GameData.stageData.length - visibleRows;
            for (int index = first; index < GameData.stageData.length; index++)
            {
                UiPainter.fillFrameRect(g, 55, 67 + 28 * (index - first), 140, 24, 11,
                        2679240, 276549, 0);
                if (index < rowCount)
                {
                    UiPainter.setFullClip(g);
                    if (SmsPayCanvas.slotValues[index] < 0)
                    {
                        UiPainter.drawImageRegion(g, slotFrame, 92, 55, 32, 15, 0, 20, 70 + 28 * (index - first));
                    }
                    else
                    if (SmsPayCanvas.slotValues[index] > 0)
                    {
                        UiPainter.drawImageRegion(g, slotFrame, 60, 56, 32, 15, 0, 20, 70 + 28 * (index - first));
                    }
                    if (cursorIndex != -1 && itemCursor == index)
                    {
                        UiPainter.drawText(g, GameData.stageData[index], 115, 77 + 28 * (index - first), 16646081, 0xffffffff, 3);
                    }
                    else
                    {
                        UiPainter.drawText(g, GameData.stageData[index], 115, 77 + 28 * (index - first), 12758616, 0xffffffff, 3);
                    }
                }
                else
                {
                    UiPainter.drawText(g, IconSheets.glyphTexts[81], 115, 77 + 28 * (index - first), 12758616, 0xffffffff, 3);
                }
            }
        }
        else
        {
            // Centred window: for itemCursor 7 the first row is 4, so rows 4 to 9 are drawn and
            // the cursor is on the fourth line. Cursors 0 to 3 keep the window at 0.
            int first = itemCursor <= visibleRows >> 1 ? 0 : itemCursor - (visibleRows >> 1);
            for (int i = first; i < visibleRows + first; i++)
            {
                UiPainter.fillFrameRect(g, 55, 67 + 28 * (i - first), 140, 24, 11,
                        2679240, 276549, 0);
                if (i < rowCount)
                {
                    UiPainter.setFullClip(g);
                    if (SmsPayCanvas.slotValues[i] < 0)
                    {
                        UiPainter.drawImageRegion(g, slotFrame, 92, 55, 32, 15, 0, 20, 70 + 28 * (i - first));
                    }
                    else
                    if (SmsPayCanvas.slotValues[i] > 0)
                    {
                        UiPainter.drawImageRegion(g, slotFrame, 60, 56, 32, 15, 0, 20, 70 + 28 * (i - first));
                    }
                    if (cursorIndex != -1 && itemCursor == i)
                    {
                        UiPainter.drawText(g, GameData.stageData[i], 115, 77 + 28 * (i - first), 16646081, 0xffffffff, 3);
                    }
                    else
                    {
                        UiPainter.drawText(g, GameData.stageData[i], 115, 77 + 28 * (i - first), 12758616, 0xffffffff, 3);
                    }
                }
                else
                {
                    UiPainter.drawText(g, IconSheets.glyphTexts[81], 115, 77 + 28 * (i - first), 12758616, 0xffffffff, 3);
                }
            }
        }
        // The scroll bar spans every stage entry, not only the rowCount unlocked rows.
        UiPainter.drawScrollBar(g, 205, 70, 160, GameData.stageData.length, itemCursor);
    }

    /**
     * Handles one update of menu input. Nothing runs while a UiPainter message is shown. Otherwise
     * the first open overlay in the order below takes the input and everything after it waits,
     * including the panel for screenState. A new overlay has to be placed both in this chain and
     * in paintMenu.
     */
    public static void updateMenu()
    {
        if (UiPainter.messageVisible)
        {
            return;
        }
        // animationTick runs from 0 to 15 and then wraps to 0.
        animationTick++;
        if (animationTick > 15)
        {
            animationTick = 0;
        }
        if (itemCardOpen)
        {
            updateItemCard();
            return;
        }
        if (selectListOpen)
        {
            updateSelectList();
            return;
        }
        if (popupOpen)
        {
            updatePopup();
            return;
        }
        if (actionOpen)
        {
            updateActionMenu();
            return;
        }
        if (equipPickOpen)
        {
            updateItemMenu();
            return;
        }
        if (equipSlotOpen)
        {
            updateEquipMenu();
            return;
        }
        if (ItemScreen.submenuOpen)
        {
            ItemScreen.handleSubmenu();
            return;
        }
        if (UpgradeScreen.showPanel)
        {
            UpgradeScreen.navigateNext();
            return;
        }
        if (UpgradeScreen.showInfo)
        {
            UpgradeScreen.stepUnlockInfo();
            return;
        }
        if (statusOpen)
        {
            ItemScreen.handleSelection();
            return;
        }
        if (upgradeOpen)
        {
            updateUpgrade();
            return;
        }
        if (detailOpen)
        {
            updateDetail();
            return;
        }
        if (ItemPanel.messageVisible)
        {
            ItemPanel.closeMessage();
            return;
        }
        // No overlay is open, so the handler for the current screenState gets the input.
        switch (screenState)
        {
            case 0:
                updateTabs();
                return;

            case 1:
                updateListScreen();
                return;

            case 2:
                UpgradeScreen.handleInput();
                return;

            case 3:
                ItemScreen.handleInput();
                break;

            case 4:
                updateSubScreen();
                return;

            case 5:
                updateQuestList();
                return;

            case 6:
                updateRoot();
                return;

            case 8:
                ItemPanel.handleInput();
                return;

            case 9:
                ItemPanel.handleNavigation();
                return;

            default:
                break;
        }
    }

    /**
     * Draws the panel at the bottom of the screen. mode is an item group, the hundreds digit of an
     * item id, and data is usually the row in that group, which is how drawEquipPanel passes
     * itemId / 100 and itemId % 100. Modes 5, 7 and 8 use a shorter frame and hand the drawing to
     * UpgradeScreen or drawSkillList.
     */
    public static void drawInfoPanel(Graphics g, int mode, int data)
    {
        switch (mode)
        {
            case 0:
                UiPainter.fillFrameRect(g, 9, 197, 222, 86, 13,
                        3381759, 0, 2867654);
                drawItemInfo(g, 40, 197, mode, data);
                return;

            case 1:
                UiPainter.fillFrameRect(g, 9, 197, 222, 86, 13,
                        3381759, 0, 2867654);
                drawItemDetailRow(g, mode, data, 60, 215);
                return;

            case 2:
                UiPainter.fillFrameRect(g, 9, 197, 222, 86, 13,
                        3381759, 0, 2867654);
                drawItemInfoSkill(g, mode, data);
                return;

            case 3:
                UiPainter.fillFrameRect(g, 9, 197, 222, 86, 13,
                        3381759, 0, 2867654);
                drawConsumableCard(g, 40, 197, mode, data);
                return;

            case 4:
                UiPainter.fillFrameRect(g, 9, 197, 222, 86, 13,
                        3381759, 0, 2867654);
                drawGoldCard(g, 80, 197);
                return;

            case 5:
                UiPainter.fillFrameRect(g, 9, 212, 222, 73, 13,
                        3381759, 0, 0);
                UpgradeScreen.drawCost(g);
                return;

            case 6:
                UiPainter.fillFrameRect(g, 9, 197, 222, 86, 13,
                        3381759, 0, 2867654);
                return;

            case 7:
                UiPainter.fillFrameRect(g, 9, 212, 222, 73, 13,
                        3381759, 0, 2867654);
                UpgradeScreen.drawDetail(g, data);
                return;

            case 8:
                UiPainter.fillFrameRect(g, 9, 212, 222, 73, 13,
                        3381759, 0, 2867654);
                // When there is a front hero the panel alternates: for frameCount % 100 from 0 to
                // 50 it shows slot 1's skills, and for 51 to 99 slot 0's.
                if (GameData.frontCount > 0 && SmsPayCanvas.frameCount % 100 <= 50)
                {
                    drawSkillList(g, 1);
                    return;
                }
                drawSkillList(g, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Draws six socket frames for equipment group group, 38 pixels apart. Each frame is one 17 by
     * 17 tile drawn four times with different transform values around a 34 by 34 square. A socket
     * whose id is not -1 also gets its 20 by 20 icon, found in the seven-column sheet from the
     * item's icon index in column 1.
     */
    public static void drawSlotRow(Graphics g, int x, int y, int group)
    {
        for (int i = 0; i < 6; i++)
        {
            UiPainter.drawImageRegion(g, slotFrame, 76, 24, 17, 17, 0, x + 17 + i * 38, y + 8);

            UiPainter.drawImageRegion(g, slotFrame, 76, 24, 17, 17, 0x6000, x + i * 38, y + 25);

            UiPainter.drawImageRegion(g, slotFrame, 76, 24, 17, 17, 0x4000, x + 17 + i * 38, y + 25);

            UiPainter.drawImageRegion(g, slotFrame, 76, 24, 17, 17, 0x2000, x + i * 38, y + 8);

            if (GameData.slotItemIds[group][i] != -1)
            {
                UiPainter.drawImageRegion(g, slotBackground, GameData.itemTable[0][GameData.slotItemIds[group][i]][1] % gridColumns * 20, GameData.itemTable[0][GameData.slotItemIds[group][i]][1] / gridColumns * 20, 20, 20,
                        0, x + 7 + i * 38, y + 14);
            }
        }
    }

    /**
     * Finds the bag slot with the same id as visibleItems[visibleIndex]. It checks the first 100
     * bag rows and returns the first match, and it returns 0 both when slot 0 matches and when
     * nothing matches.
     */
    public static int findItemIndex(int visibleIndex)
    {
        for (int i = 0; i < 100; i++)
        {
            if (GameData.bagItems[i][0] == visibleItems[visibleIndex][0])
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Hero page: bar, portrait, stats and the ItemPanel section, all for focusIndex.
     */
    private static void drawMainPanel(Graphics g)
    {
        drawTopBar(g);
        drawPortraitFrame(g, focusIndex);
        drawHeroStats(g, focusIndex);
        ItemPanel.drawPanel(g, focusIndex);
    }

    /**
     * Draws the level, paired stats, experience, attack and defense, then finalStats from index 5
     * on. Index 5 goes under the defense line at x 120. Indexes 6 to 11 fill a three-column grid
     * with column (i - 1) % 3 and row (i - 6) / 3, so the first row shows 7, 8 and 6 at x 25, 90
     * and 155, and the second row 10, 11 and 9 fourteen pixels lower.
     */
    private static void drawHeroStats(Graphics g, int slot)
    {
        drawLevelLine(g, 120, 56, slot);
        UiPainter.drawStatPair(g, 120, 65, slot, 100);
        UiPainter.drawExpBar(g, 120, 105, slot);
        drawAttackLine(g, 120, 125, slot);
        drawDefenseLine(g, 120, 140, slot);
        for (int i = 5; i < GameData.finalStats[slot].length; i++)
        {
            if (i == 5)
            {
                UiPainter.drawText(g, IconSheets.glyphTexts[fieldIndexes[i - 5]], 120, 155, 12758616, 0xffffffff, 20);
                UiPainter.drawNumber(g, GameData.finalStats[slot][5], 158, 155, 2, 20);
            }
            else
            {
                UiPainter.drawText(g, IconSheets.glyphTexts[fieldIndexes[i - 5]], 25 + ((i - 1) % 3 == 0 ? 0 : (i - 1) % 3 == 1 ? 1 : 2) * 65,
                        170 + (i - 6) / 3 * 14, 12758616, 0xffffffff, 20);
                drawIconText(g, GameData.finalStats[slot][i], 25 + ((i - 1) % 3 == 0 ? 0 : (i - 1) % 3 == 1 ? 1 : 2) * 65 + 36 + 5,
                        168 + (i - 6) / 3 * 14, 2);
            }
        }
    }

    /**
     * Lists the skills whose effect column 13 is 1. The counter j spaces listed rows 14 pixels
     * apart, so skipped skills leave no gaps. The header is drawn only when the first skill has
     * the flag.
     */
    public static void drawSkillList(Graphics g, int slot)
    {
        if (GameData.skillEffects[GameData.heroSkills[slot][0]][13] == 1)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[1 + slot], 100, 230, 12758616, 0xffffffff, 3);
            UiPainter.drawText(g, IconSheets.glyphTexts[104], 140, 230, 12758616, 0xffffffff, 3);
        }
        int j = 0;
        for (byte i = 0; i < GameData.heroSkills[slot].length; i++)
        {
            if (GameData.skillEffects[GameData.heroSkills[slot][i]][13] == 1)
            {
                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[slot][i]], 85, 238 + j * 14, 12758616, 0xffffffff, 24);

                // The value column depends on the skill level in column 12: level L reads column 4
                // + L - 1, so level 2 reads column 5. Promotion in updateActionMenu sets that
                // level to 1, 2 or 3.
                UiPainter.drawNumber(g, GameData.skillEffects[GameData.heroSkills[slot][i]][4 + GameData.skillEffects[GameData.heroSkills[slot][i]][12] - 1], 112, 238 + j * 14 + 2, 2, 24);

                UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 10, 0, 112, 238 + j * 14 + 2);

                // Column 0 picks one of four labels for -2, -1, 1 and 2; any other value draws no
                // label.
                switch (GameData.skillEffects[GameData.heroSkills[slot][i]][0])
                {
                    case -2:
                        UiPainter.drawText(g, IconSheets.glyphTexts[115], 122, 238 + j * 14, 12758616, 0xffffffff, 20);
                        break;

                    case -1:
                        UiPainter.drawText(g, IconSheets.glyphTexts[114], 122, 238 + j * 14, 12758616, 0xffffffff, 20);
                        break;

                    case 1:
                        UiPainter.drawText(g, IconSheets.glyphTexts[112], 122, 238 + j * 14, 12758616, 0xffffffff, 20);
                        break;

                    case 2:
                        UiPainter.drawText(g, IconSheets.glyphTexts[113], 122, 238 + j * 14, 12758616, 0xffffffff, 20);
                        break;

                    default:
                        break;
                }

                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[slot][i]][12]], 180, 238 + j * 14, 12758616, 0xffffffff, 20);

                j++;
            }
        }
    }

    /**
     * Draws the grid panel: bar, category labels and the bag grid. When an item row has focus and
     * the cursor cell holds an item, the panel for that item's group follows; with the category
     * row focused or an empty cell, only an empty frame is drawn.
     */
    private static void drawEquipPanel(Graphics g)
    {
        UiPainter.drawButtons(g, true, true);
        drawTopBar(g);
        UiPainter.fillFrameRect(g, 9, 65, 222, 120, 15,
                3381759, 0, 2867654);
        drawListTabs(g, listIndex);
        drawBagGrid(g, 14, 60, itemCursor);
        // Comparing with visibleCount keeps an empty cell from reading a leftover visibleItems
        // row.
        if (itemCursor > 0 && visibleCount > (itemCursor - 1) * 5 + cursorIndex)
        {
            short itemId = visibleItems[(itemCursor - 1) * 5 + cursorIndex][0];
            drawInfoPanel(g, itemId / 100, itemId % 100);
            return;
        }
        UiPainter.fillFrameRect(g, 9, 197, 222, 86, 13,
                3381759, 0, 2867654);
    }

    /**
     * Draws the root menu: with itemCursor 0 the five entries 35 pixels apart, with itemCursor 1
     * the page for the entry at cursorIndex.
     */
    private static void drawSubMenuPanel(Graphics g)
    {
        UiPainter.fillFrameRect(g, 9, 50, 222, 233, 16,
                3381759, 0, 2867654);

        switch (itemCursor)
        {
            case 0:
                for (int i = 0; i < rootMenuIds.length; i++)
                {
                    UiPainter.fillFrameRect(g, 55, 67 + 35 * i, 140, 24, 11, 0, 0, 0);
                    UiPainter.drawText(g, IconSheets.glyphTexts[rootMenuIds[i]], 115, 77 + 35 * i, 12758616, 0xffffffff, 3);
                }
                return;

            case 1:
                switch (rootMenuIds[cursorIndex])
                {
                    case 67:
                        UiPainter.drawButtons(g, true, true);
                        SmsPayCanvas.drawSaveSlots(g, SmsPayCanvas.activeSlot);
                        if (saveConfirmOpen)
                        {
                            UiPainter.drawFramedBox(g, 40, 130, 160, 60, 0, 1);
                            UiPainter.drawText(g, IconSheets.glyphTexts[messageId], 120, 160, 12758616, 0xffffffff, 3);
                        }
                        return;

                    case 68:
                        UiPainter.drawButtons(g, true, false);
                        drawVolumePanel(g);
                        return;

                    case 69:
                        UiPainter.drawButtons(g, true, true);
                        drawHelpText(g);
                        return;

                    case 70:
                        UiPainter.drawButtons(g, true, true);
                        UiPainter.drawFramedBox(g, 40, 130, 160, 60, 0, 1);
                        UiPainter.drawText(g, IconSheets.glyphTexts[71], 120, 160, 12758616, 0xffffffff, 3);
                        return;

                    case 75:
                        UiPainter.drawButtons(g, true, false);
                        SmsPayCanvas.drawSaveSlots(g, SmsPayCanvas.activeSlot);
                        return;

                    default:
                        return;
                }

            default:
                break;
        }
    }

    /**
     * Attempts the save and prepares the result box. waitingInput makes the next key close the
     * box, and clearKeys drops the key that confirmed so it cannot count as that next key.
     * messageId becomes 76 when saveRecordStore returns true and 77 when it returns false; any
     * other type leaves it unchanged.
     */
    private static void saveToSlot(byte type)
    {
        waitingInput = true;
        SmsPayCanvas.clearKeys();
        switch (type)
        {
            case 0:
                if (SmsPayCanvas.saveRecordStore(""))
                {
                    messageId = 76;
                    return;
                }
                messageId = 77;
                return;

            case 1:
                if (SmsPayCanvas.saveRecordStore(""))
                {
                    messageId = 76;
                    return;
                }
                messageId = 77;
                break;

            default:
                break;
        }
    }

    private static void initHelpText()
    {
        SmsPayCanvas.listTexts = GameText.menuTexts;
        scrollPos = 0;
        SmsPayCanvas.listTotal = (SmsPayCanvas.listTexts.length - 6) + 1;
        if (SmsPayCanvas.listTotal > 0)
        {
            scrollMax = (short)SmsPayCanvas.listTotal;
            pageLen = 6;
            return;
        } else
        {
            scrollMax = 1;
            pageLen = (short)SmsPayCanvas.listTexts.length;
            return;
        }
    }

    /**
     * Draws pageLen lines from scrollPos, 24 pixels apart. scrollPos stays below scrollMax, so the
     * last index read is length - 1 in the paged case.
     */
    private static void drawHelpText(Graphics g)
    {
        UiPainter.drawScrollBar(g, 183, 103, 104, scrollMax, scrollPos);
        for (int i = 0; i < pageLen; i++)
        {
            UiPainter.drawText(g, SmsPayCanvas.listTexts[i + scrollPos], 112, 88 + i * 24, 17, 12758616);
        }
    }

    /**
     * Draws eight bars growing 2 pixels at a time, from 2 to 16 pixels tall, all ending at y 177
     * because each top moves up by 2 as the height grows by 2. Bars below IconSheets.volumeLevel
     * use the first colour, so level 3 colours bars 0 to 2 and level 0 none.
     */
    public static void drawVolumePanel(Graphics g)
    {
        UiPainter.drawFramedBox(g, 50, 130, 140, 60, 0, 1);
        UiPainter.drawText(g, IconSheets.glyphTexts[68], 120, 158, 12758616, 0xffffffff, 33);
        for (int i = 0; i < 8; i++)
        {
            UiPainter.fillRectangle(g, 80 + i * 10, 161 + (7 - i) * 2, 9, (1 + i) * 2, i < IconSheets.volumeLevel ? 16385879 : 8487610);
        }

        UiPainter.drawArrows(g, 62, 165, 105, animationTick >> 3);
    }

    /**
     * Opens the quantity popup in place of the select list. The count starts at 1, and clearKeys
     * discards the key that opened the popup so the popup does not act on it too. popupAction is
     * left unchanged, which is why openPopupWithExtra sets it before calling this.
     */
    private static void openPopup(byte type, int max, int arg, int price)
    {
        selectListOpen = false;
        popupOpen = true;
        popupType = type;
        popupCount = 1;
        popupMax = max;
        popupArg = arg;
        unitPrice = price;
        SmsPayCanvas.clearKeys();
    }

    private static void openPopupWithExtra(byte type, int max, int arg, int action, int price)
    {
        popupAction = action;
        openPopup(type, max, arg, price);
    }

    /**
     * Starts choosing an item for a socket after select-list entry 31 or 32. It saves the cursors
     * (savedCursor and savedSubCursor then name the socket), lists only group 0 from the bag,
     * focuses the first cell and previews that item in the socket. Group 0 ids are below 100, so
     * the raw id indexes itemTable[0] in buildStatChanges.
     */
    private static void enterSubMenu(int state)
    {
        screenState = (byte)state;
        setList(new int[]{52}, new byte[]{0});
        scrollOffset = 0;
        tabCursor = 3;
        listIndex = 0;
        savedCursor = cursorIndex;
        savedItemCursor = itemCursor;
        savedSubCursor = subCursor;
        itemCursor = 1;
        cursorIndex = 0;
        rebuildList(listIndex, (byte)0);
        if (visibleCount > 0)
        {
            buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor, visibleItems[0][0]);
        }
        equipPickOpen = true;
    }

    /**
     * Returns to state 2 with the cursors saved before the item pick. tabCursor 1 is the tab whose
     * panel is state 2, so a later setScreenState(0) highlights the right tab.
     */
    private static void returnFromSubMenu(int state)
    {
        screenState = (byte)state;
        tabCursor = 1;
        cursorIndex = savedCursor;
        itemCursor = savedItemCursor;
        subCursor = savedSubCursor;
        equipPickOpen = false;
        UpgradeScreen.selecting = false;
    }

    /**
     * Same as returnFromSubMenu, but for state 3, whose tab is at index 2.
     */
    private static void enterSubState(int state)
    {
        screenState = (byte)state;
        tabCursor = 2;
        cursorIndex = savedCursor;
        itemCursor = savedItemCursor;
        subCursor = savedSubCursor;
        equipPickOpen = false;
    }

    /**
     * Opens socket choice for the item picked on the grid. It saves the grid position, starts on
     * socket 0 and previews selectedItemId there; updateEquipMenu later builds the dialog from the
     * saved position.
     */
    private static void enterItemMode(int state)
    {
        screenState = (byte)state;
        tabCursor = 1;
        savedCursor = cursorIndex;
        savedItemCursor = itemCursor;
        cursorIndex = 0;
        itemCursor = 0;
        buildStatChanges(GameData.reserveSlots[focusIndex], cursorIndex, selectedItemId);
    }

    /**
     * Returns to the grid with all four categories and listIndex 3, which in this order is
     * category 52 (group 0), and restores the saved cell.
     */
    private static void enterFormMode(int state)
    {
        screenState = (byte)state;
        setList(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
        tabCursor = 4;
        listIndex = 3;
        cursorIndex = savedCursor;
        itemCursor = savedItemCursor;
        rebuildList(listIndex, (byte)0);
    }

    /**
     * Opens the consumable preview on hero 0; updateDetail then moves between heroes and applies
     * the item.
     */
    private static void openDetail(int itemId)
    {
        detailOpen = true;
        selectListOpen = false;
        selectedItemId = itemId;
        focusIndex = 0;
    }

    /**
     * Opens the status overlay for select-list entry 120, starting at hero slot 2 with the cursor
     * on the hero name.
     */
    private static void openStatus(int itemId, int count)
    {
        statusOpen = true;
        focusIndex = 2;
        selectListOpen = false;
        selectedItemId = itemId;
        popupCount = count;
        subCursor = 0;
        subStep = 0;
    }

    /**
     * Opens the three-step upgrade overlay for a group 2 item. max is the number held, so the
     * count wraps within what the bag contains.
     */
    private static void openUpgrade(int itemId, int count, int max)
    {
        upgradeOpen = true;
        focusIndex = 0;
        selectListOpen = false;
        selectedItemId = itemId;
        popupCount = count;
        subCursor = 0;
        subStep = 0;
        popupMax = max;
    }

    /**
     * Draws the quantity popup: title, count and, when more than one can be chosen, the arrows.
     * Kinds 1 and 2 add a price box showing unitPrice * popupCount, so 3 items at 40 show 120.
     */
    private static void drawPopup(Graphics g)
    {
        if (!popupOpen)
        {
            return;
        }
        UiPainter.drawFramedBox(g, 60, 130, 120, popupType == 0 ? 60 : 100, 7740214, 1);
        UiPainter.drawText(g, IconSheets.glyphTexts[popupTitleIds[popupType]], 120, 140, 12758616, 0xffffffff, 24);
        UiPainter.drawText(g, IconSheets.glyphTexts[78], 120, 140, 12758616, 0xffffffff, 20);
        UiPainter.drawNumber(g, popupCount, 120, 160, 2, 17);
        if (popupMax > 1)
        {
            UiPainter.drawArrows(g, 96, 160, 40, animationTick >> 3);
        }
        if (popupType != 0)
        {
            UiPainter.drawFramedBox(g, 80, 180, 80, 40, 7740214, 1);
            UiPainter.drawImageRegion(g, iconSheet, 72, 0, 26, 18, 0, 85, 193);
            UiPainter.drawImageRegion(g, iconSheet, 72, 0, 26, 18, 0, 85, 193);
            UiPainter.drawNumber(g, unitPrice * popupCount, 135, 200, 2, 17);
        }
    }

    /**
     * Draws the confirmation dialog from dialogRows. The plain layout prints each row except the
     * last as glyph texts side by side, moving 12 pixels per character, then the number from the
     * last row, then two buttons. While a socket overlay is open it draws the header, the stat
     * preview, the chance, the cost with chanceCost added, and the buttons.
     */
    private static void drawDialog(Graphics g, int x, short dialogRows[][])
    {
        if (!actionOpen)
        {
            return;
        }

        if (!equipSlotOpen && !equipPickOpen)
            UiPainter.drawFramedBox(g, 33, 88, 174, 120, 0, 1);
        else
            UiPainter.drawFramedBox(g, 33, 88, 174, 150, 0, 1);

        if (!equipSlotOpen && !equipPickOpen)
        {
            for (int i = 0; i < dialogRows.length - 1; i++)
            {
                int offset = 0;
                for (int j = 0; j < dialogRows[i].length; j++)
                {
                    UiPainter.drawText(g, IconSheets.glyphTexts[dialogRows[i][j]], 90 + offset - (i == 1 ? 1 : 0) * 15, 100 + i * 15, 12758616, 0xffffffff, 20);
                    offset += IconSheets.glyphTexts[dialogRows[i][j]].length * 12;
                    // The last row's value is drawn only after the final text of the row before
                    // it, and only when the last row holds exactly one value; with rows {59, 23}
                    // and {cost}, the cost follows glyph 23.
                    if (i == dialogRows.length - 2 && j == dialogRows[i].length - 1 && dialogRows[i + 1].length == 1)
                    {
                        UiPainter.drawNumber(g, dialogRows[i + 1][0], 100 + offset - (i == 1 ? 1 : 0) * 20, 100 + i * 15 + 1, 2, 0);
                    }
                }
            }

            for (int j = 0; j < 2; j++)
            {
                UiPainter.drawFramedBox(g, 54 + j * 80, 160, 50, 20, 0, 1);
                UiPainter.drawText(g, IconSheets.glyphTexts[57 + j], 74 + j * 80, 165, 12758616, 0xffffffff, 20);
            }

            drawCursorAt(g, 54 + subCursor * 80, 170);
            return;
        }
        // Socket layout: only row 0 is printed as text, and row 2 supplies the base cost.
        int offset = 0;
        for (int col = 0; col < dialogRows[0].length; col++)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[dialogRows[0][col]], 90 + offset, 100, 12758616, 0xffffffff, 20);
            offset += IconSheets.glyphTexts[dialogRows[0][col]].length * 12;
        }

        // shift the lower rows when an item is being replaced
        int rowShift = statChanges[1] != null ? 15 : 0;
        drawSlotBonus(g, 70, 115, selectedItemId);
        UiPainter.drawText(g, IconSheets.glyphTexts[55], 70, 130 + rowShift, 12758616, 0xffffffff, 20);
        UiPainter.drawNumber(g, successChance, 157, 130 + rowShift + 1, 2, 24);
        UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 10, 0, x - 15 + 48 + 24, 130 + rowShift + 1);
        UiPainter.drawText(g, IconSheets.glyphTexts[59], 70, 145 + rowShift, 12758616, 0xffffffff, 20);
        UiPainter.drawText(g, IconSheets.glyphTexts[23], 107, 145 + rowShift, 12758616, 0xffffffff, 20);
        // The cost shown is the base cost from row 2 plus the boost gold spent so far.
        UiPainter.drawNumber(g, dialogRows[2][0] + chanceCost, 120, 160 + rowShift + 4 + 1, 2, 3);
        UiPainter.drawArrows(g, 92, 160 + rowShift + 1, 50, animationTick >> 3);
        UiPainter.drawText(g, IconSheets.glyphTexts[135], 75, 175 + rowShift, 12758616, 0xffffffff, 20);
        for (int i = 0; i < 2; i++)
        {
            UiPainter.drawFramedBox(g, 54 + i * 80, 190 + rowShift, 50, 20, 0, 1);
            UiPainter.drawText(g, IconSheets.glyphTexts[57 + i], 74 + i * 80, 195 + rowShift, 12758616, 0xffffffff, 20);
        }

        // Step 0 puts the cursor on the cost line, step 1 puts it 35 pixels lower on the buttons.
        drawCursorAt(g, 54 + subCursor * 80, 160 + subStep * 35 + rowShift + 5);
    }

    /**
     * Handles input for the confirmation dialog. While a socket overlay is open it runs two steps,
     * adjusting the bought chance and then confirming; otherwise it confirms or cancels the
     * pending item-screen or upgrade action. Keys joined with | are all consumed, so none stays
     * pending for a later update.
     */
    private static void updateActionMenu()
    {
        if (equipSlotOpen || equipPickOpen)
        {
            switch (subStep)
            {
                case 0:
                    // Key 262144 at either step returns the boost gold, clears the boost and
                    // closes the dialog.
                    if (SmsPayCanvas.consumeKey(262144))
                    {
                        subCursor = 0;
                        subStep = 0;
                        gold += chanceCost;
                        successChance = 0;
                        chanceCost = 0;
                        actionOpen = false;
                        return;
                    }
                    // Key 4112 refunds 150 / priceDivisor gold and lowers the chance by 5; it is
                    // refused when no boost has been bought.
                    if (SmsPayCanvas.consumeKey(4112))
                    {
                        if (chanceCost >= 150 / SmsPayCanvas.priceDivisor)
                        {
                            chanceCost -= 150 / SmsPayCanvas.priceDivisor;
                            successChance -= 5;
                            gold += 150 / SmsPayCanvas.priceDivisor;
                            return;
                        }
                        break;
                    }
                    // Key 8256 buys 5 more percent for 150 / priceDivisor gold, only while the
                    // chance is below 100 and the gold is there. With divisor 1, three presses
                    // take a chance of 60 to 75 for 450 gold.
                    if (SmsPayCanvas.consumeKey(8256))
                    {
                        if (successChance < 100 && gold >= 150 / SmsPayCanvas.priceDivisor)
                        {
                            chanceCost += 150 / SmsPayCanvas.priceDivisor;
                            successChance += 5;
                            gold -= 150 / SmsPayCanvas.priceDivisor;
                            return;
                        }
                        break;
                    }
                    // Key 33024 moves on to the button step.
                    if (SmsPayCanvas.consumeKey(33024))
                    {
                        subStep++;
                        subCursor = 0;
                        return;
                    }
                    break;

                case 1:
                    if (SmsPayCanvas.consumeKey(262144))
                    {
                        subCursor = 0;
                        subStep = 0;
                        gold += chanceCost;
                        successChance = 0;
                        chanceCost = 0;
                        actionOpen = false;
                        return;
                    }
                    if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568))
                    {
                        switch (subCursor)
                        {
                            case 0:
                                // Entry 31 fills an empty socket and entry 32 replaces a filled
                                // one. Each returns at once, with the dialog still open, when the
                                // socket is not in the state it needs.
                                switch (menuItems[menuItemIndex])
                                {
                                    case 31:
                                    {
                                        // The socket index is column + 3 * row, so column 2 of row
                                        // 1 is socket 5.
                                        if (GameData.slotItemIds[focusIndex][savedCursor + 3 * savedSubCursor] != -1)
                                        {
                                            return;
                                        }
                                        short itemId = visibleItems[(itemCursor - 1) * 5 + cursorIndex][0];
                                        if (spendGold(GameData.itemTable[itemId / 100][itemId % 100][5]))
                                        {
                                            // The roll from MathUtil.randomBetween is compared
                                            // with the boosted successChance. The boost gold in
                                            // chanceCost stays spent whatever the roll.
                                            if (MathUtil.randomBetween(0, 100) <= successChance)
                                            {
                                                // Hero slots 0 and 1 share one socket set: both
                                                // groups get the item and both heroes are
                                                // recalculated.
                                                if (focusIndex <= 1)
                                                {
                                                    for (int i = 0; i < 2; i++)
                                                    {
                                                        GameData.slotItemIds[i][savedCursor + 3 * savedSubCursor] = (short)(itemId % 100);
                                                        GameData.recalcStats(i);
                                                        ScriptVars.setSkillStats(i);
                                                    }
                                                }
                                                else
                                                {
                                                    GameData.slotItemIds[focusIndex][savedCursor + 3 * savedSubCursor] = (short)(itemId % 100);
                                                    GameData.recalcStats(focusIndex);
                                                    ScriptVars.setSkillStats(focusIndex);
                                                }
                                                // The item leaves the bag on success here, and on
                                                // failure below; compactBag closes the gap it
                                                // leaves.
                                                GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                                GameData.compactBag();
                                                subCursor = 0;
                                                UiPainter.showMessage("", 12758616);
                                                if (focusIndex > 1)
                                                {
                                                    enterSubState(3);
                                                    break;
                                                }
                                                returnFromSubMenu(2);
                                                break;
                                            }
                                            GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                            GameData.compactBag();
                                            subCursor = 0;
                                            rebuildList(listIndex, (byte)0);
                                            UiPainter.showMessage("", 12758616);
                                            break;
                                        }
                                        // spendGold refused the price, so the boost gold is
                                        // returned instead.
                                        gold += chanceCost;
                                        chanceCost = 0;
                                        subCursor = 0;
                                        UiPainter.showMessage("", 12758616);
                                        break;
                                    }

                                    case 32:
                                    {
                                        if (GameData.slotItemIds[focusIndex][savedCursor + 3 * savedSubCursor] == -1)
                                        {
                                            return;
                                        }
                                        short itemId = visibleItems[(itemCursor - 1) * 5 + cursorIndex][0];
                                        if (spendGold(GameData.itemTable[itemId / 100][itemId % 100][5]))
                                        {
                                            if (MathUtil.randomBetween(0, 100) <= successChance)
                                            {
                                                if (focusIndex <= 1)
                                                {
                                                    for (int i = 0; i < 2; i++)
                                                    {
                                                        GameData.slotItemIds[i][savedCursor + 3 * savedSubCursor] = (short)(itemId % 100);
                                                        GameData.recalcStats(i);
                                                        ScriptVars.setSkillStats(i);
                                                    }
                                                }
                                                else
                                                {
                                                    GameData.slotItemIds[focusIndex][savedCursor + 3 * savedSubCursor] = (short)(itemId % 100);
                                                    GameData.recalcStats(focusIndex);
                                                    ScriptVars.setSkillStats(focusIndex);
                                                }
                                                GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                                GameData.compactBag();
                                                UiPainter.showMessage("Thay th\u1ebf th\u00e0nh c\u00f4ng", 12758616);
                                                if (focusIndex > 1)
                                                {
                                                    enterSubState(3);
                                                    break;
                                                }
                                                returnFromSubMenu(2);
                                                break;
                                            }

                                            // A failed replacement uses up the new item. When
                                            // SmsPayCanvas.luckFailed is set the old item stays in
                                            // the socket; otherwise the old item is removed as
                                            // well.
                                            if (SmsPayCanvas.luckFailed)
                                            {
                                                buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor + 3 * savedSubCursor, selectedItemId);
                                                GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                                GameData.compactBag();
                                                UiPainter.showMessage("Thay th\u1ebf th\u1ea5t b\u1ea1i", 12758616);
                                            }
                                            else
                                            {
                                                if (focusIndex <= 1)
                                                {
                                                    for (int i = 0; i < 2; i++)
                                                    {
                                                        GameData.slotItemIds[i][savedCursor + 3 * savedSubCursor] = -1;
                                                        GameData.recalcStats(i);
                                                        ScriptVars.setSkillStats(i);
                                                    }
                                                }
                                                else
                                                {
                                                    GameData.slotItemIds[focusIndex][savedCursor + 3 * savedSubCursor] = -1;
                                                    GameData.recalcStats(focusIndex);
                                                    ScriptVars.setSkillStats(focusIndex);
                                                }
                                                buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor + 3 * savedSubCursor, selectedItemId);
                                                GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                                GameData.compactBag();
                                                UiPainter.showMessage("",
                                                        12758616);
                                            }
                                            subCursor = 0;
                                            if (focusIndex > 1)
                                            {
                                                enterSubState(3);
                                                break;
                                            }
                                            returnFromSubMenu(2);
                                            break;
                                        }
                                        gold += chanceCost;
                                        chanceCost = 0;
                                        subCursor = 0;
                                        UiPainter.showMessage("", 12758616);
                                        break;
                                    }

                                    default:
                                        break;
                                }
                                break;

                            case 1:
                                subCursor = 0;
                                subStep = 0;
                                gold += chanceCost;
                                successChance = 0;
                                chanceCost = 0;
                                break;

                            default:
                                break;
                        }
                        // subStep is not reset here; setPopupRows sets it back to 0 when the next
                        // dialog opens.
                        actionOpen = false;
                        return;
                    }
                    if (SmsPayCanvas.consumeKey(16388))
                    {
                        subStep--;
                        return;
                    }
                    if (SmsPayCanvas.consumeKey(8256))
                    {
                        if (subCursor == 0)
                        {
                            subCursor++;
                            return;
                        }
                        break;
                    }
                    if (SmsPayCanvas.consumeKey(4112) && subCursor == 1)
                    {
                        subCursor--;
                    }
                    break;

                default:
                    break;
            }
            return;
        }
        // Plain layout: key 262144 closes the dialog with no other effect.
        if (SmsPayCanvas.consumeKey(262144))
        {
            subCursor = 0;
            actionOpen = false;
            return;
        }
        if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568))
        {
            switch (subCursor)
            {
                case 0:
                    if (equipSlotOpen)
                    {
                        if (GameData.slotItemIds[focusIndex][cursorIndex] == -1)
                        {
                            if (spendGold(GameData.itemTable[0][selectedItemId % 100][5]))
                            {
                                if (MathUtil.randomBetween(0, 100) <= GameData.itemTable[0][selectedItemId % 100][4])
                                {
                                    GameData.slotItemIds[focusIndex][cursorIndex] = (short)(selectedItemId % 100);
                                    GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                                    ScriptVars.setSkillStats(GameData.reserveSlots[focusIndex]);
                                    GameData.takeFromBag(selectedItemId, 1, GameData.bagItems, GameData.bagItems.length);
                                    GameData.compactBag();
                                    UiPainter.showMessage("", 12758616);
                                }
                                else
                                {
                                    GameData.takeFromBag(selectedItemId, 1, GameData.bagItems, GameData.bagItems.length);
                                    GameData.compactBag();
                                    UiPainter.showMessage("", 12758616);
                                }
                            }
                            else
                            {
                                UiPainter.showMessage("", 12758616);
                            }
                        }
                        else if (spendGold(GameData.itemTable[0][selectedItemId % 100][5]))
                        {
                            if (MathUtil.randomBetween(0, 100) <= GameData.itemTable[0][selectedItemId % 100][4])
                            {
                                GameData.slotItemIds[GameData.reserveSlots[focusIndex]][cursorIndex] = (short)(selectedItemId % 100);
                                GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                                ScriptVars.setSkillStats(GameData.reserveSlots[focusIndex]);
                                GameData.takeFromBag(selectedItemId, 1, GameData.bagItems, GameData.bagItems.length);
                                GameData.compactBag();
                                UiPainter.showMessage("Thay th\u1ebf th\u00e0nh c\u00f4ng", 12758616);
                            }
                            else if (SmsPayCanvas.luckFailed)
                            {
                                UiPainter.showMessage("Thay th\u1ebf th\u1ea5t b\u1ea1i", 12758616);
                                GameData.takeFromBag(selectedItemId, 1, GameData.bagItems, GameData.bagItems.length);
                                GameData.compactBag();
                            }
                            else
                            {
                                GameData.slotItemIds[GameData.reserveSlots[focusIndex]][cursorIndex] = -1;
                                GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                                ScriptVars.setSkillStats(GameData.reserveSlots[focusIndex]);
                                GameData.takeFromBag(selectedItemId, 1, GameData.bagItems, GameData.bagItems.length);
                                GameData.compactBag();
                                UiPainter.showMessage("",
                                        12758616);
                            }
                        }
                        else
                        {
                            UiPainter.showMessage("", 12758616);
                        }
                        equipSlotOpen = false;
                        screenState = 4;
                        setList(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
                        tabCursor = 4;
                        listIndex = 3;
                        itemCursor = savedItemCursor;
                        cursorIndex = savedCursor;
                        rebuildList(listIndex, (byte)0);
                        break;
                    }
                    if (equipPickOpen)
                    {
                        switch (menuItems[menuItemIndex])
                        {
                            case 31:
                            {
                                if (GameData.slotItemIds[focusIndex][savedCursor + 3 * savedSubCursor] != -1)
                                {
                                    return;
                                }
                                short itemId = visibleItems[(itemCursor - 1) * 5 + cursorIndex][0];
                                if (spendGold(GameData.itemTable[itemId / 100][itemId % 100][5]))
                                {
                                    if (MathUtil.randomBetween(0, 100) <= GameData.itemTable[itemId / 100][itemId % 100][4])
                                    {
                                        GameData.slotItemIds[focusIndex][savedCursor + 3 * savedSubCursor] = (short)(itemId % 100);
                                        GameData.recalcStats(focusIndex);
                                        ScriptVars.setSkillStats(focusIndex);
                                        GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                        GameData.compactBag();
                                        subCursor = 0;
                                        UiPainter.showMessage("", 12758616);
                                        if (focusIndex > 0)
                                        {
                                            enterSubState(3);
                                            break;
                                        }
                                        returnFromSubMenu(2);
                                        break;
                                    }
                                    GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                    GameData.compactBag();
                                    subCursor = 0;
                                    rebuildList(listIndex, (byte)0);
                                    UiPainter.showMessage("", 12758616);
                                    break;
                                }
                                subCursor = 0;
                                UiPainter.showMessage("", 12758616);
                                break;
                            }

                            case 32:
                            {
                                if (GameData.slotItemIds[focusIndex][savedCursor + 3 * savedSubCursor] == -1)
                                {
                                    return;
                                }
                                short itemId = visibleItems[(itemCursor - 1) * 5 + cursorIndex][0];
                                if (spendGold(GameData.itemTable[itemId / 100][itemId % 100][5]))
                                {
                                    if (MathUtil.randomBetween(0, 100) <= GameData.itemTable[itemId / 100][itemId % 100][4])
                                    {
                                        GameData.slotItemIds[GameData.reserveSlots[focusIndex]][savedCursor + 3 * savedSubCursor] = (short)(itemId % 100);
                                        GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                                        ScriptVars.setSkillStats(GameData.reserveSlots[focusIndex]);
                                        GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                        GameData.compactBag();
                                        UiPainter.showMessage("Thay th\u1ebf th\u00e0nh c\u00f4ng", 12758616);
                                        if (focusIndex > 0)
                                        {
                                            enterSubState(3);
                                            break;
                                        }
                                        returnFromSubMenu(2);
                                        break;
                                    }
                                    if (SmsPayCanvas.luckFailed)
                                    {
                                        buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor + 3 * savedSubCursor, selectedItemId);
                                        GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                        GameData.compactBag();
                                        UiPainter.showMessage("Thay th\u1ebf th\u1ea5t b\u1ea1i", 12758616);
                                    }
                                    else
                                    {
                                        GameData.slotItemIds[GameData.reserveSlots[focusIndex]][savedCursor + 3 * savedSubCursor] = -1;
                                        GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                                        ScriptVars.setSkillStats(GameData.reserveSlots[focusIndex]);
                                        buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor + 3 * savedSubCursor, selectedItemId);
                                        GameData.takeFromBag(itemId, 1, GameData.bagItems, GameData.bagItems.length);
                                        GameData.compactBag();
                                        UiPainter.showMessage("",
                                                12758616);
                                    }
                                    subCursor = 0;
                                    if (focusIndex > 0)
                                    {
                                        enterSubState(3);
                                        break;
                                    }
                                    returnFromSubMenu(2);
                                    break;
                                }
                                subCursor = 0;
                                UiPainter.showMessage("", 12758616);
                                break;
                            }

                            default:
                                break;
                        }
                        break;
                    }
                    // Item-screen submenu: applies one group 1 item to the hero, removes it from
                    // the bag and leaves the submenu for state 3.
                    if (ItemScreen.submenuOpen)
                    {
                        applyItemStat(focusIndex, selectedItemId, 1);
                        GameData.takeFromBag(selectedItemId, 1, GameData.bagItems, GameData.bagItems.length);
                        GameData.compactBag();
                        UiPainter.showMessage("Nu\u00f4i n\u1ea5ng th\u00e0nh c\u00f4ng", 12758616);
                        ItemScreen.submenuOpen = false;
                        ItemScreen.exitSubmenu(3);
                        break;
                    }
                    // Promotion, paid with gold at promotionCost / priceDivisor. The new promotion
                    // count sets the first skill's level: 0 to 8 gives 1, 9 to 17 gives 2, 18 and
                    // above gives 3, so going from 8 to 9 raises it to 2. subCursor ends at 2
                    // whether or not there was enough gold.
                    if (ItemScreen.pendingUpgrade)
                    {
                        if (gold >= promotionCost / SmsPayCanvas.priceDivisor)
                        {
                            gold -= promotionCost / SmsPayCanvas.priceDivisor;
                            GameData.heroPromotion[GameData.reserveSlots[focusIndex]]++;
                            if (GameData.heroPromotion[GameData.reserveSlots[focusIndex]] >= 18)
                            {
                                GameData.skillEffects[GameData.heroSkills[GameData.reserveSlots[focusIndex]][0]][12] = 3;
                            }
                            else if (GameData.heroPromotion[GameData.reserveSlots[focusIndex]] >= 9)
                            {
                                GameData.skillEffects[GameData.heroSkills[GameData.reserveSlots[focusIndex]][0]][12] = 2;
                            }
                            else
                            {
                                GameData.skillEffects[GameData.heroSkills[GameData.reserveSlots[focusIndex]][0]][12] = 1;
                            }
                            GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                            UiPainter.showMessage("Ti\u1ebfn giai th\u00e0nh c\u00f4ng", 16776960);
                            ItemScreen.pendingUpgrade = false;
                            subCursor = 2;
                            break;
                        }
                        UiPainter.showMessage("", 16711680);
                        subCursor = 2;
                        break;
                    }
                    // Level purchase on the upgrade screen: the flag is cleared before
                    // UpgradeScreen.upgradeLevel runs.
                    if (UpgradeScreen.pendingOpen)
                    {
                        UpgradeScreen.pendingOpen = false;
                        UpgradeScreen.upgradeLevel();
                    }
                    break;

                // Second button: cancels. A pending promotion leaves subCursor at 2; anything else
                // resets it to 0.
                case 1:
                    if (ItemScreen.pendingUpgrade)
                    {
                        subCursor = 2;
                        break;
                    }
                    subCursor = 0;
                    break;

                default:
                    break;
            }
            actionOpen = false;
            return;
        }
        // Keys 8256 and 4112 move between the two buttons, 0 and 1.
        if (SmsPayCanvas.consumeKey(8256))
        {
            if (subCursor == 0)
            {
                subCursor++;
                return;
            }
        }
        else
        if (SmsPayCanvas.consumeKey(4112) && subCursor == 1)
        {
            subCursor--;
        }
    }

    /**
     * Moves over the group 0 grid while a socket item is being picked, and refreshes the stat
     * preview whenever the cursor lands on an item. Columns stay within 0 to 4 and rows within 1
     * to 20; moving onto an empty cell keeps the last preview.
     */
    private static void updateItemMenu()
    {
        if (UiPainter.messageVisible)
        {
            return;
        }
        if (SmsPayCanvas.consumeKey(8256))
        {
            if (cursorIndex < 4)
            {
                cursorIndex++;
            }
            if (visibleCount - 1 >= (itemCursor - 1) * 5 + cursorIndex)
            {
                buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0]);
                return;
            }
        }
        else
        if (SmsPayCanvas.consumeKey(4112))
        {
            if (cursorIndex > 0)
            {
                cursorIndex--;
            }
            if (visibleCount - 1 >= (itemCursor - 1) * 5 + cursorIndex)
            {
                buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0]);
                return;
            }
        }
        else
        if (SmsPayCanvas.consumeKey(16388))
        {
            // Row 1 is the lowest row here, so the category row cannot be reached during a pick;
            // the window scrolls when the row moves above it.
            if (itemCursor > 1)
            {
                itemCursor--;
            }
            if (itemCursor > 0 && itemCursor - 1 < scrollOffset)
            {
                scrollOffset--;
            }
            if (visibleCount - 1 >= (itemCursor - 1) * 5 + cursorIndex)
            {
                buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0]);
                return;
            }
        }
        else
        if (SmsPayCanvas.consumeKey(33024))
        {
            if (itemCursor < 20)
            {
                itemCursor++;
            }
            // Three rows are visible. With scrollOffset 0, moving from row 3 to row 4 makes 0 + 3
            // <= 3 true and scrolls to 1, which shows rows 2 to 4.
            if (scrollOffset + 3 <= itemCursor - 1)
            {
                scrollOffset++;
            }
            if (visibleCount - 1 >= (itemCursor - 1) * 5 + cursorIndex)
            {
                buildStatChanges(GameData.reserveSlots[focusIndex], savedCursor, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0]);
                return;
            }
        }
        else
        if (SmsPayCanvas.consumeKey(262144))
        {
            // Key 262144 clears the preview and returns to the panel that started the pick: state
            // 2 when UpgradeScreen.selecting is set, state 3 for hero slot 2 and above; otherwise
            // screenState stays as enterSubMenu set it.
            equipPickOpen = false;
            itemCursor = 0;
            if (statChanges != null)
            {
                for (int i = 0; i < statChanges.length; i++)
                {
                    statChanges[i] = null;
                }
            }
            if (UpgradeScreen.selecting)
            {
                returnFromSubMenu(2);
                return;
            }
            if (focusIndex >= 2)
            {
                enterSubState(3);
                return;
            }
        }
        else
        if (SmsPayCanvas.consumeKey(196640))
        {
            // Key 196640 on an empty cell does nothing. On an item it opens the dialog with the
            // filling rows for entry 31 and the replacing rows otherwise.
            if (visibleCount - 1 < (itemCursor - 1) * 5 + cursorIndex)
            {
                return;
            }
            selectedItemId = visibleItems[(itemCursor - 1) * 5 + cursorIndex][0];
            actionOpen = true;
            subCursor = 0;
            if (menuItems[menuItemIndex] == 31)
            {
                setPopupRows(itemCursor, cursorIndex, 2);
                return;
            }
            setPopupRows(itemCursor, cursorIndex, 3);
        }
    }

    /**
     * Handles socket choice in state 2 after enterItemMode. Key 262144 returns to the grid. A
     * select key opens the dialog for the item saved from the grid, using the filling rows for an
     * empty socket and the replacing rows otherwise. Keys 8256 and 4112 move over sockets 0 to 5
     * and refresh the preview.
     */
    private static void updateEquipMenu()
    {
        if (UiPainter.messageVisible)
        {
            return;
        }
        switch (itemCursor)
        {
            case 0:
                if (SmsPayCanvas.consumeKey(262144))
                {
                    equipSlotOpen = false;
                    enterFormMode(4);
                    return;
                }
                if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568))
                {
                    actionOpen = true;
                    if (GameData.slotItemIds[focusIndex][cursorIndex] == -1)
                    {
                        setPopupRows(savedItemCursor, savedCursor, 2);
                        return;
                    }
                    setPopupRows(savedItemCursor, savedCursor, 3);
                    return;
                }
                if (SmsPayCanvas.consumeKey(8256))
                {
                    if (cursorIndex < 5)
                    {
                        cursorIndex++;
                    }
                    buildStatChanges(GameData.reserveSlots[focusIndex], cursorIndex, selectedItemId);
                    return;
                }
                if (SmsPayCanvas.consumeKey(4112))
                {
                    if (cursorIndex > 0)
                    {
                        cursorIndex--;
                    }
                    buildStatChanges(GameData.reserveSlots[focusIndex], cursorIndex, selectedItemId);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles the quantity popup. Keys 4112 and 8256 wrap the count between 1 and popupMax. Key
     * 262144 closes it and, for kind 0, reopens the select list it came from. Key 196640 carries
     * out the kind and resets popupAction.
     */
    private static void updatePopup()
    {
        if (UiPainter.messageVisible)
        {
            return;
        }
        if (SmsPayCanvas.consumeKey(262144))
        {
            popupOpen = false;
            if (popupType == 0)
            {
                selectListOpen = true;
                return;
            }
        }
        else if (SmsPayCanvas.consumeKey(4112))
        {
            popupCount--;
            if (popupCount < 1)
            {
                popupCount = popupMax;
                return;
            }
        }
        else if (SmsPayCanvas.consumeKey(8256))
        {
            popupCount++;
            if (popupCount > popupMax)
            {
                popupCount = 1;
                return;
            }
        }
        else if (SmsPayCanvas.consumeKey(196640))
        {
            popupOpen = false;
            switch (popupType)
            {
                case 0:
                    // Kind 0 removes the chosen count from the bag and rebuilds the current
                    // category so the grid shows the new counts.
                    GameData.takeFromBag(selectedItemId, popupCount, GameData.bagItems, GameData.bagItems.length);
                    GameData.compactBag();
                    rebuildList(listIndex, listArgs[listIndex]);
                    break;

                case 1:
                    // Kind 1 checks the total against GameData.getSpirit and pays it with a
                    // negative addCoins; where the items go depends on popupAction.
                    if (unitPrice * popupCount <= GameData.getSpirit())
                    {
                        GameData.addCoins(-(unitPrice * popupCount));
                        if (popupAction > 300)
                        {
                            gold += popupCount;
                        }
                        else if (popupAction >= 0)
                        {
                            ItemPanel.addItem(popupArg, popupAction, popupCount);
                        }
                        else
                        {
                            GameData.addToBag(popupArg, popupCount, GameData.bagItems, 100);
                            GameData.compactBag();
                        }
                        UiPainter.showMessage("Mua th\u00e0nh c\u00f4ng", 16776960);
                        break;
                    }
                    UiPainter.showMessage("", 16711680);
                    break;

                // Kind 2 removes the items from ItemPanel or the bag and pays unitPrice *
                // popupCount, so 5 items at 20 pay 100.
                case 2:
                    if (popupAction >= 0)
                    {
                        ItemPanel.reduceItemCount(popupArg, popupAction, popupCount);
                    }
                    else
                    {
                        GameData.takeFromBag(popupArg, popupCount, GameData.bagItems, GameData.bagItems.length);
                        GameData.compactBag();
                    }
                    GameData.addCoins(unitPrice * popupCount);
                    rebuildList(listIndex, listArgs[listIndex]);
                    break;

                default:
                    break;
            }
            popupAction = -1;
        }
    }

    /**
     * Opens the action list for an item with the first entry highlighted. entryIds is kept by
     * reference, and clearKeys stops the opening key from choosing an entry.
     */
    public static void openSelectList(int entryIds[], int itemID)
    {
        selectListOpen = true;
        menuItemIndex = 0;
        menuItems = entryIds;
        menuItemCount = menuItems.length;
        selectedItemId = itemID;
        SmsPayCanvas.clearKeys();
    }

    /**
     * Centres the list on y 160. For four entries the box top is 160 - (158 >> 1) = 81, entry
     * boxes start 20 pixels below the top and are 32 pixels apart, and the cursor follows
     * menuItemIndex. An exception while drawing ends the list for that frame.
     */
    private static void drawSelectList(Graphics g)
    {
        if (!selectListOpen)
        {
            return;
        }
        try
        {
            UiPainter.setFullClip(g);
            UiPainter.drawFramedBox(g, 60, 160 - (menuItemCount * 32 + 30 >> 1), 120, menuItemCount * 32 + 25, 0, 1);
            for (int i = 0; i < menuItemCount; i++)
            {
                UiPainter.drawFramedBox(g, 90, 160 - (menuItemCount * 32 + 30 >> 1) + 20 + 32 * i, 60, 20, 0, 1);
                UiPainter.drawText(g, IconSheets.glyphTexts[menuItems[i]], 120, 160 - (menuItemCount * 32 + 30 >> 1) + 20 + 32 * i + 10, 12758616, 0xffffffff, 3);
            }
            drawCursorAt(g, 80, 160 - (menuItemCount * 32 + 30 >> 1) + 20 + 32 * menuItemIndex + 15);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Applies a group 3 item num times to hero. The item row holds (effect code, amount) pairs
     * from column 2, so a row of length 6 has two pairs. Returns 0 after recalculating stats, or
     * stops early with 1 (stat already at maximum outside canvas state 8), 2 (stat 2 is 0 or less,
     * codes 9 and 10) or 3 (code 13 on a hero whose stat 2 is above 0). An early stop keeps
     * changes made by earlier pairs without recalculating.
     */
    public static int applyItemEffect(int hero, int itemID, int num)
    {
        int length = GameData.itemTable[3][itemID % 100].length;
        for (int i = 0; i < length - 2 >> 1; i++)
        {
            switch (GameData.itemTable[3][itemID % 100][2 + (i << 1)])
            {
                // Code 9 raises stat 2 while it is below its maximum. This method does not cap the
                // addition, so 90 out of 100 plus 50 stores 140.
                case 9:
                    if (GameData.currentStats[hero][2] <= 0)
                    {
                        return 2;
                    }
                    if (GameData.currentStats[hero][2] < GameData.finalStats[hero][2])
                    {
                        GameData.currentStats[hero][2] += GameData.itemTable[3][itemID % 100][2 + (i << 1) + 1] * num;
                        continue;
                    }
                    // At the maximum, the item counts as used only in canvas state 8, where the
                    // value is set to the maximum; in any other state the result is 1 and
                    // updateDetail removes nothing.
                    if (GameData.currentStats[hero][2] >= GameData.finalStats[hero][2] && SmsPayCanvas.currentState == 8)
                    {
                        GameData.currentStats[hero][2] = GameData.finalStats[hero][2];
                        continue;
                    }
                    return 1;

                // Code 10 works on stat 3 but still refuses a hero whose stat 2 is 0 or less. At
                // the maximum in state 8 it breaks out of the switch to the cap below.
                case 10:
                    if (GameData.currentStats[hero][2] <= 0)
                    {
                        return 2;
                    }
                    if (GameData.currentStats[hero][3] < GameData.finalStats[hero][3])
                    {
                        GameData.currentStats[hero][3] += GameData.itemTable[3][itemID % 100][2 + (i << 1) + 1] * num;
                        continue;
                    }
                    if (GameData.currentStats[hero][3] >= GameData.finalStats[hero][3] && SmsPayCanvas.currentState == 8)
                    {
                        break;
                    }
                    return 1;

                // Codes 11 and 12 raise the per-hero bonus arrays and never fail.
                case 11:
                    potionHealthBonus[hero] += GameData.itemTable[3][itemID % 100][2 + (i << 1) + 1] * num;
                    continue;

                case 12:
                    potionManaBonus[hero] += GameData.itemTable[3][itemID % 100][2 + (i << 1) + 1] * num;
                    continue;

                // Code 13 acts only when stat 2 is 0 or less. It adds amount times num when the
                // maximum exceeds the amount, and otherwise sets stat 2 to its maximum.
                case 13:
                    if (GameData.currentStats[hero][2] <= 0)
                    {
                        if (GameData.finalStats[hero][2] > GameData.itemTable[3][itemID % 100][2 + (i << 1) + 1])
                        {
                            GameData.currentStats[hero][2] += GameData.itemTable[3][itemID % 100][2 + (i << 1) + 1] * num;
                            continue;
                        }
                        GameData.currentStats[hero][2] = GameData.finalStats[hero][2];
                        continue;
                    }
                    return 3;

                // Code 14 adds to stat 3 when the maximum exceeds the amount; otherwise it breaks
                // out of the switch so stat 3 is set to its maximum.
                case 14:
                    if (GameData.finalStats[hero][3] > GameData.itemTable[3][itemID % 100][2 + (i << 1) + 1])
                    {
                        GameData.currentStats[hero][3] += GameData.itemTable[3][itemID % 100][2 + (i << 1) + 1] * num;
                        continue;
                    }
                    break;

                default:
                    continue;
            }
            // cases 10 and 14 that break out of the switch cap the second stat
            GameData.currentStats[hero][3] = GameData.finalStats[hero][3];
        }

        // Both recalculations run only when every pair was applied.
        GameData.recomputeBaseStats(hero);
        GameData.recalcStats(hero);
        return 0;
    }

    /**
     * Applies a group 1 item num times. Column 3 picks healthBonus, manaBonus, attackBonus or
     * defenseBonus (kinds 0 to 3) or experience (kind 4), and column 4 is the amount. slot is
     * mapped through GameData.reserveSlots before any array is indexed; other kinds only cause the
     * recalculation.
     */
    public static void applyItemStat(int slot, int itemID, int num)
    {
        switch (GameData.itemTable[1][itemID % 100][3])
        {
            case 0:
                healthBonus[GameData.reserveSlots[slot]] += GameData.itemTable[1][itemID % 100][4] * num;
                break;

            case 1:
                manaBonus[GameData.reserveSlots[slot]] += GameData.itemTable[1][itemID % 100][4] * num;
                break;

            case 2:
                attackBonus[GameData.reserveSlots[slot]] += GameData.itemTable[1][itemID % 100][4] * num;
                break;

            case 3:
                defenseBonus[GameData.reserveSlots[slot]] += GameData.itemTable[1][itemID % 100][4] * num;
                break;

            case 4:
                GameData.addExp(GameData.reserveSlots[slot], GameData.itemTable[1][itemID % 100][4] * num);
                break;

            default:
                break;
        }
        GameData.recomputeBaseStats(GameData.reserveSlots[slot]);
        GameData.recalcStats(GameData.reserveSlots[slot]);
    }

    /**
     * Same as applyItemStat for group 2 items, reading the kind from column 4 and the amount from
     * column 5.
     */
    private static void applySkillStat(int slot, int itemID, int num)
    {
        switch (GameData.itemTable[2][itemID % 100][4])
        {
            case 0:
                healthBonus[GameData.reserveSlots[slot]] += GameData.itemTable[2][itemID % 100][5] * num;
                break;

            case 1:
                manaBonus[GameData.reserveSlots[slot]] += GameData.itemTable[2][itemID % 100][5] * num;
                break;

            case 2:
                attackBonus[GameData.reserveSlots[slot]] += GameData.itemTable[2][itemID % 100][5] * num;
                break;

            case 3:
                defenseBonus[GameData.reserveSlots[slot]] += GameData.itemTable[2][itemID % 100][5] * num;
                break;

            case 4:
                GameData.addExp(GameData.reserveSlots[slot], GameData.itemTable[2][itemID % 100][5] * num);
                break;

            default:
                break;
        }
        GameData.recomputeBaseStats(GameData.reserveSlots[slot]);
        GameData.recalcStats(GameData.reserveSlots[slot]);
    }

    /**
     * Handles the consumable preview. A select key applies the item to the focused hero, once, or
     * popupCount times when subCursor is 2. On success a single use removes the bag entry at the
     * grid cell and rebuilds group 3, and the overlay closes; a failure shows a message and keeps
     * the overlay open.
     */
    private static void updateDetail()
    {
        if (SmsPayCanvas.consumeKey(65568) || SmsPayCanvas.consumeKey(131072))
        {
            switch (applyItemEffect(GameData.reserveSlots[focusIndex], selectedItemId, subCursor != 2 ? 1 : popupCount))
            {
                case 0:
                    if (subCursor != 2)
                    {
                        // The grid cell position (itemCursor - 1) * 5 + cursorIndex is passed to
                        // removeOneFromBag as the bag index.
                        GameData.removeOneFromBag((itemCursor - 1) * 5 + cursorIndex);
                        rebuildList(listIndex, (byte)3);
                    }
                    else
                    {
                        subCursor = 0;
                    }
                    UiPainter.showMessage("", 12758616);
                    selectListOpen = false;
                    detailOpen = false;
                    popupCount = 1;
                    focusIndex = 0;
                    return;

                case 1:
                    UiPainter.showMessagePair("", 12758616, "Kh\u00f4ng l\u00e3ng ph\u00ed!", 12758616);
                    return;

                case 2:
                    UiPainter.showMessagePair("Tr\u1ea1ng th\u00e1i t\u1eed vong", 12758616,
                            "", 12758616);
                    return;

                case 3:
                    UiPainter.showMessagePair("", 12758616, "Kh\u00f4ng l\u00e3ng ph\u00ed!", 12758616);
                    break;

                default:
                    break;
            }
            return;
        }
        // Key 262144 returns to the select list after a single use; in the bulk case it clears
        // subCursor instead.
        if (SmsPayCanvas.consumeKey(262144))
        {
            detailOpen = false;
            if (subCursor != 2)
            {
                selectListOpen = true;
            }
            else
            {
                selectListOpen = false;
                subCursor = 0;
            }
            popupCount = 1;
            focusIndex = 0;
            return;
        }
        if (SmsPayCanvas.consumeKey(4112))
        {
            if (focusIndex > 0)
            {
                focusIndex--;
                return;
            }
        }
        else if (SmsPayCanvas.consumeKey(8256) && focusIndex < GameData.turnCounter && GameData.reserveSlots[focusIndex] != -1)
        {
            // Key 8256 moves right only while focusIndex is below GameData.turnCounter and the
            // current slot's reserve entry is not -1.
            focusIndex++;
        }
    }

    /**
     * Previews a consumable on the focused hero. It reads stats 2 and 3 and their maxima, adds
     * each pair's amount times the count to the matching value, and draws two stat lines. Codes 9
     * and 13 go to stat 2, 10 and 14 to stat 3, 11 and 12 to the maxima; pairs (9, 50) and (11,
     * 20) with count 1 show stat 2 plus 50 over its maximum plus 20, with no capping.
     */
    private static void drawDetailView(Graphics g)
    {
        int maxHp;
        int maxMp;
        if (!detailOpen)
        {
            return;
        }
        UiPainter.drawFramedBox(g, 38, 70, 162, 160, 0, 1);

        int hp = GameData.currentStats[GameData.reserveSlots[focusIndex]][2];
        int mp = GameData.currentStats[GameData.reserveSlots[focusIndex]][3];
        maxHp = GameData.finalStats[GameData.reserveSlots[focusIndex]][2];
        maxMp = GameData.finalStats[GameData.reserveSlots[focusIndex]][3];
        UiPainter.drawFramedBox(g, 90, 85, 60, 20, 0, 1);

        UiPainter.drawText(g, IconSheets.glyphTexts[1 + GameData.reserveSlots[focusIndex]], 120, 95, 12758616, 0xffffffff, 3);

        UiPainter.drawArrows(g, 77, 90, 80, animationTick >> 3);
        UiPainter.drawText(g, IconSheets.glyphTexts[62], 120, 120, 12758616, 0xffffffff, 3);
        UiPainter.drawStatPair(g, 70, 123, GameData.reserveSlots[focusIndex], 100);
        int n = GameData.itemTable[3][selectedItemId % 100].length;
        for (int i = 0; i < (n - 2 >> 1); i++)
        {
            switch (GameData.itemTable[3][selectedItemId % 100][2 + (i << 1)])
            {
                case 9:
                case 13:
                    hp += GameData.itemTable[3][selectedItemId % 100][2 + (i << 1) + 1] * (subCursor != 2 ? 1 : popupCount);
                    break;

                case 10:
                case 14:
                    mp += GameData.itemTable[3][selectedItemId % 100][2 + (i << 1) + 1] * (subCursor != 2 ? 1 : popupCount);
                    break;

                case 11:
                    maxHp += GameData.itemTable[3][selectedItemId % 100][2 + (i << 1) + 1] * (subCursor != 2 ? 1 : popupCount);
                    break;

                case 12:
                    maxMp += GameData.itemTable[3][selectedItemId % 100][2 + (i << 1) + 1] * (subCursor != 2 ? 1 : popupCount);
                    break;

                default:
                    break;
            }
        }

        UiPainter.drawText(g, IconSheets.glyphTexts[82], 120, 172, 12758616, 0xffffffff, 3);

        UiPainter.drawStatLine(g, 70, 180, hp, maxHp, 100, 0);
        UiPainter.drawStatLine(g, 70, 180, mp, maxMp, 100, 1);
    }

    /**
     * Draws the status overlay for a group 1 item: the focused hero's name, the stat label from
     * column 3 and the amount from column 4. The cursor is on the hero name at step 0 and on the
     * buttons at step 1.
     */
    private static void drawStatusView(Graphics g)
    {
        if (!statusOpen)
        {
            return;
        }
        UiPainter.drawFramedBox(g, 38, 80, 162, 150, 0, 1);
        UiPainter.drawFramedBox(g, 90, 95, 60, 20, 0, 1);

        UiPainter.drawText(g, IconSheets.glyphTexts[1 + focusIndex], 120, 105, 12758616, 0xffffffff, 3);

        UiPainter.drawArrows(g, 77, 100, 80, animationTick >> 3);
        for (int i = 0; i < 2; i++)
        {
            UiPainter.drawFramedBox(g, 54 + i * 80, 200, 50, 20, 0, 1);
            UiPainter.drawText(g, IconSheets.glyphTexts[57 + i], 74 + i * 80, 205, 12758616, 0xffffffff, 20);
        }
        UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.itemTable[1][selectedItemId % 100][3]]], 80, 160, 12758616, 0xffffffff, 20);

        UiPainter.drawImageRegion(g, IconSheets.cursorImage, 14, 0, 11, 11, 0, 116, 160);

        UiPainter.drawNumber(g, GameData.itemTable[1][selectedItemId % 100][4], 136, 162, 2, 20);

        if (subStep == 0)
        {
            drawCursorAt(g, 90, 120);
            return;
        }
        if (subStep == 1)
        {
            drawCursorAt(g, 54 + subCursor * 80, 215);
        }
    }

    /**
     * Draws the three-step upgrade overlay for a group 2 item. The cost is column 3 / priceDivisor
     * * popupCount, so 300 with divisor 2 and count 3 shows 450. The gain is column 5 * popupCount
     * for the stat labelled by column 4. Steps 0 and 1 put the cursor on the hero and the count,
     * step 2 on the buttons.
     */
    private static void drawUpgradeView(Graphics g)
    {
        if (!upgradeOpen)
        {
            return;
        }
        UiPainter.drawFramedBox(g, 38, 80, 162, 150, 0, 1);
        UiPainter.drawFramedBox(g, 85, 95, 70, 20, 0, 1);
        UiPainter.drawText(g, IconSheets.glyphTexts[1 + focusIndex], 120, 106, 12758616, 0xffffffff, 3);

        UiPainter.drawArrows(g, 72, 100, 90, animationTick >> 3);
        UiPainter.drawArrows(g, 72, 125, 90, animationTick >> 3);
        UiPainter.drawFramedBox(g, 85, 120, 70, 20, 0, 1);
        UiPainter.drawText(g, IconSheets.glyphTexts[78], 95, 125, 12758616, 0xffffffff, 20);
        UiPainter.drawNumber(g, popupCount, 135, 126, 2, 17);
        UiPainter.drawText(g, IconSheets.glyphTexts[59], 60, 160, 12758616, 0xffffffff, 20);
        UiPainter.drawText(g, IconSheets.glyphTexts[23], 96, 160, 12758616, 0xffffffff, 20);
        UiPainter.drawNumber(g, GameData.itemTable[2][selectedItemId % 100][3] / SmsPayCanvas.priceDivisor * popupCount, 157, 161, 2, 24);

        UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.itemTable[2][selectedItemId % 100][4]]], 80, 180, 12758616, 0xffffffff, 20);

        UiPainter.drawImageRegion(g, IconSheets.cursorImage, 14, 0, 11, 11, 0, 116, 180);

        UiPainter.drawNumber(g, GameData.itemTable[2][selectedItemId % 100][5] * popupCount, 136, 181, 2, 20);

        if (subStep == 0)
        {
            for (int i = 0; i < 2; i++)
            {
                UiPainter.drawFramedBox(g, 54 + i * 80, 200, 50, 20, 0, 1);
                UiPainter.drawText(g, IconSheets.glyphTexts[57 + i], 74 + i * 80, 205, 12758616, 0xffffffff, 20);
            }

            drawCursorAt(g, 95, 110);
            return;
        }
        if (subStep == 1)
        {
            for (int j = 0; j < 2; j++)
            {
                UiPainter.drawFramedBox(g, 54 + j * 80, 200, 50, 20, 0, 1);
                UiPainter.drawText(g, IconSheets.glyphTexts[57 + j], 74 + j * 80, 205, 12758616, 0xffffffff, 20);
            }

            drawCursorAt(g, 95, 135);
            return;
        }
        for (int k = 0; k < 2; k++)
        {
            UiPainter.drawFramedBox(g, 54 + k * 80, 200, 50, 20, 0, 1);
            UiPainter.drawText(g, IconSheets.glyphTexts[57 + k], 74 + k * 80, 205, 12758616, 0xffffffff, 20);
        }

        drawCursorAt(g, 54 + subCursor * 80, 215);
    }

    /**
     * Carries out the highlighted entry on a select key, closes on 262144, and wraps the highlight
     * with 33024 and 16388. Entries that open another overlay clear selectListOpen first; entry 28
     * leaves it set, so closing the item card shows the list again.
     */
    private static void updateSelectList()
    {
        if (SmsPayCanvas.consumeKey(65568) || SmsPayCanvas.consumeKey(131072))
        {
            switch (menuItems[menuItemIndex])
            {
                case 26:
                    selectListOpen = false;
                    return;

                case 28:
                    itemCardOpen = true;
                    break;

                case 30:
                    selectListOpen = false;
                    subCursor = 0;
                    actionOpen = true;
                    setPopupRows(0, cursorIndex, 1);
                    return;

                case 31:
                case 32:
                    selectListOpen = false;
                    enterSubMenu(4);
                    return;

                case 48:
                    selectListOpen = false;
                    ItemPanel.beginAction(9);
                    return;

                // Entry 53 uses the item, with the action chosen by the current category.
                case 53:
                    switch (listIds[listIndex])
                    {
                        case 49:
                            // Category 49: the upgrade count can go up to the number held in the
                            // grid cell, column 1.
                            openUpgrade(selectedItemId, 1, visibleItems[(itemCursor - 1) * 5 + cursorIndex][1]);
                            return;

                        case 51:
                            // Category 51: rows longer than four columns keep a kind in column 4
                            // and an amount in column 5, shorter rows in columns 2 and 3. Kind 4
                            // adds the amount to slot 0's experience at once and removes one item;
                            // any other kind opens the preview.
                            if (GameData.itemTable[selectedItemId / 100][selectedItemId % 100].length > 4)
                            {
                                if (GameData.itemTable[selectedItemId / 100][selectedItemId % 100][4] == 4)
                                {
                                    GameData.addExp(0, GameData.itemTable[selectedItemId / 100][selectedItemId % 100][5]);
                                    GameData.takeFromBag(selectedItemId, 1, GameData.bagItems, GameData.bagItems.length);
                                    UiPainter.showMessageValue("", 65280,
                                            GameData.itemTable[selectedItemId / 100][selectedItemId % 100][5]);
                                    GameData.compactBag();
                                    rebuildList(listIndex, listArgs[listIndex]);
                                    selectListOpen = false;
                                    break;
                                }
                                openDetail(selectedItemId);
                                break;
                            }
                            if (GameData.itemTable[selectedItemId / 100][selectedItemId % 100][2] == 4)
                            {
                                GameData.addExp(0, GameData.itemTable[selectedItemId / 100][selectedItemId % 100][3]);
                                GameData.takeFromBag(selectedItemId, 1, GameData.bagItems, GameData.bagItems.length);
                                UiPainter.showMessageValue("", 65280,
                                        GameData.itemTable[selectedItemId / 100][selectedItemId % 100][3]);
                                GameData.compactBag();
                                rebuildList(listIndex, listArgs[listIndex]);
                                selectListOpen = false;
                                break;
                            }
                            openDetail(selectedItemId);
                            break;

                        // Category 52: chooses a socket for the item on hero 0.
                        case 52:
                            selectListOpen = false;
                            focusIndex = 0;
                            equipSlotOpen = true;
                            enterItemMode(2);
                            break;

                        default:
                            return;
                    }
                    break;

                case 54:
                    // Entry 54 discards: popup kind 0, with the held count as maximum and the item
                    // id as argument.
                    openPopup((byte)0, visibleItems[(itemCursor - 1) * 5 + cursorIndex][1], visibleItems[(itemCursor - 1) * 5 + cursorIndex][0], 0);
                    return;

                case 100:
                case 101:
                    return;

                case 117:
                    selectListOpen = false;
                    ItemPanel.clearSlot();
                    return;

                case 120:
                    // Entry 120 needs GameData.backCount above 0; otherwise only a message is
                    // shown.
                    if (GameData.backCount > 0)
                    {
                        selectListOpen = false;
                        openStatus(selectedItemId, 1);
                        return;
                    }
                    UiPainter.showMessage("", 12758616);
                    return;

                default:
                    break;
            }
            return;
        }
        if (SmsPayCanvas.consumeKey(262144))
        {
            selectListOpen = false;
            return;
        }
        if (SmsPayCanvas.consumeKey(33024))
        {
            // Increments first, then compares: with four entries, index 3 becomes 4, which exceeds
            // 3, so it wraps to 0.
            menuItemIndex = ++menuItemIndex > menuItemCount - 1 ? 0 : menuItemIndex;
            return;
        }
        if (SmsPayCanvas.consumeKey(16388))
        {
            menuItemIndex = menuItemIndex - 1 < 0 ? menuItemCount - 1 : menuItemIndex - 1;
            return;
        }
        // Keys 4112 and 8256 are consumed and do nothing while the list is open.
        if (SmsPayCanvas.consumeKey(4112))
        {
            return;
        }
        SmsPayCanvas.consumeKey(8256);
    }

    /**
     * Draws the level. For hero slots 2 and above it first draws the promotion tier glyph 129 +
     * promotion / 9 and, below promotion 27, the step glyph 37 + promotion % 9; promotion 11 gives
     * glyphs 130 and 39. The promotion is read for focusIndex, not for slot.
     */
    public static void drawLevelLine(Graphics g, int x, int y, int slot)
    {
        if (slot >= 2)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[128], x, y - 13, 12758616, 0xffffffff, 20);
            UiPainter.drawText(g, IconSheets.glyphTexts[129 + GameData.heroPromotion[GameData.reserveSlots[focusIndex]] / 9], x + 5 + 36, y - 13, 12758616, 0xffffffff, 20);
            if (GameData.heroPromotion[GameData.reserveSlots[focusIndex]] < 27)
            {
                UiPainter.drawText(g, IconSheets.glyphTexts[37 + GameData.heroPromotion[GameData.reserveSlots[focusIndex]] % 9], x + 5 + 36 + 24, y - 13, 12758616, 0xffffffff, 20);
            }
        }
        UiPainter.drawText(g, IconSheets.glyphTexts[8], x, y, 12758616, 0xffffffff, 20);
        drawIconText(g, GameData.getLevel(slot), x + 36, y - 2, 0);
    }

    /**
     * Draws the bar at y 298: the same frame twice with different transform values, an icon whose
     * frame is frameCount / 2 % 4 (so each of the four 18-pixel frames lasts two counts), a
     * three-phase overlay, and the two totals, GameData.getSpirit and gold.
     */
    public static void drawTopBar(Graphics g)
    {
        UiPainter.setFullClip(g);
        UiPainter.drawImageRegion(g, slotFrame, 0, 0, 88, 23, 0, 34, 298);
        UiPainter.drawImageRegion(g, slotFrame, 0, 0, 88, 23, 0x2000, 118, 298);
        UiPainter.drawImageRegion(g, iconSheet, 72, 0, 26, 18, 0, 50, 300);
        switch (SmsPayCanvas.frameCount / 2 % 4)
        {
            case 0:
                UiPainter.drawImageRegion(g, iconSheet, 0, 0, 18, 18, 0, 135, 300);
                break;

            case 1:
                UiPainter.drawImageRegion(g, iconSheet, 18, 0, 18, 18, 0, 135, 300);
                break;

            case 2:
                UiPainter.drawImageRegion(g, iconSheet, 36, 0, 18, 18, 0, 135, 300);
                break;

            case 3:
                UiPainter.drawImageRegion(g, iconSheet, 54, 0, 18, 18, 0, 135, 300);
                break;

            default:
                break;
        }
        // Phase 1 draws its own sprite and then falls through to also draw phase 2's.
        switch (SmsPayCanvas.frameCount / 2 % 3)
        {
            case 0:
                UiPainter.drawImageRegion(g, iconSheet, 98, 5, 10, 10, 0, 62, 306);
                UiPainter.drawImageRegion(g, iconSheet, 109, 2, 8, 8, 0, 59, 300);
                UiPainter.drawImageRegion(g, iconSheet, 117, 6, 6, 6, 0, 49, 302);
                break;

            case 1:
                UiPainter.drawImageRegion(g, iconSheet, 109, 2, 8, 8, 0, 59, 300);
                // falls through
            case 2:
                UiPainter.drawImageRegion(g, iconSheet, 123, 3, 9, 9, 0, 48, 302);
                break;

            default:
                break;
        }
        UiPainter.drawNumber(g, GameData.getSpirit(), 100, 315, 2, 33);
        UiPainter.drawNumber(g, gold, 175, 315, 2, 33);
    }

    /**
     * Portrait frames are 71 pixels wide; frame type starts at x = type * 71.
     */
    private static void drawPortrait(Graphics g, int type)
    {
        UiPainter.drawImageRegion(g, headImage, type * 71, 0, 71, 86, 0, 20, 59);
    }

    /**
     * Draws the portrait between its frames, with the hero name glyph 1 + type below.
     */
    private static void drawPortraitFrame(Graphics g, int type)
    {
        UiPainter.fillFrameRect(g, 8, 50, 223, 149, 3,
                3381759, 0, 0);
        drawPortrait(g, type);
        UiPainter.fillFrameRect(g, 8, 41, 90, 88, 4,
                3381759, 0, 0);
        UiPainter.fillFrameRect(g, 76, 145, 90, 20, 17,
                0, 0, 0);
        UiPainter.drawText(g, IconSheets.glyphTexts[1 + type], 60, 155, 12758616, 0xffffffff, 3);
    }

    /**
     * Draws a number with optional icons from menuImages, 3 pixels lower than y. Mode 1 puts an
     * icon before the number, mode 2 after it, mode 3 both, mode 4 a larger icon with a size 3
     * number, and any other mode the number alone. The trailing icon is placed 5 pixels per unit
     * of drawNumber's return value past the start.
     */
    public static void drawIconText(Graphics g, int value, int x, int y, int mode)
    {
        y += 3;
        switch (mode)
        {
            case 1:
                UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 77, 0, 7, 10, 0, x, y);
                UiPainter.drawNumber(g, value, x + 6, y, 2, 0);
                return;

            case 2:
            {
                int w = UiPainter.drawNumber(g, value, x, y, 2, 0);
                UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 10, 0, x + 3 + w * 5, y);
                return;
            }

            case 3:
            {
                UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 77, 0, 7, 10, 0, x, y);
                int w = UiPainter.drawNumber(g, value, x + 6, y, 2, 0);
                UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 10, 0, x + 7 + w * 5, y);
                return;
            }

            case 4:
                UiPainter.drawImageRegion(g, IconSheets.menuImages[3], 150, 0, 15, 23, 0, x + 2, y);
                UiPainter.drawNumber(g, value, x + 17, y, 3, 0);
                return;

            default:
                UiPainter.drawNumber(g, value, x, y, 2, 0);
                return;
        }
    }

    /**
     * Picks the confirmation text: 74 when the active slot's column 3 is not -1, otherwise 73. It
     * also clears waitingInput so the save page waits for a confirm again.
     */
    private static void prepareSaveConfirm()
    {
        if (SmsPayCanvas.saveSlots[SmsPayCanvas.activeSlot][3] != -1)
        {
            messageId = 74;
        }
        else
        {
            messageId = 73;
        }
        waitingInput = false;
    }

    /**
     * Draws the category labels. A single category is centred at x 120; several are spaced
     * columnWidth apart from x 30, so four fall at 30, 78, 126 and 174. The highlighted one gets a
     * different colour and style value.
     */
    private static void drawListTabs(Graphics g, int key)
    {
        if (listCount == 1)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[listIds[0]], 120, 55, 16776960, 1, 3);
            return;
        }
        for (int i = 0; i < listCount; i++)
        {
            if (i == key)
            {
                UiPainter.drawText(g, IconSheets.glyphTexts[listIds[i]], 30 + columnWidth * i, 55, i == key ? 0xffff00 : 0, 1, 3);
            }
            else
            {
                UiPainter.drawText(g, IconSheets.glyphTexts[listIds[i]], 30 + columnWidth * i, 55, i == key ? 0xffff00 : 0, 2, 3);
            }
        }
    }

    /**
     * Draws fifteen cells, three rows of five, from visibleItems at scrollOffset * 5. Ids 600 and
     * above are hero-effect rows drawn from GameData.enemyData with their count in column 13; ids
     * 401 to 599 get a fixed icon; lower ids get their sheet icon with the count in column 1.
     * Counts are hidden in menu contexts 3 and 8 and for shop entry 100.
     */
    private static void drawBagGrid(Graphics g, int x, int y, int key)
    {
        for (int i = 0; i < 15; i++)
        {
            int x1 = x + i % 5 * 38 + 2;
            int y1 = y + i / 5 * 38 + 2;

            UiPainter.drawImageRegion(g, slotFrame, 76, 24, 17, 17, 0, x1 + 17, y1 + 8);

            UiPainter.drawImageRegion(g, slotFrame, 76, 24, 17, 17, 0x6000, x1, y1 + 25);

            UiPainter.drawImageRegion(g, slotFrame, 76, 24, 17, 17, 0x4000, x1 + 17, y1 + 25);

            UiPainter.drawImageRegion(g, slotFrame, 76, 24, 17, 17, 0x2000, x1, y1 + 8);
            // Items are drawn only once a cell cursor and a category exist, so a grid reset to -1
            // shows empty frames.
            if (visibleCount > i + scrollOffset * 5 && cursorIndex >= 0 && listIndex >= 0)
            {
                short itemID;
                if ((itemID = visibleItems[i + scrollOffset * 5][0]) >= 600)
                {
                    UiPainter.drawImageRegion(g, equipIcon, GameData.enemyData[itemID % 100][2] * 28, 0, 28, 29, 0, x1 + 3, y1 + 10);

                    if (ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 && SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] != 100)
                    {
                        UiPainter.drawNumber(g, visibleItems[i + scrollOffset * 5][13], x1 + 34 - 4, y1 + 34 + 4, 2, 40);
                    }
                }
                else if (itemID > 400)
                {
                    UiPainter.drawImageRegion(g, slotFrame, 123, 99, 22, 21, 0, x1 + 6, y1 + 15);
                }
                else
                {
                    UiPainter.drawImageRegion(g, slotBackground, GameData.itemTable[itemID / 100][itemID % 100][1] % gridColumns * 20, GameData.itemTable[itemID / 100][itemID % 100][1] / gridColumns * 20,
                            20, 20, 0, x1 + 6, y1 + 15);

                    if (ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 && SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] != 100)
                    {
                        UiPainter.drawNumber(g, visibleItems[i + scrollOffset * 5][1], x1 + 34, y1 + 34 + 5, 2, 40);
                    }
                }
            }
        }

        // The scroll bar treats the grid as 20 rows, the same limit that updateSubScreen and
        // updateItemMenu put on itemCursor.
        UiPainter.drawScrollBar(g, x + 190 + 2, y + 8, 94, 20, itemCursor == 0 ? 0 : itemCursor - 1);
    }

    /**
     * Draws a card for an item whose row holds (effect code, amount) pairs from column 2. Codes 4,
     * 11 and 12 go into two columns 95 pixels apart; 9 and 13 sit on an upper line and 10 and 14
     * lower, scaled by the number of pairs. baseX and baseY start at 30 and 10 and grow by 15 and
     * 10 before every even pair.
     */
    private static void drawConsumableCard(Graphics g, int x, int y, int kind, int itemID)
    {
        int baseX = 0;
        int baseY = 0;
        int len = GameData.itemTable[kind][itemID].length;

        UiPainter.drawText(g, GameData.itemNameGlyphs[kind][itemID], 120, y + 15, 12758616, 0xffffffff, 3);
        baseX += 30;
        baseY += 10;
        for (int j = 0; j < (len - 2 >> 1); j++)
        {
            if (j % 2 == 0)
            {
                baseX += 15;
                baseY += 10;
            }
            switch (GameData.itemTable[kind][itemID][2 + (j << 1)])
            {
                case 4:
                    UiPainter.drawText(g, IconSheets.glyphTexts[105], x + 15 + j % 2 * 95, y + 5 + baseX, 12758616, 0xffffffff, 20);
                    drawIconText(g, GameData.itemTable[kind][itemID][2 + (j << 1) + 1], x + 48 + j % 2 * 95 + 20, y + baseX + 4, 1);
                    break;

                case 9:
                    UiPainter.drawText(g, IconSheets.glyphTexts[107], x - 10 + baseX, y + 10 + baseY, 12758616, 0xffffffff, 20);
                    drawIconText(g, GameData.itemTable[kind][itemID][2 + (j << 1) + 1], x + 48 + baseX, y + baseY + 9, 1);
                    break;

                case 10:
                    UiPainter.drawText(g, IconSheets.glyphTexts[108], x - 10 + baseX, y + 10 + baseY * (len - 2 >> 1), 12758616, 0xffffffff, 20);
                    drawIconText(g, GameData.itemTable[kind][itemID][2 + (j << 1) + 1], x + 48 + baseX, y + 9 + baseY * (len - 2 >> 1) - 1, 1);
                    break;

                case 11:
                    UiPainter.drawText(g, IconSheets.glyphTexts[95], x + 15 + j % 2 * 95, y + 5 + baseX, 12758616, 0xffffffff, 20);
                    drawIconText(g, GameData.itemTable[kind][itemID][2 + (j << 1) + 1], x + 48 + j % 2 * 95 + 20, y + baseX + 4, 1);
                    break;

                case 12:
                    UiPainter.drawText(g, IconSheets.glyphTexts[96], x + 15 + j % 2 * 95, y + 5 + baseX, 12758616, 0xffffffff, 20);
                    drawIconText(g, GameData.itemTable[kind][itemID][2 + (j << 1) + 1], x + 48 + j % 2 * 95 + 20, y + baseX + 4, 1);
                    break;

                case 13:
                    UiPainter.drawText(g, IconSheets.glyphTexts[107], x - 10 + baseX, y + 10 + baseY, 12758616, 0xffffffff, 20);
                    drawIconText(g, GameData.itemTable[kind][itemID][2 + (j << 1) + 1], x + 48 + baseX, y + baseY + 9, 1);
                    break;

                case 14:
                    UiPainter.drawText(g, IconSheets.glyphTexts[108], x - 10 + baseX, y + 10 + baseY * (len - 2 >> 1), 12758616, 0xffffffff, 20);
                    drawIconText(g, GameData.itemTable[kind][itemID][2 + (j << 1) + 1], x + 48 + baseX, y + 9 + baseY * (len - 2 >> 1) - 1, 1);
                    break;

                default:
                    break;
            }
        }

        // Price shown while codeMenuOpen is set: doubled in menu contexts 3 and 8, halved for shop
        // entry 101, and as stored otherwise, so 80 shows as 160, 40 or 80. The other card methods
        // use the same rule.
        if (SmsPayCanvas.codeMenuOpen)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[79], x - 10 + baseX, y + 12 + baseY * ((len - 2 >> 1) + 1) - 5, 12758616, 0xffffffff, 20);
            short price = GameData.itemTable[kind][itemID][0];
            UiPainter.drawNumber(g, ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 ? SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 101 ? price >> 1 : price : price << 1,
                    x + 15 + 36 + baseX, y + 12 + baseY * ((len - 2 >> 1) + 1) - 4, 2, 0);
        }
    }

    /**
     * Card for a group 1 item: name, stat label from column 3, amount from column 4, and the
     * price.
     */
    private static void drawItemDetailRow(Graphics g, int kind, int itemID, int x, int y)
    {
        UiPainter.drawText(g, GameData.itemNameGlyphs[kind][itemID], 120, y, 12758616, 0xffffffff, 3);
        UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.itemTable[kind][itemID][3]]], x, y + 15, 12758616, 0xffffffff, 20);
        UiPainter.drawText(g, IconSheets.glyphTexts[56], x + 50, y + 15, 12758616, 0xffffffff, 20);
        UiPainter.drawNumber(g, GameData.itemTable[kind][itemID][4], x + 100, y + 15 + 2, 2, 0);
        if (SmsPayCanvas.codeMenuOpen)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[79], x, y + 35, 12758616, 0xffffffff, 20);
            short price = GameData.itemTable[kind][itemID][0];
            UiPainter.drawNumber(g, ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 ? SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 101 ? price >> 1 : price : price << 1, x + 36 + 10,
                    y + 35, 2, 0);
        }
    }

    /**
     * Card for a group 2 item: stat label from column 4 and amount from column 5, with the price
     * when the code menu is open.
     */
    private static void drawItemInfoSkill(Graphics g, int kind, int itemID)
    {
        UiPainter.drawText(g, GameData.itemNameGlyphs[kind][itemID], 120, 210, 12758616, 0xffffffff, 3);
        UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.itemTable[kind][itemID][4]]], 60, 225, 12758616, 0xffffffff, 20);
        UiPainter.drawText(g, IconSheets.glyphTexts[56], 110, 225, 12758616, 0xffffffff, 20);
        UiPainter.drawNumber(g, GameData.itemTable[kind][itemID][5], 150, 227, 2, 0);
        if (SmsPayCanvas.codeMenuOpen)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[79], 60, 250, 12758616, 0xffffffff, 20);
            short price = GameData.itemTable[kind][itemID][0];
            UiPainter.drawNumber(g, ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 ? SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 101 ? price >> 1 : price : price << 1, 106, 250, 2,
                    0);
        }
    }

    /**
     * Fixed card: a label and the number 2 in the price position.
     */
    private static void drawGoldCard(Graphics g, int x, int y)
    {
        UiPainter.drawText(g, IconSheets.glyphTexts[29], 120, y + 55 - 35, 12758616, 0xffffffff, 3);
        UiPainter.drawText(g, IconSheets.glyphTexts[79], x + 15, y + 40, 12758616, 0xffffffff, 20);
        UiPainter.drawNumber(g, 2, x + 15 + 36, y + 40 + 1, 2, 0);
    }

    /**
     * Card for equipment. Column 2 names a group 0 item, column 3 picks the level glyph 36 +
     * level, and column 6 the stat label. Column 7 is drawn with the trailing icon when it is not
     * zero, otherwise column 8 is drawn plain. Column 4 is the chance that setPopupRows also loads
     * as successChance. The stat preview is added while a socket item is being picked.
     */
    private static void drawItemInfo(Graphics g, int x, int y, int kind, int itemID)
    {
        UiPainter.drawText(g, GameData.itemNameGlyphs[0][GameData.itemTable[kind][itemID][2]], 110, y + 13, 12758616, 0xffffffff, 24);
        UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.itemTable[kind][itemID][3]], 130, y + 13, 12758616, 0xffffffff, 20);
        UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[getItemField(kind, itemID, 6)]], x + 15, y + 30, 12758616, 0xffffffff, 20);
        UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 77, 0, 7, 10, 0, x + 5 + 48 + 24, y + 30 + 1);
        if (GameData.itemTable[kind][itemID][7] != 0)
        {
            UiPainter.drawNumber(g, GameData.itemTable[kind][itemID][7], x + 5 + 48 + 24 + 30, y + 30 + 1, 2, 24);
            UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 10, 0, x + 5 + 48 + 24 + 30, y + 30 + 2);
        }
        else
        {
            UiPainter.drawNumber(g, GameData.itemTable[kind][itemID][8], x + 5 + 48 + 24 + 30, y + 30 + 1, 2, 24);
        }
        UiPainter.drawText(g, IconSheets.glyphTexts[55], x + 15, y + 45, 12758616, 0xffffffff, 20);
        UiPainter.drawNumber(g, GameData.itemTable[kind][itemID][4], x + 15 + 48 + 24 + 20, y + 45 + 1, 2, 24);
        UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 10, 0, x + 15 + 48 + 24 + 20, y + 45 + 1);
        if (equipPickOpen)
        {
            drawSlotBonus(g, x + 15, y + 60, itemID);
        }
        if (SmsPayCanvas.codeMenuOpen)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[79], x + 15, y + 60, 12758616, 0xffffffff, 20);
            short price = GameData.itemTable[kind][itemID][0];
            UiPainter.drawNumber(g, ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 ? SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 101 ? price >> 1 : price : price << 1, x + 15 + 36,
                    y + 60 + 1, 2, 0);
        }
    }

    /**
     * Draws the preview rows from statChanges. The direction picks the cursorImage icon at x 14,
     * 25 or 36 for 0, 1 and 2. Row 0 labels the new item's stat. Row 1, 15 pixels lower, labels
     * the stat of the item in the socket at savedCursor during a pick, or at cursorIndex during
     * socket choice.
     */
    private static void drawSlotBonus(Graphics g, int x, int y, int itemID)
    {
        if (statChanges[0] != null)
        {
            UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[getItemField(0, itemID, 6)]], x, y, 12758616, 0xffffffff, 20);

            if (statChanges[0][1] == 0)
            {
                UiPainter.drawImageRegion(g, IconSheets.cursorImage, 14, 0, 11, 11, 0, x + 36, y);
            }
            else if (statChanges[0][1] == 2)
            {
                UiPainter.drawImageRegion(g, IconSheets.cursorImage, 36, 0, 11, 11, 0, x + 36, y);
            }
            else
            {
                UiPainter.drawImageRegion(g, IconSheets.cursorImage, 25, 0, 11, 11, 0, x + 36, y);
            }
            UiPainter.drawNumber(g, statChanges[0][2], x + 36 + 40 + 16, y + 1, 2, 24);

            if (GameData.itemTable[0][itemID % 100][7] != 0)
            {
                UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 10, 0, x + 36 + 40 + 16, y + 1);
            }
        }

        if (statChanges[1] != null)
        {
            if (equipPickOpen)
            {
                UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[getItemField(0, GameData.slotItemIds[GameData.reserveSlots[focusIndex]][savedCursor], 6)]], x, y + 15, 12758616, 0xffffffff, 20);
            }
            else if (equipSlotOpen)
            {
                UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[getItemField(0, GameData.slotItemIds[GameData.reserveSlots[focusIndex]][cursorIndex], 6)]], x, y + 15, 12758616, 0xffffffff, 20);
            }
            if (statChanges[1][1] == 0)
            {
                UiPainter.drawImageRegion(g, IconSheets.cursorImage, 14, 0, 11, 11, 0, x + 36, y + 15);
            }
            else if (statChanges[1][1] == 2)
            {
                UiPainter.drawImageRegion(g, IconSheets.cursorImage, 36, 0, 11, 11, 0, x + 36, y + 15);
            }
            else
            {
                UiPainter.drawImageRegion(g, IconSheets.cursorImage, 25, 0, 11, 11, 0, x + 36, y + 15);
            }
            UiPainter.drawNumber(g, statChanges[1][2], x + 36 + 40 + 16, y + 15 + 1, 2, 24);

            int set = getItemField(0, GameData.slotItemIds[GameData.reserveSlots[focusIndex]][equipPickOpen ? savedCursor : cursorIndex], 6);
            if (set == 11 || set == 6 || set == 7 || set == 8 || set == 9 || set == 10)
            {
                UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 10, 0, x + 36 + 24 + 33, y + 15 + 1);
            }
        }
    }

    /**
     * Refills visibleItems for category listIds[i]. Category 48 lists every hero effect whose
     * column 0 is not negative, as id 600 + column 4 with count 1, followed by the effect row.
     * Categories 49 to 52 copy bag rows whose id / 100 equals type, so type 2 keeps ids 200 to
     * 299. Any other category leaves the list empty.
     */
    public static void rebuildList(int i, byte type)
    {
        visibleCount = 0;
        switch (listIds[i])
        {
            case 48:
                for (int j = 0; j < GameData.heroEffects.length; j++)
                {
                    for (int k = 0; k < GameData.heroEffects[j].length; k++)
                    {
                        if (GameData.heroEffects[j][k][0] > -1)
                        {
                            // Shifted by two, so effect column k is read at k + 2; updateSubScreen
                            // reads columns 2, 5, 6 and 13 from these rows.
                            visibleItems[visibleCount] = new short[GameData.heroEffects[j][k].length + 2];
                            visibleItems[visibleCount][0] = (short)(600 + GameData.heroEffects[j][k][4]);
                            visibleItems[visibleCount][1] = 1;
                            System.arraycopy(GameData.heroEffects[j][k], 0, visibleItems[visibleCount], 2, GameData.heroEffects[j][k].length);
                            visibleCount++;
                        }
                    }
                }
                break;

            case 49:
            case 50:
            case 51:
            case 52:
                for (int j = 0; j < GameData.bagItems.length; j++)
                {
                    if (GameData.bagItems[j][0] > -1 && GameData.bagItems[j][0] / 100 == type)
                    {
                        visibleItems[visibleCount] = new short[GameData.bagItems[j].length];
                        System.arraycopy(GameData.bagItems[j], 0, visibleItems[visibleCount], 0, GameData.bagItems[j].length);
                        visibleCount++;
                    }
                }
                return;

            default:
                break;
        }
    }

    /**
     * Fills visibleItems from a stock table instead of the bag, keeping rows whose id / 100 equals
     * type. Category 29 copies the id and count; categories 48 and 49 to 52 put the id and 1 in
     * front of a copy of the matching enemyData or itemTable row.
     */
    private static void rebuildFilteredList(int i, byte type, short matrix[][])
    {
        visibleCount = 0;
        switch (listIds[i])
        {
            case 29:
                for (int j = 0; j < matrix.length; j++)
                {
                    if (matrix[j][0] / 100 == type)
                    {
                        visibleItems[visibleCount] = new short[2];
                        visibleItems[visibleCount][0] = matrix[j][0];
                        visibleItems[visibleCount][1] = matrix[j][1];
                        visibleCount++;
                    }
                }
                break;

            case 48:
                for (int j = 0; j < matrix.length; j++)
                {
                    if (matrix[j][0] / 100 == type)
                    {
                        // Outside script shops, category 48 is filtered by level tiers of thirty.
                        // A hero-0 level of 45 (tier 1) shows entries whose column 5 is 30 to 59;
                        // from level 90 on, every entry of tier 2 or above is shown.
                        if (!GameData.scriptShopOpen)
                        {
                            if (GameData.getLevel(0) >= 90)
                            {
                                if (GameData.enemyData[matrix[j][0] % 100][5] / 30 >= 2)
                                {
                                    visibleItems[visibleCount] = new short[getItemMeta(matrix[j][0]).length + 2];
                                    visibleItems[visibleCount][0] = matrix[j][0];
                                    visibleItems[visibleCount][1] = 1;
                                    System.arraycopy(getItemMeta(matrix[j][0]), 0, visibleItems[visibleCount], 2, getItemMeta(matrix[j][0]).length);
                                    visibleCount++;
                                }
                            }
                            else if (GameData.getLevel(0) / 30 == GameData.enemyData[matrix[j][0] % 100][5] / 30)
                            {
                                visibleItems[visibleCount] = new short[getItemMeta(matrix[j][0]).length + 2];
                                visibleItems[visibleCount][0] = matrix[j][0];
                                visibleItems[visibleCount][1] = 1;
                                System.arraycopy(getItemMeta(matrix[j][0]), 0, visibleItems[visibleCount], 2, getItemMeta(matrix[j][0]).length);
                                visibleCount++;
                            }
                        }
                        else
                        {
                            visibleItems[visibleCount] = new short[getItemMeta(matrix[j][0]).length + 2];
                            visibleItems[visibleCount][0] = matrix[j][0];
                            visibleItems[visibleCount][1] = 1;
                            System.arraycopy(getItemMeta(matrix[j][0]), 0, visibleItems[visibleCount], 2, getItemMeta(matrix[j][0]).length);
                            visibleCount++;
                        }
                    }
                }
                return;

            case 49:
            case 50:
            case 51:
            case 52:
                for (int j = 0; j < matrix.length; j++)
                {
                    if (matrix[j][0] / 100 == type)
                    {
                        visibleItems[visibleCount] = new short[getItemData(matrix[j][0]).length + 2];
                        visibleItems[visibleCount][0] = matrix[j][0];
                        visibleItems[visibleCount][1] = 1;
                        System.arraycopy(getItemData(matrix[j][0]), 0, visibleItems[visibleCount], 2, getItemData(matrix[j][0]).length);
                        visibleCount++;
                    }
                }
                return;

            default:
                break;
        }
    }

    private static short[] getItemData(int id)
    {
        return GameData.itemTable[id / 100][id % 100];
    }

    private static short[] getItemMeta(int id)
    {
        return GameData.enemyData[id % 100];
    }

    /**
     * Switches panel and resets the cursors that panel needs; itemCursor ends at 0 in every case.
     * State 3 is refused while GameData.turnCounter is 0 or less. Every state without a case of
     * its own, 4 included, resets scroll, category and column, then rebuilds visibleItems from the
     * source for menuType: bag group 2 or 3, GameData.shopStock for shop entry 100,
     * GameData.contextStock for variant 4, or the script shop stock for variant 5.
     */
    public static void setScreenState(int state)
    {
        if (state == 3 && GameData.turnCounter <= 0)
        {
            return;
        }
        screenState = (byte)state;
        switch (state)
        {
            case 0:
                cursorIndex = -1;
                listIndex = -1;
                break;
            case 1:
                cursorIndex = 0;
                break;
            case 2:
                cursorIndex = 0;
                listIndex = 0;
                break;
            case 3:
                cursorIndex = 0;
                // When GameData.backCount is above 0 the item panel starts at its first slot with
                // focusIndex 2, as the tab with id 46 does in updateTabs.
                if (GameData.backCount > 0)
                {
                    ItemScreen.slotIndex = 0;
                    focusIndex = 2;
                }
                break;
            case 5:
            case 6:
                popupCount = 1;
                cursorIndex = 0;
                break;
            case 8:
                cursorIndex = 0;
                itemCursor = 0;
                listIndex = 0;
                break;
            default:
                scrollOffset = 0;
                listIndex = 0;
                cursorIndex = 0;
                switch (menuType)
                {
                    case 0:
                        rebuildList(listIndex, (byte)2);
                        break;
                    case 1:
                        if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 100)
                        {
                            rebuildFilteredList(listIndex, (byte)3, GameData.shopStock);
                            break;
                        }
                        rebuildList(listIndex, (byte)2);
                        break;
                    case 2:
                        rebuildList(listIndex, (byte)3);
                        break;
                    case 4:
                        rebuildFilteredList(listIndex, (byte)3, GameData.contextStock);
                        break;
                    case 5:
                        if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 100)
                        {
                            rebuildFilteredList(listIndex, GameData.scriptShopGroup, GameData.scriptShopStock);
                            break;
                        }
                        rebuildList(listIndex, (byte)2);
                        break;
                    default:
                        break;
                }
                break;
        }

        itemCursor = 0;
    }

    /**
     * Drives the root menu. With itemCursor 0, keys 33024 and 16388 move over the five entries
     * (16388 on the first entry goes back to the tabs), and a select key opens the entry by
     * setting itemCursor to 1; saving is blocked while ScriptRunner.sceneMode is 1. With
     * itemCursor 1, each entry's own keys apply.
     */
    private static void updateRoot()
    {
        switch (itemCursor)
        {
            case 0:
                if (SmsPayCanvas.consumeKey(262144))
                {
                    setScreenState(0);
                    return;
                }
                if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568))
                {
                    switch (rootMenuIds[cursorIndex])
                    {
                        case 67:
                            if (ScriptRunner.sceneMode == 1)
                            {
                                UiPainter.showMessage("Tr\u00f2 ch\u01a1i nh\u1ecf trong kh\u00f4ng th\u1ec3 L\u01b0u", 16711680);
                                return;
                            }
                            break;

                        case 69:
                            initHelpText();
                            break;

                        default:
                            break;
                    }
                    itemCursor = 1;
                    return;
                }
                if (SmsPayCanvas.consumeKey(33024))
                {
                    if (cursorIndex < rootMenuIds.length - 1)
                    {
                        cursorIndex++;
                        return;
                    }
                    break;
                }
                if (SmsPayCanvas.consumeKey(16388))
                {
                    if (cursorIndex > 0)
                    {
                        cursorIndex--;
                        return;
                    }
                    if (cursorIndex == 0)
                    {
                        setScreenState(0);
                        return;
                    }
                }
                break;

            case 1:
                // Key 262144 leaves the entry page; the entry switch below still runs in the same
                // update.
                if (SmsPayCanvas.consumeKey(262144))
                {
                    saveConfirmOpen = false;
                    itemCursor = 0;
                }
                switch (rootMenuIds[cursorIndex])
                {
                    case 67:
                        // After a save attempt any key closes the result box.
                        if (waitingInput)
                        {
                            if (SmsPayCanvas.anyKeyPressed())
                            {
                                itemCursor = 0;
                                waitingInput = false;
                                saveConfirmOpen = false;
                                return;
                            }
                            break;
                        }
                        // The first 196640 press shows the confirmation; the second writes the
                        // save.
                        if (SmsPayCanvas.consumeKey(196640))
                        {
                            if (!saveConfirmOpen)
                            {
                                saveConfirmOpen = true;
                                prepareSaveConfirm();
                                return;
                            }
                            saveToSlot((byte) SmsPayCanvas.activeSlot);
                            return;
                        }
                        // Key 12368 toggles between save slots 0 and 1.
                        if (SmsPayCanvas.consumeKey(12368))
                        {
                            SmsPayCanvas.activeSlot = (byte)((SmsPayCanvas.activeSlot + 1) % 2);
                            return;
                        }
                        break;

                    case 68:
                        if (SmsPayCanvas.consumeKey(8256))
                        {
                            // Volume runs from 0 to 8, and the music is replayed after each
                            // change.
                            if (IconSheets.volumeLevel < 8)
                            {
                                IconSheets.volumeLevel++;
                                IconSheets.playSound(IconSheets.musicId);
                                return;
                            }
                            break;
                        }
                        if (SmsPayCanvas.consumeKey(4112))
                        {
                            if (IconSheets.volumeLevel > 0)
                            {
                                IconSheets.volumeLevel--;
                                IconSheets.playSound(IconSheets.musicId);
                                return;
                            }
                            break;
                        }
                        if (SmsPayCanvas.consumeKey(196640))
                        {
                            itemCursor = 0;
                            return;
                        }
                        break;

                    case 69:
                        // Help scrolls on isKeyHeld, so holding a key moves one line per update
                        // within 0 to scrollMax - 1.
                        if (SmsPayCanvas.isKeyHeld(16388))
                        {
                            if (scrollPos > 0)
                            {
                                scrollPos--;
                                return;
                            }
                            break;
                        }
                        if (SmsPayCanvas.isKeyHeld(33024))
                        {
                            if (scrollPos < scrollMax - 1)
                            {
                                scrollPos++;
                                return;
                            }
                            break;
                        }
                        if (SmsPayCanvas.consumeKey(196640))
                        {
                            itemCursor = 0;
                            return;
                        }
                        break;

                    case 70:
                        if (SmsPayCanvas.consumeKey(196640))
                        {
                            // Quit: starts fade 13, closes the menu and drops the scene data and
                            // images.
                            SmsPayCanvas.startFadeOut(13);
                            close();
                            ScriptVars.sceneData = null;
                            backgroundImage = null;
                            itemSheet = null;
                        }
                        break;

                    case 75:
                        if (SmsPayCanvas.consumeKey(12368))
                        {
                            SmsPayCanvas.activeSlot = (byte)((SmsPayCanvas.activeSlot + 1) % 2);
                            return;
                        }
                        if (SmsPayCanvas.consumeKey(196640))
                        {
                            // Load: an empty slot (column 3 is -1) starts a new game in mode 1,
                            // and a used slot continues with mode -100; both fade with 7 and close
                            // the menu.
                            if (SmsPayCanvas.saveSlots[SmsPayCanvas.activeSlot][3] == -1)
                            {
                                SmsPayCanvas.startGame = true;
                                SmsPayCanvas.gameMode = 1;
                                SmsPayCanvas.continueGame = false;
                                SmsPayCanvas.startFadeOut(7);
                            }
                            else
                            {
                                SmsPayCanvas.startGame = false;
                                SmsPayCanvas.continueGame = true;
                                SmsPayCanvas.gameMode = -100;
                                SmsPayCanvas.startFadeOut(7);
                            }
                            close();
                            return;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Quest list input: a select key shows the hint for the row, 33024 and 16388 move within 0 to
     * rowCount - 1, and 262144, or 16388 on row 0, goes back to the tabs.
     */
    private static void updateQuestList()
    {
        if (SmsPayCanvas.consumeKey(262144))
        {
            setScreenState(0);
            return;
        }
        if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568))
        {
            SmsPayCanvas.showHint(itemCursor);
            return;
        }
        if (SmsPayCanvas.consumeKey(33024))
        {
            if (itemCursor < rowCount - 1)
            {
                itemCursor++;
                return;
            }
        }
        else if (SmsPayCanvas.consumeKey(16388))
        {
            if (itemCursor > 0)
            {
                itemCursor--;
                return;
            }
            if (itemCursor == 0)
            {
                setScreenState(0);
            }
        }
    }

    /**
     * Tab row input. 262144 closes the menu. 33024 or a select key opens state tabCursor + 1,
     * except that tab 46 needs GameData.backCount above 0. 8256 and 4112 move and wrap, and
     * prepare data for the new tab.
     */
    private static boolean updateTabs()
    {
        if (SmsPayCanvas.consumeKey(262144))
        {
            close();
            IconSheets.playSound(IconSheets.musicId);
            return false;
        }
        if (SmsPayCanvas.consumeKey(33024) | SmsPayCanvas.consumeKey(65568) | SmsPayCanvas.consumeKey(131072))
        {
            if (tabIds[tabCursor] != 46 || GameData.backCount > 0)
            {
                // Tab index t opens state t + 1, the same mapping as paintMenu's preview.
                setScreenState(tabCursor + 1);
            }
            return true;
        }
        if (SmsPayCanvas.consumeKey(8256))
        {
            // The test uses the old index after a post-increment: with six tabs, index 5 wraps to
            // 0 and index 2 becomes 3.
            tabCursor = tabCursor++ >= tabCount - 1 ? 0 : tabCursor;
            itemCursor = 0;
            if (tabIds[tabCursor] == 47)
            {
                setList(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
            }
            else if (tabIds[tabCursor] == 46)
            {
                ItemScreen.slotIndex = 0;
                focusIndex = 2;
            }
            else if (tabIds[tabCursor] == 0 || tabIds[tabCursor] == 27)
            {
                focusIndex = 0;
            }
            return true;
        }
        if (SmsPayCanvas.consumeKey(4112))
        {
            // Mirror of the 8256 key: index 0 wraps to tabCount - 1, and any other index steps
            // back by one.
            tabCursor = tabCursor-- <= 0 ? tabCount - 1 : tabCursor;
            itemCursor = 0;
            if (tabIds[tabCursor] == 47)
            {
                setList(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
            }
            else if (tabIds[tabCursor] == 46)
            {
                ItemScreen.slotIndex = 0;
                focusIndex = 2;
            }
            else if (tabIds[tabCursor] == 0 || tabIds[tabCursor] == 27)
            {
                focusIndex = 0;
            }
            return true;
        }
        return true;
    }

    /**
     * Hero panel input: 16388 or 262144 goes back to the tabs, 65568 opens state 8, and 4112 and
     * 8256 step through heroes up to lastMemberIndex, compacting ItemPanel items after each step.
     */
    private static void updateListScreen()
    {
        if (SmsPayCanvas.consumeKey(16388) | SmsPayCanvas.consumeKey(262144))
        {
            setScreenState(0);
            return;
        }
        if (SmsPayCanvas.consumeKey(65568))
        {
            setScreenState(8);
            return;
        }
        if (SmsPayCanvas.consumeKey(4112))
        {
            if (focusIndex > 0)
            {
                focusIndex--;
            }
            ItemPanel.compactItems();
            return;
        }
        if (SmsPayCanvas.consumeKey(8256))
        {
            if (focusIndex < lastMemberIndex())
            {
                focusIndex++;
            }
            ItemPanel.compactItems();
        }
    }

    /**
     * Counts the slots 0 to frontCount whose reserve entry equals their own index, minus one. With
     * frontCount 2 and reserveSlots starting {0, 1, 2} it returns 2; with {0, -1, 2} it returns 1.
     */
    private static int lastMemberIndex()
    {
        int count = -1;
        for (int i = 0; i <= GameData.frontCount; i++)
        {
            if (GameData.reserveSlots[i] == i)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Grid input in state 4. On the category row (itemCursor 0), 262144 or 16388 leaves according
     * to menuType, a select key or 33024 enters the first item row, and 8256 and 4112 change
     * category and rebuild. On item rows a select key dispatches on category and menuType to the
     * select list, a buy or sell popup, or a script result; the other keys move the cell and
     * scroll.
     */
    private static void updateSubScreen()
    {
        switch (itemCursor)
        {
            case 0:
                if (SmsPayCanvas.consumeKey(262144) | SmsPayCanvas.consumeKey(16388))
                {
                    // Variant 0 goes back to the tabs, variants 1, 2 and 4 close, and variant 5
                    // closes and lets the script continue.
                    switch (menuType)
                    {
                        case 0:
                            setScreenState(0);
                            break;
                        case 1:
                        case 2:
                        case 4:
                            close();
                            break;
                        case 5:
                            close();
                            ScriptRunner.advance();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568) | SmsPayCanvas.consumeKey(33024))
                {
                    itemCursor++;
                    scrollOffset = 0;
                    cursorIndex = 0;
                    return;
                }
                if (SmsPayCanvas.consumeKey(8256))
                {
                    // The rebuild uses the source the list came from: shop stock for shop entry
                    // 100, the context stock for contexts 3 and 8, and the bag otherwise.
                    if (listIndex < listCount - 1 && listCount > 1)
                    {
                        listIndex++;
                        if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 100)
                        {
                            rebuildFilteredList(listIndex, listArgs[listIndex], GameData.shopStock);
                            return;
                        }
                        if (ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8)
                        {
                            rebuildList(listIndex, listArgs[listIndex]);
                            return;
                        }
                        rebuildFilteredList(listIndex, listArgs[listIndex], GameData.contextStock);
                        return;
                    }
                    break;
                }
                if (SmsPayCanvas.consumeKey(4112) && listIndex > 0 && listCount > 1)
                {
                    listIndex--;
                    if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 100)
                    {
                        rebuildFilteredList(listIndex, listArgs[listIndex], GameData.shopStock);
                        return;
                    }
                    if (ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8)
                    {
                        rebuildList(listIndex, listArgs[listIndex]);
                        return;
                    }
                    rebuildFilteredList(listIndex, listArgs[listIndex], GameData.contextStock);
                    return;
                }
                break;

            default:
                if (SmsPayCanvas.consumeKey(262144))
                {
                    switch (menuType)
                    {
                        case 0:
                        case 1:
                            scrollOffset = 0;
                            itemCursor = 0;
                            break;
                        case 2:
                        case 4:
                            close();
                            break;
                        case 5:
                            close();
                            ScriptRunner.advance();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568))
                {
                    // On an empty cell a select key does nothing.
                    if (visibleCount - 1 < (itemCursor - 1) * 5 + cursorIndex)
                    {
                        return;
                    }
                    switch (listIds[listIndex])
                    {
                        case 29:
                            // Category 29 buys with a count of up to 100 at unit price 2. The
                            // row's id becomes popupAction, so ids above 300 add to gold and lower
                            // ones go to ItemPanel.
                            openPopupWithExtra((byte)1, 100, visibleItems[(itemCursor - 1) * 5 + cursorIndex][1], visibleItems[(itemCursor - 1) * 5 + cursorIndex][0], 2);
                            break;

                        case 48:
                            switch (menuType)
                            {
                                case 1:
                                    // Category 48 in the shop: with stock entry 100 it buys up to
                                    // 9 at the column 5 price. Otherwise the row is sold, up to
                                    // the count in column 13, at half the column 5 price, so 90
                                    // sells for 45 each.
                                    if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 100)
                                    {
                                        short price = visibleItems[(itemCursor - 1) * 5 + cursorIndex][5];
                                        openPopupWithExtra((byte)1, 9, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0], visibleItems[(itemCursor - 1) * 5 + cursorIndex][2], price);
                                        break;
                                    }
                                    openPopupWithExtra((byte)2, visibleItems[(itemCursor - 1) * 5 + cursorIndex][13], visibleItems[(itemCursor - 1) * 5 + cursorIndex][6],
                                            visibleItems[(itemCursor - 1) * 5 + cursorIndex][2], visibleItems[(itemCursor - 1) * 5 + cursorIndex][5] >> 1);
                                    break;
                                case 5:
                                    if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] == 100)
                                    {
                                        short price = visibleItems[(itemCursor - 1) * 5 + cursorIndex][5];
                                        openPopupWithExtra((byte)1, 9, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0], visibleItems[(itemCursor - 1) * 5 + cursorIndex][2], price);
                                        break;
                                    }
                                    openPopupWithExtra((byte)2, visibleItems[(itemCursor - 1) * 5 + cursorIndex][13], visibleItems[(itemCursor - 1) * 5 + cursorIndex][6],
                                            visibleItems[(itemCursor - 1) * 5 + cursorIndex][2], visibleItems[(itemCursor - 1) * 5 + cursorIndex][5] >> 1);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 49:
                            switch (menuType)
                            {
                                case 0:
                                    openSelectList(new int[]{26, 28, 53, 54}, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0]);
                                    break;
                                case 1:
                                case 4:
                                case 5:
                                    // Outside shop entry 100 and contexts 3 and 8 the item is sold
                                    // from the bag at half price. Otherwise it is bought, up to 9
                                    // at a time, at a price doubled in contexts 3 and 8.
                                    if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] != 100 && ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8)
                                    {
                                        openPopup((byte)2, visibleItems[(itemCursor - 1) * 5 + cursorIndex][1], visibleItems[(itemCursor - 1) * 5 + cursorIndex][0],
                                                visibleItems[(itemCursor - 1) * 5 + cursorIndex][2] >> 1);
                                        break;
                                    }
                                    openPopup((byte)1, 9, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0],
                                            ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 ? visibleItems[(itemCursor - 1) * 5 + cursorIndex][2]
                                            : visibleItems[(itemCursor - 1) * 5 + cursorIndex][2] << 1);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 50:
                            switch (menuType)
                            {
                                case 0:
                                    openSelectList(new int[]{26, 28, 54, 120}, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0]);
                                    break;
                                case 1:
                                {
                                    if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] != 100 && ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8)
                                    {
                                        openPopup((byte)2, visibleItems[(itemCursor - 1) * 5 + cursorIndex][1], visibleItems[(itemCursor - 1) * 5 + cursorIndex][0],
                                                visibleItems[(itemCursor - 1) * 5 + cursorIndex][2] >> 1);
                                        break;
                                    }
                                    short price = visibleItems[(itemCursor - 1) * 5 + cursorIndex][2];
                                    openPopup((byte)1, 9, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0],
                                            ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 ? price : price << 1);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;

                        case 51:
                            switch (menuType)
                            {
                                case 0:
                                {
                                    short itemId = visibleItems[(itemCursor - 1) * 5 + cursorIndex][0];
                                    // In the full menu, group 3 items open actions only when their
                                    // column 2 is not -1.
                                    if (GameData.itemTable[itemId / 100][itemId % 100][2] != -1)
                                    {
                                        openSelectList(new int[]{26, 28, 53, 54}, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0]);
                                    }
                                    break;
                                }
                                case 1:
                                case 4:
                                case 5:
                                {
                                    if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] != 100 && ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8)
                                    {
                                        openPopup((byte)2, visibleItems[(itemCursor - 1) * 5 + cursorIndex][1], visibleItems[(itemCursor - 1) * 5 + cursorIndex][0],
                                                visibleItems[(itemCursor - 1) * 5 + cursorIndex][2] >> 1);
                                        break;
                                    }
                                    short price = visibleItems[(itemCursor - 1) * 5 + cursorIndex][2];
                                    openPopup((byte)1, 9, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0],
                                            ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 ? price : price << 1);
                                    break;
                                }
                                case 2:
                                    // Variant 2 passes the chosen id to the script, and close then
                                    // reports it according to ScriptVars.menuContext.
                                    ScriptVars.selectedItem = visibleItems[(itemCursor - 1) * 5 + cursorIndex][0];
                                    close();
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 52:
                            switch (menuType)
                            {
                                case 1:
                                case 4:
                                case 5:
                                    if (SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor] != 100 && ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8)
                                    {
                                        openPopup((byte)2, visibleItems[(itemCursor - 1) * 5 + cursorIndex][1], visibleItems[(itemCursor - 1) * 5 + cursorIndex][0],
                                                visibleItems[(itemCursor - 1) * 5 + cursorIndex][2] >> 1);
                                        break;
                                    }
                                    openPopup((byte)1, 9, visibleItems[(itemCursor - 1) * 5 + cursorIndex][0],
                                            ScriptVars.menuContext != 3 && ScriptVars.menuContext != 8 ? visibleItems[(itemCursor - 1) * 5 + cursorIndex][2]
                                            : visibleItems[(itemCursor - 1) * 5 + cursorIndex][2] << 1);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    return;
                }
                if (SmsPayCanvas.consumeKey(8256))
                {
                    if (cursorIndex < 4)
                    {
                        cursorIndex++;
                    }
                    return;
                }
                if (SmsPayCanvas.consumeKey(4112))
                {
                    if (cursorIndex > 0)
                    {
                        cursorIndex--;
                    }
                    return;
                }
                if (SmsPayCanvas.consumeKey(16388))
                {
                    // With a single category, row 1 is the top; with several, 16388 on row 1 goes
                    // back to the category row.
                    if (itemCursor > 0 && (itemCursor != 1 || listCount != 1))
                    {
                        itemCursor--;
                    }
                    if (itemCursor > 0 && itemCursor - 1 < scrollOffset)
                    {
                        scrollOffset--;
                    }
                    return;
                }
                if (SmsPayCanvas.consumeKey(33024))
                {
                    if (itemCursor < 20)
                    {
                        itemCursor++;
                    }
                    // Same three-row scroll as in updateItemMenu.
                    if (scrollOffset + 3 <= itemCursor - 1)
                    {
                        scrollOffset++;
                    }
                }
                break;
        }
    }

    /**
     * Replaces the categories with copies of the given arrays, so callers can pass literals or the
     * current fields. It resets listIndex to 0 and sets columnWidth to 240 / (count + 1): 48 for
     * four categories, 120 for one.
     */
    public static void setList(int listIDs[], byte args[])
    {
        listIds = new int[listIDs.length];
        listArgs = new byte[args.length];
        System.arraycopy(listIDs, 0, listIds, 0, listIDs.length);
        System.arraycopy(args, 0, listArgs, 0, args.length);
        listCount = listIds.length;
        columnWidth = 240 / (listCount + 1);
        listIndex = 0;
    }

    /**
     * Draws the cursor sprite clipped to a 27-pixel square at x, y. The clip stays set afterwards,
     * so drawing that follows and needs the whole screen calls UiPainter.setFullClip first.
     */
    private static void drawCursorAt(Graphics g, int x, int y)
    {
        UiPainter.setClipRect(g, x, y, 27, 27);
        UiPainter.drawImageRegion(g, slotFrame, 110, 0, 20, 22, 0, x, y);
    }

    /**
     * Draws the tab bar only when there are more than four tabs, as in the six-tab full menu; tabs
     * are 31 pixels apart and the selected one uses other colours.
     */
    private static void drawTabBar(Graphics g)
    {
        if (tabCount <= 4)
        {
            return;
        }
        for (int i = 0; i < tabCount; i++)
        {
            if (tabCursor == i)
            {
                UiPainter.fillFrameRect(g, 28 + i * 31, 20, 30, 20, 2,
                        12890656, 8461825, 14962177);

                UiPainter.drawText(g, IconSheets.glyphTexts[tabIds[i]], 31 + i * 31, 25, 16646081, 0xffffffff, 20);
            }
            else
            {
                UiPainter.fillFrameRect(g, 28 + i * 31, 20, 30, 20, 1,
                        2679240, 276549, 0);

                UiPainter.drawText(g, IconSheets.glyphTexts[tabIds[i]], 31 + i * 31, 25, 12758616, 0xffffffff, 20);
            }
        }
    }

    /**
     * Draws the panel cursor unless an overlay or message is showing. Each state has its own
     * position. In state 4 the item-row cursor sits at y (itemCursor - 1 - scrollOffset) * 38 +
     * 100, so row 3 with scrollOffset 1 draws at 138, and category 48 also draws the cell details.
     */
    private static void drawCursor(Graphics g)
    {
        if (selectListOpen || statusOpen || upgradeOpen || detailOpen || popupOpen || UiPainter.messageVisible || actionOpen)
        {
            return;
        }
        switch (screenState)
        {
            case 0:
                drawCursorAt(g, 10 + tabCursor * 31, 30);
                return;

            case 1:
                drawCursorAt(g, 20, 160);
                return;

            case 2:
                switch (itemCursor)
                {
                    case 0:
                        drawCursorAt(g, 90, 160);
                        break;

                    case 1:
                        drawCursorAt(g, 0 + 36 * cursorIndex, 200);
                        break;

                    default:
                        break;
                }
                return;

            case 3:
                switch (itemCursor)
                {
                    case 0:
                        drawCursorAt(g, 20 + 20 * ItemScreen.slotIndex + slotSpacing * ItemScreen.slotIndex, 60);
                        break;

                    case 1:
                        drawCursorAt(g, 95 + 40 * subCursor, 170);
                        break;

                    case 2:
                        drawCursorAt(g, 0 + 39 * cursorIndex, 210);
                        break;

                    default:
                        break;
                }
                return;

            case 4:
                if (itemCursor == 0)
                {
                    drawCursorAt(g, 20 + columnWidth * listIndex - 10, 58);
                    return;
                }
                drawCursorAt(g, 10 + cursorIndex * 38, (itemCursor - 1 - scrollOffset) * 38 + 160 - 60);
                if (listIds[listIndex] == 48 & (itemCursor - 1) * 5 + cursorIndex < visibleCount)
                {
                    ItemPanel.drawItemCell(g, 50 + 30 * cursorIndex, 70 + 30 * (itemCursor - 1 - scrollOffset), 100, 115, 1, cursorIndex, itemCursor, 2);
                    return;
                }
                break;

            case 5:
            {
                // The same three windows as drawQuestList, so the cursor stays on the highlighted
                // row.
                if (rowCount <= visibleRows >> 1)
                {
                    drawCursorAt(g, 65, 80 + 28 * itemCursor);
                    return;
                }
                if (itemCursor >= GameData.stageData.length - (visibleRows >> 1))
                {
                    int first = GameData.stageData.length - visibleRows;
                    drawCursorAt(g, 65, 80 + 28 * (itemCursor - first));
                    return;
                }
                int first = itemCursor <= visibleRows >> 1 ? 0 : itemCursor - (visibleRows >> 1);
                drawCursorAt(g, 65, 80 + 28 * (itemCursor - first));
                return;
            }

            case 6:
                if (itemCursor == 0)
                {
                    drawCursorAt(g, 90, 80 + cursorIndex * 35);
                }
                break;

            case 8:
                switch (itemCursor)
                {
                    case 0:
                        drawCursorAt(g, 0 + 75 * cursorIndex, 70);
                        ItemPanel.drawItemCell(g, 0 + 75 * cursorIndex + 35, 70, 100, 100, 1, cursorIndex, itemCursor, 0);
                        break;
                    case 1:
                        drawCursorAt(g, 0 + 75 * cursorIndex, 103);
                        ItemPanel.drawItemCell(g, 0 + 75 * cursorIndex + 35, 103, 100, 100, 1, cursorIndex, itemCursor, 0);
                        break;
                    case 2:
                        drawCursorAt(g, 0 + 75 * cursorIndex, 135);
                        ItemPanel.drawItemCell(g, 0 + 75 * cursorIndex + 35, 135, 100, 100, 1, cursorIndex, itemCursor, 0);
                        break;
                    default:
                        break;
                }
                return;

            case 9:
                switch (itemCursor)
                {
                    case 0:
                        drawCursorAt(g, 0 + 39 * cursorIndex, 240);
                        ItemPanel.drawItemCell(g, 0 + 39 * cursorIndex + 35, 103, 100, 100, 1, cursorIndex, itemCursor, 1);
                        break;
                    case 1:
                        drawCursorAt(g, 0 + 39 * cursorIndex, 280);
                        ItemPanel.drawItemCell(g, 0 + 39 * cursorIndex + 35, 93, 100, 100, 1, cursorIndex, itemCursor, 1);
                        break;
                    default:
                        break;
                }
                return;

            case 10:
                drawCursorAt(g, 50 + 30 * cursorIndex, 200);
                return;

            default:
                break;
        }
    }

    private static short getItemField(int kind, int itemID, int column)
    {
        return GameData.itemTable[kind][itemID][column];
    }

    /**
     * Takes basePrice / priceDivisor gold when enough is held and reports whether it did. Integer
     * division rounds down, so 150 with divisor 2 costs 75. Gold is unchanged when it returns
     * false.
     */
    private static boolean spendGold(int basePrice)
    {
        if (gold >= basePrice / SmsPayCanvas.priceDivisor)
        {
            gold -= basePrice / SmsPayCanvas.priceDivisor;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws backgroundImage twice: at x 0, and again at x 120 with transform value 0x2000.
     */
    private static void drawBackground(Graphics g)
    {
        UiPainter.setFullClip(g);
        UiPainter.drawImageRegion(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0, 0);
        UiPainter.drawImageRegion(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0x2000, 120, 0);
    }

    /**
     * Draws attack as the level-based value from calcAttribute followed by its difference from
     * finalStats[0]: a base of 100 and a final value of 120 show 100 and 20.
     */
    public static void drawAttackLine(Graphics g, int x, int y, int slotIndex)
    {
        UiPainter.drawText(g, IconSheets.glyphTexts[12], x, y, 12758616, 0xffffffff, 20);
        UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 77, 0, 7, 10, 0, (x + 48) + 16, y + 2);
        UiPainter.drawNumber(g, GameData.calcAttribute(GameData.heroLevels[slotIndex], slotIndex, 0), (x + 48) + 16, y + 2, 2, 24);
        UiPainter.drawNumber(g, GameData.finalStats[slotIndex][0] - GameData.calcAttribute(GameData.heroLevels[slotIndex], slotIndex, 0), (x + 48) + 16 + 6, y + 2, 2, 20);
    }

    /**
     * Same layout as drawAttackLine, for attribute 1 and finalStats[1].
     */
    public static void drawDefenseLine(Graphics g, int x, int y, int slotIndex)
    {
        UiPainter.drawText(g, IconSheets.glyphTexts[13], x, y, 12758616, 0xffffffff, 20);
        UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 77, 0, 7, 10, 0, (x + 48) + 16, y + 2);
        UiPainter.drawNumber(g, GameData.calcAttribute(GameData.heroLevels[slotIndex], slotIndex, 1), (x + 48) + 16, y + 2, 2, 24);
        UiPainter.drawNumber(g, GameData.finalStats[slotIndex][1] - GameData.calcAttribute(GameData.heroLevels[slotIndex], slotIndex, 1), (x + 48) + 16 + 6, y + 2, 2, 20);
    }

    /**
     * Builds popupRows for drawDialog. Types 2 and 3 prepare the socket dialog for grid cell (row,
     * col): header 31 or 32, cost = column 5 / priceDivisor, successChance from column 4, no boost
     * and step 0. Type 8 prices a promotion by tier, 500 below 9, 2000 below 18 and 5000 below 27,
     * shown divided by priceDivisor. Types 1 and 9 leave an empty table.
     */
    public static void setPopupRows(int row, int col, int type)
    {
        if (popupRows != null)
        {
            popupRows = null;
        }
        switch (type)
        {
            case 1:
                popupRows = new short[][]{};
                return;

            case 2:
            {
                short itemID = visibleItems[(row - 1) * 5 + col][0];
                popupRows = new short[][]{{31, 52}, {59, 23}, {(short)(GameData.itemTable[itemID / 100][itemID % 100][5] / SmsPayCanvas.priceDivisor)}};
                successChance = GameData.itemTable[itemID / 100][itemID % 100][4];
                chanceCost = 0;
                subStep = 0;
                return;
            }

            case 3:
            {
                short itemID = visibleItems[(row - 1) * 5 + col][0];
                popupRows = new short[][]{{32, 52}, {59, 23}, {(short)(GameData.itemTable[itemID / 100][itemID % 100][5] / SmsPayCanvas.priceDivisor)}};
                successChance = GameData.itemTable[itemID / 100][itemID % 100][4];
                chanceCost = 0;
                subStep = 0;
                return;
            }

            case 6:
                popupRows = new short[][]{{120, 50}, {(short) statLabelIds[GameData.itemTable[1][row % 100][3]], 109},
                        {GameData.itemTable[row / 100][row % 100][4]}};
                return;

            case 8:
                // Tier 3 and above keep the previous promotionCost.
                if (GameData.heroPromotion[GameData.reserveSlots[focusIndex]] / 9 == 0)
                {
                    promotionCost = 500;
                }
                else if (GameData.heroPromotion[GameData.reserveSlots[focusIndex]] / 9 == 1)
                {
                    promotionCost = 2000;
                }
                else if (GameData.heroPromotion[GameData.reserveSlots[focusIndex]] / 9 == 2)
                {
                    promotionCost = 5000;
                }
                popupRows = new short[][]{{46, 30}, {59, 23}, {(short)(promotionCost / SmsPayCanvas.priceDivisor)}};
                return;

            case 9:
                if (UpgradeScreen.level < 3)
                {
                    popupRows = new short[][]{};
                    return;
                }
                popupRows = new short[][]{};
                break;

            default:
                break;
        }
    }

    /**
     * Fills statChanges with the effect of putting group 0 item itemID into socket groupIndex of
     * hero. Stats above index 6 use the item's column 7 value directly; the others are measured by
     * socketing the item for a moment, recalculating, and reading finalStats before and after.
     * Every caller passes reserveSlots[focusIndex] as hero, so the slot written is the slot
     * recalculated.
     */
    private static void buildStatChanges(int hero, int groupIndex, int itemID)
    {
        if (statChanges != null)
        {
            for (int i = 0; i < statChanges.length; i++)
            {
                statChanges[i] = null;
            }
        }
        short newStat = GameData.itemTable[0][itemID][6];
        // Empty socket: only row 0 is filled.
        if (GameData.slotItemIds[hero][groupIndex] == -1)
        {
            if (newStat > 6)
            {
                short extra = GameData.itemTable[0][itemID][7];
                statChanges[0] = new short[]{newStat, 0, extra};
            }
            else
            {
                short before = GameData.finalStats[GameData.reserveSlots[focusIndex]][newStat];
                GameData.slotItemIds[hero][groupIndex] = (short)itemID;
                GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                short after = GameData.finalStats[GameData.reserveSlots[focusIndex]][newStat];
                statChanges[0] = new short[]{newStat, 0, (short)(after - before)};
            }
            GameData.slotItemIds[hero][groupIndex] = -1;
            GameData.recalcStats(GameData.reserveSlots[focusIndex]);
            return;
        }
        short oldItem = GameData.slotItemIds[hero][groupIndex];
        short oldStat;
        // Different stat: row 1 records what removing the old item loses, and row 0 what the new
        // item adds once the old one is out.
        if ((oldStat = GameData.itemTable[0][oldItem][6]) != newStat)
        {
            if (oldStat > 6)
            {
                short extra = GameData.itemTable[0][oldItem][7];
                statChanges[1] = new short[]{oldStat, 1, extra};
            }
            else
            {
                short before = GameData.finalStats[GameData.reserveSlots[focusIndex]][oldStat];
                GameData.slotItemIds[hero][groupIndex] = -1;
                GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                short after = GameData.finalStats[GameData.reserveSlots[focusIndex]][oldStat];
                statChanges[1] = new short[]{oldStat, 1, (short)(before - after)};
            }
            if (newStat > 6)
            {
                short extra = GameData.itemTable[0][itemID][7];
                statChanges[0] = new short[]{newStat, 0, extra};
            }
            else
            {
                short before = GameData.finalStats[GameData.reserveSlots[focusIndex]][newStat];
                GameData.slotItemIds[hero][groupIndex] = (short)itemID;
                GameData.recalcStats(GameData.reserveSlots[focusIndex]);
                short after = GameData.finalStats[GameData.reserveSlots[focusIndex]][newStat];
                statChanges[0] = new short[]{newStat, 0, (short)(after - before)};
            }
        }
        else if (oldStat > 6)
        {
            // Same stat above index 6: the column 7 values are compared, so old 10 and new 15
            // gives {stat, 0, 5}.
            short oldExtra = GameData.itemTable[0][oldItem][7];
            short newExtra = GameData.itemTable[0][itemID][7];
            if (oldExtra > newExtra)
            {
                statChanges[0] = new short[]{oldStat, 1, (short)(oldExtra - newExtra)};
            }
            else if (oldExtra == newExtra)
            {
                statChanges[0] = new short[]{oldStat, 2, 0};
            }
            else
            {
                statChanges[0] = new short[]{oldStat, 0, (short)(newExtra - oldExtra)};
            }
        }
        else
        {
            // Same stat up to index 6: the new item is swapped in, so 120 before and 128 after
            // gives {stat, 0, 8}.
            short before = GameData.finalStats[GameData.reserveSlots[focusIndex]][oldStat];
            GameData.slotItemIds[hero][groupIndex] = (short)itemID;
            GameData.recalcStats(GameData.reserveSlots[focusIndex]);
            short after = GameData.finalStats[GameData.reserveSlots[focusIndex]][newStat];
            if (before > after)
            {
                statChanges[0] = new short[]{oldStat, 1, (short)(before - after)};
            }
            else if (before == after)
            {
                statChanges[0] = new short[]{oldStat, 2, 0};
            }
            else
            {
                statChanges[0] = new short[]{oldStat, 0, (short)(after - before)};
            }
        }
        // Puts the original item back and recalculates, so the preview leaves sockets and stats as
        // they were.
        GameData.slotItemIds[hero][groupIndex] = oldItem;
        GameData.recalcStats(GameData.reserveSlots[focusIndex]);
    }

    /**
     * Draws the item panel for the current screen. States 2 and 3 use mode 7 with 0 or focusIndex;
     * state 4 maps the category to its group mode, 49 to 2, 50 to 1, 51 to 3 and 52 to 0.
     */
    private static void drawItemCard(Graphics g)
    {
        if (!itemCardOpen)
        {
            return;
        }
        switch (screenState)
        {
            case 2:
                drawInfoPanel(g, 7, 0);
                return;

            case 3:
                drawInfoPanel(g, 7, focusIndex);
                return;

            case 4:
                switch (listIds[listIndex])
                {
                    case 49:
                        drawInfoPanel(g, 2, selectedItemId % 100);
                        return;

                    case 50:
                        drawInfoPanel(g, 1, selectedItemId % 100);
                        break;

                    case 51:
                        drawInfoPanel(g, 3, selectedItemId % 100);
                        return;

                    case 52:
                        drawInfoPanel(g, 0, selectedItemId % 100);
                        return;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Any of the three keys closes the panel.
     */
    private static void updateItemCard()
    {
        if (SmsPayCanvas.consumeKey(65568) || SmsPayCanvas.consumeKey(131072) || SmsPayCanvas.consumeKey(262144))
        {
            itemCardOpen = false;
        }
    }

    /**
     * Upgrade input in three steps. Step 0 picks a hero, wrapping within 0 to frontCount; step 1
     * sets the count, wrapping within 1 to popupMax; step 2 chooses a button. 33024 and 16388 move
     * between steps. A select key on the first button charges column 3 * count / priceDivisor,
     * applies the item count times and rebuilds group 2.
     */
    private static void updateUpgrade()
    {
        if (subStep == 0)
        {
            if (SmsPayCanvas.consumeKey(262144))
            {
                upgradeOpen = false;
                subStep = 0;
                subCursor = 0;
                focusIndex = 0;
                return;
            }
            if (SmsPayCanvas.consumeKey(4112))
            {
                focusIndex--;
                if (focusIndex < 0)
                {
                    focusIndex = GameData.frontCount;
                    return;
                }
            } else
            if (SmsPayCanvas.consumeKey(8256))
            {
                focusIndex++;
                if (focusIndex > GameData.frontCount)
                {
                    focusIndex = 0;
                    return;
                }
            } else
            if (SmsPayCanvas.consumeKey(33024))
            {
                if (subStep < 2)
                {
                    subStep++;
                    return;
                }
            } else
            if (SmsPayCanvas.consumeKey(16388) && subStep > 0)
            {
                subStep--;
                return;
            }
        } else
        {
            if (subStep == 1)
            {
                if (!SmsPayCanvas.consumeKey(262144))
                {
                    if (SmsPayCanvas.consumeKey(4112))
                    {
                        popupCount--;
                        if (popupCount < 1)
                        {
                            popupCount = popupMax;
                        }
                        return;
                    }
                    if (SmsPayCanvas.consumeKey(8256))
                    {
                        popupCount++;
                        if (popupCount > popupMax)
                        {
                            popupCount = 1;
                        }
                        return;
                    }
                    if (SmsPayCanvas.consumeKey(33024))
                    {
                        if (subStep < 2)
                        {
                            subStep++;
                        }
                        return;
                    }
                    if (SmsPayCanvas.consumeKey(16388) && subStep > 0)
                    {
                        subStep--;
                    }
                    return;
                }
                // Key 262144 at step 1 closes the overlay; subCursor is cleared after the if-else
                // chain.
                upgradeOpen = false;
                subStep = 0;
            } else
            if (!SmsPayCanvas.consumeKey(65568) && !SmsPayCanvas.consumeKey(131072))
            {
                if (SmsPayCanvas.consumeKey(262144))
                {
                    upgradeOpen = false;
                    subCursor = 0;
                    subStep = 0;
                    return;
                }
                if (SmsPayCanvas.consumeKey(4112))
                {
                    if (subCursor > 0)
                    {
                        subCursor--;
                    }
                    return;
                }
                if (SmsPayCanvas.consumeKey(8256))
                {
                    if (subCursor < 1)
                    {
                        subCursor++;
                    }
                    return;
                }
                if (!SmsPayCanvas.consumeKey(16388))
                {
                    return;
                }
                if (subStep > 0)
                {
                    subStep--;
                }
            } else
            {
                if (subCursor == 0)
                {
                    // The total is price times count, divided by priceDivisor once.
                    if (spendGold(GameData.itemTable[2][selectedItemId % 100][3] * popupCount))
                    {
                        applySkillStat(focusIndex, selectedItemId, popupCount);
                        GameData.takeFromBag(selectedItemId, popupCount, GameData.bagItems, GameData.bagItems.length);
                        GameData.compactBag();
                        rebuildList(listIndex, (byte)2);
                        UiPainter.showMessage("", 12758616);
                    } else
                    {
                        UiPainter.showMessage("", 12758616);
                    }
                    upgradeOpen = false;
                    subCursor = 0;
                    subStep = 0;
                    return;
                }
                upgradeOpen = false;
                subStep = 0;
            }
            subCursor = 0;
        }
    }

    /**
     * Loads the scene image once and keeps it across calls; the text sheet is loaded again on
     * every call.
     */
    public static void reset()
    {
        if (sceneImage == null)
        {
            sceneImage = IconSheets.loadImageSimple("/u/ui_sence");
        }
        textSheet = IconSheets.loadImageSimple("");
    }

    /**
     * Places the corner images so their bottom edge is 2 pixels above y 320 whatever their height,
     * so a height of 46 gives y 272. The right image is drawn only when SmsPayCanvas.smsEnabled is
     * set, followed by three labels cut from textSheet.
     */
    public static void drawSceneFrame(Graphics g)
    {
        UiPainter.drawImageRegion(g, sceneImage, 0, 0, 46, 46, 0, 0, 320 - sceneImage.getHeight() - 2);
        if (SmsPayCanvas.smsEnabled)
        {
            UiPainter.drawImageRegion(g, sceneImage, 46, 0, 45, 46, 0, 194, 320 - sceneImage.getHeight() - 2);
        }
        UiPainter.drawImageRegion(g, textSheet, 0, 0, 73, 13, 0, 167, 3);
        UiPainter.drawImageRegion(g, textSheet, 0, 13, 73, 13, 0, 50, 305);
        UiPainter.drawImageRegion(g, textSheet, 0, 26, 73, 13, 0, 117, 305);
    }
}
