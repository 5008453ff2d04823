import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The town shop, the battle's item purchase and the 超级商城 store, in the running game. */
public class ShopTest {

	private static int count(int id) {
		return GameData.getInstance().getItemCount((short) id);
	}

	@Test
	public void theTownShopBuysTwoHerbsAndTakesOneBackAtHalfPrice() throws Exception {
		Emulator.title(0);
		// The keeper stands right of the start
		Emulator.keys(Canvas.RIGHT, Canvas.FIRE);
		assertTrue(BattleState.shopActive);
		// Buy, items, two of the herb at 20, yes
		Emulator.keys(Canvas.FIRE, Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE, Canvas.FIRE);
		assertEquals(200 - 40, GameData.money);
		assertEquals(3 + 2, count(6201));
		// Back to the shop's menu, sell, items, one herb, yes
		Emulator.keys(-7, -7, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE, Canvas.FIRE);
		assertEquals(160 + 10, GameData.money);
		assertEquals(4, count(6201));
		Emulator.keys(-7, -7, -7);
		assertFalse(BattleState.shopActive);
	}

	@Test
	public void theStoreSellsAPieceForGoldAndAnSmsEntryEndsUnpaid() throws Exception {
		ShopScreen store = Emulator.title(1).store;
		store.grantReward(300 - store.getGold());
		GameData.money = 2100;
		assertFalse("the store's gold does not block the kill-all offer", store.canBuy(16));
		int swords = count(4016);
		// Row 6, 无尘剑 for 2000: its page, buy; the store's gold goes first
		Emulator.keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, -6, -6);
		assertEquals(0, store.getGold());
		assertEquals(400, GameData.money);
		assertEquals(swords + 1, count(4016));
		// OK, then row 0, 2000 gold by SMS: buy; the stand-in answers unpaid, the failure page shows
		Emulator.keys(-6, -6, -6);
		assertTrue(store.isSelecting());
		assertEquals(0, store.getGold());
		Emulator.keys(-7, -7);
		assertEquals(BattleState.STATE_TITLE, BattleState.sceneState);
	}

	@Test
	public void aPieceOfTheStoreIsRefusedWithTooLittleMoney() throws Exception {
		ShopScreen store = Emulator.title(1).store;
		store.grantReward(-store.getGold());
		GameData.money = 1999;
		int swords = count(4016);
		// Row 6, 无尘剑: a notice instead of its page, OK closes it
		Emulator.keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, -6);
		assertFalse(store.isSelecting());
		Emulator.keys(-6, -7);
		assertEquals(1999, GameData.money);
		assertEquals(swords, count(4016));
		assertEquals(BattleState.STATE_TITLE, BattleState.sceneState);
	}
}
