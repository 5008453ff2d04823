/*
 * Starts the game and checks a 320 by 240 screen, a title list painted with over 1000 pixels of
 * one colour, and DOWN moving the title cursor by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest {

	@Test
	public void titleIsPaintedAndDownMovesTheCursor() throws Exception {
		BattleState game = Emulator.start();
		assertEquals(320, game.getWidth());
		assertEquals(240, game.getHeight());
		Image shot = Emulator.screenshot();
		assertTrue("the title list is drawn", Emulator.countColour(shot, 0x805020) > 1000);
		int before = game.getTitleIndex();
		Emulator.keys(Canvas.DOWN);
		assertEquals(before + 1, game.getTitleIndex());
	}
}
