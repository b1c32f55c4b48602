/*
 * Draws weather over the screen in one of three modes chosen by setMode: mode 0 draws white
 * slanted streaks that end as growing rings, mode 1 draws white flakes placed in map coordinates
 * that jitter sideways, and mode 2 draws image sprites moving left and down. Modes 0 and 1 keep
 * each particle as a short array whose first slot drives its life cycle; mode 2 uses parallel int
 * arrays. Each painter also moves its particles, so paint advances the animation by one step per
 * call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherEffect {

	public static byte state = 2;
	public static int mode = 0;

	private static short[][] particles;

	public static byte wind = 6;

	public static int count;
	public static int[] xs;
	public static int[] ys;
	public static int[] ySpeeds, xSpeeds;
	public static int[] kinds;
	public static int[][] frameSizes;
	private static Image[] frames = null;

	/**
	 * A particleCount of 0 leaves particles null after the switch, so modes 0 and 1 must not be painted
	 * until setMode runs with a nonzero count.
	 */
	public static void setMode(int type, int particleCount, int s) {
		// State 0 also switches off both UiPainter weather flags.
		WeatherEffect.state = (byte) s;
		if (s == 0) {
			if (UiPainter.weather2Active) {
				UiPainter.weather2Active = false;
			}
			if (UiPainter.weather3Active) {
				UiPainter.weather3Active = false;
			}
		}
		WeatherEffect.mode = type;

		switch (type) {
		case 0:
			// Streak slots: frame countdown, x, y, length.
			particles = new short[particleCount][4];
			break;
		case 1:
			// Flake slots: live flag, size (which is also the fall speed), map x, map y, and a
			// drift frame counter.
			particles = new short[particleCount][5];
			break;
		case 2:
			initSprites(particleCount);
			break;
		}
		if (particleCount == 0) {
			particles = null;
		}
	}

	public static void paint(Graphics g) {
		switch (mode) {
		case 0:
			paintLines(g);
			break;
		case 1:
			paintParticles(g);
			break;
		case 2:
			paintSprites(g);
			break;
		}
	}

	private static void paintLines(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		// A countdown of 0 respawns the streak at the top; with wind 6 the spawn x runs from 0 to
		// 330, past the right edge, because streaks drift left.
		for (byte i = 0; i < particles.length; i++) {
			if (particles[i][0] == 0) {
				particles[i][0] = (short) MathUtil.randomInRange(
						13, 17);
				if (wind > 0) {
					particles[i][1] = (short) MathUtil.randomInRange(
							0, 240 + (240 * wind >> 4));
				} else {
					particles[i][1] = (short) MathUtil
							.randomInRange(240 * wind >> 4, 240);
				}

				particles[i][2] = 0;
				particles[i][3] = (short) MathUtil
						.randomInRange(4, 20);
			} else if (particles[i][2] > 320) {
				particles[i][0] = 0;
			} else {
				// The last four frames draw a ring that grows as the shift shrinks: length 20
				// gives width 2 at countdown 4 and width 20 at countdown 1.
				if (particles[i][0] < 5) {
					g.drawArc(particles[i][1]
							- (particles[i][3] >> particles[i][0]),
							particles[i][2]
									- ((particles[i][3] >> particles[i][0]) >> 1),
							particles[i][3] >> particles[i][0] << 1,
							particles[i][3] >> particles[i][0], 0, 360);
				} else {
					g.drawLine(particles[i][1], particles[i][2],
							particles[i][1] + ((particles[i][3] * wind) >> 4),
							particles[i][2] - particles[i][3]);
					// Each frame moves x left by length*wind/8 and y down by twice the length.
					particles[i][1] -= (particles[i][3] * wind) >> 3;
					particles[i][2] += particles[i][3] << 1;
				}
				particles[i][0]--;
			}
		}
	}

	private static void paintParticles(Graphics g) {
		g.setClip(0, 0, TileMap.getPixelWidth(), TileMap.getPixelHeight());
		for (byte i = 0; i < particles.length; i++) {
			if (particles[i][0] == 0) {
				particles[i][0] = 1;
				particles[i][1] = (short) MathUtil.randomInRange(4,
						6);
				particles[i][2] = (short) MathUtil.randomInRange(0,
						TileMap.getPixelWidth());
				// Spawns anywhere across the map, within one screen height above the camera's top.
				particles[i][3] = (short) MathUtil.randomInRange(
						TileMap.getCameraY() - 320,
						TileMap.getCameraY());
				particles[i][4] = particles[i][1];
			} else {
				particles[i][3] += particles[i][1];
				// The counter runs from 0 to 3, so a sideways jitter of up to twice the size
				// happens every fourth frame.
				if (particles[i][4] > 2) {
					particles[i][2] += MathUtil.randomInRange(
							-particles[i][1] << 1,
							particles[i][1] << 1);
					particles[i][4] = 0;
				} else {
					particles[i][4]++;
				}
				drawFlake(g,
						particles[i][1],
						particles[i][2] - TileMap.getCameraX(),
						particles[i][3] - TileMap.getCameraY());
				// Retires the flake once it passes the bottom of the view.
				if (particles[i][3] > 320
						+ TileMap.getCameraY()) {
					particles[i][0] = 0;
				}
			}
		}
	}

	private static void drawFlake(Graphics g, int size, int x, int y) {
		g.setColor(0xffffff);
		g.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
		g.setColor(0xffffff);
		// The inner disc is smaller: size 4 gives 2 and size 6 gives 4.
		int small = size - 2 - (size >> 3);
		g.fillArc(x - (small >> 1), y - (small >> 1), small, small, 0, 360);
	}

	private static void initSprites(int particleCount) {
		count = particleCount;
		xs = new int[count];
		ys = new int[count];
		ySpeeds = new int[count];
		xSpeeds = new int[count];
		kinds = new int[count];
		frames = new Image[4];
		// Width and height of each sprite image, indexed by kind 0 to 3 to match frames /l/h1 to
		// /l/h4.
		frameSizes = new int[][] { { 7, 5 }, { 9, 7 }, { 8, 9 }, { 12, 9 } };
		for (int i = 0; i < ys.length; i++)
			ys[i] = MathUtil.randomInRange(-200, 0);
		for (int i = 0; i < xs.length; i++)
			xs[i] = MathUtil.randomInRange(100, 360);
		for (int i = 0; i < count; i++)
			kinds[i] = MathUtil.randomInRange(0, 3);
		for (int i = 0; i < count; i++)
			ySpeeds[i] = MathUtil.randomInRange(1, 4);
		for (int i = 0; i < count; i++)
			xSpeeds[i] = MathUtil.randomInRange(1, 3);
		for (int i = 1; i <= 4; i++)
			frames[i - 1] = IconSheets.loadImageSimple("/l/h" + i);
	}

	private static void resetSprite(int i) {
		xs[i] = MathUtil.randomInRange(100, 360);
		ys[i] = MathUtil.randomInRange(-200, 0);
		kinds[i] = MathUtil.randomInRange(0, 3);
		xSpeeds[i] = MathUtil.randomInRange(1, 3);
		ySpeeds[i] = MathUtil.randomInRange(1, 4);
	}

	private static void updateSprites() {
		for (int i = 0; i < xs.length; i++) {
			xs[i] -= xSpeeds[i];
			// Respawns once half the sprite is past the left edge, or once it falls below 320.
			if (xs[i] + frameSizes[kinds[i]][0] / 2 < 0)
				resetSprite(i);
		}
		for (int i = 0; i < ys.length; i++) {
			ys[i] += ySpeeds[i];
			if (ys[i] > 320)
				resetSprite(i);
		}
	}

	private static void paintSprites(Graphics g) {
		updateSprites();
		UiPainter.setFullClip(g);
		for (int i = 0; i < count; i++) {
			// Draws from the frame's top-left corner using its listed size.
			g.drawRegion(frames[kinds[i]],
					0,
					0,
					frameSizes[kinds[i]][0],
					frameSizes[kinds[i]][1],
					0, xs[i], ys[i], 0);
		}
	}

}
