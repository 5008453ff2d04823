import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Random numbers and the drawing helpers that wrap Graphics.drawRegion
public final class RandomUtil {

	// Transforms, with the MIDP values (Sprite.TRANS_*)
	public static final int MIRROR = Sprite.TRANS_MIRROR;
	public static final int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;
	public static final int ROTATE_180 = Sprite.TRANS_ROT180;
	public static final int ROTATE_90 = Sprite.TRANS_ROT90;
	public static final int ROTATE_270 = Sprite.TRANS_ROT270;
	public static final int MIRROR_ROT270 = Sprite.TRANS_MIRROR_ROT270;

	private static final Random random = new Random();

	private RandomUtil() {
	}

	/** A random int, never negative. */
	public static int next() {
		return random.nextInt() >>> 1;
	}

	/** A random int in [0, n). */
	public static int next(int n) {
		return random.nextInt(n);
	}

	/** A random int in [low, high], both ends included. */
	public static int range(int low, int high) {
		return low + random.nextInt(high - low + 1);
	}

	/** A copy of rows with row inserted at index (appended when index is rows.length). */
	public static short[][] insertRow(short[][] rows, short index, short[] row) {
		short[][] result = new short[rows.length + 1][];
		System.arraycopy(rows, 0, result, 0, index);
		result[index] = row;
		System.arraycopy(rows, index, result, index + 1, rows.length - index);
		return result;
	}

	/** Draws the region (sx, sy, w, h) of img at (dx, dy), top left, turned by transform. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy,
			int transform) {
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/** The same with the arguments in the other order; anchor 0 means top left. */
	public static void drawRegion(int sx, int sy, int w, int h, int dx, int dy, Graphics g, Image img,
			int transform, int anchor) {
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws the whole image at (x, y) turned by transform; anchor 0 means top left. */
	public static void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
