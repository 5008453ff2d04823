import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
		BattleScreen.turnOrder = turns.clone();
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
		BattleScreen.sortByPriority(BattleScreen.turnOrder);
		nextTurn();
		assertEquals("the enemy acts", 3, BattleScreen.getMenuState());
		assertEquals("times count from the acting enemy's", 100 - a[3].getSpeed(), a[3].turnDelay);
		assertArrayEquals(new Actor[] {a[2], a[0], a[3], a[1]}, BattleScreen.turnOrder);
		nextTurn();
		assertEquals("hero 2 chooses a command", 2, BattleScreen.getMenuState());
		assertEquals("times count from the actor's", 0, a[2].turnDelay);
	}

	@Test
	public void aSleepingEnemyLosesTurnsUntilItsSleepRunsOut() {
		Actor[] a = battle(3);
		a[0].turnDelay = a[1].turnDelay = a[2].turnDelay = 500;
		a[3].statusTurns[Actor.SLEEP] = 2;
		BattleScreen.sortByPriority(BattleScreen.turnOrder);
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
		BattleScreen.spellCursor = 0;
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

	/** The tally of state 58 after a won battle against two enemies of type 9, the second hero down. */
	private static Actor[] tally(int exp) throws Exception {
		Actor[] a = battle(9, 9);
		BattleState.canvas.store = new ShopScreen(BattleState.canvas);
		BattleState.player = new Player();
		a[1].hp = 0;
		a[0].setExp(exp);
		screen.calcExp();
		assertEquals("two enemies of 55 exp for two survivors", 55, screen.averageExp);
		screen.saveUnitStats();
		screen.saveUnitStatsWithBonus();
		BattleScreen.setMenuState((byte) 58);
		BattleScreen.phase = 0;
		screen.resultsOffset = 0;
		set("running", true);
		return a;
	}

	@Test
	public void theSurvivorsShareTheExpAndLevelUp() throws Exception {
		Actor[] a = tally(0);
		for (int i = 0; i < 11; ++i) {
			screen.updateBattle();
		}
		assertEquals(55, a[0].getExp());
		assertEquals("50 exp reach level 2", 2, a[0].getLevel());
		assertEquals(2, a[2].getLevel());
		assertEquals("the fallen hero gets nothing", 0, a[1].getExp());
		assertEquals(1, a[1].getLevel());
	}

	@Test
	public void aHeroWhoseCountEndsFirstRisesOnceALevelAndTheTallyWaitsForHisNextLevel() throws Exception {
		// 70 + 55 exp pass 50 and 120: two levels for the first hero, whose count ends first; one
		// for the third
		Actor[] a = tally(70);
		BattleState.battlePhase = 8;
		Graphics g = scene();
		for (int i = 0; i < 500 && BattleState.battlePhase == 8; ++i) {
			screen.updateBattle();
			screen.paint(g);
		}
		assertEquals("the tally closes", 10, BattleState.battlePhase);
		assertEquals(3, a[0].getLevel());
		assertEquals(2, a[2].getLevel());
	}

	/** The battle scene's images, as the first battle loads them, to paint into. */
	private static Graphics scene() {
		BattleState.loadBattleImages();
		for (short type = 3; type < 18; ++type) {
			BattleScreen.loadHeadImage(type);
		}
		return Image.createImage(320, 240).getGraphics();
	}

	@Test(timeout = 5000)
	public void aConfusedHeroStrikesAnAllyByTheWholeFormulaAndCanDownHim() throws Exception {
		Actor[] a = battle(9);
		for (int i = 0; i < a.length; ++i) {
			a[i].setPose((byte) 4);
		}
		set("heroIndex", (short) 0);
		// No enemy's turn is on
		set("activeIndex", (short) -1);
		Method attack = BattleScreen.class.getDeclaredMethod("performAttack");
		attack.setAccessible(true);
		// Nine rolls in ten strike the last living ally, the third hero; the others an enemy
		do {
			attack.invoke(screen);
		} while (BattleScreen.getMenuState() != 22);
		// Twice the attack less the defence, times speed + 100 - 0 percent: the fire hero's fire
		// 20 less the ice hero's ice 20
		assertEquals((a[0].getAttack() * 2 - a[2].getDefense()) * (a[0].getSpeed() + 100) / 100, a[2].damage);
		a[2].hp = (short) a[2].damage;
		BattleScreen.phase = 0;
		Graphics g = scene();
		for (int i = 0; i < 200 && BattleScreen.getMenuState() == 22; ++i) {
			screen.updateBattle();
			screen.paint(g);
		}
		assertEquals(0, a[2].hp);
		assertEquals("down, the ally waits no more", 999, a[2].turnDelay);
	}

	@Test
	public void aBattleWhoseEnemiesDropNothingGivesNoneOfTheLastBattlesDrops() {
		battle(3);
		screen.rollLoot();
		assertNotNull("its money and drops", screen.loot);
		battle(4);
		GameData.enemyStats[1][14] = -1;
		try {
			screen.rollLoot();
		} finally {
			GameData.enemyStats[1][14] = 1;
		}
		assertNull(screen.loot);
	}
}
