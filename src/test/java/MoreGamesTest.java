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
		BattleState game = Emulator.start();
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		Message.addListener((level, title, text, e) -> requests.add(text));
		Emulator.press(game.getKeyCode(Canvas.DOWN));
		Emulator.press(game.getKeyCode(Canvas.DOWN));
		Emulator.press(game.getKeyCode(Canvas.FIRE));
		assertEquals(BattleState.STATE_PAGES, BattleState.sceneState);
		Emulator.press(game.getKeyCode(Canvas.RIGHT));
		Emulator.press(game.getKeyCode(Canvas.RIGHT));
		Emulator.press(game.getKeyCode(Canvas.LEFT));
		assertEquals(1, BattleState.storyReader.currentPage);
		Emulator.press(game.getKeyCode(Canvas.FIRE));
		String request = requests.poll(5, TimeUnit.SECONDS);
		assertTrue(request, request.endsWith(" " + BattleState.midlet.getAppProperty("More-Games-Link-2")));
		Emulator.press(-7);
		assertEquals(BattleState.STATE_TITLE, BattleState.sceneState);
	}
}
