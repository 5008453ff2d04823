/*
 * Saves a changed game to slot 2, resets it with newGame, then loads the slot and checks the
 * party, items, money, quest step and position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveDataTest {

	@Test
	public void aSavedSlotLoadsBack() throws Exception {
		BattleState game = Emulator.start();
		GameData data = GameData.getInstance();
		Emulator.field(0, 160, 6 * 24 + 12, 2);
		data.addItem((short) 6205, (short) 4);
		data.addItem((short) 4160, (short) 1);
		GameData.money = 1234;
		++GameData.heroStats[1][4];
		Actor hero = BattleState.party[1];
		hero.setLevel((short) 9);
		hero.exp = 777;
		hero.hp = 42;
		hero.learnSpell((short) 3100);
		BattleState.canvas.questProgress[0] = 13;
		BattleState.selectedSaveSlot = 2;
		game.menu.selectedIndex = 2;
		// run() rather than start(): the save finishes on this thread before the stats below are
		// read.
		new SaveThread(game.menu).run();
		int attack = hero.getAttack();
		int skills = hero.skills.length;
		int spells = hero.spells.length;

		// Each value is cleared or reset here, so every assert below can only pass through the
		// load.
		data.newGame();
		BattleState.canvas.questProgress[0] = 0;
		Player.savedX = 0;
		assertTrue(SaveData.loadSlot(2));
		Actor loaded = BattleState.party[1];
		assertEquals(3, BattleState.party.length);
		assertEquals(9, loaded.level);
		assertEquals(777, loaded.exp);
		assertEquals(42, loaded.hp);
		assertEquals(attack, loaded.getAttack());
		assertEquals(skills, loaded.skills.length);
		assertEquals(spells, loaded.spells.length);
		assertEquals(4, data.getItemCount((short) 6205));
		// The three 6201 items come from newGame's stock inside Emulator.field, so they were saved
		// too.
		assertEquals(3, data.getItemCount((short) 6201));
		assertEquals(1, data.getItemCount((short) 4160));
		assertEquals(1234, GameData.money);
		assertEquals(13, BattleState.canvas.questProgress[0]);
		// 160 is the x given to Emulator.field above.
		assertEquals(160, Player.savedX);
		assertEquals("等级1  金钱1234", SaveData.readLabels()[2][0]);
	}
}
