/*
 * Tests drawing and random helpers. These are SpriteAnimator's frame timing and wrap, FrameSet
 * painting with horizontal and vertical flips, RandomUtil's rotated image drawing, and
 * RandomUtil's number ranges. Each test but the last starts the emulator first, because it loads
 * or creates images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void eachFrameShowsDurationPlusOneTicksAndFinishedPulsesOnTheWrap() throws Exception {
		Emulator.start();
		BattleState.loadAnimations();
		SpriteAnimator sprite = new SpriteAnimator();
		sprite.setAnimType((byte) 0);
		sprite.setAction((short) 0);
		Graphics g = Image.createImage(40, 40).getGraphics();
		// Set 0, action 0: four entries of duration 2, the third one the hit frame
		int[] frames = new int[12];
		int hits = 0;
		// getFrameTile is read before each draw, so it sees the frame about to be shown. It counts
		// 3 because frame 2, the hit frame, is shown for three draws.
		for (int i = 0; i < 12; ++i) {
			hits += sprite.getFrameTile(0) > 0 ? 1 : 0;
			sprite.drawFrameAt(g, 20, 20);
			frames[i] = sprite.frameIndex;
			// frameIndex is read after a draw, so the draw that ends a frame's three ticks already
			// leaves the next index. Draws 0 to 2 show frame 0, but only two 0s are recorded. Only
			// draw 11, which wraps back to 0, sets finished.
			assertEquals("finished at draw " + i, i == 11, sprite.finished);
		}
		assertArrayEquals(new int[] {0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 0}, frames);
		assertEquals(3, hits);
		// Sets 9 and 10 draw their own images
		int[] colours = new int[2];
		for (int type = 9; type <= 10; ++type) {
			Image img = Image.createImage(40, 40);
			sprite.setAnimType((byte) type);
			sprite.setAction((short) 0);
			sprite.drawFrameAt(img.getGraphics(), 20, 20);
			colours[type - 9] = Emulator.pixel(img, 20, 20);
		}
		// Different colours at the centre show that each of sets 9 and 10 draws its own image.
		assertNotEquals(colours[0], colours[1]);
	}

	@Test
	public void flipsMirrorAFrameAboutItsPoint() throws Exception {
		Emulator.start();
		FrameSet set = FrameSet.load("/jiantou0.ct");
		Image[] images = FrameSet.loadSprites(set, "/jiantou0.pkg", "jiantou0");
		// Frame 5: the right arrow, 16x12 at (-4, -6); its base is the full-height left column
		Image plain = Image.createImage(100, 100);
		FrameSet.paint(plain.getGraphics(), images, set, 5, 50, 50, false, false);
		Image flipped = Image.createImage(100, 100);
		FrameSet.paint(flipped.getGraphics(), images, set, 5, 50, 50, true, false);
		// Unflipped, the 16-wide frame spans x 46 to 61 from the point at 50. Mirrored about x =
		// 50, it spans 38 to 53, so the base column moves from 46 to 53 and the tip from 61 to 38.
		assertEquals(0xffe040, Emulator.pixel(plain, 46, 44));
		assertEquals(0xffffff, Emulator.pixel(plain, 61, 44));
		assertEquals(0xffe040, Emulator.pixel(flipped, 53, 44));
		assertEquals(0xffffff, Emulator.pixel(flipped, 38, 44));
		// Frame 2: the up arrow, 12x16 at (-6, -12); its base is the full-width bottom row
		plain = Image.createImage(100, 100);
		FrameSet.paint(plain.getGraphics(), images, set, 2, 50, 50, false, false);
		flipped = Image.createImage(100, 100);
		FrameSet.paint(flipped.getGraphics(), images, set, 2, 50, 50, false, true);
		// The 16-high frame spans y 38 to 53; flipped vertically it spans 46 to 61, so the base
		// row moves from 53 to 46.
		assertEquals(0xffe040, Emulator.pixel(plain, 44, 53));
		assertEquals(0xffffff, Emulator.pixel(plain, 44, 38));
		assertEquals(0xffe040, Emulator.pixel(flipped, 44, 46));
		assertEquals(0xffffff, Emulator.pixel(flipped, 44, 61));
	}

	@Test
	public void minimapArrowTurnsUpWithMirrorRot270AndDownWithRotate270() throws Exception {
		Emulator.start();
		// The left-pointing scroll arrow, 8x12; turned it is 12x8
		Image arrow = ImageLoader.load("/ui.pkg", "map_06_1.mpng");
		Image up = Image.createImage(12, 8);
		RandomUtil.drawTransformed(up.getGraphics(), arrow, 0, 0, 0, RandomUtil.MIRROR_ROT270);
		Image down = Image.createImage(12, 8);
		RandomUtil.drawTransformed(down.getGraphics(), arrow, 0, 0, 0, RandomUtil.ROTATE_270);
		// The base is the full-width row, the tip the row with only the middle
		assertEquals(0xffffff, Emulator.pixel(up, 0, 0));
		assertEquals(0xff3030, Emulator.pixel(up, 0, 7));
		assertEquals(0xff3030, Emulator.pixel(down, 0, 0));
		assertEquals(0xffffff, Emulator.pixel(down, 0, 7));
	}

	@Test
	public void randomNumbersStayInRangeWithBothEndsReached() {
		boolean[] seen = new boolean[4];
		// With 2000 draws, missing either value of range(1, 2) has probability 2^-2000. This
		// checks that both ends are inclusive, while next(3) never reaches 3.
		for (int i = 0; i < 2000; ++i) {
			assertTrue(RandomUtil.next() >= 0);
			int r = RandomUtil.range(1, 2);
			int n = RandomUtil.next(3);
			assertTrue(r >= 1 && r <= 2 && n >= 0 && n < 3);
			seen[r - 1] = true;
			// Slots 2 and 3 record that next(3) reached 0 and 2.
			seen[2] |= n == 0;
			seen[3] |= n == 2;
		}
		assertArrayEquals(new boolean[] {true, true, true, true}, seen);
	}
}
