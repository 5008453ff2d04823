import javax.microedition.lcdui.Image;

public final class BattleScreen {
	public static Image image = null;
	public static Unit[] units;
	public static Actor[] heroes = null;
	public static int lastSkillId = -1;
	public static int phase2 = 0; 
	private short actorIndex = -1;
	private static short heroIndex = -1;
	private static short activeIndex = -1;
	private static int delay = 12;
	private int activeHero = 0;
	private boolean active = true;
	private static short lastMenuKey = 0;
	public static short[][] skillTable = new short[15][22];

	public static int minIndex = 0;
	private static int angleDeg = 90;
	private static int scrollSpeed = 360;
	private static int angleAccum;
	private GameData dataTable = GameData.getInstance();


/**
 * Each entry is compared with heroes[0] only, so minIndex ends as the last index whose initiative
 * is below heroes[0]'s, or equal with a smaller id. It stays 0 if there is none. An empty array
 * throws.
 */
private static void bringLowestToFront(Actor[] heroes) {
    Actor temp = heroes[0];
    short lowestSpeed = heroes[0].initiative;
    minIndex = 0;

    for (short i = 0; i < heroes.length; i++) {
        if (lowestSpeed > heroes[i].initiative) {
            minIndex = i;
        }
		if (lowestSpeed == heroes[i].initiative) {
			if (heroes[0].id > heroes[i].id) {
				minIndex = i;
			}
		}
    }

    // Shifts entries 1..minIndex down one and puts the old front at minIndex. For example, [A,B,C]
    // with minIndex 2 becomes [B,C,A].
    for (short i = 0; i < minIndex; i++) {
        heroes[i] = heroes[i + 1];
        if (i == minIndex - 1) {
            heroes[minIndex] = temp;
            break;
        }
    }
}

	private void chooseAction2() {
		try {
			if (units[this.actorIndex].dead == 1)
				return;
			// skillTable has 15 rows, so tier must lie between 3 and 17. An out-of-range index is
			// caught below and the action is skipped.
			int wrappedActorIndex = BattleState.party[heroIndex].tier * 6;

			// status effect applied by the chosen action
			byte actionContinuity = (byte) dataTable.actions[GameData.getInstance().actionIds[wrappedActorIndex]][8];

			if(units[this.actorIndex].flags[Actor.frozen] != 0)
			return;

			switch (actionContinuity) {
				case 7:
					if (skillTable[units[this.actorIndex].tier - 3][0] < 12 && units[actorIndex].flags[Actor.shieldTimer] == 0) {
						units[this.actorIndex].levelBoost = 1;
						units[this.actorIndex].flags[Actor.trapTimer] = 3;
						lastSkillId = Actor.trapTimer;

						
						units[this.actorIndex].refreshStatus();
				} else {
					return;
				}                
                break;
				case -5:
					if(units[this.actorIndex].flags[Actor.cooldown] == 0){
					units[this.actorIndex].flags[Actor.poisonTimer] = 5;
					lastSkillId = Actor.poisonTimer;
					units[this.actorIndex].refreshStatus();
				}
				return;
				case -3:
					if(units[this.actorIndex].flags[Actor.cooldown] == 0){
					units[this.actorIndex].flags[Actor.burnTimer] = 5;
					lastSkillId = Actor.burnTimer;
					units[this.actorIndex].refreshStatus();
				} else {
					return;
				}            	
				break;
				case 8:
				if(skillTable[units[this.actorIndex].tier - 3][0] < 12){
					units[this.actorIndex].flags[Actor.slowTimer] = 5;
					lastSkillId = Actor.slowTimer;
					units[this.actorIndex].refreshStatus();
				} else {
					return;
				}                								
					break;	
									
				case 9:
				if(skillTable[units[this.actorIndex].tier - 3][0] < 12){
					units[this.actorIndex].flags[Actor.bonusTimer] = 5;
					lastSkillId = Actor.bonusTimer;
					units[this.actorIndex].refreshStatus();
				} else {
					return;
				}              								
				break;	
				case 10:
				if(skillTable[units[this.actorIndex].tier - 3][0] < 12){
					units[this.actorIndex].flags[Actor.curseTimer] = 5;
					lastSkillId = Actor.curseTimer;
					units[this.actorIndex].refreshStatus();
				} else {
					return;
				}      
                break;	
				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses the shift above using the stored minIndex: [B,C,A] with minIndex 2 becomes [A,B,C].
	 */
	private static void rotateToFront(Actor[] heroes) {
        Actor temp = null;
		temp =  heroes[BattleScreen.minIndex];

        for (int i = BattleScreen.minIndex ; i > 0; i--) {
			heroes[i] = heroes[i - 1];
			if(i == 1){
				heroes[0] = temp;
				break;
			}
		}
	}

	/**
	 * Sorts ascending by initiative, and equal initiative by ascending id.
	 */
	public static void sortByPriority(Actor[] heroes) {
		Actor temp = null;
		for (int i = 0; i < heroes.length; i++) {
			for (int j = i + 1; j < heroes.length; j++) {
				if (heroes[j].initiative < heroes[i].initiative) {
					temp = heroes[j];
					heroes[j] = heroes[i];
					heroes[i] = temp;
				}
				if (heroes[j].initiative == heroes[i].initiative) {
					if (heroes[j].id < heroes[i].id) {
						temp = heroes[j];
						heroes[j] = heroes[i];
						heroes[i] = temp;
					}
				}
			}
		}
	}

	private void updateTurn() {
		// Starting from 12, this waits six calls before turns run.
		if (delay > 0) {
			delay -= 2;
			return;
		}
		// If every actor is in state 13, activeHero keeps its previous value.
		for (short i = 0; i < heroes.length; i++) {
			if (heroes[i].state() != 13) {
				activeHero = i; // first actor whose state is not 13
				break;
			}
		}

		heroes[activeHero].tick();
		// Tier below 3 is looked up in BattleState.party, otherwise in units. On duplicate ids the
		// last match wins.
		if (heroes[activeHero].tier < 3) {
			for (short i = 0; i < BattleState.party.length; i++) {
				if (heroes[activeHero].id == BattleState.party[i].id) {
					heroIndex = i;
				}
			}
			// Checks run in fixed priority, and the first match starts its event and ends the
			// turn.
			if (BattleState.party[heroIndex].flags[Actor.shieldTimer] == 0 && BattleState.party[heroIndex].flags[Actor.trapTimer] > 0) {
				startEvent((byte) 15);
				return;
			}
			if (BattleState.party[heroIndex].flags[Actor.rootTimer] > 0) {
				startEvent((byte) 29);
				return;
			}
			if (BattleState.party[heroIndex].flags[Actor.curseTimer] > 0) {
				startEvent((byte) 21);
				return;
			}
			if (BattleState.party[heroIndex].flags[Actor.bonusTimer] > 0) {
				// Raising initiative to 100 and re-sorting moves this actor behind all actors
				// below 100.
				BattleState.party[heroIndex].initiative = 100;
				sortByPriority(heroes);
				startEvent((byte) 1);
				return;
			}
			BattleState.party[heroIndex].prepareAction(true);
			angleDeg = 90;
			scrollSpeed = 360;
			angleAccum = 0;
			startEvent((byte) 2);
		} else {
			for (short i = 0; i < units.length; i++) {
				if (heroes[activeHero].id == units[i].id) {
					activeIndex = i;
				}
			}
			if (units[activeIndex].flags[Actor.shieldTimer] == 0 && units[activeIndex].flags[Actor.trapTimer] > 0) {
				startEvent((byte) 16);
				return;
			}
			if (units[activeIndex].flags[Actor.curseTimer] > 0) {
				startEvent((byte) 27);
				return;
			}
			if (units[activeIndex].flags[Actor.bonusTimer] > 0) {
				units[activeIndex].initiative = 100;
				sortByPriority(heroes);
				startEvent((byte) 1);
				return;
			}
			units[activeIndex].prepareAction(true);
			startEvent((byte) 3);
		}
	}
}
