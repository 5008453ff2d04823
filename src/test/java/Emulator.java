import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet in headless MicroEmulator, once per test JVM, and drives its canvas. */
final class Emulator {

	static final long FRAME = 60;

	static synchronized BattleState start() throws Exception {
		if (BattleState.canvas == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
					"--propertiesjad", "src/main/resources/game.jad", "GameMIDlet"});
			for (int i = 0; i < 100 && (BattleState.canvas == null || BattleState.frameCount < 2); ++i) {
				Thread.sleep(50);
			}
		}
		return BattleState.canvas;
	}

	/** Waits the given number of frames of the game loop. */
	static void frames(int n) throws InterruptedException {
		int end = BattleState.frameCount + n;
		while (BattleState.frameCount < end) {
			Thread.sleep(10);
		}
	}

	/** Presses and releases a key as the device would, then lets the loop handle it. */
	static void press(int keyCode) throws InterruptedException {
		BattleState.canvas.keyPressed(keyCode);
		BattleState.canvas.keyReleased(keyCode);
		frames(2);
	}

	/** Presses the key of each game action (Canvas.UP ...) or, for a negative code, that key. */
	static void keys(int... keys) throws InterruptedException {
		for (int i = 0; i < keys.length; ++i) {
			press(keys[i] < 0 ? keys[i] : BattleState.canvas.getKeyCode(keys[i]));
		}
	}

	/** Chooses an entry of the title list: 0 a new game in the town, at cell (6, 8); 1 the store ... */
	static BattleState title(int index) throws Exception {
		BattleState game = start();
		BattleState.sceneState = BattleState.STATE_TITLE;
		frames(2);
		while (game.getTitleIndex() != index) {
			keys(Canvas.DOWN);
		}
		keys(Canvas.FIRE);
		return game;
	}

	/** A new game's party on the field: scene id, at (x, y), facing. */
	static void field(int id, int x, int y, int facing) {
		// update and paint wait for the canvas
		synchronized (BattleState.canvas) {
			GameData.getInstance().newGame();
			BattleState.startField(id, x, y, facing);
		}
	}

	static Image screenshot() {
		Image img = Image.createImage(BattleState.screenWidth, BattleState.screenHeight);
		BattleState.canvas.paint(img.getGraphics());
		return img;
	}

	/** The colour of one pixel, without alpha. */
	static int pixel(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xffffff;
	}

	static int countColour(Image img, int rgb) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		int n = 0;
		for (int i = 0; i < px.length; ++i) {
			if ((px[i] & 0xffffff) == rgb) {
				++n;
			}
		}
		return n;
	}
}
