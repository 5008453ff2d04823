/*
 * Drives the title's upload entry against a local GamePointServer: with no saved record nothing is
 * sent; after a field game is saved to the current slot, FIRE uploads it, the server keeps those
 * exact bytes and its answered id is shown; once the server is stopped, the next upload ends with
 * status 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class UploadTest {

	@Test
	public void recordReachesTheServerAndItsIdIsShownElseTheUploadFails() throws Exception {
		BattleState game = Emulator.start();
		String host = BattleState.midlet.getAppProperty("Upload-Server");
		// The port is the text after the first colon of the Upload-Server property.
		GamePointServer server = new GamePointServer(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
		try {
			Emulator.title(3);
			assertEquals("no saved record: nothing is sent", "没有保存的记录", BattleState.uploadLine());
			assertEquals(0, server.records.size());

			// A game saved in the current slot, then back at the title
			Emulator.field(0, 8 * 24 + 12, 6 * 24 + 12, 2);
			game.menu.selectedIndex = BattleState.selectedSaveSlot;
			new SaveThread(game.menu).run();
			BattleState.sceneState = BattleState.STATE_TITLE;
			byte[] record = SaveData.readSlot(BattleState.selectedSaveSlot);
			Emulator.keys(Canvas.FIRE);
			waitForUpload();
			assertEquals(1, BattleState.uploadStatus);
			assertNotNull(server.lastId);
			assertEquals(server.lastId, UploadTask.responseId);
			assertTrue(BattleState.uploadLine().endsWith(server.lastId));
			assertArrayEquals(record, server.records.get(0));
		} finally {
			server.stop();
		}
		Emulator.keys(Canvas.FIRE);
		waitForUpload();
		assertEquals(2, BattleState.uploadStatus);
	}

	private static void waitForUpload() throws InterruptedException {
		// Polls at most 200 times 50 ms, about ten seconds; a timeout falls through to the
		// asserts.
		for (int i = 0; i < 200 && BattleState.uploadStatus == 0; ++i) {
			Thread.sleep(50);
		}
	}
}
