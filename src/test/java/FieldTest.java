import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FieldTest {

	/** 新游戏 from the title: the town, cell (6, 8). */
	private static BattleState newGame() throws Exception {
		BattleState game = Emulator.title(0);
		assertEquals(BattleState.STATE_FIELD, BattleState.sceneState);
		assertEquals(3, BattleState.party.length);
		return game;
	}

	@Test
	public void newGameWalksUpToTheWallThenThroughTheExitIntoTheSky() throws Exception {
		BattleState game = newGame();
		Player player = BattleState.player;
		assertEquals(0, player.sceneId);
		int up = game.getKeyCode(Canvas.UP);
		game.keyPressed(up);
		Emulator.frames(40);
		game.keyReleased(up);
		Emulator.frames(1);
		// Row 0 is wall above column 8: the feet stop on the top edge of row 1
		assertEquals(24, player.y);
		assertEquals(0, player.sceneId);
		for (int i = 0; i < 6; ++i) {
			Emulator.keys(Canvas.LEFT);
		}
		Emulator.press(Canvas.KEY_NUM2);
		// The exit in row 0, column 7 leads to scene 1, cell (12, 5)
		assertEquals(1, BattleState.player.sceneId);
		assertEquals(5 * 24 + 12, BattleState.player.x);
		assertEquals(12 * 24 + 12, BattleState.player.y);
		assertEquals(1, GameMap.getInstance().mapType);
	}

	@Test
	public void zeroOpensTheMinimapTheArrowsScrollItAndBackReturns() throws Exception {
		newGame();
		Emulator.press(Canvas.KEY_NUM0);
		assertEquals(BattleState.STATE_MINIMAP, BattleState.sceneState);
		for (int i = 0; i < 3; ++i) {
			Emulator.keys(Canvas.DOWN);
		}
		// The town's 18 rows scroll by two cells at most under a view of 16
		Image shot = Emulator.screenshot();
		assertEquals("row 2, column 1: ground", 0xd8c890, Emulator.pixel(shot, 64 + 18, 24 + 6));
		assertTrue("the arrow up", Emulator.countColour(shot, 0xff3030) > 10);
		Emulator.press(-7);
		assertEquals(BattleState.STATE_FIELD, BattleState.sceneState);
	}
}
