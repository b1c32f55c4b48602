/*
 * Draws the game's 240x320 interface: sprite passes with HUD, fade, weather and floating layers on
 * top, framed boxes and borders, numbers cut from digit strips, 16x12 bitmap glyph text, modal
 * messages, and a burst-and-home particle effect. Most helpers end by resetting the clip to the
 * full screen, because drawImageRegion shows only part of an image by clipping to the destination
 * rectangle and drawing the whole image offset, which leaves the clip narrowed. The shared uiImage
 * sheet is loaded on first use by the methods that need it. Callers open messages with showMessage
 * or showMessagePair, then call drawMessage or drawNotice once per frame until a key press closes
 * them.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiPainter {
	/**
	 * Shared interface sheet loaded from "/u/ui"; each method that reads it loads it first when it
	 * is still null.
	 */
	public static Image uiImage = null;
	
	/**
	 * Screen fade mode 2 is drawn only while this is set, and fade3Active does the same for mode
	 * 3. Mode 1 is drawn regardless.
	 */
	public static boolean fade2Active = false;
	public static boolean fade3Active = false;
	/**
	 * Weather state 2 is painted only while this is set, and weather3Active does the same for
	 * state 3. State 1 is painted regardless.
	 */
	public static boolean weather2Active = false;
	public static boolean weather3Active = false;
	
	/**
	 * Four rows of four colors. Border style 4 reads row 1 from index 3 down to 0 to paint its
	 * rings from the outside in.
	 */
	public static int[][] colorTable = new int[][] {
			{5622761, 10018801, 11858175, 38588}, 
			{16777215, 15975918, 15310064, 13526527},
			{16777215, 12516349, 5763317, 167828},
			{16777215, 16776090, 15722309, 12301057}};
	
	// per digit set: cell width, cell height, advance
	public static final byte[][] glyphMetrics = new byte[][] {
			{ 40, 22, 0 },
			{ 7, 10, 7 },
			{ 7, 10, 7 },
			{ 15, 23, 15 },
			{ 15, 23, 15 },
			{ 15, 23, 15 } };

	/**
	 * Message state written by showMessage or showMessageValue and read by drawMessage each frame.
	 */
	public static boolean messageVisible = false;
	private static String messageText = "";
	private static int messageColor = 0;
	/**
	 * Shown only under the fixed message text that drawMessage checks for.
	 */
	private static int messageValue = 0;
	/**
	 * Counts opening-animation frames from 0 to 4. The full box and text appear only once it
	 * reaches 4.
	 */
	private static int messageTimer = 0;
	/**
	 * Picks one of the three opening animations: vertical growth, horizontal growth, or both.
	 */
	private static int messageStyle = 0;

	/**
	 * Notice state written by showMessagePair and read by drawNotice. It mirrors the message
	 * fields but holds two lines of text.
	 */
	public static boolean noticeVisible = false;
	private static String noticeTitle = "";
	private static String noticeBody = "";
	private static int noticeTitleColor = 0;
	private static int noticeBodyColor = 0;
	private static int noticeTimer = 0;
	private static int noticeStyle = 0;

	// per-row gradient colors for glyph strings
	private static int[][] bandColors = new int[][] {
			{16765701, 16760837, 16754181, 16746757, 16746757, 16414734,
					15952674, 15424827, 14766167, 14042228, 13449358, 12988068 },
			{393165, 393172, 393182, 392680, 1306093, 2874352, 4834803,
					6991094, 9147128, 11238138, 13002492, 13002492 },
			{16181768, 15264534, 14085161, 12512320, 10808665, 9105269,
					7270801, 5436076, 3797958, 2290908, 1045744, 1045744 },
			{16577283, 16576007, 16574222, 16637719, 16635423, 16632872,
					16695602, 16693307, 16690756, 16688716, 16752466, 16752466 },
			{14223625, 13502734, 12651029, 11537181, 10292262, 9047345,
					7736635, 6360645, 5181263, 4067415, 3149918, 3149918 },
			{14283264, 14411271, 14540815, 14799898, 15058726, 15251506,
					15510079, 15833931, 16027223, 16220769, 16414826,
					16414826 } };

	/**
	 * combatCounter rises once for each active effect slot on each frame. lastCombatCount holds
	 * its value at the last HUD animation restart, which spaces those restarts apart.
	 */
	private static int combatCounter = 0;
	private static int lastCombatCount = 0;
	private static int spawnIndex = 0;
	/**
	 * Number of particle bursts that can exist at once. The parallel arrays below are sized from
	 * it, and spawnIndex wraps back to 0 when it reaches this value.
	 */
	private static int effectCapacity = 10;
	/**
	 * 0 means the slot is free. Otherwise it holds 1 plus the number of particles in the slot that
	 * have finished.
	 */
	private static int[] effectActive = new int[effectCapacity];
	private static int[] effectSizes = new int[effectCapacity];
	/**
	 * For each slot, one int[8] per particle: screen x and y, x and y speed, phase (0 burst, 1
	 * homing, -1 done), x and y signs of ±1, and a pause counter.
	 */
	private static int[][][] effectData = new int[effectCapacity][][];
	private static int[][] effectColorPhase = new int[effectCapacity][];

	/**
	 * 0 turns the floating sprites off, 1 draws them always, and 2 draws them only while
	 * floatingReady is set.
	 */
	public static int floatingMode = 0;
	public static boolean floatingReady = false;
	/**
	 * Per-sprite state for the floating layer, indexed like IconSheets.effectSprites, so that
	 * array must not hold more than 30 sprites.
	 */
	public static int[] floatX = new int[30];
	public static int[] floatY = new int[30];
	public static int[] floatSpeed = new int[30];
	public static boolean[] floatDirection = new boolean[30];

	/**
	 * Draws one world frame in a fixed order: sprites, HUD, fade, weather, then the floating
	 * sprites. Each later layer covers the earlier ones.
	 */
	public static void renderScene(Graphics g) {
		// While a highlight is queued, queued sprites are skipped in the normal pass and drawn
		// afterwards so they sit on top. Only frontSlots[0] is drawn again.
		if (SmsPayCanvas.inFlight) {
			for (int i = 0; i < IconSheets.spriteCount; i++) {
				if (!isQueued(IconSheets.spriteIndex[i])) {
					IconSheets.sprites[IconSheets.spriteIndex[i]].draw(g);
				}
			}
			for (int i = 0; i <= 0; i++) {
				IconSheets.sprites[GameData.frontSlots[i]].draw(g);
			}
		} else {
			// Sprite 1 is hidden in scene state 0 when frontCount is 1, and in script scene mode
			// 1. The hidden flag stays set after this frame.
			if (SmsPayCanvas.sceneState == 0 && GameData.frontCount == 1) {
				IconSheets.sprites[1].setVisible(false);
			}
			if (ScriptRunner.sceneMode == 1) {
				IconSheets.sprites[1].setVisible(false);
			}
			for (int i = 0; i < IconSheets.spriteCount; i++) {
				IconSheets.sprites[IconSheets.spriteIndex[i]].draw(g);
			}
		}

		// Places the HUD sprite 15,30 from the camera origin on each frame, so it follows the
		// camera and keeps one spot on screen.
		IconSheets.hudSprite.setPosX(TileMap.getCameraX() + 15);
		IconSheets.hudSprite.setPosY(TileMap.getCameraY() + 30);
		IconSheets.hudSprite.draw(g);
		// Fade modes 2 and 3 need their matching flag; mode 1 needs none. Weather and the floating
		// layer below use the same gating.
		if ((SmsPayCanvas.screenFadeMode == 1) || ((SmsPayCanvas.screenFadeMode == 2) && fade2Active)
				|| ((SmsPayCanvas.screenFadeMode == 3) && fade3Active)) {
			drawFadeEffect(g, SmsPayCanvas.screenFadeColor, SmsPayCanvas.screenFadeLevel, SmsPayCanvas.screenFadeType);
		}
		if ((WeatherEffect.state == 1) || ((WeatherEffect.state == 2) && weather2Active)
				|| ((WeatherEffect.state == 3) && weather3Active)) {
			WeatherEffect.paint(g);
		}
		if ((floatingMode == 1)
				|| ((floatingMode == 2) && floatingReady)) {
			updateFloating(g);
		}
	}

	/**
	 * Same layer order as renderScene, but hidden sprites are skipped and the bubble and script
	 * effects are drawn before the HUD.
	 */
	public static void renderOverlay(Graphics g) {
		for (int i = 0; i < IconSheets.spriteCount; i++) {
			if (!IconSheets.sprites[IconSheets.spriteIndex[i]].hidden) {
				IconSheets.sprites[IconSheets.spriteIndex[i]].draw(g);
			}
		}
		// Sprites whose cue id is -123, -121, -119 or in -115..-110 are drawn a second time, so
		// they sit above every sprite from the first pass.
		for (int i = 0; i < IconSheets.spriteCount; i++) {
			if ((IconSheets.sprites[IconSheets.spriteIndex[i]].getCueId() >= -115)
					&& (IconSheets.sprites[IconSheets.spriteIndex[i]].getCueId() <= -110)) {
				IconSheets.sprites[IconSheets.spriteIndex[i]].draw(g);
			}
			if (IconSheets.sprites[IconSheets.spriteIndex[i]].getCueId() == -119) {
				IconSheets.sprites[IconSheets.spriteIndex[i]].draw(g);
			}
			if (IconSheets.sprites[IconSheets.spriteIndex[i]].getCueId() == -121) {
				IconSheets.sprites[IconSheets.spriteIndex[i]].draw(g);
			}
			if (IconSheets.sprites[IconSheets.spriteIndex[i]].getCueId() == -123) {
				IconSheets.sprites[IconSheets.spriteIndex[i]].draw(g);
			}
		}
		// The bubble and each script effect are drawn after every sprite, so they appear over the
		// sprites.
		IconSheets.bubbleSprite.draw(g);
		for (int i = 0; i < IconSheets.scriptEffects.length; i++) {
			IconSheets.scriptEffects[i].draw(g);
		}
		IconSheets.hudSprite.setPosX(TileMap.getCameraX() + 15);
		IconSheets.hudSprite.setPosY(TileMap.getCameraY() + 30);
		IconSheets.hudSprite.draw(g);
		if ((SmsPayCanvas.screenFadeMode == 1) || ((SmsPayCanvas.screenFadeMode == 2) && fade2Active)
				|| ((SmsPayCanvas.screenFadeMode == 3) && fade3Active)) {
			drawFadeEffect(g, SmsPayCanvas.screenFadeColor, SmsPayCanvas.screenFadeLevel, SmsPayCanvas.screenFadeType);
		}
		if ((WeatherEffect.state == 1) || ((WeatherEffect.state == 2) && weather2Active)
				|| ((WeatherEffect.state == 3) && weather3Active)) {
			WeatherEffect.paint(g);
		}
		if ((floatingMode == 1)
				|| ((floatingMode == 2) && floatingReady)) {
			updateFloating(g);
		}
	}

	/**
	 * The search runs up to frontCount inclusive, so frontCount is the last valid index and not a
	 * count.
	 */
	private static boolean isQueued(int id) {
		for (int j = 0; j <= GameData.frontCount; j++) {
			if (GameData.frontSlots[j] == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws one row of the life-bar sheet, then paints over the empty part from x+fill to x+total.
	 * fill and total are pixel lengths.
	 */
	public static void drawHpBar(Graphics g, int x, int y, int index, int fill,
			int total) {
		// A fill of 0 or less becomes 1. Example: fill -3 with total 100 paints the empty color
		// over 99 pixels from x+1. If fill is greater than total, the width is negative and
		// fillRect draws nothing.
		if (fill <= 0) {
			fill = 1;
		}
		setFullClip(g);
		// Row index of the sheet begins at index*15 and is 120x10. It is drawn 10 pixels left of
		// x, so the bar graphic starts before the fill area.
		drawImageRegion(g, GameState.lifeBar, 0, index * 15, 120, 10, 0, x - 10, y);
		fillColoredRect(g, x + fill, y + 5, total - fill, 4,
				GameText.emptyBarColors[index]);
	}

	/**
	 * Draws fillFrameRect type 9 with fixed border and fill colors.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		fillFrameRect(g, x, y, w, h, 9, 6681077, 2427161, 0);
	}

	/**
	 * Argument order is x, y, h, color, w, pad. The first notched rect is pad+2 wide in black; the
	 * second, and the fill inside it, use color and w, so they cover all of the black except what
	 * lies beyond them.
	 */
	public static void drawPanel(Graphics g, int x, int y, int h, int color,
			int w, int pad) {
		setFullClip(g);
		drawRoundRect(g, x, y, pad + 2, h, 0);
		drawRoundRect(g, x + 1, y + 1, w, h - 2, color);
		g.setColor(color);
		g.fillRect(x + 1, y + 2, w, h - 4);
	}

	/**
	 * Draws the label glyphs, then an experience bar 100 pixels long: the percentage of the
	 * level's requirement is passed as the fill and 100 as the total.
	 */
	public static void drawExpBar(Graphics g, int x, int y, int heroIndex) {
		drawText(g, IconSheets.glyphTexts[11], x, y, 12758616, -1, 20);
		if (heroIndex < 0) {
			heroIndex = 0;
		}
		int current = GameData.getExp(heroIndex);
		int max = GameData.expForLevel(GameData.getLevel(heroIndex));
		setFullClip(g);
		int pct;
		// Example: 30 exp of a 120 requirement gives 30*100/120 = 25, so 25 pixels are filled. A
		// negative result becomes 1.
		if ((pct = current * 100 / max) < 0) {
			pct = 1;
		}
		drawHpBar(g, x, y + 10, 2, pct, 100);
		// Offset 70 in the 7-pixel-wide strip of digit set 2 is the cell after the ten digits. It
		// is drawn between the two numbers.
		drawImageRegion(g, IconSheets.menuImages[2], 70, 0, 7, 10, 0, x + 18 + 48, y + 1);
		// Anchor 24 (TOP|RIGHT) ends the current value at x+66. The requirement starts at x+71
		// with anchor 20 (TOP|LEFT).
		drawNumber(g, current, x + 18 + 48, y + 1, 2, 24);
		drawNumber(g, max, x + 18 + 48 + 5, y + 1, 2, 20);
	}

	/**
	 * Draws a framed key area in the left and/or right bottom corner, each with its glyph label.
	 */
	public static void drawButtons(Graphics g, boolean left, boolean right) {
		setFullClip(g);
		if (UiPainter.uiImage == null) {
			UiPainter.uiImage = IconSheets.loadImage("/u/ui");
		}
		if (left) {
			// fillFrameRect type 0 reads only x, y and w here, and draws two mirrored 15x20 caps
			// from the sheet.
			fillFrameRect(g, 1, 298, 30, 20, 0, 2679240, 276549, 0);
		}
		if (right) {
			fillFrameRect(g, 207, 298, 30, 20, 0, 2679240, 276549, 0);
		}
		if (left) {
			// The left label uses anchor 20 (TOP|LEFT) from x=6. The right label uses 24
			// (TOP|RIGHT) ending at x=235.
			drawText(g, IconSheets.glyphTexts[25], 6, 303, 12758616, -1, 20);
		}
		if (right) {
			drawText(g, IconSheets.glyphTexts[26], 235, 303, 12758616, -1, 24);
		}
	}

	/**
	 * Draws the same 6x9 arrow twice: mirrored horizontally (0x2000) at x+offset, and unmirrored
	 * at x+w-offset.
	 */
	public static void drawArrows(Graphics g, int x, int y, int w, int offset) {
		if (UiPainter.uiImage == null) {
			UiPainter.uiImage = IconSheets.loadImage("/u/ui");
		}
		drawImageRegion(g, UiPainter.uiImage, 139, 73, 6, 9, 8192, x + offset, y);
		drawImageRegion(g, UiPainter.uiImage, 139, 73, 6, 9, 0, x - offset + w, y);
	}

	public static void drawBorderBox(Graphics g, int x, int y, int w, int h,
			int style) {
		drawBorderStyle(g, x, y, w, h, style);
	}

	/**
	 * Paints one of the listed border styles. Most stack notched rectangles from the outside in:
	 * each later, smaller fill covers the inside of the one before, leaving a one-pixel ring of
	 * each outer color and the last color as the interior. An unlisted style only resets the clip.
	 */
	public static void drawBorderStyle(Graphics g, int x, int y, int w, int h,
			int style) {
		setFullClip(g);
		switch (style) {
		// Style 0 paints dark, light, dark. Example: a 100x40 box shows a one-pixel dark ring and
		// a one-pixel light ring, and the interior at x+2..x+97 is dark.
		case 0:
			int colorA = 1115399;
			int colorB = 6455494;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 1:
			colorA = 9865324;
			colorB = 6178329;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 2:
			colorA = 10325552;
			colorB = 68633;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			break;
		// A single fill, so the whole notched rectangle is one color.
		case 3:
			drawRoundRect(g, x, y, w, h, 6178329);
			break;
		case 4:
			colorA = colorTable[1][3];
			colorB = colorTable[1][2];
			int colorC = colorTable[1][1];
			int colorD = colorTable[1][0];
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorC);
			drawRoundRect(g, x + 3, y + 3, w - 6, h - 6, colorD);
			break;
		case 5:
			drawRoundRect(g, x, y, w, h, 1860974);
			break;
		case 6:
			colorA = 10325552;
			colorB = 68633;
			drawRoundRect(g, x, y, w, h, colorB);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorA);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorB);
			break;
		// The lighter fill is moved 2 pixels right and down, then the box at x,y is painted over
		// it. Only a two-pixel edge on the right and bottom stays visible.
		case 7:
			drawRoundRect(g, x + 2, y + 2, w, h, 16187347);
			drawRoundRect(g, x, y, w, h, 10930551);
			break;
		case 8:
			drawRoundRect(g, x, y, w, h, 68633);
			break;
		case 9:
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, 6178329);
			break;
		case 10:
			drawRoundRect(g, x, y, w, h, 16777215);
			break;
		case 11:
			drawRoundRect(g, x, y, w, h, 0);
			break;
		case 12:
			colorA = 14530155;
			colorB = 11435322;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 13:
			colorA = 14530155;
			colorB = 11435322;
			drawRoundRect(g, x, y, w, h, colorB);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorA);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorB);
			break;
		case 14:
			colorA = 7609141;
			colorB = 6681077;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 15:
			colorA = 8592132;
			colorB = 13217831;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 16:
			colorA = 7609141;
			colorB = 6681077;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 17:
			drawRoundRect(g, x, y, w, h, 16765907);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, 0);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, 0);
			break;
		case 18:
			drawRoundRect(g, x, y, w, h, 16765907);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, 0);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, 0);
			break;
		case 19:
			colorA = 16765907;
			colorB = 16711680;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorB);
			break;
		case 20:
			drawRoundRect(g, x, y, w, h, 16765907);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, 255);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, 255);
			break;
		// Styles 21, 25 and 26 fill a plain rectangle, then draw a one-pixel outline that reaches
		// x+w and y+h, one pixel beyond the fill.
		case 21:
			colorA = 3155787;
			colorB = 6070235;
			fillColoredRect(g, x, y, w, h, colorA);
			g.setColor(colorB);
			g.drawRect(x, y, w, h);
			break;
		case 22:
			colorA = 1638929;
			colorB = 6070235;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 23:
			colorA = 3155787;
			colorB = 6070235;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 24:
			colorA = 3155787;
			colorB = 6070235;
			drawRoundRect(g, x, y, w, h, colorA);
			drawRoundRect(g, x + 1, y + 1, w - 2, h - 2, colorB);
			drawRoundRect(g, x + 2, y + 2, w - 4, h - 4, colorA);
			break;
		case 25:
			colorA = 4558809;
			colorB = 6070235;
			fillColoredRect(g, x, y, w, h, colorA);
			g.setColor(colorB);
			g.drawRect(x, y, w, h);
			break;
		case 26:
			colorA = 3687017;
			colorB = 6070235;
			fillColoredRect(g, x, y, w, h, colorA);
			g.setColor(colorB);
			g.drawRect(x, y, w, h);
		}
	}

	// rectangle with cut corners
	private static void drawRoundRect(Graphics g, int x, int y, int w, int h,
			int color) {
		// Three overlapping fills give a rectangle with two-step cut corners. For a 10x10 box,
		// rows 2..7 span columns 0..9, rows 1..8 span columns 1..8, and rows 0..9 span columns
		// 2..7.
		g.setColor(color);
		g.fillRect(x, y + 2, w, h - 4);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.fillRect(x + 2, y, w - 4, h);
	}

	/**
	 * Fills the whole 240x320 screen with one color.
	 */
	public static void drawFullScreenFill(Graphics g, int color, int unused) {
		fillColoredRect(g, 0, 0, 240, 320, color);
	}

	/**
	 * Resets the clip first, so the fill is not cut off by a clip left behind by drawImageRegion.
	 */
	private static void fillColoredRect(Graphics g, int x, int y, int w, int h,
			int color) {
		setFullClip(g);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Draws one of five framed box styles. The fill is w+1 wide to match outlines that reach x+w.
	 */
	public static void drawFramedBox(Graphics g, int x, int y, int w, int h,
			int color, int style) {
		if (UiPainter.uiImage == null) {
			UiPainter.uiImage = IconSheets.loadImage("/u/ui");
		}
		switch (style) {
		// Style 0: fill, light top and side lines, a dark bottom line, dark inner strips on all
		// four sides, four rows of highlight narrowing from w-6 to w-8, and mirrored bottom corner
		// pieces.
		case 0:
			fillColoredRect(g, x, y, w + 1, h, color);
			setFullClip(g);
			g.setColor(11896655);
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y, x, y + h - 10);
			g.drawLine(x + w, y, x + w, y + h - 10);
			g.setColor(6898452);
			g.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
			fillColoredRect(g, x + 1, y + 1, w - 1, 3, 271661);
			fillColoredRect(g, x + 1, y + 4, 4, h - 6, 271661);
			fillColoredRect(g, x + w - 4, y + 4, 4, h - 6, 271661);
			fillColoredRect(g, x + 4, y + h - 5, w - 4, 3, 271661);
			fillColoredRect(g, x + 4, y + 4, w - 6, 1, 5543115);
			fillColoredRect(g, x + 4, y + 5, w - 6, 1, 5543115);
			fillColoredRect(g, x + 4, y + 6, w - 7, 1, 5543115);
			fillColoredRect(g, x + 4, y + 7, w - 8, 1, 5543115);
			// The 12x9 corner piece at (27,34) is drawn plain at the bottom left and mirrored with
			// 0x2000 at the bottom right.
			drawImageRegion(g, UiPainter.uiImage, 27, 34, 12, 9, 0, x - 1, y + h - 10);
			drawImageRegion(g, UiPainter.uiImage, 27, 34, 12, 9, 8192, x + w - 10, y + h
					- 10);

			break;
		// Style 1 ignores color. It fills black and draws three nested outlines, each inset by one
		// pixel.
		case 1:
			fillColoredRect(g, x, y, w + 1, h, 0);
			setFullClip(g);
			g.setColor(5832959);
			g.drawRect(x, y, w, h);
			g.setColor(14211288);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
			g.setColor(4473924);
			g.drawRect(x + 2, y + 2, w - 4, h - 4);
			break;
		// Style 2 adds light divider lines at fixed offsets y+8 and y+30, and side lines starting
		// at y+39. It assumes the box is tall enough for those offsets.
		case 2:
			fillColoredRect(g, x, y, w + 1, h, color);
			setFullClip(g);
			g.setColor(5832959);
			g.drawRect(x, y, w, h);
			fillColoredRect(g, x + 1, y + 1, w - 1, 3, 271661);
			fillColoredRect(g, x + 1, y + 4, 4, h - 6, 271661);
			fillColoredRect(g, x + w - 4, y + 4, 4, h - 6, 271661);
			fillColoredRect(g, x + 4, y + h - 5, w - 4, 3, 271661);
			fillColoredRect(g, x + 4, y + 4, w - 6, 1, 5543115);
			fillColoredRect(g, x + 4, y + 5, w - 6, 1, 5543115);
			fillColoredRect(g, x + 4, y + 6, w - 7, 1, 5543115);
			fillColoredRect(g, x + 4, y + 7, w - 8, 1, 5543115);
			setFullClip(g);
			g.setColor(11896655);
			g.drawLine(x + 4, y + 8, x + w - 7, y + 8);
			g.drawLine(x + 5, y + 39, x + 5, y + h - 10);
			g.drawLine(x + w - 5, y + 39, x + w - 5, y + h - 10);
			g.drawLine(x + 10, y + 30, x + w - 10, y + 30);
			break;
		// Style 3 draws corner pieces at the top, from (27,23), and at the bottom, from (27,34).
		// The edge lines start 9 or 10 pixels in so they meet those pieces.
		case 3:
			fillColoredRect(g, x, y, w + 1, h, color);
			fillColoredRect(g, x + 1, y + 1, w - 1, 3, 271661);
			fillColoredRect(g, x + 1, y + 4, 3, h - 6, 271661);
			fillColoredRect(g, x + w - 3, y + 4, 3, h - 6, 271661);
			fillColoredRect(g, x + 4, y + h - 5, w - 4, 3, 271661);
			setFullClip(g);
			drawImageRegion(g, UiPainter.uiImage, 27, 34, 12, 9, 0, x - 1, y + h - 10);
			drawImageRegion(g, UiPainter.uiImage, 27, 34, 12, 9, 8192, x + w - 10, y + h
					- 10);
			drawImageRegion(g, UiPainter.uiImage, 27, 23, 12, 9, 0, x - 1, y);
			drawImageRegion(g, UiPainter.uiImage, 27, 23, 12, 9, 8192, x + w - 10, y);
			setFullClip(g);
			g.setColor(11896655);
			g.drawLine(x + 10, y, x + w - 10, y);
			g.drawLine(x, y + 9, x, y + h - 10);
			g.drawLine(x + w, y + 9, x + w, y + h - 10);
			g.setColor(6898452);
			g.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
			fillColoredRect(g, x + 10, y + 2, w - 16, 3, 5543115);
			break;
		// Style 4 matches style 3, except the body is a notched rectangle and the top highlight is
		// 2 rows instead of 3.
		case 4:
			setFullClip(g);
			drawRoundRect(g, x, y, w + 1, h, color);
			fillColoredRect(g, x + 1, y + 1, w - 1, 3, 271661);
			fillColoredRect(g, x + 1, y + 4, 3, h - 6, 271661);
			fillColoredRect(g, x + w - 3, y + 4, 3, h - 6, 271661);
			fillColoredRect(g, x + 4, y + h - 5, w - 4, 3, 271661);
			setFullClip(g);
			drawImageRegion(g, UiPainter.uiImage, 27, 34, 12, 9, 0, x - 1, y + h - 10);
			drawImageRegion(g, UiPainter.uiImage, 27, 34, 12, 9, 8192, x + w - 10, y + h
					- 10);
			drawImageRegion(g, UiPainter.uiImage, 27, 23, 12, 9, 0, x - 1, y);
			drawImageRegion(g, UiPainter.uiImage, 27, 23, 12, 9, 8192, x + w - 10, y);
			setFullClip(g);
			g.setColor(11896655);
			g.drawLine(x + 10, y, x + w - 10, y);
			g.drawLine(x, y + 9, x, y + h - 10);
			g.drawLine(x + w, y + 9, x + w, y + h - 10);
			g.setColor(6898452);
			g.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
			fillColoredRect(g, x + 10, y + 2, w - 16, 2, 5543115);
		}
	}

	/**
	 * Draws a vertical track of height h with end caps, arrows, a thumb for position pos among
	 * count items, and a "pos+1 / count" label below.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int h,
			int count, int pos) {
		// Nothing is drawn for lists with fewer than two items or a negative position. This check
		// also keeps count-1 above zero for the thumb division.
		if (count < 2) {
			return;
		}
		if (pos < 0) {
			return;
		}
		if (UiPainter.uiImage == null) {
			UiPainter.uiImage = IconSheets.loadImage("/u/ui");
		}
		setFullClip(g);
		drawImageRegion(g, UiPainter.uiImage, 125, 48, 15, 11, 0, x, y);
		// Tiles the 13-pixel track piece h/13 times, then draws a final piece h%13 tall. Example:
		// h=100 gives 7 full tiles covering 91 pixels from y+11, then a 9-pixel piece at y+102.
		for (int i = 0; i < h / 13; i++) {
			drawImageRegion(g, UiPainter.uiImage, 127, 59, 11, 13, 0, x + 2,
					y + 11 + i * 13);
		}
		drawImageRegion(g, UiPainter.uiImage, 127, 59, 11, h % 13, 0, x + 2, y + 11 + h
				/ 13 * 13);
		// The bottom cap sits at y+h. The vertically flipped arrow (0x4000) is drawn 4 pixels
		// below it.
		drawImageRegion(g, UiPainter.uiImage, 125, 48, 15, 11, 0, x, y + h);
		drawImageRegion(g, UiPainter.uiImage, 130, 25, 9, 6, 0, x + 3, y + 2);
		drawImageRegion(g, UiPainter.uiImage, 130, 25, 9, 6, 16384, x + 3, y + h + 4);
		drawImageRegion(g, UiPainter.uiImage, 130, 25, 9, 6, 0, x + 3, y + 2);
		// The thumb travels over h-21 pixels; count is at least 2 here, so there is no division
		// by zero. With h=100, pos=2 and count=5, the offset is 79*2/4 = 39.
		int thumbY = (h - 8 - 13) * pos / (count - 1);
		drawImageRegion(g, UiPainter.uiImage, 132, 34, 5, 10, 0, x + 5, y + 11 + thumbY);
		// The label is skipped for menu type 5, and on screen state 0 when the selected tab id is
		// 65.
		if (GameState.menuType != 5) {
			if ((GameState.screenState == 0) && (GameState.tabIds != null)
					&& (GameState.tabIds[GameState.tabCursor] == 65)) {
				return;
			}
			// The position number ends at x+5 with TOP|RIGHT, the separator cell starts at x+5,
			// and the count starts at x+10 with TOP|LEFT.
			drawNumber(g, pos + 1, x + 5, y + h + 12, 2, 24);
			drawImageRegion(g, IconSheets.menuImages[2], 70, 0, 7, 10, 0, x + 5,
					y + h + 12);
			drawNumber(g, count, x + 10, y + h + 12, 2, 20);
		}
	}

	/**
	 * Draws one labeled "value / max" line. Rows are 18 pixels apart, and the label is glyph text
	 * 9+row.
	 */
	public static void drawStatLine(Graphics g, int x, int y, int value,
			int max, int width, int row) {
		// A value above max is shown as max, so the line never reads higher than its limit.
		if (value > max) {
			value = max;
		}
		drawText(g, IconSheets.glyphTexts[9 + row], x, y + 18 * row, 12758616,
				-1, 0);
		drawNumber(g, value, x + (width >> 1) + 10, y + 18 * row + 2, 2, 24);
		drawImageRegion(g, IconSheets.menuImages[2], 70, 0, 7, 10, 0, x + (width >> 1) + 10,
				y + 18 * row + 2);
		drawNumber(g, max, x + (width >> 1) + 15, y + 18 * row + 2, 2, 20);
	}

	/**
	 * Draws two labeled bars with "current / final" numbers, using stats 2 and 3 of the given
	 * entry.
	 */
	public static void drawStatPair(Graphics g, int x, int y, int index,
			int width) {
		if (index < 0) {
			index = 0;
		}
		setFullClip(g);
		drawText(g, IconSheets.glyphTexts[9], x, y + 4, 12758616, -1, 0);
		drawText(g, IconSheets.glyphTexts[10], x, y + 22, 12758616, -1, 0);
		for (int row = 0; row < 2; row++) {
			// Fill is current*width/final. Example: 45 of 90 with width 100 fills 50 pixels. The
			// bar uses row 0 or 1 of the life-bar sheet.
			drawHpBar(g, x, y + 18 * row + 13, row, GameData.currentStats[index][2
					+ row]
					* width / GameData.finalStats[index][2 + row], width);
			drawNumber(g, GameData.currentStats[index][2 + row], x + 18 + (width >> 1) - 2,
					y + 4 + 2 + 18 * row, 2, 24);
			drawImageRegion(g, IconSheets.menuImages[2], 70, 0, 7, 10, 0, x + 18
					+ (width >> 1) - 2, y + 2 + 4 + 18 * row);
			drawNumber(g, GameData.finalStats[index][2 + row], x + 18 + (width >> 1)
					- 2 + 5, y + 4 + 2 + 18 * row, 2, 20);
		}
	}

	// draws the number digit by digit from right to left out of a digit strip
	public static int drawNumber(Graphics g, int value, int x, int y, int set,
			int align) {
		// Counts the decimal digits first, so the anchor can be turned into the right edge of the
		// number. The do-while counts 0 as one digit.
		int current = value;
		int digits = 0;
		do {
			digits++;
		} while ((current /= 10) != 0);
		// Digits are drawn right to left from x, so x must become the number's right edge. Left
		// anchors (0 and 20) move x right by the full width, HCENTER moves it by half, and RIGHT
		// anchors leave it. VCENTER and BOTTOM anchors move y up by half or all of the cell
		// height.
		switch (align) {
		case 0:
		case 20:
			x += glyphMetrics[set][2] * digits;
			break;
		case 3:
			x += (glyphMetrics[set][2] * digits >> 1);
			y -= (glyphMetrics[set][1] >> 1);
			break;
		case 6:
			x += glyphMetrics[set][2] * digits;
			y -= (glyphMetrics[set][1] >> 1);
			break;
		case 10:
			y -= (glyphMetrics[set][1] >> 1);
			break;
		case 17:
			x += (glyphMetrics[set][2] * digits >> 1);
			break;
		case 33:
			x += (glyphMetrics[set][2] * digits >> 1);
			y -= glyphMetrics[set][1];
			break;
		case 36:
			x += glyphMetrics[set][2] * digits;
			y -= glyphMetrics[set][1];
			break;
		case 40:
			y -= glyphMetrics[set][1];
		}

		// Example: 305 in set 2 (7-pixel cells) with anchor 20 at x=50 gives x=71. Digit 5 goes at
		// 64, 0 at 57 and 3 at 50.
		do {
			x -= glyphMetrics[set][2];
			g.setClip(x, y, glyphMetrics[set][0], glyphMetrics[set][1]);
			// Clips to one cell, then offsets the strip so cell value%10 lands on x. For digit 5
			// in set 2, the strip is drawn at x-35.
			g.drawImage(IconSheets.menuImages[set],
					x - value % 10 * glyphMetrics[set][0], y, 20);
			setFullClip(g);
		} while ((value /= 10) != 0);

		// Returns the digit count, so a caller can work out the width as count times the advance.
		return digits;
	}

	/**
	 * Returns the DirectGraphics flip constants: 0x2000 for horizontal, 0x4000 for vertical, and
	 * both together as 24576.
	 */
	public static int getFlipFlags(boolean flipH, boolean flipV) {
		if (flipH) {
			if (flipV) {
				return 24576;
			}
			return 8192;
		}
		if (flipV) {
			return 16384;
		}
		return 0;
	}

	/**
	 * Resets the clip to the whole 240x320 screen. Methods call this after drawImageRegion has
	 * narrowed it.
	 */
	public static void setFullClip(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	public static void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/**
	 * Trims the rectangle to the screen before clipping. Example: x=-5, w=20 becomes x=0, w=15. A
	 * rectangle fully off screen ends up with zero or negative size.
	 */
	private static void setClipClamped(Graphics g, int x, int y, int w, int h) {
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (y + h > 320) {
			h = 320 - y;
		}
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (x + w > 240) {
			w = 240 - x;
		}
		setClipRect(g, x, y, w, h);
	}

	public static void fillScreen(Graphics g, int color) {
		setFullClip(g);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public static void fillRectangle(Graphics g, int x, int y, int w, int h,
			int color) {
		setFullClip(g);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Flags are Graphics anchor bits. Note that this overload takes flags before color, while the
	 * glyph overload takes color first.
	 */
	public static void drawText(Graphics g, String text, int x, int y,
			int flags, int color) {
		// vertical-center flag is emulated by shifting to the baseline
		if ((flags & 2) != 0) {
			y += GameText.halfFontHeight;
			// VCENTER (2) is replaced with BOTTOM (0x20), which drawString accepts, and y moves
			// down by half a font height. The text's middle then falls on the y that was passed
			// in.
			flags = flags & ~2 | 0x20;
		}
		g.setFont(GameText.font);
		g.setColor(color);
		g.drawString(text, x, y, flags);
	}

	/**
	 * Passes flags to drawString unchanged, so VCENTER is not translated here as it is in
	 * drawText.
	 */
	public static void drawTextPlain(Graphics g, String text, int x, int y,
			int flags, int color) {
		g.setFont(GameText.font);
		g.setColor(color);
		g.drawString(text, x, y, flags);
	}

	/**
	 * Draws the text at all eight one-pixel offsets in the outline color first, then the main
	 * color on top. Reversing that order would cover the text with its own outline.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int flags, int color, int outlineColor) {
		g.setFont(GameText.font);
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, flags);
		g.drawString(text, x - 1, y, flags);
		g.drawString(text, x - 1, y - 1, flags);
		g.drawString(text, x - 1, y + 1, flags);
		g.drawString(text, x + 1, y - 1, flags);
		g.drawString(text, x, y + 1, flags);
		g.drawString(text, x + 1, y, flags);
		g.drawString(text, x + 1, y + 1, flags);
		g.setColor(color);
		g.drawString(text, x, y, flags);
	}

	/**
	 * Opens the modal message. Keys are cleared here and the opening animation restarts from frame
	 * 0.
	 */
	public static void showMessage(String text, int color) {
		messageVisible = true;
		messageText = text;
		messageColor = color;
		SmsPayCanvas.clearKeys();
		messageTimer = 0;
		// Picks one of the three opening animations handled by drawMessage.
		messageStyle = MathUtil.randomBetween(0, 2);
	}

	/**
	 * Same as showMessage, but also stores a number. drawMessage shows it only for one fixed
	 * message text.
	 */
	public static void showMessageValue(String text, int color, int value) {
		messageVisible = true;
		messageText = text;
		messageColor = color;
		messageValue = value;
		SmsPayCanvas.clearKeys();
		messageTimer = 0;
		messageStyle = MathUtil.randomBetween(0, 2);
	}

	/**
	 * Call once per frame. The first four calls draw only a growing box. Later calls draw the box
	 * and text, and close the message on any key press.
	 */
	public static void drawMessage(Graphics g) {
		if (messageVisible) {
			// opening animation over the first frames
			if (messageTimer < 4) {
				// The timer rises before drawing, so the sizes below use 1..4. Each case returns,
				// so no text is drawn during the animation.
				messageTimer++;
				switch (messageStyle) {
				case 0:
					// Grows vertically around y=160. At frame 4 the box is y=140, h=40, which
					// matches the final box for a normal message.
					drawBorderBox(g, 42, 160 - messageTimer * 5, 156,
							messageTimer * 10, 0);
					return;
				case 1:
					// Grows sideways around x=120. At frame 4 the box is x=44, w=156.
					drawBorderBox(g, 120 - 19 * messageTimer, 140,
							39 * messageTimer, 40, 0);
					return;
				default:
					drawBorderBox(g, 120 - 19 * messageTimer,
							160 - messageTimer * 5, 39 * messageTimer,
							messageTimer * 10, 0);
					return;
				}
			}
			// This one exact text gets a taller 60-pixel box, with messageValue drawn in yellow on
			// the line below. Any other text gets a 40-pixel box 230 wide.
			if (messageText.equals("Nh\u1eadn \u0111\u01b0\u1ee3c Kinh Nghi\u1ec7m")) {
				drawBorderBox(g, 42, 140, 156, 60, 0);
				drawText(g, messageText, 120, 160 - GameText.halfFontHeight, 17,
						messageColor);
				drawText(g, messageValue + "", 120,
						160 - GameText.halfFontHeight + 24, 17, 16776960);
			} else {
				drawBorderBox(g, 5, 140, 230, 40, 0);
				drawText(g, messageText, 120, 160 - GameText.halfFontHeight, 17,
						messageColor);
			}
			// A key press hides the message and clears keys, so the same press is not also handled
			// by the screen underneath.
			if (SmsPayCanvas.anyKeyPressed()) {
				messageVisible = false;
				SmsPayCanvas.clearKeys();
				// When both flags are set, a message ending in one of two fixed suffixes opens
				// scene -6 or -12 as it closes.
				if (SmsPayCanvas.smsEnabled && SmsPayCanvas.musicEnabled) {
					if (messageText.endsWith("Linh th\u1ea1ch ch\u01b0a \u0111\u1ee7")) {
						SmsPayCanvas.enterScene(-6, true);
					}
					if (messageText.endsWith("Linh kh\u00ed ch\u01b0a \u0111\u1ee7")) {
						SmsPayCanvas.enterScene(-12, true);
					}
				}
			}
		}
	}

	/**
	 * Opens the two-line notice. Keys are cleared here and a new random opening style is picked.
	 */
	public static void showMessagePair(String title, int titleColor, String body,
			int bodyColor) {
		noticeVisible = true;
		noticeTitle = title;
		noticeTitleColor = titleColor;
		noticeBody = body;
		noticeBodyColor = bodyColor;
		SmsPayCanvas.clearKeys();
		noticeTimer = 0;
		noticeStyle = MathUtil.randomBetween(0, 2);
	}

	/**
	 * Works like drawMessage with a larger box. The animation reaches an 80-pixel-high box at
	 * frame 4, and later frames draw the final 191x90 box at 22,120.
	 */
	public static void drawNotice(Graphics g) {
		if (noticeVisible) {
			if (noticeTimer < 4) {
				noticeTimer++;
				switch (noticeStyle) {
				case 0:
					drawBorderBox(g, 37, 160 - noticeTimer * 10, 166,
							noticeTimer * 20, 0);
					return;
				case 1:
					drawBorderBox(g, 120 - 20 * noticeTimer, 120,
							41 * noticeTimer, 80, 0);
					return;
				default:
					drawBorderBox(g, 120 - 20 * noticeTimer,
							160 - noticeTimer * 10, 41 * noticeTimer,
							noticeTimer * 20, 0);
					return;
				}
			}
			drawBorderBox(g, 22, 120, 191, 90, 0);
			// Anchor 33 (BOTTOM|HCENTER) ends the title at y=158, and 17 (TOP|HCENTER) starts the
			// body at y=162. This leaves a 4-pixel gap around y=160.
			drawText(g, noticeTitle, 120, 158, 33, noticeTitleColor);
			drawText(g, noticeBody, 120, 162, 17, noticeBodyColor);
			if (SmsPayCanvas.anyKeyPressed()) {
				noticeVisible = false;
				SmsPayCanvas.clearKeys();
			}
		}
	}

	/**
	 * Draws the standard centered dialog frame: fillFrameRect type 9 at 32,56, sized 176x208.
	 */
	public static void drawDialogBackground(Graphics g) {
		fillFrameRect(g, 32, 56, 176, 208, 9, 6681077, 2427161, 0);
	}

	/**
	 * Draws glyph text from a bitmap font, advancing 12 pixels per glyph. Passing -1 as
	 * bitmapColor draws in color; any other value picks a bandColors row for a top-to-bottom
	 * gradient.
	 */
	public static void drawText(Graphics g, short[] glyphs, int x,
			int y, int color, int bitmapColor, int align) {
		int length = glyphs.length;
		// Glyphs are 12 pixels high, so VCENTER moves y up 6 and BOTTOM moves it up 12. HCENTER
		// and RIGHT move x left by half or all of 12*length. Anchors 0 and 20 leave x and y as
		// given.
		switch (align) {
		case 3:
			x -= 12 * length >> 1;
			y -= 6;
			break;
		case 6:
			y -= 6;
			break;
		case 10:
			x -= 12 * length;
			y -= 6;
			break;
		case 17:
			x -= 12 * length >> 1;
			break;
		// Example: 5 glyphs with anchor 24 (TOP|RIGHT) at x=235 start at 235-60=175.
		case 24:
			x -= 12 * length;
			break;
		case 33:
			x -= 12 * length >> 1;
			y -= 12;
			break;
		case 36:
			y -= 12;
			break;
		case 40:
			x -= 12 * length;
			y -= 12;
		}

		g.setColor(color);
		setFullClip(g);
		// One 24-byte buffer is reused for every glyph. It holds 12 rows of 2 bytes.
		byte[] bits = new byte[24];
		for (int index = 0; index < length; index++) {
			// each glyph is a 16x12 bitmap stored in 24 bytes
			System.arraycopy(IconSheets.glyphBitmaps, glyphs[index] * 24, bits, 0, 24);
			// The bitmap is 16 pixels wide but glyphs advance 12, so any set bits in the last four
			// columns overlap the next glyph.
			if (bitmapColor == -1) {
				drawBitmapGlyph(g, bits, x + index * 12, y);
			} else {
				drawColoredGlyph(g, bits, bitmapColor, x + index * 12, y);
			}
		}
	}

	/**
	 * Tests each of the 16 bits per row, leftmost bit first through 128>>bit. Each set bit is
	 * plotted as a one-pixel line in the current color.
	 */
	private static void drawBitmapGlyph(Graphics g, byte[] bits, int x, int y) {
		for (int row = 0; row < 12; row++) {
			for (int col = 0; col < 2; col++) {
				for (int bit = 0; bit < 8; bit++) {
					if ((bits[row * 2 + col] & 128 >> bit) != 0) {
						g.drawLine(x + col * 8 + bit, y + row,
								x + col * 8 + bit, y + row);
					}
				}
			}
		}
	}

	/**
	 * Same pixel walk as drawBitmapGlyph. The color changes on each row from the 12-entry
	 * bandColors row, so colorIndex must be 0..5.
	 */
	private static void drawColoredGlyph(Graphics g, byte[] bits,
			int colorIndex, int x, int y) {
		for (int row = 0; row < 12; row++) {
			g.setColor(bandColors[colorIndex][row]);
			for (int col = 0; col < 2; col++) {
				for (int bit = 0; bit < 8; bit++) {
					if ((bits[row * 2 + col] & 128 >> bit) != 0) {
						g.drawLine(x + col * 8 + bit, y + row,
								x + col * 8 + bit, y + row);
					}
				}
			}
		}
	}

	/**
	 * Puts the left label at the bottom-left corner (BOTTOM|LEFT, 36) and the right label at the
	 * bottom-right corner (BOTTOM|RIGHT, 40), with y=318.
	 */
	public static void drawSoftKeyLabels(Graphics g, String left, String right,
			int color) {
		drawText(g, left, 2, 318, 36, color);
		drawText(g, right, 238, 318, 40, color);
	}

	/**
	 * Draws through DirectGraphics when a flip transform is given, or with the plain Graphics call
	 * when the transform is 0.
	 */
	public static void drawImageFlipped(Graphics g, Image image,
			int transform, int x, int y, int anchor) {
		if (transform == 0) {
			g.drawImage(image, x, y, anchor);
			return;
		}
		// A horizontal flip moves the image one pixel left, and a vertical flip moves it one pixel
		// up.
		if ((transform & 0x2000) != 0) {
			x--;
		}
		if ((transform & 0x4000) != 0) {
			y--;
		}
		DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor,
				transform);
	}

	/**
	 * Shows the w x h region at srcX,srcY by clipping to the destination and drawing the whole
	 * image offset by the source position. The narrowed clip is left in place on return.
	 */
	public static void drawImageRegion(Graphics g, Image image, int srcX,
			int srcY, int w, int h, int flags, int dstX, int dstY) {
		setClipRect(g, dstX, dstY, w, h);
		// Flag value 17 is treated the same as no flip.
		if (flags == 17) {
			flags = 0;
		}
		if (flags == 0) {
			g.drawImage(image, dstX - srcX, dstY - srcY, 0);
			return;
		}
		// mirror the source region when flipping
		if ((flags & 0x2000) != 0) {
			// DirectGraphics mirrors the whole image, so the source position is mirrored as well.
			// Example: in a 150-pixel-wide sheet, region x=139 with w=6 becomes 150-139-6 = 5.
			srcX = image.getWidth() - srcX - w;
		}
		if ((flags & 0x4000) != 0) {
			srcY = image.getHeight() - srcY - h;
		}
		DirectUtils.getDirectGraphics(g).drawImage(image, dstX - srcX,
				dstY - srcY, 0, flags);
	}

	public static void drawImageRegionClipped(Graphics g, Image image,
			int srcX, int srcY, int w, int h, int flags, int dstX, int dstY) {
		// Same as drawImageRegion, but the clip is first trimmed to the screen, and flag 17 is not
		// treated as 0.
		setClipClamped(g, dstX, dstY, w, h);
		if (flags == 0) {
			g.drawImage(image, dstX - srcX, dstY - srcY, 0);
			return;
		}
		if ((flags & 0x2000) != 0) {
			srcX = image.getWidth() - srcX - w;
		}
		if ((flags & 0x4000) != 0) {
			srcY = image.getHeight() - srcY - h;
		}
		DirectUtils.getDirectGraphics(g).drawImage(image, dstX - srcX,
				dstY - srcY, 0, flags);
	}

	/**
	 * Starts a burst of count cross-shaped particles at the source sprite's screen position in the
	 * next ring slot. It overwrites the oldest slot once all 10 have been used.
	 */
	public static void spawnEffect(int count, Sprite source) {
		if (count <= 0) {
			count = 1;
		}
		// Both counters are reset, so the next particle to finish restarts the HUD animation only
		// after two slot passes.
		combatCounter = 0;
		lastCombatCount = 0;
		effectActive[spawnIndex] = 1;
		effectSizes[spawnIndex] = count;
		effectData[spawnIndex] = new int[effectSizes[spawnIndex]][8];
		effectColorPhase[spawnIndex] = new int[count];
		for (int particle = 0; particle < effectSizes[spawnIndex]; particle++) {
			// (random 0 or 1)<<1 minus 1 gives a sign of -1 or +1 for each axis.
			effectData[spawnIndex][particle][5] = (MathUtil.randomBetween(0, 1) << 1) - 1;
			effectData[spawnIndex][particle][6] = (MathUtil.randomBetween(0, 1) << 1) - 1;
			// Map position minus the camera gives screen coordinates. The -8 and -20 shift the
			// start point from the sprite's anchor.
			effectData[spawnIndex][particle][0] = source.posX - TileMap.getCameraX() - 8;
			effectData[spawnIndex][particle][1] = source.posY - TileMap.getCameraY() - 20;
			// Starting speed is the opposite sign times 6..10. Because position is reduced by
			// speed, a +1 sign with speed -8 moves right 8 pixels, and adding the sign each frame
			// slows it to 0 after 8 frames.
			effectData[spawnIndex][particle][2] = -effectData[spawnIndex][particle][5] * MathUtil.randomBetween(6, 10);
			effectData[spawnIndex][particle][3] = -effectData[spawnIndex][particle][6] * MathUtil.randomBetween(6, 10);
			effectData[spawnIndex][particle][4] = 0;
			effectData[spawnIndex][particle][7] = 0;
			// A random starting phase keeps the particles from switching cross shapes all at once.
			effectColorPhase[spawnIndex][particle] = MathUtil.randomBetween(0, 8);
		}
		// Moves the ring slot forward and wraps after the last index.
		spawnIndex++;
		if (spawnIndex >= effectCapacity) {
			spawnIndex = 0;
		}
	}

	/**
	 * effectActive starts at 1 and goes up by one each time an entry finishes. The slot is cleared
	 * once all effectSizes entries have finished, that is, when active-1 reaches the frame count.
	 */
	public static void updateEffects(Graphics g) {
		for (int i = 0; i < effectCapacity; i++) {
			if (effectActive[i] > 0) {
				// Rises once per active slot per frame. The check below needs a gap of more than
				// 1, so particles that finish in the same pass share one HUD restart.
				combatCounter++;
				for (int particle = 0; particle < effectSizes[i]; particle++) {
					if (effectData[i][particle][4] > -1) {
						// A particle finishes once its y drops below its y speed. In homing phase
						// this is when the next step would pass the top edge.
						if (effectData[i][particle][1] < effectData[i][particle][3]) {
							if (combatCounter - lastCombatCount > 1) {
								lastCombatCount = combatCounter;
								IconSheets.hudSprite.resetAnimation((byte) 1);
							}
							// Marking the particle -1 stops it from moving or being drawn. The
							// finished count in effectActive rises by one.
							effectData[i][particle][4] = -1;
							effectActive[i]++;
						} else {
							// burst outwards, then home in once the speed reaches zero
							if (effectData[i][particle][4] == 0) {
								if (Math.abs(effectData[i][particle][2]) > 0) {
									effectData[i][particle][2] += effectData[i][particle][5];
								}
								if (Math.abs(effectData[i][particle][3]) > 0) {
									effectData[i][particle][3] += effectData[i][particle][6];
								}
								// Both speeds stop at 0, because they move toward zero one step at
								// a time. The pause counter then waits 3 frames before the
								// particle starts homing.
								if ((effectData[i][particle][2] == 0)
										&& (effectData[i][particle][3] == 0)) {
									effectData[i][particle][7]++;
									if (effectData[i][particle][7] % 3 == 0) {
										effectData[i][particle][4] = 1;
										// Homing speed is fixed at one eighth of the current
										// offset, with 1 added on y, so the particle moves toward
										// the screen's top-left. Example: from 80,160 the speeds
										// are 10 and 21; after 7 frames y is 13, below 21, and the
										// particle ends at x=10.
										effectData[i][particle][2] = effectData[i][particle][0] >> 3;
										effectData[i][particle][3] = (effectData[i][particle][1] >> 3) + 1;
									}
								}
							}
							// Position is reduced by speed in both phases, which matches the sign
							// handling set up in spawnEffect.
							effectData[i][particle][0] -= effectData[i][particle][2];
							effectData[i][particle][1] -= effectData[i][particle][3];
							drawCrossMark(g, effectData[i][particle][0],
									effectData[i][particle][1],
									10,
									10,
									effectColorPhase[i][particle]);
							// Moves the color phase forward, so drawCrossMark switches between the
							// + and x shapes every 4 frames.
							effectColorPhase[i][particle]++;
						}
					}
				}
				if (effectActive[i] - 1 >= effectSizes[i]) {
					effectActive[i] = 0;
				}
			}
		}
	}

	/**
	 * Draws a + when phase%8 is below 4 and an x otherwise, with a white 3x3 dot in the middle.
	 */
	private static void drawCrossMark(Graphics g, int x, int y, int w, int h,
			int phase) {
		setFullClip(g);
		g.setColor(15310064);
		if (phase % 8 < 4) {
			g.drawLine(x + (w >> 1), y, x + (w >> 1), y + h);
			g.drawLine(x, y + (h >> 1), x + w, y + (h >> 1));
		} else {
			g.drawLine(x, y, x + w, y + h);
			g.drawLine(x, y + h, x + w, y);
		}
		// (w-3>>1)+1 centers the dot. For w=10 that is 4, so the dot covers x+4..x+6.
		fillRectangle(g, x + (w - 3 >> 1) + 1, y + (h - 3 >> 1) + 1, 3, 3,
				16777215);
	}

	/**
	 * Draws frame type type. Several types ignore h, fillColor or highlightColor, and the
	 * sprite-based types draw fixed-size pieces from uiImage.
	 */
	public static void fillFrameRect(Graphics g, int x, int y, int w, int h,
			int type, int borderColor, int fillColor, int highlightColor) {
		setFullClip(g);
		if (UiPainter.uiImage == null) {
			UiPainter.uiImage = IconSheets.loadImage("/u/ui");
		}
		switch (type) {
		// Types 0-2 draw two 15x20 caps from the sheet: mirrored at the left edge and plain at the
		// right edge.
		case 0:
			drawImageRegion(g, UiPainter.uiImage, 0, 23, 15, 20, 8192, x + 1, y);
			drawImageRegion(g, UiPainter.uiImage, 0, 23, 15, 20, 0,
					x + w - 14, y);
			break;
		case 1:
			drawImageRegion(g, UiPainter.uiImage, 31, 24, 15, 20, 8192, x, y);
			drawImageRegion(g, UiPainter.uiImage, 31, 24, 15, 20, 0, x + w
					- 15, y);
			break;
		case 2:
			drawImageRegion(g, UiPainter.uiImage, 16, 24, 15, 20, 8192, x, y);
			drawImageRegion(g, UiPainter.uiImage, 16, 24, 15, 20, 0, x + w
					- 15, y);
			break;
		// Plain one-pixel outline that reaches x+w and y+h.
		case 3:
			g.setColor(borderColor);
			g.drawRect(x, y, w, h);
			break;
		case 4:
			g.setColor(borderColor);
			g.drawLine(x, y + 10, x, y + h - 10);
			g.drawLine(x + w - 1, y + 10, x + w - 1, y + h - 10);
			break;
		// Fills between the end pieces, draws border and highlight lines across the top and
		// bottom, and finishes with 11x21 end pieces at each side.
		case 5:
			g.setColor(fillColor);
			g.fillRect(x + 10, y + 1, w - 20, h - 1);
			g.setColor(borderColor);
			g.drawLine(x + 10, y, x + w - 10, y);
			g.drawLine(x + 10, y + h, x + w - 10, y + h);
			g.setColor(highlightColor);
			g.drawLine(x + 10, y + 1, x + w - 10, y + 1);
			g.drawLine(x + 10, y + h - 1, x + w - 10, y + h - 1);
			drawImageRegion(g, UiPainter.uiImage, 24, 0, 11, 21, 0, x, y);
			drawImageRegion(g, UiPainter.uiImage, 24, 0, 11, 21, 8192, x
					+ w - 10, y);
			break;
		case 6:
			g.setColor(fillColor);
			g.fillRect(x, y, w, h);
			g.setColor(borderColor);
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y, x, y + h);
			g.drawLine(x + w, y, x + w, y + h);
			g.drawLine(x, y + h, x + w, y + h);
			break;
		case 7:
			g.setColor(fillColor);
			g.fillRect(x, y, w, h);
			g.setColor(borderColor);
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y, x, y + h);
			g.drawLine(x + w, y, x + w, y + h);
			g.drawLine(x, y + h, x + w, y + h);
			g.drawRect(x + 2, y + 2, 8, 7);
			g.drawRect(x, y, 12, 12);
			g.drawRect(x + w - 10, y + 2, 8, 7);
			g.drawRect(x + w - 12, y, 12, 12);
			g.drawRect(x + 2, y + h - 10, 8, 7);
			g.drawRect(x, y + h - 12, 12, 12);
			g.drawRect(x + w - 10, y + h - 10, 8, 7);
			g.drawRect(x + w - 12, y + h - 12, 12, 12);
			break;
		case 8:
			g.setColor(fillColor);
			g.fillRect(x, y, w, h);
			g.setColor(borderColor);
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y, x, y + h);
			g.drawLine(x + w, y, x + w, y + h);
			g.drawLine(x, y + h, x + w, y + h);
			break;
		// Fills a stepped shape with insets of 10, 5, 0, 5 and 10 pixels from top to bottom, so h
		// must be at least 22. It then draws the border and a decorative pattern in each corner.
		case 9:
			g.setColor(fillColor);
			g.fillRect(x + 10, y, w - 20, 6);
			g.fillRect(x + 5, y + 6, w - 10, 5);
			g.fillRect(x, y + 11, w, h - 22);
			g.fillRect(x + 5, y + h - 11, w - 10, 5);
			g.fillRect(x + 10, y + h - 6, w - 20, 6);
			g.setColor(borderColor);
			g.drawLine(x + 10, y - 1, x + w - 11, y - 1);
			g.drawLine(x - 1, y + 11, x - 1, y + h - 12);
			g.drawLine(x + w, y + 10, x + w, y + h - 12);
			g.drawLine(x + 9, y + h, x + w - 11, y + h);
			g.drawLine(x, y + 11, x + 3, y + 11);
			g.fillRect(x + 1, y + 13, 4, 4);
			g.drawLine(x + 4, y + 6, x + 4, y + 11);
			g.fillRect(x + 6, y + 7, 4, 4);
			g.drawLine(x + 4, y + 5, x + 9, y + 5);
			g.fillRect(x + 12, y + 2, 4, 3);
			g.drawLine(x + 9, y + 5, x + 9, y - 1);
			g.drawLine(x, y + 18, x + 5, y + 18);
			g.drawLine(x + 6, y + 12, x + 6, y + 18);
			g.drawLine(x + 6, y + 12, x + 12, y + 12);
			g.drawLine(x + 12, y + 12, x + 12, y + 6);
			g.drawLine(x + 12, y + 6, x + 16, y + 6);
			g.drawLine(x + 17, y + 6, x + 17, y);
			g.drawLine(x - 1, y + h - 11, x + 4, y + h - 11);
			g.fillRect(x + 1, y + h - 16, 4, 4);
			g.drawLine(x + 4, y + h - 6, x + 4, y + h - 11);
			g.fillRect(x + 6, y + h - 11, 4, 4);
			g.drawLine(x + 4, y + h - 6, x + 9, y + h - 6);
			g.fillRect(x + 12, y + h - 5, 4, 3);
			g.drawLine(x + 9, y + h - 5, x + 9, y + h - 1);
			g.drawLine(x, y + h - 18, x + 5, y + h - 18);
			g.drawLine(x + 6, y + h - 13, x + 6, y + h - 18);
			g.drawLine(x + 6, y + h - 13, x + 12, y + h - 13);
			g.drawLine(x + 12, y + h - 12, x + 12, y + h - 7);
			g.drawLine(x + 12, y + h - 7, x + 16, y + h - 7);
			g.drawLine(x + 17, y + h - 7, x + 17, y + h - 1);
			g.drawLine(x + w - 5, y + 10, x + w, y + 10);
			g.fillRect(x + w - 5, y + 13, 4, 4);
			g.drawLine(x + w - 5, y + 6, x + w - 5, y + 10);
			g.fillRect(x + w - 10, y + 7, 4, 4);
			g.drawLine(x + w - 5, y + 5, x + w - 10, y + 5);
			g.fillRect(x + w - 15, y + 2, 4, 3);
			g.drawLine(x + w - 10, y + 5, x + w - 10, y - 1);
			g.drawLine(x + w, y + 18, x + w - 7, y + 18);
			g.drawLine(x + w - 7, y + 12, x + w - 7, y + 18);
			g.drawLine(x + w - 7, y + 12, x + w - 12, y + 12);
			g.drawLine(x + w - 13, y + 12, x + w - 13, y + 6);
			g.drawLine(x + w - 13, y + 6, x + w - 16, y + 6);
			g.drawLine(x + w - 17, y + 6, x + w - 17, y);
			g.drawLine(x + w - 5, y + h - 11, x + w, y + h - 11);
			g.fillRect(x + w - 5, y + h - 16, 4, 4);
			g.drawLine(x + w - 5, y + h - 7, x + w - 5, y + h - 11);
			g.fillRect(x + w - 10, y + h - 11, 4, 4);
			g.drawLine(x + w - 5, y + h - 6, x + w - 10, y + h - 6);
			g.fillRect(x + w - 16, y + h - 5, 4, 3);
			g.drawLine(x + w - 10, y + h - 5, x + w - 10, y + h);
			g.drawLine(x + w, y + h - 18, x + w - 7, y + h - 18);
			g.drawLine(x + w - 7, y + h - 13, x + w - 7, y + h - 18);
			g.drawLine(x + w - 7, y + h - 13, x + w - 12, y + h - 13);
			g.drawLine(x + w - 13, y + h - 13, x + w - 13, y + h - 7);
			g.drawLine(x + w - 13, y + h - 7, x + w - 18, y + h - 7);
			g.drawLine(x + w - 18, y + h - 6, x + w - 18, y + h);
			break;
		case 10:
			g.setColor(borderColor);
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y, x, y + h);
			g.drawLine(x + w, y, x + w, y + h);
			g.drawLine(x, y + h, x + w, y + h);
			g.setColor(highlightColor);
			g.drawLine(x + 1, y - 1, x + w - 1, y - 1);
			g.drawLine(x - 1, y + 1, x - 1, y + h - 1);
			g.drawLine(x + w + 1, y + 1, x + w + 1, y + h - 1);
			g.drawLine(x + 1, y + h + 1, x + w - 1, y + h + 1);
			break;
		// The 60x22 piece is drawn, then drawn mirrored beside it, making a 120-pixel bar.
		case 11:
			drawImageRegion(g, UiPainter.uiImage, 0, 52, 60, 22, 0, x, y);
			drawImageRegion(g, UiPainter.uiImage, 0, 52, 60, 22, 8192, x
					+ 60, y);
			break;
		// Fills the inside, draws border lines with a black inner line, and reuses one 8x7 corner
		// piece at all four corners with flips 0, horizontal, vertical and both.
		case 12:
			g.setColor(fillColor);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			g.setColor(borderColor);
			g.drawLine(x + 8, y, x + w - 8, y);
			g.drawLine(x, y + 7, x, y + h - 7);
			g.drawLine(x + w - 1, y + 7, x + w - 1, y + h - 7);
			g.drawLine(x + 8, y + h - 1, x + w - 8, y + h - 1);
			g.setColor(0);
			g.drawLine(x + 8, y + 1, x + w - 8, y + 1);
			g.drawLine(x + 1, y + 7, x + 1, y + h - 7);
			g.drawLine(x + w - 2, y + 7, x + w - 2, y + h - 7);
			g.drawLine(x + 8, y + h - 2, x + w - 8, y + h - 2);
			drawImageRegion(g, UiPainter.uiImage, 0, 0, 8, 7, 0, x, y);
			drawImageRegion(g, UiPainter.uiImage, 0, 0, 8, 7, 8192,
					x + w - 8, y);
			drawImageRegion(g, UiPainter.uiImage, 0, 0, 8, 7, 16384,
					x, y + h - 7);
			drawImageRegion(g, UiPainter.uiImage, 0, 0, 8, 7, 24576,
					x + w - 8, y + h - 7);
			break;
		case 13:
			g.setColor(borderColor);
			g.drawLine(x + 5, y, x + w - 5, y);
			g.drawLine(x, y + 5, x + 4, y + 5);
			g.drawLine(x + 5, y, x + 5, y + 5);
			g.drawLine(x, y + 5, x, y + h);
			g.drawLine(x + w, y + 5, x + w, y + h);
			g.drawLine(x + w - 5, y, x + w - 5, y + 5);
			g.drawLine(x + w - 4, y + 5, x + w, y + 5);
			break;
		case 14:
			drawImageRegion(g, UiPainter.uiImage, 31, 24, 16, 20, 8192, x, y);
			drawImageRegion(g, UiPainter.uiImage, 35, 24, 5, 20, 8192, x + 15,
					y);
			drawImageRegion(g, UiPainter.uiImage, 31, 24, 16, 20, 0, x + w
					- 20, y);
			break;
		case 15:
			g.setColor(borderColor);
			g.drawLine(x + 5, y, x + w - 5, y);
			g.drawLine(x + 5, y + h + 5, x + w - 5, y + h + 5);
			g.drawLine(x, y + 9, x, y + h);
			g.drawLine(x + w, y + 9, x + w, y + h);
			g.drawLine(x, y + h, x + 4, y + h);
			g.drawLine(x + 5, y + h, x + 5, y + h + 5);
			g.drawLine(x + w - 5, y + h, x + w - 5, y + h + 5);
			g.drawLine(x + w - 4, y + h, x + w, y + h);
			g.drawRect(x - 2, y, 8, 9);
			g.drawRect(x, y + 2, 4, 5);
			g.drawRect(x + w - 6, y, 8, 9);
			g.drawRect(x + w - 4, y + 2, 4, 5);
			break;
		case 16:
			g.setColor(borderColor);
			g.drawLine(x + 5, y, x + w - 5, y);
			g.drawLine(x, y + 9, x, y + h);
			g.drawLine(x + w, y + 9, x + w, y + h);
			g.drawRect(x - 2, y, 8, 9);
			g.drawRect(x, y + 2, 4, 5);
			g.drawRect(x + w - 6, y, 8, 9);
			g.drawRect(x + w - 4, y + 2, 4, 5);
			break;
		case 17:
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 29, 22, 8192, 14, y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 11, 22, 8192, 43, y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 11, 22, 8192, 54, y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 11, 22, 8192, 65, y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 29, 22, 0, x, y);
			break;
		// Mirrored 29-pixel cap, five 11-pixel middle pieces and a plain cap at x+84, for 113
		// pixels in all.
		case 18:
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 29, 22, 8192, x, y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 11, 22, 8192, x + 29,
					y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 11, 22, 8192, x + 40,
					y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 11, 22, 8192, x + 51,
					y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 11, 22, 8192, x + 62,
					y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 11, 22, 8192, x + 73,
					y);
			drawImageRegion(g, UiPainter.uiImage, 47, 24, 29, 22, 0, x + 84,
					y);
		}
	}

	/**
	 * The parameters take screenFadeColor and screenFadeLevel. Modes 1 and 2 step screenFadeLevel toward 0 or 255 by
	 * screenFadeStep on each draw, and never past those limits.
	 */
	private static void drawFadeEffect(Graphics g, int fadeColor, int fadeLevel, int mode) {
		switch (mode) {
		case 0:
			drawFullScreenFill(g, fadeColor, fadeLevel);
			break;
		case 1:
			drawFullScreenFill(g, fadeColor, fadeLevel);
			// Example for mode 1: level 100 with step 30 goes to 70, 40, 10, then 0, since 10 is
			// not greater than 30.
			if (SmsPayCanvas.screenFadeLevel > SmsPayCanvas.screenFadeStep) {
				SmsPayCanvas.screenFadeLevel -= SmsPayCanvas.screenFadeStep;
			} else {
				SmsPayCanvas.screenFadeLevel = 0;
			}
			break;
		case 2:
			drawFullScreenFill(g, fadeColor, fadeLevel);
			// Example for mode 2: level 200 with step 30 goes to 230, then to 255 because 230 is
			// not below 225.
			if (SmsPayCanvas.screenFadeLevel < 255 - SmsPayCanvas.screenFadeStep) {
				SmsPayCanvas.screenFadeLevel += SmsPayCanvas.screenFadeStep;
			} else
				SmsPayCanvas.screenFadeLevel = 255;
		}
	}

	/**
	 * Sets up the floating sprites only when a floating mode is on. It must run before
	 * updateFloating, which reads the sprites and the float arrays.
	 */
	public static void initFloating() {
		if (floatingMode != 0) {
			for (int i = 0; i < IconSheets.effectSprites.length; i++) {
				if (i == 0) {
					// Sprite 0 is loaded once and the others are copied from it, so each slot has
					// its own position while sharing the same look.
					IconSheets.effectSprites[i] = IconSheets.loadSprite("304");
				} else {
					IconSheets.effectSprites[i] = Sprite.copyOf(IconSheets.effectSprites[0]);
				}
				IconSheets.effectSprites[i].boundRight = 80;
				IconSheets.effectSprites[i].boundTop = -80;
				IconSheets.effectSprites[i].boundBottom = -127;
				IconSheets.effectSprites[i].boundLeft = 127;
				IconSheets.effectSprites[i].setVisible(true);
				// Because floatX moves along x and floatY along y, the x offset is drawn from the
				// width and the y position from the height.
				floatX[i] = MathUtil.randomInRange(0, TileMap.getPixelWidth());
				floatY[i] = MathUtil.randomInRange(0, TileMap.getPixelHeight());
				// Each sprite gets its own speed, and every one starts moving left.
				floatSpeed[i] = MathUtil.randomInRange(1, 4);
				floatDirection[i] = true;
			}
		}
	}

	/**
	 * Moves each floating sprite along x by its speed and draws it. Its y never changes until it
	 * respawns.
	 */
	private static void updateFloating(Graphics g) {
		if (floatingMode != 0) {
			for (int i = 0; i < IconSheets.effectSprites.length; i++) {
				// true moves left and false moves right. The respawn branch below always sets the
				// direction to head back across the map.
				if (floatDirection[i]) {
					floatX[i] -= floatSpeed[i];
				} else {
					floatX[i] += floatSpeed[i];
				}
				// respawn at a random edge once off screen
				if ((floatX[i] + 100 < 0)
						|| (floatX[i] > TileMap.getPixelWidth() + 100)) {
					if (MathUtil.randomInRange(0, 1) == 0) {
						floatX[i] = TileMap.getPixelWidth();
						floatY[i] = MathUtil.randomInRange(0,
								TileMap.getPixelHeight());
						floatDirection[i] = true;
					} else {
						floatX[i] = 0;
						floatY[i] = MathUtil.randomInRange(0,
								TileMap.getPixelHeight());
						floatDirection[i] = false;
					}
					// A respawned sprite also gets a new speed, so its pace changes each time it
					// crosses.
					floatSpeed[i] = MathUtil.randomInRange(1, 4);
				}
				// Positions are map pixels, taken from the map's pixel width and height.
				IconSheets.effectSprites[i].setPosX(floatX[i]);
				IconSheets.effectSprites[i].setPosY(floatY[i]);
				IconSheets.effectSprites[i].draw(g);
			}
		}
	}
}
