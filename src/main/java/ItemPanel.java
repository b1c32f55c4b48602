import javax.microedition.lcdui.Graphics;

public final class ItemPanel
{
	public static int columns = 5;
	public static int iconMap [] = new int [] {12, 13, 9, 10, 11, 17, 14, 15, 16, 19, 18, 20}; 
	//Equipment tab
	public static int tab = 0;
	public static int scrollRow = 0;
	public static int selectedIndex = 0;
	public static boolean messageVisible = false;
	public static int messageIndex;
	public static int messageNameIndex;
	
	public static void drawPanel(Graphics g, int tabIndex)
	{
		drawSlots(g, tabIndex, 9, 45);
		drawItemGrid(g, 9, 205);
	}
	
	private static void drawSlots(Graphics g, int tabIndex, int x, int y)
	{
		for(int i = 0; i < 6; i ++)
		{
			// Six slots laid out in 2 columns of 65 pixels and 3 rows of 32 pixels. Slot i sits at
			// column i%2 and row i/2.
			Painter.drawRegion(g, Game.slotSprite, 94, 23, 31, 31, 0, x + i%2*65, y+i/2*32);
			if(Inventory.equipped[tabIndex][i][0] != -1)
			Painter.drawRegion(g, Game.itemSprite, Inventory.equipped[tabIndex][i][2]*28, 0, 28, 29, 0, x + 2 + i%2*64, y+i/2*32+1);
		}
	}
	
	private static void drawItemGrid(Graphics g, int x, int y)
	{
		Painter.drawFrame(g, x, y, 222, 78, 13, 0x3399FF, 0, 0);
		
		//Draw grid
		for(int i = 0; i < 2; i ++)
			for(int j = 0; j < columns; j ++)
			{
				Painter.drawRegion(g, Game.slotSprite, 76, 24, 17, 17, 0, x+22+j*39, y+8+i*40);
				// The same 17x17 corner is drawn four times with different transform values to
				// build each cell's frame.
				Painter.drawRegion(g, Game.slotSprite, 76, 24, 17, 17, 24576, x+5+j*39, y+25+i*40);
				Painter.drawRegion(g, Game.slotSprite, 76, 24, 17, 17, 16384, x+22+j*39, y+25+i*40);
				Painter.drawRegion(g, Game.slotSprite, 76, 24, 17, 17, 8192, x+5+j*39, y+8+i*40);
			}
		//Draw icons
		
		if(tab == 0)
		{
			for(int i = 0; i < 2; i ++)
				for(int j = 0; j < columns; j ++)
				{
					// A scrollRow of 7 is drawn as 6, so the two visible rows never go past row 7.
					// For example, scrollRow 6 reads indices 30 to 39, the last of the 40 rows.
					Painter.drawRegion(g, Game.itemSprite, Inventory.visibleItems[Game.category][((scrollRow==7?6:scrollRow)+i)*columns + j][2]*28, 0, 28, 29, 0, x+8+j*39, y+11+i*39);
					Painter.drawNumber(g, Inventory.visibleItems[Game.category][((scrollRow==7?6:scrollRow)+i)*columns + j][11], x+8 + 22+j*39, y+11 + 19+i*39, 2, 0);
				}
		}
		else
		{
			for(int i = 0; i < 2; i ++)
				for(int j = 0; j < columns; j ++)
				{
					if(Inventory.allItems[tab][((scrollRow==7?6:scrollRow)+i)*columns + j][0] != -1)
					{
						Painter.drawRegion(g, Game.itemSprite, Inventory.allItems[tab][((scrollRow==7?6:scrollRow)+i)*columns + j][2]*28, 0, 28, 29, 0, x+8+j*39, y+11+i*39);
						Painter.drawNumber(g, Inventory.allItems[tab][((scrollRow==7?6:scrollRow)+i)*columns + j][11], x+8 + 22+j*39, y+11 + 19+i*39, 2, 0);
					}
				}
		}
		
		//Draw scroll bar
		Painter.drawScrollBar(g, x + 200, y + 5, 60, pageCount, scrollRow);
	}
	
	/**
	 * Maps an item grade to a text color. -1 and any grade not listed give black (0).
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
	
	public static int pageCount = 0;
	
	/**
	 * Draws an item's detail card. tabIndex 0 shows the equipped slot, tabIndex 2 shows an entry
	 * in Game.pageItems, and otherwise the selection in the current tab is shown.
	 */
	public static void drawItemCell(Graphics g, int x, int y, int w, int h, int color, int columnIndex, int rowIndex, int tabIndex)
	{
		if(tabIndex == 0)
		{
			if(Inventory.equipped[Game.category][tab][0] != -1)
			{
				Painter.drawBox(g, x, y, w, h, 0x28E1C8, color);
				
				Painter.prepareText(g);
				Painter.drawText(g, Inventory.itemNames[Inventory.equipped[Game.category][tab][4]], x + w/2, y + h/5, colorFor(Inventory.equipped[Game.category][tab][1]), -1, 3);
				Painter.drawText(g, Texts.icons[iconMap[Inventory.equipped[Game.category][tab][7]]], x+w/4, y + h/5*2, colorFor(Inventory.equipped[Game.category][tab][1]), -1, 3);
				Painter.drawNumber(g, Inventory.equipped[Game.category][tab][8], x+w/4*2 + 5, y + h/5*2, color, 3);
				Painter.drawText(g, Texts.icons[iconMap[Inventory.equipped[Game.category][tab][9]]], x+w/4, y + h/5*3, colorFor(Inventory.equipped[Game.category][tab][1]), -1, 3);
				Painter.drawNumber(g, Inventory.equipped[Game.category][tab][10], x+w/4*2 + 5, y + h/5*3, color, 3);
				Painter.drawText(g, Texts.icons[8], x+w/4, y + h/5*4, colorFor(Inventory.equipped[Game.category][tab][1]), -1, 3);
				Painter.drawNumber(g, Inventory.equipped[Game.category][tab][5], x+w/4*2 + 5, y + h/5*4, color, 3);
			}
		}
		else if(tabIndex == 2)
		{
			// The bound is checked against the length of itemNames, not the length of pageItems.
			if((rowIndex-1)*ItemPanel.columns + columnIndex < Inventory.itemNames.length)
			{
				// Cells right of x = 120 are shifted 120 pixels left, which keeps the card on
				// screen.
				Painter.drawBox(g, x>120?x-120:x, y, w, h, 0x28E1C8, color);
				Painter.prepareText(g);
				Painter.drawText(g, Inventory.itemNames[Game.pageItems[(rowIndex-1)*ItemPanel.columns + columnIndex][6]], (x>120?x-120:x) + w/2, y + h/6, colorFor(Game.pageItems[(rowIndex-1)*5+columnIndex][3]), -1, 3);
				Painter.drawText(g, Texts.icons[iconMap[Game.pageItems[(rowIndex-1)*ItemPanel.columns + columnIndex][9]]], (x>120?x-120:x) + w/4, y + h/6*2, colorFor(Game.pageItems[(rowIndex-1)*5+columnIndex][3]), -1, 3);
				Painter.drawNumber(g, Game.pageItems[(rowIndex-1)*ItemPanel.columns + columnIndex][10], (x>120?x+5-120:x) + w/4*2 + 5, y + h/6*2, color, 3);
				Painter.drawText(g, Texts.icons[iconMap[Game.pageItems[(rowIndex-1)*ItemPanel.columns + columnIndex][11]]], (x>120?x-120:x) + w/4, y + h/6*3, colorFor(Game.pageItems[(rowIndex-1)*5+columnIndex][3]), -1, 3);
				Painter.drawNumber(g, Game.pageItems[(rowIndex-1)*ItemPanel.columns + columnIndex][12], (x>120?x+5-120:x) + w/4*2 + 5, y + h/6*3, color, 3);
				Painter.drawText(g, Texts.icons[8], (x>120?x-120:x) + w/4, y + h/6*4, colorFor(Game.pageItems[(rowIndex-1)*5+columnIndex][3]), -1, 3);
				Painter.drawNumber(g, Game.pageItems[(rowIndex-1)*ItemPanel.columns + columnIndex][7], (x>120?x+5-120:x) + w/4*2 + 5, y + h/6*4, color, 3);
				Painter.drawText(g, Texts.icons[79], (x>120?x-120:x) + w/4, y + h/6*5, colorFor(Game.pageItems[(rowIndex-1)*5+columnIndex][3]), -1, 3);
				// When the selected config value is 101, the value at [5] is shown halved by a
				// right shift, for example 30 is shown as 15.
				Painter.drawNumber(g, Input.configValues[Input.configIndex]==101?Game.pageItems[(rowIndex-1)*ItemPanel.columns + columnIndex][5]>>1:Game.pageItems[(rowIndex-1)*ItemPanel.columns + columnIndex][5], (x>120?x+5-120:x) + w/4*2 + 5, y + h/6*5, color, 3);
			}
		}
		else if(tab == 0)
		{
			if(Inventory.visibleItems[Game.category][selectedIndex][0] != -1)
			{
				Painter.drawBox(g, x>120?x-120:x, y + 40*rowIndex, w, h, 0x28E1C8, color);
				Painter.prepareText(g);
				Painter.drawText(g, Inventory.itemNames[Inventory.visibleItems[Game.category][selectedIndex][4]], (x>120?x-120:x) + w/2, y + 40*rowIndex + h/5, colorFor(Inventory.visibleItems[Game.category][selectedIndex][1]), -1, 3);
				Painter.drawText(g, Texts.icons[iconMap[Inventory.visibleItems[Game.category][selectedIndex][7]]], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*2, colorFor(Inventory.visibleItems[Game.category][selectedIndex][1]), -1, 3);
				Painter.drawNumber(g, Inventory.visibleItems[Game.category][selectedIndex][8], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*2, color, 3);
				Painter.drawText(g, Texts.icons[iconMap[Inventory.visibleItems[Game.category][selectedIndex][9]]], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*3, colorFor(Inventory.visibleItems[Game.category][selectedIndex][1]), -1, 3);
				Painter.drawNumber(g, Inventory.visibleItems[Game.category][selectedIndex][10], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*3, color, 3);
				Painter.drawText(g, Texts.icons[8], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*4, colorFor(Inventory.visibleItems[Game.category][selectedIndex][1]), -1, 3);
				Painter.drawNumber(g, Inventory.visibleItems[Game.category][selectedIndex][5], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*4, color, 3);
			}
		}
		else
			if(Inventory.allItems[tab][selectedIndex][0] != -1)
			{
				Painter.drawBox(g, x>120?x-120:x, y + 40*rowIndex, w, h, 0x28E1C8, color);
				Painter.prepareText(g);
				Painter.drawText(g, Inventory.itemNames[Inventory.allItems[tab][selectedIndex][4]], (x>120?x-120:x) + w/2, y + 40*rowIndex + h/5, colorFor(Inventory.allItems[tab][selectedIndex][1]), -1, 3);
				Painter.drawText(g, Texts.icons[iconMap[Inventory.allItems[tab][selectedIndex][7]]], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*2, colorFor(Inventory.allItems[tab][selectedIndex][1]), -1, 3);
				Painter.drawNumber(g, Inventory.allItems[tab][selectedIndex][8], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*2, color, 3);
				Painter.drawText(g, Texts.icons[iconMap[Inventory.allItems[tab][selectedIndex][9]]], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*3, colorFor(Inventory.allItems[tab][selectedIndex][1]), -1, 3);
				Painter.drawNumber(g, Inventory.allItems[tab][selectedIndex][10], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*3, color, 3);
				Painter.drawText(g, Texts.icons[8], (x>120?x-120:x) + w/4, y + 40*rowIndex + h/5*4, colorFor(Inventory.allItems[tab][selectedIndex][1]), -1, 3);
				Painter.drawNumber(g, Inventory.allItems[tab][selectedIndex][5], (x>120?x+5-120:x) + w/4*2 + 5, y + 40*rowIndex + h/5*4, color, 3);
			}
	}
	
	public static void compactItems()
					{
		//Remove items with zero quantity
		if(Inventory.allItems[tab][selectedIndex][11] == 0)
		{
			for(int i = 0; i < Inventory.allItems[tab][selectedIndex].length; i++)
				Inventory.allItems[tab][selectedIndex][i] = -1;
		}
		
		//Compact table by row
		short [][][] temp = new short [6][40][12];
		// visibleItems is rebuilt from scratch on every call, so it always mirrors allItems[0]
		// filtered by Game.category. Only categories 0 and 1 get filled; any other category leaves
		// every row at -1.
		Inventory.visibleItems = new short [2][40][12];

		for(int i1 = 0; i1 < temp.length; i1++)
			for(int i2 = 0; i2 < temp[i1].length; i2++)
				for(int i3 = 0; i3 < temp[i1][i2].length; i3++)
					temp[i1][i2][i3] = -1;
		
		for(int i1 = 0; i1 < temp.length; i1++)
		{
			int counter = 0;
			for(int i2 = 0; i2 < temp[i1].length; i2++)
				if(Inventory.allItems[i1][i2][11] > 0)
				{
					// Rows keep their relative order and fill from index 0, so every live item
					// sits before the first -1 row. This row is referenced, not copied, so changes
					// through temp also change the old row.
					temp[i1][counter] = Inventory.allItems[i1][i2];
					counter++;
				}
		}

		Inventory.allItems = temp;
		
		for(int i1 = 0; i1 < Inventory.visibleItems.length; i1++)
			for(int i2 = 0; i2 < Inventory.visibleItems[i1].length; i2++)
				for(int i3 = 0; i3 < Inventory.visibleItems[i1][i2].length; i3++)
					Inventory.visibleItems[i1][i2][i3] = -1;
		
		if(Game.category == 0)
		{
			int counter = 0;
			for(int i2 = 0; i2 < Inventory.visibleItems[0].length; i2++)
				if(Inventory.allItems[0][i2][11] > 0 && Inventory.allItems[0][i2][4] >= 0 && Inventory.allItems[0][i2][4] <= 15)
				{
					Inventory.visibleItems[0][counter] = Inventory.allItems[0][i2];
					counter++;
				}
		}
		else if(Game.category == 1)
		{
			int counter = 0;
			for(int i2 = 0; i2 < Inventory.visibleItems[1].length; i2++)
				if(Inventory.allItems[0][i2][11] > 0 && Inventory.allItems[0][i2][4] >= 84)
				{
					Inventory.visibleItems[1][counter] = Inventory.allItems[0][i2];
					counter++;
				}
		}
	}
	
	/**
	 * Handles key input while choosing an equipment slot
	 */
	
	public static void handleInput(){
		if(Input.consumeKey(262144)){
			Game.setMode(1);
			tab = 0;
		}
		else if(Input.consumeKey(65568)){
			if(Inventory.equipped[Game.category][tab][0] == -1)
				Game.showSequence(new int [] {48}, 120);
			else
				Game.showSequence(new int [] {48, 117}, 120);
			// tab is the equipment slot index, laid out as 2 columns by 3 rows (0..5), for example
			// row 2, column 1 gives 5.
			tab = 2*Game.cursorRow + Game.cursorCol;
			compactItems();
		}
		else if(Input.consumeKey(16388)){
			if(Game.cursorRow == 0)
				Game.cursorRow = 2;
			else
				Game.cursorRow --;
			tab = 2*Game.cursorRow + Game.cursorCol;
			compactItems();
		}
		else if(Input.consumeKey(33024)){
			if(Game.cursorRow == 2)
				Game.cursorRow = 0;
			else
				Game.cursorRow ++;
			tab = 2*Game.cursorRow + Game.cursorCol;
			compactItems();
		}
		else if(Input.consumeKey(4112)){
			if(Game.cursorCol == 0)
				Game.cursorCol = 1;
			else
				Game.cursorCol = 0;
			tab = 2*Game.cursorRow + Game.cursorCol;
			compactItems();
		}
		else if(Input.consumeKey(8256)){
			if(Game.cursorCol == 0)
				Game.cursorCol = 1;
			else
				Game.cursorCol = 0;
			tab = 2*Game.cursorRow + Game.cursorCol;
			compactItems();
		}
		// When any key flag is still set, the slot index and the lists are recomputed again.
		if(Input.keyFlags!=0)
		{
			tab = 2*Game.cursorRow + Game.cursorCol;
			compactItems();
		}
	}
	
	public static void beginAction(int action)
	{
		// Saves the cursor before it is reset, so that restoreState and equipItem can bring it
		// back.
		Game.menuState = (byte)action;
		Game.stateTimer = 0;
		Game.inputMode = 2;
		Game.savedCol = Game.cursorCol;
		Game.savedRow = Game.cursorRow;
		Game.cursorRow = 0;
		Game.cursorCol = 0;
	}
	
	private static void restoreState()
	{
		Game.menuState = 8;
		Game.cursorRow = Game.savedRow;
		Game.cursorCol = Game.savedCol;
		Game.stateTimer = 0;
	}
	
	public static void handleNavigation()
	{
		if(Input.consumeKey(262144)){
			restoreState();
			scrollRow = 0;
			return;
		}
		if(Input.consumeKey(65568)){
			if(tab == 0)
			{
				if(Inventory.visibleItems[Game.category][selectedIndex][11] > 0)
				{
					// Equipping needs the item's level at [5] to be at or below the current
					// category level. Otherwise a red message is shown.
					if(Inventory.visibleItems[Game.category][selectedIndex][5] <= Inventory.getLevel(Game.category))
					{
						equipItem(Game.category);
						scrollRow = 0;
						openMessage(Game.category, Inventory.equipped[Game.category][tab][4]);
					}
					else 
						Painter.showMessage("Cấp bậc chưa đủ", 0xFF0000);
				}
			}
			else 
			{
				if(Inventory.allItems[tab][selectedIndex][11] > 0)
				{
					if(Inventory.allItems[tab][selectedIndex][5] <= Inventory.getLevel(Game.category))
					{
						equipItem(Game.category);
						scrollRow = 0;
						openMessage(Game.category, Inventory.equipped[Game.category][tab][4]);
					}
					else 
						Painter.showMessage("Cấp bậc chưa đủ", 0xFF0000);
				}
			}
				
		}
		else
		{
			if(Input.consumeKey(16388)){
				if(Game.cursorRow == 0)
				{
					if(scrollRow > 0)
					{
						scrollRow --;
						Game.cursorRow = 0;
					}
				}
				else
				{
					// Above row 0 the view and the cursor move up together, so the selection stays
					// on the same on-screen row.
					scrollRow --;
					Game.cursorRow --;
				}
			}
			else if(Input.consumeKey(33024)){
				if(Game.cursorRow == 1)
				{
					if(scrollRow < pageCount - 1)
					{
						scrollRow ++;
						Game.cursorRow = 0;
					}
				}
				else
				{
					scrollRow ++;
					// On reaching the last page the cursor moves down instead of the view, so the
					// bottom row can be selected.
					if(scrollRow == pageCount - 1)
						Game.cursorRow ++;
				}
			}
			else if(Input.consumeKey(4112)){
				if(Game.cursorCol == 0)
					Game.cursorCol = columns-1;
				else
					Game.cursorCol --;
			}
			else if(Input.consumeKey(8256)){
				if(Game.cursorCol == columns - 1)
					Game.cursorCol = 0;
				else
					Game.cursorCol ++;
			}
			
			// Maps the cursor to a flat row index. For example, scrollRow 3 with column 2 gives
			// 3*5+2 = 17.
			selectedIndex = columns*scrollRow + Game.cursorCol;
		}
	}
	
	private static void equipItem(int tabIndex)
	{
		Game.menuState = 8;
		Game.cursorRow = Game.savedRow;
		Game.cursorCol = Game.savedCol;
		
		
		//Add equipment to bag (De-equiped item)
		addItem(Inventory.equipped[tabIndex][tab][4], Inventory.equipped[tabIndex][tab][0], 1);
		
		//Assign selected item into the panel
		for(int i1 = 0; i1 < Inventory.equipped[tabIndex][tab].length; i1++)
			if(tab == 0)
				Inventory.equipped[tabIndex][tab][i1] = Inventory.visibleItems[Game.category][selectedIndex][i1];
			else
				Inventory.equipped[tabIndex][tab][i1] = Inventory.allItems[tab][selectedIndex][i1];
		//Decrease the quantity of the selected item
		
		
		if(tab == 0)
		{
			for(int i1 = 0; i1 < Inventory.allItems[tab].length; i1 ++)
			{
				// On tab 0 the selection is an index into visibleItems, not allItems. So every
				// tab-0 row with the same template index at [4] has its quantity decreased.
				if(Inventory.visibleItems[Game.category][selectedIndex][4] == Inventory.allItems[tab][i1][4])
				{
					Inventory.allItems[tab][i1][11] --;
				}
			}
		}
		else 
			Inventory.allItems[tab][selectedIndex][11] --;
		
		//Compact table by row
		compactItems();
		
		// The category's equipment is saved only after the slot and the bag are both updated.
		Inventory.saveEquipment(Game.category);
	}
	
	public static void clearSlot()
	{
		Game.menuState = 8;
		//Add the clearItem into bag
		addItem(Inventory.equipped[Game.category][tab][4], Inventory.equipped[Game.category][tab][0], 1);
		
		for(int i = 0; i < Inventory.equipped[Game.category][tab].length; i ++)
			Inventory.equipped[Game.category][tab][i] = -1;
		//Compact table by row
		compactItems();
		
		Inventory.saveEquipment(Game.category);
	}
	
	
	public static void setSlotFromTemplate(int categoryIndex, int tabIndex, int templateIndex)
	{
		//Add the clearItem into bag
		addItem(Inventory.equipped[categoryIndex][tabIndex][4], Inventory.equipped[categoryIndex][tabIndex][0], 1);
		//Assign
		for(int i = 0; i < Inventory.equipped[categoryIndex][tabIndex].length; i++)
			Inventory.equipped[categoryIndex][tabIndex][i] = Inventory.itemTemplates[templateIndex][i];
		//Compact
		compactItems();
		
		Inventory.saveEquipment(categoryIndex);
	}
	
	public static void clearSlotAt(int categoryIndex, int tabIndex)
	{
		for(int i = 0; i < Inventory.equipped[categoryIndex][tabIndex].length; i ++)
			Inventory.equipped[categoryIndex][tabIndex][i] = -1;
		
		Inventory.saveEquipment(categoryIndex);
	}
	
	
	
	public static void reduceItemCount(int itemIndex, int itemCategory, int quantity)
	{
		for(int i = 0; i < Inventory.allItems[itemCategory].length; i++)
		{
			if(Inventory.allItems[itemCategory][i][4] == itemIndex)
			{
				// A row whose quantity equals the amount removed is cleared to -1. Otherwise the
				// amount is subtracted, and every row with this template index is reduced.
				if(Inventory.allItems[itemCategory][i][11] == quantity)
				{
					for(int i2 = 0; i2 < Inventory.allItems[itemCategory][i].length; i2 ++)
						Inventory.allItems[itemCategory][i][i2] = -1;
				}
				else
				{
					Inventory.allItems[itemCategory][i][11] -= quantity;
				}
			}
		}
		// Closes the gaps left by cleared rows.
		compactItems();
	}
	
	/**
	 * 
	 * @param templateIndex
	 * @param tabIndex
	 * @param quantity
	 * @return index in the allItems
	 */
	
	public static int addItem(int templateIndex, int tabIndex, int quantity)
	{
		//Find item
		byte category = (byte)(templateIndex/100);
		byte realIndex = (byte)(templateIndex%100);

		// Negative indices, such as the -1 from an empty slot, and quantities of zero or less add
		// nothing and return -1.
		if(realIndex<0 || category<0 || quantity <=0)
			return -1;
		
		for(int i = 0; i < Inventory.allItems[0].length; i++)
		{
			// An existing row with the same real index is stacked onto. Because compactItems keeps
			// live rows first, the first -1 row found marks the end of the items.
			if(Inventory.allItems[tabIndex][i][4] == realIndex)
			{
				Inventory.allItems[tabIndex][i][11] += quantity;
				//Return the index of item in bag
				return i;
			}
			if(Inventory.allItems[tabIndex][i][0] == -1)
			{
				//Add new item
				for(int j = 0; j < Inventory.itemTemplates[realIndex].length; j++)
					Inventory.allItems[tabIndex][i][j] = Inventory.itemTemplates[realIndex][j];
				// The quantity at [11] overwrites whatever the template held there.
				Inventory.allItems[tabIndex][i][11] = (short)quantity;
				return i;
			}
		}
		// Returns -1 when the tab has no free row and no matching item.
		return -1;
	}
	
	private static void openMessage(int categoryIndex, int itemIndex)
	{
		messageVisible = true;
		messageIndex = categoryIndex;
		messageNameIndex = itemIndex;
	}
	
	public static void drawMessage(Graphics g)
	{
		if(messageVisible)
		{
			// The popup width grows with the name's array length, 12 pixels per element on an
			// 80-pixel base. It is centred on x = 120. For example, a 5-element name gives w = 140
			// and x = 50.
			int w = 80 + Inventory.itemNames[messageNameIndex].length * 12;
			int x = 120 - w/2;
			Painter.drawPopupBox(g, x, 160, w, 30, 0);
			Painter.drawText(g, Texts.icons[1 + messageIndex], x + 10, 170, 0xC2AE58, 1, 20);
			Painter.drawText(g, Texts.icons[134], x + 10 + 24, 170, 0xC2AE58, 3, 20);
			Painter.drawText(g, Inventory.itemNames[messageNameIndex], x + 10 + 24 + 36, 170, 0xC2AE58, 2, 20);
		}
	}
	
	public static void closeMessage()
	{
		// The message closes only on this key mask. Other keys leave it showing.
		if(Input.consumeKey(196640))
		{
			messageVisible = false;
		}
	}
}
