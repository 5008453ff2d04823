/*
 * Checks GameData's item stock and equipment after newGame. Adding merges counts into one row,
 * capped at 99, and removing the whole count drops that row from the labels. Equipping changes the
 * stats by the previewed deltas and puts the piece worn before back in the stock.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameDataTest {

	@Test
	public void itemsAreAddedCountedAndRemoved() {
		GameData data = GameData.getInstance();
		data.newGame();
		data.addItem((short) 6202, (short) 2);
		data.addItem((short) 6204, (short) 1);
		data.addItem((short) 6202, (short) 3);
		assertEquals(5, data.getItemCount((short) 6202));
		// 5 + 99 would be 104; the count stops at 99.
		data.addItem((short) 6202, (short) 99);
		assertEquals("at most 99 are held", 99, data.getItemCount((short) 6202));
		data.removeItem((short) 6202, (short) 99);
		assertEquals(0, data.getItemCount((short) 6202));
		String[][] labels = data.getLabels(data.recoveryItems);
		assertEquals("the emptied row leaves the list", 2, labels.length);
		assertEquals("止血草", labels[0][0]);
		assertEquals("鼠儿果", labels[1][0]);
		assertEquals(1, data.recoveryItems[1][1]);
	}

	@Test
	public void equippingChangesTheStatsAsPreviewed() {
		GameData data = GameData.getInstance();
		data.newGame();
		Actor hero = BattleState.party[0];
		data.addItem((short) 4011, (short) 1);
		int attack = hero.getAttack();
		int accuracy = hero.getAccuracy();
		// Index 1 of the deltas is attack and index 5 accuracy, as the asserts below use them.
		short[] deltas = data.previewEquip(data.weapons, (byte) 0, (byte) 0, (byte) 0);
		data.equip(data.weapons, (byte) 0, (byte) 0, (byte) 0);
		assertEquals(attack + deltas[1], hero.getAttack());
		assertEquals(accuracy + deltas[5], hero.getAccuracy());
		assertEquals(10, deltas[1]);
		// 4010 is the weapon the hero wears after newGame.
		assertEquals("the piece worn before is back", 1, data.getItemCount((short) 4010));
		assertEquals(0, data.getItemCount((short) 4011));
		assertEquals("青锋剑", data.getEquippedLabels()[0][0]);
	}
}
