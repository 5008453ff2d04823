import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a battle rests on, through BattleScreen's own driver and rule methods. */
public class BattleTest {

	private static BattleScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		screen = BattleScreen.getInstance();
	}

	/** A new game's party against enemies of these types; the turn list holds both, ids in order. */
	private static Actor[] battle(int... enemyTypes) {
		GameData.getInstance().newGame();
		BattleScreen.units = new Actor[enemyTypes.length];
		Actor[] turns = new Actor[3 + enemyTypes.length];
		for (int i = 0; i < turns.length; ++i) {
			turns[i] = i < 3 ? BattleState.party[i] : (BattleScreen.units[i - 3] = new Actor(enemyTypes[i - 3], 1));
			turns[i].id = i;
		}
		BattleScreen.heroes = turns.clone();
		return turns;
	}

	/** Starts the next turn: state 1 waits six frames, then the first in the turn list acts. */
	private static void nextTurn() {
		BattleScreen.setMenuState((byte) 1);
		for (int i = 0; i < 7; ++i) {
			screen.updateBattle();
		}
	}

	private static void set(String field, Object value) throws Exception {
		Field f = BattleScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(screen, value);
	}

	@Test
	public void theLowestTurnTimeActsAndPaysHundredLessItsSpeed() {
		Actor[] a = battle(3);
		a[0].turnDelay = 40;
		a[1].turnDelay = 90;
		a[2].turnDelay = 10;
		a[3].turnDelay = 5;
		BattleScreen.sortByPriority(BattleScreen.heroes);
		nextTurn();
		assertEquals("the enemy acts", 3, BattleScreen.getMenuState());
		assertEquals("times count from the acting enemy's", 100 - a[3].getSpeed(), a[3].turnDelay);
		assertArrayEquals(new Actor[] {a[2], a[0], a[3], a[1]}, BattleScreen.heroes);
		nextTurn();
		assertEquals("hero 2 chooses a command", 2, BattleScreen.getMenuState());
		assertEquals("times count from the actor's", 0, a[2].turnDelay);
	}

	@Test
	public void aSleepingEnemyLosesTurnsUntilItsSleepRunsOut() {
		Actor[] a = battle(3);
		a[0].turnDelay = a[1].turnDelay = a[2].turnDelay = 500;
		a[3].statusTurns[Actor.SLEEP] = 2;
		BattleScreen.sortByPriority(BattleScreen.heroes);
		nextTurn();
		assertEquals(1, a[3].statusTurns[Actor.SLEEP]);
		assertEquals("the turn is lost", 1, BattleScreen.getMenuState());
		assertEquals(100, a[3].turnDelay);
		nextTurn();
		assertEquals(0, a[3].statusTurns[Actor.SLEEP]);
		assertEquals("awake, it acts", 3, BattleScreen.getMenuState());
	}

	@Test(timeout = 5000)
	public void aSpellHitsByTheElementMatchup() throws Exception {
		// Fire (hero 0) against fire, thunder and ice enemies
		battle(3, 4, 5);
		set("heroIndex", (short) 0);
		BattleScreen.bonusIndex = 0;
		Method cast = BattleScreen.class.getDeclaredMethod("computeUnitDamage");
		cast.setAccessible(true);
		do {
			// A roll of 5 in 100 misses and ends the pass
			cast.invoke(screen);
		} while (BattleScreen.units[0].missed + BattleScreen.units[1].missed + BattleScreen.units[2].missed > 0);
		// The fire spell: (22 + 0) * 2 + 10, plus half the attack 32, is 70; times 100, 150 or 50
		// percent plus the hero's element bonus 10; a fifth of it lands at the first charge level
		assertEquals(70 * 110 / 100 * 2 / 10, BattleScreen.units[0].damage);
		assertEquals(70 * 160 / 100 * 2 / 10, BattleScreen.units[1].damage);
		assertEquals(70 * 60 / 100 * 2 / 10, BattleScreen.units[2].damage);
	}

	@Test
	public void theSurvivorsShareTheExpAndLevelUp() throws Exception {
		Actor[] a = battle(9, 9);
		BattleState.game.shopState = new ShopScreen(BattleState.game);
		BattleState.player = new Player();
		a[1].hp = 0;
		screen.calcExp();
		assertEquals("two enemies of 55 exp for two survivors", 55, screen.averageExp);
		screen.saveUnitStats();
		screen.saveUnitStatsWithBonus();
		BattleScreen.setMenuState((byte) 58);
		BattleScreen.phase2 = 0;
		screen.panelOffset2 = 0;
		set("running", true);
		for (int i = 0; i < 11; ++i) {
			screen.updateBattle();
		}
		assertEquals(55, a[0].getExp());
		assertEquals("50 exp reach level 2", 2, a[0].getLevel());
		assertEquals(2, a[2].getLevel());
		assertEquals("the fallen hero gets nothing", 0, a[1].getExp());
		assertEquals(1, a[1].getLevel());
	}
}
