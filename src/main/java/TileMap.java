/*
 * Loads a two-layer map of 16-pixel tiles and its tile sheets from resources, draws it into an
 * off-screen ring buffer, and copies a 240x320 view out of that buffer. load must run before
 * paint: it reads the map, then prepareBuffer clears the buffer and marks it dirty, and
 * computeBounds sets the view size and camera limits. After that, paint redraws every visible tile
 * only when dirty, and otherwise draws just the columns or rows newly exposed since its last call.
 * The camera setters clamp to the computed limits.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	public static String baseName = "";
	public static String overlayName = "";
	public static int mapIndex = 0;

	/**
	 * Two bytes per cell in row-major order, base layer then overlay; in each byte the top two
	 * bits are flip flags and the low six pick a sheet cell.
	 */
	private static byte[] tileData;
	/**
	 * One byte per cell in row-major order, read by tileAt.
	 */
	private static byte[] tileIds;
	private static int mapCols;
	private static int mapRows;
	private static byte tileW;
	private static byte tileH;
	private static byte tileSize;
	private static Image baseImage;
	private static byte baseCols;
	public static Image overlayImage;
	private static byte overlayCols;
	/**
	 * Scroll positions map into this buffer modulo its size, so tiles drawn once stay valid while
	 * the camera moves.
	 */
	private static Image buffer;
	private static Graphics bufferGraphics;
	private static int bufferWidth;
	private static int bufferHeight;
	private static byte[] blockingTypes = new byte[] { 1, 2, 3, 5, 6, 8, 33 };
	public static boolean dirty;

	/**
	 * Tile range drawn by the previous paint, compared with the new range to find the strips still
	 * to draw.
	 */
	private static int firstCol;
	private static int firstRow;
	private static int lastCol;
	private static int lastRow;
	private static int viewW;
	private static int viewH;

	/**
	 * Set to 1 when the map is narrower than the screen, so the camera is pinned at a negative
	 * centring offset.
	 */
	private static int centeredX;
	private static int centeredY;

	private static int cameraX;
	private static int cameraY;
	private static int minCamX;
	private static int maxCamX;
	private static int minCamY;
	private static int maxCamY;

	/**
	 * Returns -2 for cells off the map and for any failure, such as tileIds being null before load
	 * or after unload.
	 */
	public static byte tileAt(int col, int row) {
		try {
			if (col >= 0 && col <= mapCols - 1 && row >= 0
					&& row <= mapRows - 1) {
				return tileIds[col + row * mapCols];
			}
			return -2;
		} catch (Exception e) {
		}
		return -2;
	}

	public static int getPixelWidth() {
		return mapCols * tileW;
	}

	public static int getPixelHeight() {
		return mapRows * tileH;
	}

	/**
	 * Exceptions are swallowed, so a missing resource leaves the earlier or null data in place,
	 * yet the buffer and the camera bounds are still rebuilt.
	 */
	public static void load() {
		try {
			if (!overlayName.equals(baseName)) {
				baseImage = IconSheets.loadImageSimple("/m/" + baseName);
				overlayImage = IconSheets.loadImageSimple("/m/" + overlayName);
			} else {
				overlayImage = baseImage = IconSheets.loadImageSimple("/m/"
						+ baseName);
			}
			// Map layout: a column count byte, a row count byte, two layer bytes per cell, then
			// one id byte per cell.
			String mapPath = "/m/" + mapIndex + ".hy";
			DataInputStream stream = new DataInputStream(mapPath.getClass()
					.getResourceAsStream(mapPath));
			mapCols = stream.readByte();
			mapRows = stream.readByte();
			tileW = 16;
			tileH = 16;
			tileSize = 16;
			// Number of 16-pixel cells across each sheet, used to turn a cell index into a source
			// position.
			baseCols = (byte) (baseImage.getWidth() / tileSize);
			overlayCols = (byte) (overlayImage.getWidth() / tileSize);
			tileData = new byte[mapCols * mapRows * 2];
			tileIds = new byte[mapCols * mapRows];
			stream.readFully(tileData);
			stream.readFully(tileIds);
			stream.close();
		} catch (Exception e) {
		}
		prepareBuffer();
		computeBounds();
	}

	public static void unload() {
		baseImage = null;
		overlayImage = null;
		tileData = null;
		tileIds = null;
	}

	static boolean isBlocking(int tileId) {
		for (int i = 0; i < blockingTypes.length; i++) {
			if (tileId == blockingTypes[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Later calls keep the existing buffer and only clear it; the first call allocates it.
	 */
	private static void prepareBuffer() {
		if (buffer != null) {
			// The clear colour depends on whether SmsPayCanvas.currentScene appears in blockingTypes.
			if (isBlocking(SmsPayCanvas.currentScene)) {
				bufferGraphics.setColor(0x78B0F9);
			} else {
				bufferGraphics.setColor(0);
			}
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
			dirty = true;
			return;
		}
		// Screen size rounded up to whole tiles plus one spare tile, so a partly scrolled row or
		// column still fits: 240 gives 256 and 320 gives 336.
		bufferWidth = 240
				+ tileW
				+ (240 % tileW == 0 ? 0 : tileW - 240
						% tileW);
		bufferHeight = 320
				+ tileH
				+ (320 % tileH == 0 ? 0 : tileH - 320
						% tileH);
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
		if (isBlocking(SmsPayCanvas.currentScene)) {
			bufferGraphics.setColor(0x78B0F9);
		} else {
			bufferGraphics.setColor(0);
		}
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		dirty = true;
	}

	/**
	 * Dropping the buffer makes the next prepareBuffer allocate a new one.
	 */
	public static void release() {
		bufferGraphics = null;
		buffer = null;
		dirty = false;
	}

	public static void paint(Graphics graphics, int cameraX, int cameraY) {
		// Inclusive tile range under the view; cameraX 40 with viewW 240 gives columns 2 through
		// 17.
		int col1 = cameraX / tileSize;
		int row1 = cameraY / tileSize;
		int col2 = (cameraX + viewW) / tileSize;
		int row2 = (cameraY + viewH) / tileSize;
		if (dirty) {
			dirty = false;
			drawTiles(col1, row1, col2, row2);
			firstCol = col1;
			firstRow = row1;
			lastCol = col2;
			lastRow = row2;
		} else {
			// If both ends moved left, the new columns run from col1 up to the old firstCol;
			// otherwise they are the ones past the old lastCol. Each strip spans the current range
			// on the other axis.
			if (firstCol != col1 || lastCol != col2) {
				int from, to;
				if (firstCol >= col1 && lastCol >= col2) {
					from = col1;
					to = firstCol - 1;
				} else {
					from = lastCol + 1;
					to = col2;
				}
				drawTiles(from, row1, to, row2);
				firstCol = col1;
				lastCol = col2;
			}
			if (firstRow != row1 || lastRow != row2) {
				int from, to;
				if (firstRow >= row1 && lastRow >= row2) {
					from = row1;
					to = firstRow - 1;
				} else {
					from = lastRow + 1;
					to = row2;
				}
				drawTiles(col1, from, col2, to);
				firstRow = row1;
				lastRow = row2;
			}
		}
		// When the view's end wraps past the buffer edge, the copy is split: with bufferWidth 256
		// and cameraX 200, sx1 is 200 and sx2 is 184, so a 56-pixel piece from x 200 lands at 0
		// and a 184-pixel piece from x 0 lands at 56.
		int sx1 = cameraX % bufferWidth;
		int sy1 = cameraY % bufferHeight;
		int sx2 = (cameraX + viewW) % bufferWidth;
		int sy2 = (cameraY + viewH) % bufferHeight;
		if (sx2 > sx1) {
			if (sy2 > sy1) {
				UiPainter.drawImageRegion(graphics, buffer, sx1, sy1, 240, 320,
						0, 0, 0);
			} else {
				UiPainter.drawImageRegion(graphics, buffer, sx1, sy1, 240, 320
						- sy2, 0, 0, 0);
				UiPainter.drawImageRegion(graphics, buffer, sx1, 0, 240, sy2, 0,
						0, 320 - sy2);
			}
		} else if (sy2 > sy1) {
			UiPainter.drawImageRegion(graphics, buffer, sx1, sy1, 240 - sx2,
					320, 0, 0, 0);
			UiPainter.drawImageRegion(graphics, buffer, 0, sy1, sx2, 320, 0,
					240 - sx2, 0);
		} else {
			UiPainter.drawImageRegion(graphics, buffer, sx1, sy1, 240 - sx2, 320
					- sy2, 0, 0, 0);
			UiPainter.drawImageRegion(graphics, buffer, sx1, 0, 240 - sx2, sy2,
					0, 0, 320 - sy2);
			UiPainter.drawImageRegion(graphics, buffer, 0, sy1, sx2, 320 - sy2,
					0, 240 - sx2, 0);
			UiPainter.drawImageRegion(graphics, buffer, 0, 0, sx2, sy2, 0,
					240 - sx2, 320 - sy2);
		}
		// The camera sits at a negative offset here, so -cameraX is the margin: a 10-column map
		// gives viewW 160, offset -40, and black bars 40 wide at x 0 and x 200.
		if (centeredX == 1) {
			UiPainter.fillRectangle(graphics, 0, 0, -TileMap.cameraX, 320, 0);
			UiPainter
					.fillRectangle(graphics, 240 + TileMap.cameraX, 0, -TileMap.cameraX, 320, 0);
		}
		if (centeredY == 1) {
			UiPainter.fillRectangle(graphics, 0, 0, 240, -TileMap.cameraY, 0);
			UiPainter.fillRectangle(graphics, 0, 320 + TileMap.cameraY, 240, -TileMap.cameraY,
					0);
		}
	}

	/**
	 * Draws an inclusive cell range into the buffer at wrapped positions. A negative start is
	 * clamped to 0 and the end is pushed out by the same amount, so col1 -2 and col2 12 draw
	 * columns 0 through 14.
	 */
	private static void drawTiles(int col1, int row1, int col2, int row2) {
		int endCol = col2 >= 0 ? col2 : 0;
		if (col1 < 0) {
			endCol = endCol - col1;
		}
		int endRow = row2 >= 0 ? row2 : 0;
		if (row1 < 0) {
			endRow = endRow - row1;
		}
		int srcCol = (col1 >= 0 ? col1 : 0);
		int srcRow = (row1 >= 0 ? row1 : 0);
		int dataIdx = (srcRow * mapCols + srcCol) * 2;
		// Bytes to skip from after endCol to srcCol on the next row: with 30 columns, srcCol 2 and
		// endCol 17, this is 28 bytes, or 14 cells.
		int rowSkip = (mapCols - 1 - endCol + srcCol) * 2;
		int y = (srcRow * tileSize) % bufferHeight;
		int x = (srcCol * tileSize) % bufferWidth;
		for (int r = srcRow; r <= endRow; r++) {
			int cx = x;
			for (int c = srcCol; c <= endCol; c++) {
				// Guards against reading past the end of tileData when the range reaches beyond
				// the map's last row.
				if (dataIdx >= tileData.length)
					continue;
				int baseTile = tileData[dataIdx++] & 0xff;
				if (dataIdx >= tileData.length)
					continue;
				int overlayTile = tileData[dataIdx++] & 0xff;
				// Top two bits go to getFlipFlags and the low six index the sheet. 0x3F means
				// empty: the base layer fills with the current colour and the overlay is skipped.
				if (baseTile != 0x3F) {
					int flipFlags = UiPainter.getFlipFlags((baseTile & 0x80) != 0,
							(baseTile & 0x40) != 0);
					int cellIndex = baseTile & 0x3F;
					// Sheet cells are numbered row by row: index 21 on an 8-wide sheet gives
					// source 80, 32.
					int srcX = cellIndex % baseCols * tileSize;
					int srcY = cellIndex / baseCols * tileSize;
					UiPainter.drawImageRegion(bufferGraphics, baseImage, srcX,
							srcY, tileW, tileH, flipFlags, cx, y);
				} else {
					bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
					// The fill uses the colour prepareBuffer last set, either 0x78B0F9 or black.
					bufferGraphics.fillRect(cx, y, tileW, tileH);
				}
				if (overlayTile != 0x3F) {
					int flipFlags = UiPainter.getFlipFlags((overlayTile & 0x80) != 0,
							(overlayTile & 0x40) != 0);
					int cellIndex = overlayTile & 0x3F;
					int srcX = cellIndex % overlayCols * tileSize;
					int srcY = cellIndex / overlayCols * tileSize;
					UiPainter.drawImageRegion(bufferGraphics, overlayImage,
							srcX, srcY, tileW, tileH, flipFlags, cx, y);
				}
				cx += tileW;
				// Wraps to the buffer's left edge; rows wrap the same way at the bottom below.
				if (cx >= bufferWidth) {
					cx = cx - bufferWidth;
				}
			}
			dataIdx += rowSkip;
			y += tileH;
			if (y >= bufferHeight) {
				y = y - bufferHeight;
			}
		}
	}

	private static void computeBounds() {
		minCamX = 0;
		minCamY = 0;
		// The largest camera position that keeps the screen inside the map. A map narrower or
		// shorter than the screen instead pins the camera to a centring offset on that axis.
		maxCamX = mapCols * tileSize - 240 - 1;
		maxCamY = mapRows * tileSize - 320 - 1;
		if (mapCols * tileSize <= 240) {
			viewW = mapCols * 16;
			int center = -((240 - viewW) >> 1);
			maxCamX = center;
			minCamX = center;
			cameraX = center;
			centeredX = 1;
		} else {
			viewW = 240;
			centeredX = 0;
		}
		if (mapRows * tileSize <= 320) {
			viewH = mapRows * 16;
			int center = -((320 - viewH) >> 1);
			maxCamY = center;
			minCamY = center;
			cameraY = center;
			centeredY = 1;
		} else {
			viewH = 320;
			centeredY = 0;
		}
	}

	private static void clampCamera() {
		cameraX = MathUtil.clamp(cameraX, minCamX, maxCamX);
		cameraY = MathUtil.clamp(cameraY, minCamY, maxCamY);
	}

	public static int clampX(int value) {
		return MathUtil.clamp(value, minCamX, maxCamX);
	}

	public static int clampY(int value) {
		return MathUtil.clamp(value, minCamY, maxCamY);
	}

	public static void setCamera(int x, int y) {
		// A jump larger than a screen would outrun the incremental strips in paint, so a full
		// redraw is forced.
		if (Math.abs(cameraX - x) > 240 || Math.abs(cameraY - y) > 320) {
			dirty = true;
		}
		cameraX = x;
		cameraY = y;
		clampCamera();
	}

	public static void setCameraX(int x, boolean clamp) {
		cameraX = x;
		if (clamp) {
			cameraX = clampX(cameraX);
		}
	}

	public static void setCameraY(int y) {
		cameraY = y;
		cameraY = clampY(cameraY);
	}

	public static int getCameraX() {
		return cameraX;
	}

	public static int getCameraY() {
		return cameraY;
	}

	/**
	 * Both horizontal branches place the camera 120 pixels left of the sprite, keeping it centred
	 * until clamped. Vertically, the sprite may sit between 100 and 240 pixels below the view top
	 * before the camera follows.
	 */
	public static void followTarget(Sprite sprite) {
		if (sprite.posX - getCameraX() < 120) {
			setCameraX(sprite.posX - 120, true);
		} else if (sprite.posX - getCameraX() > 120) {
			setCameraX(sprite.posX - 120, true);
		}
		if (sprite.posY - getCameraY() < 100) {
			setCameraY(sprite.posY - 100);
		} else if (sprite.posY - getCameraY() > 240) {
			setCameraY(sprite.posY - 240);
		}
	}

}
