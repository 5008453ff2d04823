import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Battles met on the field and driven by keys through the canvas, to their three ends. */
public class EncounterTest {

	private static BattleState game;
	private static int fire;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start();
		fire = game.getKeyCode(Canvas.FIRE);
	}

	@After
	public void leave() {
		SceneManager.paid = false;
		BattleState.sceneState = BattleState.STATE_TITLE;
	}

	/** A new game in the sky one step short of its battle, and the party walks on. */
	private static void walk() throws Exception {
		Emulator.field(1, 5 * 24 + 12, 12 * 24 + 12, 0);
		BattleState.stepCounter = BattleState.sceneInfo[3] - 1;
		int[] keys = {game.getKeyCode(Canvas.UP), game.getKeyCode(Canvas.DOWN)};
		for (int i = 0; i < 6 && BattleState.sceneState == BattleState.STATE_FIELD; ++i) {
			game.keyPressed(keys[i % 2]);
			Emulator.frames(8);
			game.keyReleased(keys[i % 2]);
		}
	}

	private static void encounter() throws Exception {
		walk();
		assertEquals(BattleState.STATE_BATTLE, BattleState.sceneState);
	}

	@Test
	public void noEnemiesComeWhileTheEncounterItemIsOn() throws Exception {
		game.store.setToolFlag(ShopScreen.encounterOffItem);
		try {
			walk();
			assertEquals(BattleState.STATE_FIELD, BattleState.sceneState);
		} finally {
			game.store.setToolFlag(ShopScreen.encounterOnItem);
		}
	}

	/** Each hero attacks at the command ring until the battle is decided or the store opens. */
	private static void fight() throws Exception {
		for (int i = 0; i < 3000 && BattleState.battlePhase == 5 && !game.store.isSelecting(); ++i) {
			int state = BattleScreen.getMenuState();
			if (state == 2 || state == 4) {
				Emulator.press(fire);
			} else {
				Emulator.frames(1);
			}
		}
	}

	private static void toughEnemies() {
		for (Actor enemy : BattleScreen.units) {
			enemy.hp = enemy.maxHp = 999;
		}
	}

	@Test(timeout = 180000)
	public void aBattleMetOnTheFieldIsWonAndThePartyGoesOnWhereItStood() throws Exception {
		encounter();
		// Each combatant (24 x 40) stands on the ground of the 320x240 screen: above the bottom bar,
		// right of the turn column and the command ring, clear of the others
		Actor[] all = BattleScreen.turnOrder;
		for (int i = 0; i < all.length; ++i) {
			assertTrue(all[i].x - 12 > 110 && all[i].x + 12 <= 320 && all[i].y - 40 >= 15 && all[i].y <= 240 - 65);
			for (int j = 0; j < i; ++j) {
				assertTrue(Math.abs(all[i].x - all[j].x) >= 24 || Math.abs(all[i].y - all[j].y) >= 40);
			}
		}
		int x = BattleState.player.x;
		int y = BattleState.player.y;
		int money = GameData.money;
		fight();
		for (Actor enemy : BattleScreen.units) {
			assertEquals(0, enemy.hp);
		}
		// The reward pages, the tally and the stat panels
		for (int i = 0; i < 300 && BattleState.sceneState == BattleState.STATE_BATTLE; ++i) {
			Emulator.press(fire);
		}
		assertEquals(BattleState.STATE_FIELD, BattleState.sceneState);
		assertEquals(x, BattleState.player.x);
		assertEquals(y, BattleState.player.y);
		assertTrue("the money won", GameData.money > money);
		assertTrue("the exp won", BattleState.party[0].getExp() > 0);
	}

	@Test(timeout = 60000)
	public void backOnTheCommandRingRunsAwayToTheField() throws Exception {
		encounter();
		for (int i = 0; i < 200 && BattleScreen.getMenuState() != 61; ++i) {
			Emulator.press(BattleScreen.getMenuState() == 2 ? -7 : fire);
		}
		for (int i = 0; i < 100 && BattleState.sceneState == BattleState.STATE_BATTLE; ++i) {
			Emulator.frames(1);
		}
		assertEquals(BattleState.STATE_FIELD, BattleState.sceneState);
		assertTrue("nobody was beaten", BattleScreen.units[0].hp > 0);
	}

	@Test(timeout = 180000)
	public void aFallenPartyIsOfferedTheReviveThatGoesOnWhenPaidAndEndsTheGameWhenNot() throws Exception {
		encounter();
		toughEnemies();
		SceneManager.paid = true;
		for (int end = 0; end < 2; ++end) {
			// Asleep, the heroes lose their turns until each is struck down
			for (Actor hero : BattleState.party) {
				hero.hp = 1;
				hero.statusTurns[Actor.SLEEP] = 99;
			}
			fight();
			assertTrue(game.store.isSelecting());
			assertEquals(13, BattleScreen.getMenuState());
			if (end == 0) {
				// Bought and confirmed: the party stands again and takes its turns
				Emulator.press(-6);
				Emulator.press(-6);
				assertFalse(game.store.isSelecting());
				for (Actor hero : BattleState.party) {
					assertEquals(hero.getMaxHp(), hero.hp);
					assertTrue(hero.turnDelay < 999);
				}
				SceneManager.paid = false;
			} else {
				Emulator.press(-7);
			}
		}
		assertEquals(BattleState.STATE_TITLE, BattleState.sceneState);
	}

	@Test(timeout = 60000)
	public void theRingsItemPurchaseChargesTwiceThePrice() throws Exception {
		encounter();
		Field ring = BattleScreen.class.getDeclaredField("mode");
		ring.setAccessible(true);
		int right = game.getKeyCode(Canvas.RIGHT);
		for (int i = 0; i < 300 && !BattleState.purchaseOpen; ++i) {
			if (BattleScreen.getMenuState() == 2) {
				Emulator.press(ring.getByte(null) == 4 ? fire : right);
			} else {
				Emulator.frames(1);
			}
		}
		// Right held raises the herbs, at 2 x 20, while the 200 money lasts; then yes
		game.keyPressed(right);
		Emulator.frames(10);
		game.keyReleased(right);
		Emulator.press(fire);
		Emulator.press(fire);
		assertFalse(BattleState.purchaseOpen);
		assertEquals(0, GameData.money);
		assertEquals(3 + 5, GameData.getInstance().getItemCount((short) 6201));
	}

	/**
	 * The hp the first hero's blow takes from a tough enemy, the fire pressed after count seen of
	 * the strike's window; -1 when the window could not be caught.
	 */
	private static int strike(int seen) throws Exception {
		encounter();
		toughEnemies();
		// No blow is critical by chance (a fifth of the accuracy, now that of the weapon alone)
		for (short[] hero : GameData.heroStats) {
			hero[6] = 0;
		}
		Field timer = BattleScreen.class.getDeclaredField("actionTimer");
		timer.setAccessible(true);
		for (int i = 0; i < 300 && BattleScreen.getMenuState() != 6; ++i) {
			int state = BattleScreen.getMenuState();
			Emulator.press(fire);
			if (state != 2 && state != 4) {
				Emulator.frames(1);
			}
		}
		while (BattleScreen.getMenuState() == 6
				&& (BattleScreen.phase < 4 || BattleScreen.phase == 4 && timer.getInt(null) < seen)) {
			Thread.sleep(2);
		}
		if (BattleScreen.phase != 4) {
			// The window went by before this thread saw it (a busy machine)
			return -1;
		}
		game.keyPressed(fire);
		game.keyReleased(fire);
		while (BattleScreen.getMenuState() == 6) {
			Emulator.frames(1);
		}
		int taken = 0;
		for (Actor enemy : BattleScreen.units) {
			taken += 999 - enemy.hp;
		}
		return taken;
	}

	@Test(timeout = 180000)
	public void aPressLateInTheStrikeWindowHitsHalfAgainHarderThanAnEarlyOne() throws Exception {
		// The sky's enemies are all of type 3, and every blow lands
		Area sky = BattleState.AREAS[0];
		short[] pool = sky.enemyPool;
		sky.enemyPool = new short[] {3};
		short[][] enemies = GameData.enemyStats;
		short accuracy = enemies[0][6];
		enemies[0][6] = -100;
		try {
			int plain = -1;
			int critical = -1;
			for (int i = 0; i < 3 && plain < 0; ++i) {
				plain = strike(1);
			}
			for (int i = 0; i < 3 && critical < 0; ++i) {
				critical = strike(4);
			}
			assertTrue(plain > 0);
			assertEquals(plain * 3 / 2, critical, 1);
		} finally {
			sky.enemyPool = pool;
			enemies[0][6] = accuracy;
		}
	}
}
