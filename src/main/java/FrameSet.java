import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation or tile set read from a .ct resource, drawn with the images cut from its sheet.
 *
 * A .ct resource is big-endian binary, every number a 16-bit short:
 * <pre>
 * moduleCount, then per module: x, y, w, h      a rectangle of the image sheet
 * frameCount,  then per frame:  module, dx, dy  that module's image drawn at (x + dx, y + dy)
 * actionCount, then per action: length, then per entry: frame, duration, tile
 * </pre>
 * An entry shows its frame for duration + 1 ticks (see SpriteAnimator); its tile value is above 0
 * on a frame where a hit lands. A map's object set (/map_T.ct) has modules only, with frame and
 * action counts 0. The sheet of loadSprites is the entry name + "_0_1.mpng" of a .pkg folder.
 */
public final class FrameSet {

	// Per module: x, y, w, h in the sheet
	private short[][] modules;
	// Per frame: module, dx, dy
	private short[][] frames;
	// Per action and entry: frame shown, its duration in ticks and its tile value
	public short[][] frameNumbers;
	public short[][] frameDurations;
	private short[][] frameTiles;

	/** Reads a .ct resource, or null (printed) when it can't be read. */
	public static FrameSet load(String path) {
		try {
			DataInputStream in = new DataInputStream(FrameSet.class.getResourceAsStream(path));
			FrameSet set = new FrameSet();
			set.modules = readRows(in, 4);
			set.frames = readRows(in, 3);
			int actions = in.readShort();
			set.frameNumbers = new short[actions][];
			set.frameDurations = new short[actions][];
			set.frameTiles = new short[actions][];
			for (int a = 0; a < actions; ++a) {
				int length = in.readShort();
				set.frameNumbers[a] = new short[length];
				set.frameDurations[a] = new short[length];
				set.frameTiles[a] = new short[length];
				for (int i = 0; i < length; ++i) {
					set.frameNumbers[a][i] = in.readShort();
					set.frameDurations[a][i] = in.readShort();
					set.frameTiles[a][i] = in.readShort();
				}
			}
			in.close();
			return set;
		} catch (Exception e) {
			System.out.println("ct " + path + ": " + e);
			return null;
		}
	}

	private static short[][] readRows(DataInputStream in, int columns) throws Exception {
		short[][] rows = new short[in.readShort()][columns];
		for (int i = 0; i < rows.length; ++i) {
			for (int j = 0; j < columns; ++j) {
				rows[i][j] = in.readShort();
			}
		}
		return rows;
	}

	/** The modules of set cut from the image sheet at path. The tiles are the same in every map mode. */
	public static Image[] loadTiles(FrameSet set, String path, int mode) {
		return cut(set, ImageLoader.loadImage(path));
	}

	/** The modules of set cut from the sheet name + "_0_1.mpng" of the archive pkg. */
	public static Image[] loadSprites(FrameSet set, String pkg, String name) {
		return cut(set, ImageLoader.load(pkg, name + "_0_1.mpng"));
	}

	private static Image[] cut(FrameSet set, Image sheet) {
		Image[] images = new Image[set.modules.length];
		for (int i = 0; i < images.length; ++i) {
			short[] m = set.modules[i];
			images[i] = Image.createImage(sheet, m[0], m[1], m[2], m[3], Sprite.TRANS_NONE);
		}
		return images;
	}

	/** The tile value of an action's entry; entries hold one, in slot 0. */
	public static int tileAt(FrameSet set, int action, int entry, int slot) {
		return set.frameTiles[action][entry];
	}

	/**
	 * Draws frame frameNo at (x, y). A flip mirrors the frame about x (hFlip) or y (vFlip), its
	 * offset included.
	 */
	public static void paint(Graphics g, Image[] images, FrameSet set, int frameNo, int x, int y,
			boolean hFlip, boolean vFlip) {
		short[] frame = set.frames[frameNo];
		Image image = images[frame[0]];
		int left = hFlip ? x - frame[1] - image.getWidth() : x + frame[1];
		int top = vFlip ? y - frame[2] - image.getHeight() : y + frame[2];
		// MIRROR | FLIP_VERTICAL is ROTATE_180, both flips at once
		int transform = (hFlip ? RandomUtil.MIRROR : 0) | (vFlip ? RandomUtil.FLIP_VERTICAL : 0);
		RandomUtil.drawTransformed(g, image, left, top, 0, transform);
	}
}
