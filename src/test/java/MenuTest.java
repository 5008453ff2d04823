import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

	/** A new game from the title, then the left soft key opens the menu on the field. */
	private static void newGameMenu() throws Exception {
		Emulator.start();
		BattleState.menuActive = false;
		Emulator.title(0);
		Emulator.press(-6);
		assertTrue(BattleState.menuActive);
	}

	@Test
	public void aHerbHealsTheChosenHeroAndARainSpellHealsTheParty() throws Exception {
		newGameMenu();
		Actor[] party = BattleState.party;
		party[0].hp = party[1].hp = party[2].hp = 10;
		// Items, the herb, on the second hero: 25 x 6 hp, up to the max
		Emulator.keys(Canvas.RIGHT, Canvas.FIRE, Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
		assertEquals(10, party[0].hp);
		assertEquals(party[1].getMaxHp(), party[1].hp);
		assertEquals(2, GameData.getInstance().getItemCount((short) 6201));
		// Spells: the third hero casts 甘霖 (ice, second) on the whole party for 20 mp
		party[1].hp = 10;
		party[2].learnSpell((short) 3230);
		int mp = party[2].mp;
		Emulator.keys(-7, Canvas.RIGHT, Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
		Emulator.keys(Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
		assertEquals(mp - 20, party[2].mp);
		for (int i = 0; i < 3; ++i) {
			assertEquals(Math.min(10 + 30 * 6, party[i].getMaxHp()), party[i].hp);
		}
	}

	@Test
	public void theFirstHeroWearsABetterSwordAndHisOldOneGoesBack() throws Exception {
		newGameMenu();
		GameData data = GameData.getInstance();
		data.addItem((short) 4011, (short) 1);
		data.addItem((short) 4016, (short) 1);
		int attack = BattleState.party[0].getAttack();
		// Equipment (tab 4), the weapon slot: the two swords held; up and down wrap, and each
		// shows what it would give over the sword worn (attack 10)
		Emulator.keys(Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.FIRE, Canvas.FIRE, Canvas.UP);
		assertEquals(100 - 10, ((short[]) field("previewDeltas"))[1]);
		Emulator.keys(Canvas.DOWN);
		assertEquals(20 - 10, ((short[]) field("previewDeltas"))[1]);
		// The first, yes
		Emulator.keys(Canvas.FIRE, Canvas.FIRE);
		assertEquals(attack + 20 - 10, BattleState.party[0].getAttack());
		assertEquals(0, data.getItemCount((short) 4011));
		assertEquals(1, data.getItemCount((short) 4010));
	}

	@Test
	public void aNewGameListsTheMainQuestLineAtItsFirstStep() throws Exception {
		newGameMenu();
		// Quests (tab 5)
		Emulator.keys(Canvas.LEFT, Canvas.LEFT, Canvas.FIRE);
		short[][] rows = (short[][]) field("questIndex");
		String[][][] quests = (String[][][]) field("questData");
		assertEquals("the main line alone", 1, rows.length);
		assertEquals("下山打酒", quests[rows[0][0]][rows[0][2]][1]);
		assertEquals("去玉州西部的酒馆打酒。", quests[rows[0][0]][rows[0][2]][2]);
	}

	private static Object field(String name) throws Exception {
		Field f = GameMenu.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(BattleState.canvas.menu);
	}

	@Test
	public void aSavedSlotLoadsBackWhereItWasSavedAndAnEmptyOneIsRefused() throws Exception {
		newGameMenu();
		GameData.money = 777;
		int x = BattleState.player.x;
		// Save and load (tab 6), slot 1, save, yes
		Emulator.keys(Canvas.LEFT, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
		Emulator.frames(5);
		assertEquals("等级1  金钱777", BattleState.slotLabels[0][0]);
		GameData.money = 5;
		BattleState.canvas.questProgress[0] = 0;
		BattleState.player.x += 48;
		// Slot 5 is empty: its load is refused, the menu stays
		Emulator.keys(Canvas.FIRE, Canvas.UP, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
		assertTrue(BattleState.menuActive);
		assertEquals(5, GameData.money);
		// Back to the slots, slot 1, load, yes: the field where it was saved
		Emulator.keys(-7, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
		assertFalse(BattleState.menuActive);
		assertEquals(BattleState.STATE_FIELD, BattleState.sceneState);
		assertEquals(777, GameData.money);
		assertEquals("the main quest line's step", 1, BattleState.canvas.questProgress[0]);
		assertEquals(x, BattleState.player.x);
	}
}
