/*
 * Checks that a field map loads and draws in the headless emulator. loadScene fills BattleState's
 * scene, player and actor list, then calls GameMap's loaders one after another, and both tests
 * share the map and OffscreenBuffer through their static instances. The first test samples pixels
 * of one painted frame and then loads the floor tiles and object sheet of six map types. The
 * second moves the offscreen buffer and checks that its four wrapped pieces give the same picture
 * as painting the map region directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FieldMapTest {

	/** Loads the test scene the way a scene loader does: map type 0, map, tiles, objects, events. */
	private static GameMap loadScene() throws Exception {
		// Starts the MIDlet once per JVM, which gives the lcdui images and resource loads below a
		// running device.
		Emulator.start();
		GameMap map = GameMap.getInstance();
		BattleState.scene = new Scene();
		BattleState.player = new Player();
		BattleState.scene.actors = new MapActor[] {BattleState.player};
		// The type comes first: the loop below sets a type and then calls loadFloorTiles for that
		// type's tiles.
		map.setMapType(0);
		map.loadMap("/scene0.map");
		map.loadFloorTiles();
		map.loadMapData();
		map.buildGroundTiles();
		map.buildOverlayTiles();
		map.loadOverlayImages();
		map.loadWuImage();
		map.initCloudShadows();
		map.initAnimations();
		GameMap.loadEventTable("/scene0.evt");
		GameMap.invalidateBuffer();
		return map;
	}

	@Test
	public void loadsTheMapAndPaintsAFrame() throws Exception {
		GameMap map = loadScene();
		assertEquals(16, map.layers[0].colCount);
		assertEquals(3, BattleState.scene.eventTable[1][11]);
		map.centerCamera(0, 0);
		Image shot = Image.createImage(320, 240);
		map.paintScene(shot.getGraphics());
		// Each sample is a pixel inside one 24-pixel cell, so (12, 12) is the centre of cell (0,
		// 0) and (36, 36) the centre of cell (1, 1).
		assertEquals("wall", 0x606060, Emulator.pixel(shot, 12, 12));
		assertEquals("ground", 0x58a838, Emulator.pixel(shot, 36, 36));
		assertEquals("path", 0xc8a060, Emulator.pixel(shot, 180, 102));
		assertEquals("tree on cell (3, 3)", 0x2c7020, Emulator.pixel(shot, 84, 66));
		// Every map type's floor tiles and object sheet load
		for (int type = 0; type < 6; ++type) {
			// Resources are named by the loop index, not the map type, so type 9 is checked with
			// /map_4.ct and /map_4_0_1.mpng.
			map.setMapType(new int[] {0, 1, 3, 5, 9, 14}[type]);
			map.loadFloorTiles();
			for (int i = 0; i < MapLayer.tileImages.length; ++i) {
				assertNotNull("floor " + i + " of type " + type, MapLayer.tileImages[i]);
			}
			FrameSet set = FrameSet.load("/map_" + type + ".ct");
			assertEquals(4, FrameSet.loadTiles(set, "/map_" + type + "_0_1.mpng", 0).length);
		}
	}

	@Test
	public void scrollingRepaintsTheUncoveredFloorAcrossTheWrap() throws Exception {
		GameMap map = loadScene();
		map.centerCamera(0, 0);
		map.paintScene(Image.createImage(320, 240).getGraphics());
		OffscreenBuffer b = OffscreenBuffer.instance;
		// Two far jumps, then one pixel right and one up, then back to the origin, each compared
		// below.
		int[][] moves = {{25, 37}, {144, 112}, {100, 20}, {101, 19}, {0, 0}};
		for (int i = 0; i < moves.length; ++i) {
			b.setOffset(moves[i][0], moves[i][1]);
			// The buffer's four pieces blitted as paintScene does
			Image view = Image.createImage(b.width, b.height);
			Graphics g = view.getGraphics();
			// The buffer wraps at (splitX, splitY), so each block goes to the opposite corner of
			// the view. For example, with width 320 and splitX 40, buffer columns 0 to 39 land at
			// view columns 280 to 319.
			b.paintRegion(g, 0, 0, b.splitX, b.splitY, b.width - b.splitX, b.height - b.splitY);
			b.paintRegion(g, b.splitX, 0, b.width - b.splitX, b.splitY, 0, b.height - b.splitY);
			b.paintRegion(g, 0, b.splitY, b.splitX, b.height - b.splitY, b.width - b.splitX, 0);
			b.paintRegion(g, b.splitX, b.splitY, b.width - b.splitX, b.height - b.splitY, 0, 0);
			Image direct = Image.createImage(b.width, b.height);
			// The reference picture: the same map area painted straight into an image, with no
			// buffer in between.
			map.paintRegion(direct.getGraphics(), moves[i][0], moves[i][1], b.width, b.height, 0, 0);
			assertArrayEquals("view after move " + i, pixels(direct), pixels(view));
		}
	}

	/**
	 * Unlike Emulator.pixel, these values keep alpha, so transparency differences also fail the
	 * comparison.
	 */
	private static int[] pixels(Image img) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return px;
	}
}
