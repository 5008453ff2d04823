/*
 * Chooses the title's third entry, turns pages in the viewer and checks that OK passes the current
 * page's link to the host. MicroEmulator reports that link as a message, and the listener queues
 * it for the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {

	@Test
	public void pagesTurnAndOkHandsThePageLinkToTheHost() throws Exception {
		Emulator.start();
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		Message.addListener((level, title, text, e) -> requests.add(text));
		Emulator.title(2);
		assertEquals(BattleState.STATE_PAGES, BattleState.sceneState);
		Emulator.keys(Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT);
		// Right, right, left from the first page ends on page 1.
		assertEquals(1, BattleState.storyReader.currentPage);
		Emulator.keys(Canvas.FIRE);
		// The message arrives from another thread; on a 5-second timeout poll returns null, and
		// endsWith then throws.
		String request = requests.poll(5, TimeUnit.SECONDS);
		assertTrue(request, request.endsWith(" " + BattleState.midlet.getAppProperty("More-Games-Link-2")));
		Emulator.press(-7);
		assertEquals(BattleState.STATE_TITLE, BattleState.sceneState);
	}
}
