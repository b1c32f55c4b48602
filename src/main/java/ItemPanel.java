/*
 * Draws and drives an equipment screen: six equipped slots per hero in GameData.activeEffects, a
 * two-row scrolling grid of bag rows from GameData.heroEffects, and a detail card for the selected
 * row. Each row is a short record in which [0] == -1 marks an empty row, [2] picks the icon, [4]
 * indexes GameData.enemyPatterns, [5] is compared with the hero level and [11] is the count.
 * handleInput picks a slot into tab, handleNavigation moves the grid selection and equips, and
 * each change to the bag ends in compactItems so filled rows stay packed at the front. equipItem
 * restores the slot cursors that beginAction saved.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemPanel
{
	/**
	 * Cells per grid row; each flat bag index is row*columns + column, so with 5 the 40-row table
	 * built by compactItems holds 8 grid rows.
	 */
	public static int columns = 5;
	/**
	 * Maps a stat id stored in a row ([7] or [9], or [9] and [11] for visibleItems) to an index
	 * into IconSheets.glyphTexts; stat id 2 gives glyph 9.
	 */
	public static int statLabelIds [] = new int [] {12, 13, 9, 10, 11, 17, 14, 15, 16, 19, 18, 20}; 
	//Equipment tab
	public static int tab = 0;
	/**
	 * Absolute grid row of the selection, and also the top row drawn, except that row 7 is drawn
	 * with the window held at rows 6 and 7.
	 */
	public static int scrollRow = 0;
	/**
	 * Flat index of the selected bag row, recomputed by handleNavigation as columns*scrollRow +
	 * GameState.cursorIndex.
	 */
	public static int selectedIndex = 0;
	/**
	 * Set by openMessage after a successful equip and cleared by closeMessage; drawMessage draws
	 * only while it is true.
	 */
	public static boolean messageVisible = false;
	public static int messageHero;
	public static int messageNameIndex;
	
	/**
	 * Composes the panel: the six slots of the given hero at (9, 45) above the bag grid at (9,
	 * 205).
	 */
	public static void drawPanel(Graphics g, int heroIndex)
	{
		drawSlots(g, heroIndex, 9, 45);
		drawItemGrid(g, 9, 205);
	}
	
	/**
	 * Lays the six slots out two per row: slot i sits at column i%2 and row i/2, so slot 3 lands
	 * at (x+65, y+32). An icon is drawn only for a filled slot, cut from the equipIcon strip at 28
	 * pixels per step of field [2].
	 */
	private static void drawSlots(Graphics g, int heroIndex, int x, int y)
	{
		for(int i = 0; i < 6; i ++)
		{
			UiPainter.drawImageRegion(g, GameState.slotFrame, 94, 23, 31, 31, 0, x + i%2*65, y+i/2*32);
			if(GameData.activeEffects[heroIndex][i][0] != -1)
			UiPainter.drawImageRegion(g, GameState.equipIcon, GameData.activeEffects[heroIndex][i][2]*28, 0, 28, 29, 0, x + 2 + i%2*64, y+i/2*32+1);
		}
	}
	
	/**
	 * Draws the bag window: a frame, then 2 rows by columns cells, each cell built from four 17x17
	 * pieces of one image region drawn with different transform values, then each filled row's
	 * icon and count, then a scroll bar.
	 */
	private static void drawItemGrid(Graphics g, int x, int y)
	{
		UiPainter.fillFrameRect(g, x, y, 222, 78, 13, 0x3399FF, 0, 0);
		
		//Draw grid
		for(int i = 0; i < 2; i ++)
			for(int j = 0; j < columns; j ++)
			{
				UiPainter.drawImageRegion(g, GameState.slotFrame, 76, 24, 17, 17, 0, x+22+j*39, y+8+i*40);
				UiPainter.drawImageRegion(g, GameState.slotFrame, 76, 24, 17, 17, 24576, x+5+j*39, y+25+i*40);
				UiPainter.drawImageRegion(g, GameState.slotFrame, 76, 24, 17, 17, 16384, x+22+j*39, y+25+i*40);
				UiPainter.drawImageRegion(g, GameState.slotFrame, 76, 24, 17, 17, 8192, x+5+j*39, y+8+i*40);
			}
		//Draw icons
		
		if(tab == 0)
		{
			// The window's top row is scrollRow, held at 6 when scrollRow is 7 so the lower row
			// never reaches past index 39: with scrollRow 7, i = 1 and j = 4 the index is
			// (6+1)*5+4 = 39, the last of 40 rows. Tab 0 lists pendingEffects for the focused hero
			// rather than a bag category.
			for(int i = 0; i < 2; i ++)
				for(int j = 0; j < columns; j ++)
				{
					if(GameData.pendingEffects[GameState.focusIndex][((scrollRow==7?6:scrollRow)+i)*columns + j][0] != -1)
					{
						UiPainter.drawImageRegion(g, GameState.equipIcon, GameData.pendingEffects[GameState.focusIndex][((scrollRow==7?6:scrollRow)+i)*columns + j][2]*28, 0, 28, 29, 0, x+8+j*39, y+11+i*39);
						// The count from field [11] is drawn at the cell's lower right.
						UiPainter.drawNumber(g, GameData.pendingEffects[GameState.focusIndex][((scrollRow==7?6:scrollRow)+i)*columns + j][11], x+8 + 22+j*39, y+11 + 19+i*39, 2, 0);
					}
				}
		}
		else
		{
			// Any other tab shows bag category heroEffects[tab] directly, with the same window
			// clamp.
			for(int i = 0; i < 2; i ++)
				for(int j = 0; j < columns; j ++)
				{
					if(GameData.heroEffects[tab][((scrollRow==7?6:scrollRow)+i)*columns + j][0] != -1)
					{
						UiPainter.drawImageRegion(g, GameState.equipIcon, GameData.heroEffects[tab][((scrollRow==7?6:scrollRow)+i)*columns + j][2]*28, 0, 28, 29, 0, x+8+j*39, y+11+i*39);
						UiPainter.drawNumber(g, GameData.heroEffects[tab][((scrollRow==7?6:scrollRow)+i)*columns + j][11], x+8 + 22+j*39, y+11 + 19+i*39, 2, 0);
					}
				}
		}
		
		//Draw scroll bar
		UiPainter.drawScrollBar(g, x + 200, y + 5, 60, pageCount, scrollRow);
	}
	
	/**
	 * Maps a row's grade field to a text color; -1 and any grade outside 1 to 4 give black (0).
	 */
	private static int colorFor(int grade)
	{
		switch(grade)
		{
		case -1:
			return 0;
		case 1:
			return 0xFFFFFF;
		case 2:
			return 0xFFFF00;
		case 3:
			return 0xFF0000;
		case 4:
			return 0xD59800;
		}
		return 0;
	}
	
	/**
	 * Number of grid rows that the scroll bar and handleNavigation treat as scrollable; nothing in
	 * this class assigns it, so it stays 0 unless set from outside.
	 */
	public static int pageCount = 0;
	
	/**
	 * Draws an item's detail card. tabIndex 0 shows the equipped slot, tabIndex 2 shows an entry
	 * in GameState.visibleItems, and otherwise the selection in the current tab is shown.
	 */
	public static void drawItemCell(Graphics g, int x, int y, int w, int h, int color, int columnIndex, int rowIndex, int tabIndex)
	{
		// Lines are spaced at fifths of the height: the enemyPatterns text centered at h/5, two
		// stat label and value pairs at 2h/5 and 3h/5, and the [5] value beside glyph 8 at 4h/5,
		// with values at w/2 + 5. Here the static tab serves as the slot index.
		if(tabIndex == 0)
		{
			if(GameData.activeEffects[GameState.focusIndex][tab][0] != -1)
			{
				UiPainter.drawFramedBox(g, x, y, w, h, 0x28E1C8, color);
				
				UiPainter.setFullClip(g);
				UiPainter.drawText(g, GameData.enemyPatterns[GameData.activeEffects[GameState.focusIndex][tab][4]], x + w/2, y + h/5, colorFor(GameData.activeEffects[GameState.focusIndex][tab][1]), -1, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.activeEffects[GameState.focusIndex][tab][7]]], x+w/4, y + h/5*2, colorFor(GameData.activeEffects[GameState.focusIndex][tab][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.activeEffects[GameState.focusIndex][tab][8], x+w/4*2 + 5, y + h/5*2, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.activeEffects[GameState.focusIndex][tab][9]]], x+w/4, y + h/5*3, colorFor(GameData.activeEffects[GameState.focusIndex][tab][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.activeEffects[GameState.focusIndex][tab][10], x+w/4*2 + 5, y + h/5*3, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[8], x+w/4, y + h/5*4, colorFor(GameData.activeEffects[GameState.focusIndex][tab][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.activeEffects[GameState.focusIndex][tab][5], x+w/4*2 + 5, y + h/5*4, color, 3);
			}
		}
		else if(tabIndex == 2)
		{
			// The bound is checked against the length of GameData.enemyPatterns, not the length of visibleItems.
			if((rowIndex-1)*ItemPanel.columns + columnIndex < GameData.enemyPatterns.length)
			{
				// Cards whose x is past 120 shift 120 pixels left, and their values sit 5 pixels
				// further right. visibleItems rows use other offsets ([3] grade, [6] name index,
				// [9] and [11] stat ids, [7] and [5] the last two values) and six lines at h/6;
				// rowIndex 2 with columnIndex 3 reads entry (2-1)*5+3 = 8.
				UiPainter.drawFramedBox(g, x>120?x-120:x, y, w, h, 0x28E1C8, color);
				UiPainter.setFullClip(g);
				UiPainter.drawText(g, GameData.enemyPatterns[GameState.visibleItems[(rowIndex-1)*ItemPanel.columns + columnIndex][6]], (x>120?x-120:x) + w/2, y + h/6, colorFor(GameState.visibleItems[(rowIndex-1)*ItemPanel.columns+columnIndex][3]), -1, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameState.visibleItems[(rowIndex-1)*ItemPanel.columns + columnIndex][9]]], (x>120?x-120:x) + w/4, y + h/6*2, colorFor(GameState.visibleItems[(rowIndex-1)*ItemPanel.columns+columnIndex][3]), -1, 3);
				UiPainter.drawNumber(g, GameState.visibleItems[(rowIndex-1)*ItemPanel.columns + columnIndex][10], (x>120?x+5-120:x) + w/4*2 + 5, y + h/6*2, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameState.visibleItems[(rowIndex-1)*ItemPanel.columns + columnIndex][11]]], (x>120?x-120:x) + w/4, y + h/6*3, colorFor(GameState.visibleItems[(rowIndex-1)*ItemPanel.columns+columnIndex][3]), -1, 3);
				UiPainter.drawNumber(g, GameState.visibleItems[(rowIndex-1)*ItemPanel.columns + columnIndex][12], (x>120?x+5-120:x) + w/4*2 + 5, y + h/6*3, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[8], (x>120?x-120:x) + w/4, y + h/6*4, colorFor(GameState.visibleItems[(rowIndex-1)*ItemPanel.columns+columnIndex][3]), -1, 3);
				UiPainter.drawNumber(g, GameState.visibleItems[(rowIndex-1)*ItemPanel.columns + columnIndex][7], (x>120?x+5-120:x) + w/4*2 + 5, y + h/6*4, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[79], (x>120?x-120:x) + w/4, y + h/6*5, colorFor(GameState.visibleItems[(rowIndex-1)*ItemPanel.columns+columnIndex][3]), -1, 3);
				// When the shop menu entry under the cursor has id 101 the [5] value is halved by
				// a right shift, so 250 is shown as 125.
				UiPainter.drawNumber(g, SmsPayCanvas.shopMenuIds[SmsPayCanvas.shopMenuCursor]==101?GameState.visibleItems[(rowIndex-1)*ItemPanel.columns + columnIndex][5]>>1:GameState.visibleItems[(rowIndex-1)*ItemPanel.columns + columnIndex][5], (x>120?x+5-120:x) + w/4*2 + 5, y + h/6*5, color, 3);
			}
		}
		else if(tab == 0)
		{
			// Tab 0 reads the filtered pendingEffects row at selectedIndex; other tabs read
			// heroEffects[tab], both with the five-line layout moved down 40 pixels per rowIndex.
			if(GameData.pendingEffects[GameState.focusIndex][selectedIndex][0] != -1)
			{
				UiPainter.drawFramedBox(g, x>120?x-120:x, y + 40*rowIndex, w, h, 0x28E1C8, color);
				UiPainter.setFullClip(g);
				UiPainter.drawText(g, GameData.enemyPatterns[GameData.pendingEffects[GameState.focusIndex][selectedIndex][4]], (x>120?x-120:x) + w/2, y + 40*rowIndex + h/5, colorFor(GameData.pendingEffects[GameState.focusIndex][selectedIndex][1]), -1, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.pendingEffects[GameState.focusIndex][selectedIndex][7]]], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*2, colorFor(GameData.pendingEffects[GameState.focusIndex][selectedIndex][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.pendingEffects[GameState.focusIndex][selectedIndex][8], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*2, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.pendingEffects[GameState.focusIndex][selectedIndex][9]]], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*3, colorFor(GameData.pendingEffects[GameState.focusIndex][selectedIndex][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.pendingEffects[GameState.focusIndex][selectedIndex][10], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*3, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[8], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*4, colorFor(GameData.pendingEffects[GameState.focusIndex][selectedIndex][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.pendingEffects[GameState.focusIndex][selectedIndex][5], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*4, color, 3);
			}
		}
		else
			if(GameData.heroEffects[tab][selectedIndex][0] != -1)
			{
				UiPainter.drawFramedBox(g, x>120?x-120:x, y + 40*rowIndex, w, h, 0x28E1C8, color);
				UiPainter.setFullClip(g);
				UiPainter.drawText(g, GameData.enemyPatterns[GameData.heroEffects[tab][selectedIndex][4]], (x>120?x-120:x) + w/2, y + 40*rowIndex + h/5, colorFor(GameData.heroEffects[tab][selectedIndex][1]), -1, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.heroEffects[tab][selectedIndex][7]]], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*2, colorFor(GameData.heroEffects[tab][selectedIndex][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.heroEffects[tab][selectedIndex][8], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*2, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[statLabelIds[GameData.heroEffects[tab][selectedIndex][9]]], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*3, colorFor(GameData.heroEffects[tab][selectedIndex][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.heroEffects[tab][selectedIndex][10], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*3, color, 3);
				UiPainter.drawText(g, IconSheets.glyphTexts[8], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*4, colorFor(GameData.heroEffects[tab][selectedIndex][1]), -1, 3);
				UiPainter.drawNumber(g, GameData.heroEffects[tab][selectedIndex][5], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*4, color, 3);
			}
	}
	
	/**
	 * Rebuilds the bag so each category keeps only rows with a count above zero, packed from index
	 * 0 in their old order, then rebuilds pendingEffects from category 0. Rows are moved by
	 * reference, not copied, so each pendingEffects row is the same array as its heroEffects[0]
	 * row and a change through one shows in the other. The selected row is wiped first when its
	 * count is 0.
	 */
	public static void compactItems()
					{
		//Remove items with zero quantity
		if(GameData.heroEffects[tab][selectedIndex][11] == 0)
		{
			for(int i = 0; i < GameData.heroEffects[tab][selectedIndex].length; i++)
				GameData.heroEffects[tab][selectedIndex][i] = -1;
		}
		
		//Compact table by row
		short [][][] temp = new short [6][40][12];
		// pendingEffects is rebuilt from scratch on every call, so it always mirrors heroEffects[0]
		// filtered by GameState.focusIndex. Only categories 0 and 1 get filled; any other category leaves
		// every row at -1.
		GameData.pendingEffects = new short [2][40][12];

		// New short arrays hold 0, so they are filled with -1; otherwise unused rows would pass
		// the [0] != -1 filled test.
		for(int i1 = 0; i1 < temp.length; i1++)
			for(int i2 = 0; i2 < temp[i1].length; i2++)
				for(int i3 = 0; i3 < temp[i1][i2].length; i3++)
					temp[i1][i2][i3] = -1;
		
		// Example: counts 3, -1, 2 in rows 0 to 2 of a category become rows 0 and 1, and row 2
		// onward stays -1. Six categories of 40 rows are read, so heroEffects must have at least
		// that many.
		for(int i1 = 0; i1 < temp.length; i1++)
		{
			int counter = 0;
			for(int i2 = 0; i2 < temp[i1].length; i2++)
				if(GameData.heroEffects[i1][i2][11] > 0)
				{
					temp[i1][counter] = GameData.heroEffects[i1][i2];
					counter++;
				}
		}

		GameData.heroEffects = temp;
		
		// pendingEffects was just created, so this fill gives every row the empty marker before
		// the filtered copy.
		for(int i1 = 0; i1 < GameData.pendingEffects.length; i1++)
			for(int i2 = 0; i2 < GameData.pendingEffects[i1].length; i2++)
				for(int i3 = 0; i3 < GameData.pendingEffects[i1][i2].length; i3++)
					GameData.pendingEffects[i1][i2][i3] = -1;
		
		// Focus 0 takes category-0 rows whose [4] is 0 to 15; focus 1 takes those whose [4] is 84
		// or more; order is kept.
		if(GameState.focusIndex == 0)
		{
			int counter = 0;
			for(int i2 = 0; i2 < GameData.pendingEffects[0].length; i2++)
				if(GameData.heroEffects[0][i2][11] > 0 && GameData.heroEffects[0][i2][4] >= 0 && GameData.heroEffects[0][i2][4] <= 15)
				{
					GameData.pendingEffects[0][counter] = GameData.heroEffects[0][i2];
					counter++;
				}
		}
		else if(GameState.focusIndex == 1)
		{
			int counter = 0;
			for(int i2 = 0; i2 < GameData.pendingEffects[1].length; i2++)
				if(GameData.heroEffects[0][i2][11] > 0 && GameData.heroEffects[0][i2][4] >= 84)
				{
					GameData.pendingEffects[1][counter] = GameData.heroEffects[0][i2];
					counter++;
				}
		}
	}
	
	/**
	 * Handles key input while choosing an equipment slot
	 */
	
	public static void handleInput(){
		if(SmsPayCanvas.consumeKey(262144)){
			GameState.setScreenState(1);
			tab = 0;
		}
		else if(SmsPayCanvas.consumeKey(65568)){
			// The list offers one entry when the slot is empty and a second entry when it holds an
			// item.
			if(GameData.activeEffects[GameState.focusIndex][tab][0] == -1)
				GameState.openSelectList(new int [] {48}, 120);
			else
				GameState.openSelectList(new int [] {48, 117}, 120);
			// tab maps the slot cursor to a slot number the way drawSlots places slots: row
			// itemCursor (0 to 2) times 2 plus column cursorIndex (0 or 1), so row 2, column 1 is
			// slot 5.
			tab = 2*GameState.itemCursor + GameState.cursorIndex;
			compactItems();
		}
		else if(SmsPayCanvas.consumeKey(16388)){
			// Vertical keys wrap itemCursor around 0 to 2, one step per key.
			if(GameState.itemCursor == 0)
				GameState.itemCursor = 2;
			else
				GameState.itemCursor --;
			tab = 2*GameState.itemCursor + GameState.cursorIndex;
			compactItems();
		}
		else if(SmsPayCanvas.consumeKey(33024)){
			if(GameState.itemCursor == 2)
				GameState.itemCursor = 0;
			else
				GameState.itemCursor ++;
			tab = 2*GameState.itemCursor + GameState.cursorIndex;
			compactItems();
		}
		else if(SmsPayCanvas.consumeKey(4112)){
			// Both horizontal keys toggle cursorIndex between 0 and 1, since the slots have two
			// columns.
			if(GameState.cursorIndex == 0)
				GameState.cursorIndex = 1;
			else
				GameState.cursorIndex = 0;
			tab = 2*GameState.itemCursor + GameState.cursorIndex;
			compactItems();
		}
		else if(SmsPayCanvas.consumeKey(8256)){
			if(GameState.cursorIndex == 0)
				GameState.cursorIndex = 1;
			else
				GameState.cursorIndex = 0;
			tab = 2*GameState.itemCursor + GameState.cursorIndex;
			compactItems();
		}
		// Runs after the key chain whenever keyFlags is still non-zero, recomputing tab and
		// rebuilding the bag again.
		if(SmsPayCanvas.keyFlags!=0)
		{
			tab = 2*GameState.itemCursor + GameState.cursorIndex;
			compactItems();
		}
	}
	
	/**
	 * Enters the given screen state with both cursors set to 0 for the bag grid, keeping the slot
	 * cursors in savedCursor and savedItemCursor for restoreState and equipItem to put back.
	 */
	public static void beginAction(int action)
	{
		GameState.screenState = (byte)action;
		GameState.tabCursor = 0;
		GameState.listIndex = 2;
		GameState.savedCursor = GameState.cursorIndex;
		GameState.savedItemCursor = GameState.itemCursor;
		GameState.itemCursor = 0;
		GameState.cursorIndex = 0;
	}
	
	/**
	 * Returns to screen state 8 with the slot cursors saved by beginAction.
	 */
	private static void restoreState()
	{
		GameState.screenState = 8;
		GameState.itemCursor = GameState.savedItemCursor;
		GameState.cursorIndex = GameState.savedCursor;
		GameState.tabCursor = 0;
	}
	
	public static void handleNavigation()
	{
		// Leaving resets scrollRow and returns early, so selectedIndex keeps its old value until
		// the next navigation call.
		if(SmsPayCanvas.consumeKey(262144)){
			restoreState();
			scrollRow = 0;
			return;
		}
		if(SmsPayCanvas.consumeKey(65568)){
			if(tab == 0)
			{
				// Empty rows hold -1 in [11], so only a row with a positive count can be equipped,
				// and only when its [5] does not exceed the focused hero's level; otherwise a red
				// message is shown.
				if(GameData.pendingEffects[GameState.focusIndex][selectedIndex][11] > 0)
				{
					if(GameData.pendingEffects[GameState.focusIndex][selectedIndex][5] <= GameData.getLevel(GameState.focusIndex))
					{
						equipItem(GameState.focusIndex);
						scrollRow = 0;
						// The message names the item now in the slot, read after equipItem has
						// copied it in.
						openMessage(GameState.focusIndex, GameData.activeEffects[GameState.focusIndex][tab][4]);
					}
					else 
						UiPainter.showMessage("Cấp bậc chưa đủ", 0xFF0000);
				}
			}
			else 
			{
				if(GameData.heroEffects[tab][selectedIndex][11] > 0)
				{
					if(GameData.heroEffects[tab][selectedIndex][5] <= GameData.getLevel(GameState.focusIndex))
					{
						equipItem(GameState.focusIndex);
						scrollRow = 0;
						openMessage(GameState.focusIndex, GameData.activeEffects[GameState.focusIndex][tab][4]);
					}
					else 
						UiPainter.showMessage("Cấp bậc chưa đủ", 0xFF0000);
				}
			}
				
		}
		else
		{
			// itemCursor is the selection's place in the two-row window (0 top, 1 bottom) and
			// scrollRow its absolute row. The selection stays on the top row and the window
			// scrolls with it, except at the last row, where itemCursor becomes 1 to match the
			// window held at rows 6 and 7.
			if(SmsPayCanvas.consumeKey(16388)){
				if(GameState.itemCursor == 0)
				{
					if(scrollRow > 0)
					{
						scrollRow --;
						GameState.itemCursor = 0;
					}
				}
				else
				{
					scrollRow --;
					GameState.itemCursor --;
				}
			}
			else if(SmsPayCanvas.consumeKey(33024)){
				// Trace with pageCount 8: Down at row 6 gives row 7 and itemCursor 1; another Down
				// does nothing because 7 < 7 fails; Up then takes the else branch back to row 6,
				// cursor 0.
				if(GameState.itemCursor == 1)
				{
					if(scrollRow < pageCount - 1)
					{
						scrollRow ++;
						GameState.itemCursor = 0;
					}
				}
				else
				{
					scrollRow ++;
					if(scrollRow == pageCount - 1)
						GameState.itemCursor ++;
				}
			}
			else if(SmsPayCanvas.consumeKey(4112)){
				// Left and right wrap cursorIndex within 0 to columns-1.
				if(GameState.cursorIndex == 0)
					GameState.cursorIndex = columns-1;
				else
					GameState.cursorIndex --;
			}
			else if(SmsPayCanvas.consumeKey(8256)){
				if(GameState.cursorIndex == columns - 1)
					GameState.cursorIndex = 0;
				else
					GameState.cursorIndex ++;
			}
			
			// Recomputed on each call that is not a confirm, even with no key; row 3, column 2
			// gives 5*3+2 = 17.
			selectedIndex = columns*scrollRow + GameState.cursorIndex;
		}
	}
	
	/**
	 * Swaps the selected row into slot tab of the given hero. The old slot content goes back to
	 * the bag before the copy overwrites its [4] and [0]; an empty slot has [4] -1, so addItem
	 * gets realIndex -1 and adds nothing. The copy is element by element, so the slot keeps the
	 * count the row had before the decrement. After the count drops, compactItems removes rows
	 * that reached 0 and the hero's stats are recalculated.
	 */
	private static void equipItem(int heroIndex)
	{
		// Same cursor restore as restoreState, but tabCursor is left as is.
		GameState.screenState = 8;
		GameState.itemCursor = GameState.savedItemCursor;
		GameState.cursorIndex = GameState.savedCursor;
		
		
		//Add equipment to bag (De-equiped item)
		addItem(GameData.activeEffects[heroIndex][tab][4], GameData.activeEffects[heroIndex][tab][0], 1);
		
		//Assign selected item into the panel
		for(int i1 = 0; i1 < GameData.activeEffects[heroIndex][tab].length; i1++)
			if(tab == 0)
				GameData.activeEffects[heroIndex][tab][i1] = GameData.pendingEffects[GameState.focusIndex][selectedIndex][i1];
			else
				GameData.activeEffects[heroIndex][tab][i1] = GameData.heroEffects[tab][selectedIndex][i1];
		//Decrease the quantity of the selected item
		
		
		if(tab == 0)
		{
			for(int i1 = 0; i1 < GameData.heroEffects[tab].length; i1 ++)
			{
				// On tab 0 the selection is an index into pendingEffects, not heroEffects. So every
				// tab-0 row with the same template index at [4] has its quantity decreased.
				if(GameData.pendingEffects[GameState.focusIndex][selectedIndex][4] == GameData.heroEffects[tab][i1][4])
				{
					GameData.heroEffects[tab][i1][11] --;
				}
			}
		}
		else 
			GameData.heroEffects[tab][selectedIndex][11] --;
		
		//Compact table by row
		compactItems();
		
		// Stats are recalculated for GameState.focusIndex, not heroIndex; handleNavigation passes
		// that same value.
		GameData.recalcStats(GameState.focusIndex);
	}
	
	/**
	 * Unequips slot tab of the focused hero into the bag, marks every field of the slot -1, then
	 * repacks and recalculates stats. It sets screen state 8 without restoring the saved cursors.
	 */
	public static void clearSlot()
	{
		GameState.screenState = 8;
		//Add the clearItem into bag
		addItem(GameData.activeEffects[GameState.focusIndex][tab][4], GameData.activeEffects[GameState.focusIndex][tab][0], 1);
		
		for(int i = 0; i < GameData.activeEffects[GameState.focusIndex][tab].length; i ++)
			GameData.activeEffects[GameState.focusIndex][tab][i] = -1;
		//Compact table by row
		compactItems();
		
		GameData.recalcStats(GameState.focusIndex);
	}
	
	
	/**
	 * Replaces slot tabIndex of activeEffects[categoryIndex] with a copy of
	 * enemyData[templateIndex], after returning what was there to the bag. The copy runs over the
	 * slot row's length, so that enemyData row must be at least as long.
	 */
	public static void setSlotFromTemplate(int categoryIndex, int tabIndex, int templateIndex)
	{
		//Add the clearItem into bag
		addItem(GameData.activeEffects[categoryIndex][tabIndex][4], GameData.activeEffects[categoryIndex][tabIndex][0], 1);
		//Assign
		for(int i = 0; i < GameData.activeEffects[categoryIndex][tabIndex].length; i++)
			GameData.activeEffects[categoryIndex][tabIndex][i] = GameData.enemyData[templateIndex][i];
		//Compact
		compactItems();
		
		GameData.recalcStats(categoryIndex);
	}
	
	/**
	 * Empties the slot and recalculates stats without putting the old content in the bag and
	 * without repacking.
	 */
	public static void clearSlotAt(int categoryIndex, int tabIndex)
	{
		for(int i = 0; i < GameData.activeEffects[categoryIndex][tabIndex].length; i ++)
			GameData.activeEffects[categoryIndex][tabIndex][i] = -1;
		
		GameData.recalcStats(categoryIndex);
	}
	
	
	
	/**
	 * Applies to every row of the category whose [4] equals itemIndex, not just the first. A count
	 * equal to quantity clears the row; any other count is lowered by quantity, so 5 less 2 leaves
	 * 3. compactItems then drops rows whose count is no longer above 0.
	 */
	public static void reduceItemCount(int itemIndex, int itemCategory, int quantity)
	{
		for(int i = 0; i < GameData.heroEffects[itemCategory].length; i++)
		{
			if(GameData.heroEffects[itemCategory][i][4] == itemIndex)
			{
				if(GameData.heroEffects[itemCategory][i][11] == quantity)
				{
					for(int i2 = 0; i2 < GameData.heroEffects[itemCategory][i].length; i2 ++)
						GameData.heroEffects[itemCategory][i][i2] = -1;
				}
				else
				{
					GameData.heroEffects[itemCategory][i][11] -= quantity;
				}
			}
		}
		compactItems();
	}
	
	/**
	 * 
	 * @param templateIndex
	 * @param tabIndex
	 * @param quantity
	 * @return index in the heroEffects
	 */
	
	public static int addItem(int templateIndex, int tabIndex, int quantity)
	{
		//Find item
		byte category = (byte)(templateIndex/100);
		// templateIndex splits into hundreds and remainder, so 305 gives category 3 and realIndex
		// 5; category is only checked for being negative. An empty slot's [4] of -1 gives
		// realIndex -1, and the call returns -1.
		byte realIndex = (byte)(templateIndex%100);

		if(realIndex<0 || category<0 || quantity <=0)
			return -1;
		
		// The loop runs over the row count of category 0 but reads category tabIndex. Because
		// compactItems keeps filled rows before empty ones, stopping at the first empty row
		// suffices: an earlier row with the same [4] gets the quantity added, otherwise the first
		// empty row gets a copy of enemyData[realIndex] with [11] set to quantity. Returns -1 when
		// no row matches and none is empty.
		for(int i = 0; i < GameData.heroEffects[0].length; i++)
		{
			if(GameData.heroEffects[tabIndex][i][4] == realIndex)
			{
				GameData.heroEffects[tabIndex][i][11] += quantity;
				//Return the index of item in bag
				return i;
			}
			if(GameData.heroEffects[tabIndex][i][0] == -1)
			{
				//Add new item
				for(int j = 0; j < GameData.enemyData[realIndex].length; j++)
					GameData.heroEffects[tabIndex][i][j] = GameData.enemyData[realIndex][j];
				GameData.heroEffects[tabIndex][i][11] = (short)quantity;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Records what drawMessage shows: categoryIndex picks glyph 1 + categoryIndex and itemIndex
	 * picks the enemyPatterns entry.
	 */
	private static void openMessage(int categoryIndex, int itemIndex)
	{
		messageVisible = true;
		messageHero = categoryIndex;
		messageNameIndex = itemIndex;
	}
	
	public static void drawMessage(Graphics g)
	{
		if(messageVisible)
		{
			// Box width grows 12 pixels per character of the text and is centered on x = 120: a
			// 5-character text gives w = 140 and x = 50.
			int w = 80 + GameData.enemyPatterns[messageNameIndex].length * 12;
			int x = 120 - w/2;
			UiPainter.drawBorderBox(g, x, 160, w, 30, 0);
			UiPainter.drawText(g, IconSheets.glyphTexts[1 + messageHero], x + 10, 170, 0xC2AE58, 1, 20);
			UiPainter.drawText(g, IconSheets.glyphTexts[134], x + 10 + 24, 170, 0xC2AE58, 3, 20);
			UiPainter.drawText(g, GameData.enemyPatterns[messageNameIndex], x + 10 + 24 + 36, 170, 0xC2AE58, 2, 20);
		}
	}
	
	public static void closeMessage()
	{
		// One consumeKey mask hides the message; messageVisible stays true until such a key
		// arrives.
		if(SmsPayCanvas.consumeKey(196640))
		{
			messageVisible = false;
		}
	}
}
