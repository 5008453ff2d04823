import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen  {
	public static Unit[] units;
	private static byte menuState = 0;
	private static SpriteAnimator[] hitSprites = new SpriteAnimator[4];

	public static int lastSkillId = -1;
	public static int phase2 = 0;

	private static int actionIndex = -1;

	private static int animTimer = 0;
	public static int damageAmount = 0;

	private static Image bgImage = null;
	public static Image frameImage = null;
	private static Image arrowImage = null;
	private static Image attackImage = null;
	private static Image backdropImage = null;

	public static Image hudImage = null;
	public static Image cursorImage2 = null;

	public static Image buttonImage2 = null;

	public static short[][] unitStats = new short[3][18];
	public static short[][] skillTable = new short[15][22];
	private int barOffsetA = 10;


	private GameData dataTable = GameData.getInstance();
		/**
		 * frameImage holds three equal-width columns: x of width / 3 picks the middle one and
		 * width - width / 3 the last. With a width of 90, these start at 30 and 60.
		 */
		private void drawMarkers(Graphics g, int ax, int ay) {
		if (menuState == 6 && phase2 > 2 && phase2 < 6 && actionIndex >= 2) {
			switch (cursorFrame) {
				case 0:
					if (Actor.isHero) {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					}
					break;
				case 1:
					g.setColor(0xFF00);
					if (!Actor.isHero) {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					} else {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					}
					// Each ring is two arcs one pixel apart, giving a 2-pixel outline. The offsets
					// grow with the size so every ring stays centred near (ax + 14, ay + 12).
					g.drawArc(ax + 7, ay + 4, 15, 15, 0, 360);
					g.drawArc(ax + 7, ay + 4, 16, 16, 0, 360);
					break;
				case 2:
					g.setColor(0xFF00);
					if (!Actor.isHero) {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					} else {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					}
					g.drawArc(ax + 3, ay + 1, 22, 22, 0, 360);
					g.drawArc(ax + 3, ay + 1, 23, 23, 0, 360);
					break;
				case 3:
					if (!Actor.isHero) {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					} else {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					}
					g.setColor(0xFF00);
					g.drawArc(ax + 1, ay - 1, 26, 26, 0, 360);
					g.drawArc(ax + 1, ay - 1, 27, 27, 0, 360);
					break;
				default:
					break;
			}
		}

		// Same marker sequence as above for menuState 7, using Actor.isBoss to choose the column.
		if (menuState == 7 && phase2 > 0 && phase2 < 3 && actionIndex >= 5) {
			switch (cursorFrame) {
				case 0:
					if (Actor.isBoss) {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					}
					break;
				case 1:
					g.setColor(0xFF00);
					if (!Actor.isBoss) {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					} else {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					}
					g.drawArc(ax + 7, ay + 4, 15, 15, 0, 360);
					g.drawArc(ax + 7, ay + 4, 16, 16, 0, 360);
					break;
				case 2:
					g.setColor(0xFF00);
					if (!Actor.isBoss) {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					} else {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					}
					g.drawArc(ax + 3, ay + 1, 22, 22, 0, 360);
					g.drawArc(ax + 3, ay + 1, 23, 23, 0, 360);
					break;
				case 3:
					if (!Actor.isBoss) {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					} else {
						drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
					}
					g.setColor(0xFF00);
					g.drawArc(ax + 1, ay - 1, 26, 26, 0, 360);
					g.drawArc(ax + 1, ay - 1, 27, 27, 0, 360);
					break;
				default:
					break;
			}
		}

		if (menuState == 10 || menuState == 51) {
			if (phase == 1 && active && isCurrentTarget > 0 && isCurrentTarget >= 10) {
				switch (cursorFrame) {
					case 0:
						if (Actor.isReady) {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						}
						break;
					case 1:
						if (!Actor.isReady) {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						} else {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						}
						g.setColor(0xFF00);
						g.drawArc(ax + 7, ay + 4, 15, 15, 0, 360);
						g.drawArc(ax + 7, ay + 4, 16, 16, 0, 360);
						break;
					case 2:
						if (!Actor.isReady) {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						} else {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						}
						g.setColor(0xFF00);
						g.drawArc(ax + 3, ay + 1, 22, 22, 0, 360);
						g.drawArc(ax + 3, ay + 1, 23, 23, 0, 360);
						break;
					case 3:
						if (!Actor.isReady) {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						} else {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() - frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						}
						g.setColor(0xFF00);
						g.drawArc(ax + 1, ay - 1, 26, 26, 0, 360);
						g.drawArc(ax + 1, ay - 1, 27, 27, 0, 360);
						break;
					// Frames 4 and 5 draw the widest ring, and draw the middle column only when
					// not facing left.
					case 4:
						g.setColor(0xFF00);
						if (!facingLeft) {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						}
						g.drawArc(ax - 2, ay - 3 - 2, 34, 34, 0, 360);
						g.drawArc(ax - 2, ay - 3 - 2, 35, 35, 0, 360);
						break;
					case 5:
						g.setColor(0xFF00);
						if (!facingLeft) {
							drawImageClipped(g, frameImage, ax, ay, frameImage.getWidth() / 3, 0, frameImage.getWidth() / 3, frameImage.getHeight());
						}
						g.drawArc(ax - 2, ay - 3 - 2, 34, 34, 0, 360);
						g.drawArc(ax - 2, ay - 3 - 2, 35, 35, 0, 360);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Clears the selection on every hero and unit. Both arrays must be fully populated.
	 */
	private static void resetAllFlags() {
		for (short i = 0; i < BattleState.heroes.length; i++) {
			BattleState.heroes[i].setSelected(false);
		}
		for (short j = 0; j < units.length; j++) {
			units[j].setSelected(false);
		}
	}

	private static void refreshAllUnits() {
		for (short i = 0; i < BattleState.heroes.length; i++) {
			BattleState.heroes[i].setActive(false);
		}
		for (short j = 0; j < units.length; j++) {
			units[j].setActive(false);
		}
	}

	/**
	 * unitType 0 addresses heroes and any other value addresses units. Every unit on that side is
	 * deactivated first, so an out-of-range index leaves none active.
	 */
	private static void selectUnit(int unitIndex, int unitType) {
		try {
			if (unitType == 0) {
				for (short i = 0; i < BattleState.heroes.length; i++) {
					BattleState.heroes[i].setActive(false);
				}
				if (unitIndex < 0 || unitIndex >= BattleState.heroes.length)
					return;
				BattleState.heroes[unitIndex].setActive(true);
			} else {
				for (short j = 0; j < units.length; j++) {
					units[j].setActive(false);
				}
				if (unitIndex < 0 || unitIndex >= units.length)
					return;
				units[unitIndex].setActive(true);
			}
		} catch (Exception ex) {
		}
	}

	private static short heroIndex = -1;
	private static short activeIndex = -1;

	private short targetIndex = -1;
	private short actorIndex = -1;
	public static byte difficulty = 0;

	public int critFlag = -1;
	public static byte battleMode = 0;
	private short commandCode = 0;
	private int cursorFrame = 6;
	private boolean facingLeft = false;


	private int isCurrentTarget = -1;
	private int phase = 0;
	private int frameCounter = 0;
	private byte itemWidth = 0;

	/**
	 * Damage is (unitData column 2 plus hero level) times levelData[code][scaleStep] plus
	 * levelData[code][baseOffset], kept at 0 or more. With 5, level 10, step 3 and offset 4, that
	 * gives 49. Item 13 also gives the hero half of that, 49 >> 1 = 24.
	 */
	private void applySkill() {
		short item_id = BattleState.heroes[heroIndex].items[battleMode][0];
		int skillCode;
		// item 13 always uses level row 1
		if (item_id != 13) {
			// The sign of unitData column 1 is dropped so it can index levelData.
			skillCode = Math.abs(GameData.unitData[item_id][1]);
		} else {
			skillCode = 1;
		}

		// battle_damage is zeroed first, so an exception swallowed here leaves 0 damage.
		try {
			units[actorIndex].battle_damage = 0;
			units[actorIndex].actFlag = 0;
			short damage = (short) ((GameData.unitData[item_id][2] + BattleState.heroes[heroIndex].level) * GameData.levelData[skillCode][GameData.scaleStep]
					+ GameData.levelData[skillCode][GameData.baseOffset]);
			if (damage <= 0) {
				damage = 0;
			}
			if (item_id == 12) {
				units[actorIndex].battle_damage = damage;
			} else if (item_id == 13) {
				BattleState.heroes[heroIndex].hitDamage = ((short) (damage >> 1));
				units[actorIndex].battle_damage = damage;
			} else {
				units[actorIndex].battle_damage = damage;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Damage is the absolute value of itemTable column 3 times 6, so 8 gives 48. Options 6001 and
	 * 6002 also set STATUS_BUFF, but only on a unit with no haste, no silence and a kind below 12.
	 */
	private void useItem() {
		units[actorIndex].battle_damage = 0;
		units[actorIndex].actFlag = 0;
		short item_row = GameData.getInstance().indexOf(lastOption);
		short damage = (short) (Math.abs(dataTable.itemTable[item_row][3]) * 6);

		if (damage <= 0) {
			damage = 0;
		}
		if (units[actorIndex].statusCounts[Actor.STATUS_HASTE] == 0 && units[actorIndex].statusCounts[Actor.STATUS_SILENCE] == 0 && (lastOption == 6001 || lastOption == 6002)) {
			// skillTable rows are indexed by typeIndex - 3, so unit typeIndex must lie from 3 to
			// 17.
			if (skillTable[units[actorIndex].typeIndex - 3][0] < 12) {
				units[actorIndex].boost = (0);
				units[actorIndex].statusCounts[Actor.STATUS_BUFF] = (GameData.levelData[GameData.buffRow][GameData.buffCol]);
				lastSkillId = Actor.STATUS_BUFF;
				units[actorIndex].triggerEffect();
			}
		}
		units[actorIndex].battle_damage = damage;
	}

	/**
	 * Attack by a confused or controlled hero. A 0..9 roll below 9, a 9-in-10 chance, strikes
	 * another hero and moves to state 22. Otherwise it strikes a selected unit through hitTarget
	 * and moves to state 36.
	 */
	private void performAttack() {
		int roll;

		if ((roll = RandomUtil.next(10)) < 9) {
			selectTarget((short) 0);

			try {
				BattleState.heroes[targetIndex].hitDamage = (0);
				BattleState.heroes[targetIndex].actFlag = (0);
				short damage = 0;

				short attackPower = (short) (BattleState.heroes[heroIndex].getAttack() * 2);
				short defense = (short) BattleState.heroes[targetIndex].getDefense();

				short speed = (short) BattleState.heroes[heroIndex].getSpeed();

				// The first of columns 13, 14 and 15 of the attacker's unitStats that exceeds 10
				// is offset by the target's column 15, 13 or 14 respectively. If none exceeds 10,
				// the modifier is 0.
				short modifier = (short) (unitStats[BattleState.heroes[heroIndex].typeIndex][13] > 10 ? unitStats[BattleState.heroes[heroIndex].typeIndex][13] - unitStats[BattleState.heroes[targetIndex].typeIndex][15]
						: (unitStats[BattleState.heroes[heroIndex].typeIndex][14] > 10 ? unitStats[BattleState.heroes[heroIndex].typeIndex][14] - unitStats[BattleState.heroes[targetIndex].typeIndex][13]
						: (unitStats[BattleState.heroes[heroIndex].typeIndex][15] > 10 ? unitStats[BattleState.heroes[heroIndex].typeIndex][15] - unitStats[BattleState.heroes[targetIndex].typeIndex][14] : 0)));

				// Integer division applies, so speed 30 and modifier 5 give 125 / 100, which is 1.
				damage = ((short) ((attackPower - defense) * ((speed + 100 - modifier) / 100)));
				if (damage <= 0) {
					damage = 0;
				}
				BattleState.heroes[targetIndex].hitDamage = damage;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			BattleState.heroes[heroIndex].setSelected(false);
			setState((byte) 22);
		} else {
			selectTarget((short) 1);

			hitTarget();

			BattleState.heroes[heroIndex].setSelected(false);
			setState((byte) 36);
		}
	}


	/**
	 * Applies the applySkill formula to every selected unit. Unselected units keep their current
	 * battle_damage.
	 */
	private void applyBuffs() {
		short item_id = BattleState.heroes[heroIndex].items[battleMode][0];
		int levelIndex = Math.abs(GameData.unitData[item_id][1]);
		int skillCode = indexOf(levelIndex);

		try {
			for (short u = 0; u < units.length; u++) {
				if (units[u].selected) {
					units[u].battle_damage = (0);
					short damage = (short) ((GameData.unitData[item_id][2] + BattleState.heroes[heroIndex].level) * GameData.levelData[skillCode][GameData.scaleStep] + GameData.levelData[skillCode][GameData.baseOffset]);

					if (damage <= 0) {
						damage = 0;
					}
					units[u].battle_damage = damage;
				}
			}
		} catch (Exception ex) {
		}
	}

	private boolean active = true;


	private short lastOption = -1;

	private static Image backgroundImage2 = null;
	private boolean stealSucceeded = false;


	private int actionType = 0;
	private int actionCount = 0;

	private int actionTimer2 = 0;

	/**
	 * The enemy's action comes from skillTable column 15, read as two digits: tens times 10 and
	 * ones times 10 are percent thresholds on a 0..99 roll. With 37, rolls 0..29 give actionType
	 * 1, 30..69 give 2, and 70..99 give 0. When the ones digit is 0, only type 1 or 0 can result.
	 * A stunned unit drops back to actionType 0 without a state change here.
	 */
	private void chooseAction() {
		Actor enemy = units[activeIndex];

		int roll = RandomUtil.next(100);


		short actSplit = skillTable[enemy.typeIndex - 3][15];
		if (actSplit % 10 == 0) {
			actionType = (roll < (actSplit / 10 * 10) ? 1 : 0);
		} else {
			actionType = (roll < (actSplit % 10 * 10) ? (roll < (actSplit / 10 * 10) ? 1 : 2) : 0);
		}

		switch (actionType) {
			case 0:
				targetIndex = units[activeIndex].resolveTarget(units[activeIndex].rollSlot());
				units[activeIndex].setSelected(false);
				setState((byte) 7);
				break;
			case 1:
				targetIndex = units[activeIndex].resolveTarget(units[activeIndex].rollSlot());
				if (units[activeIndex].statusCounts[Actor.STATUS_STUN] == 0) {
					commandCode = skillTable[units[activeIndex].typeIndex - 3][19];
					setState((byte) 12);
				} else {
					actionType = 0;
				}
				break;
			case 2:
				targetIndex = units[activeIndex].resolveTarget(units[activeIndex].rollSlot());
				if (units[activeIndex].statusCounts[Actor.STATUS_STUN] == 0) {
					commandCode = skillTable[units[activeIndex].typeIndex - 3][20];
					setState((byte) 12);
				} else {
					actionType = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Mode 0 leaves targetIndex at the highest-index hero that is targetable, alive and not
	 * heroIndex. If none qualifies, targetIndex is left unchanged. Mode 1 does the same for
	 * selected units into actorIndex, skipping activeIndex.
	 */
	private void selectTarget(short mode) {
		switch (mode) {
			default:
				break;
			case 0:
				for (short h = 0; h < BattleState.heroes.length; h++) {
					int candidate;

					if (BattleState.heroes[h].canBeTargeted && (h != heroIndex) && BattleState.heroes[h].hp > 0) {
						candidate = h;
					} else {
						continue;
					}
					targetIndex = (short) candidate;
				}
				break;
			case 1:
				for (short u = 0; u < units.length; u++) {
					if (units[u].selected && u != activeIndex) {
						actorIndex = u;
					}
				}
				break;
		}
	}

	/**
	 * Resolves a hero's strike on units[actorIndex]. The hit chance in percent is 85 plus the
	 * hero's unitStats column 6 minus the enemy's skillTable column 6, so 10 against 5 gives 90. A
	 * miss ends early only when Actor.isHero is false, setting actFlag to 1.
	 */
	private void hitTarget() {
		int itemMultiplier = 0;
		units[actorIndex].resetTurn();
		units[actorIndex].battle_damage = (0);
		units[actorIndex].actFlag = (0);
		int hitChance = RandomUtil.next(100);
		boolean isHit = (hitChance < (85 + (unitStats[BattleState.heroes[heroIndex].typeIndex][6] - skillTable[units[actorIndex].typeIndex - 3][6])));

		if (!isHit && !Actor.isHero) {
			units[actorIndex].actFlag = (1);
			return;
		}

		short attack = (short) BattleState.heroes[heroIndex].getAttack();

		Actor enemy = units[actorIndex];
		// Base defense is column 3 times enemy level plus column 4. Rage raises it and weaken
		// lowers it, both through the shield row of levelData.
		int defense = skillTable[enemy.typeIndex - 3][3] * enemy.level + skillTable[enemy.typeIndex - 3][4];
		if (enemy.statusCounts[Actor.STATUS_RAGE] > 0) {
			defense += (GameData.bonusTable[12][2] + 1) * GameData.levelData[GameData.shieldRow][GameData.scaleStep] + GameData.levelData[GameData.shieldRow][GameData.baseOffset];
		}
		if (enemy.statusCounts[Actor.STATUS_WEAKEN] > 0) {
			defense -= 10 * GameData.levelData[GameData.shieldRow][GameData.scaleStep] + GameData.levelData[GameData.shieldRow][GameData.baseOffset];
		}

		short enemyKind = skillTable[enemy.typeIndex - 3][0];
		int shieldLevel = Math.abs(skillTable[enemy.typeIndex - 3][17]);
		short shieldStep = GameData.levelData[shieldLevel][1];
		short shieldBase = GameData.levelData[shieldLevel][2];
		// The shield bonus applies only while STATUS_SHIELD is active and the enemy kind in column
		// 0 is 11 or 13.
		short totalDefense = (short) (defense + (enemy.statusCounts[Actor.STATUS_SHIELD] > 0 && (enemyKind == 11 || enemyKind == 13)
				? skillTable[enemy.typeIndex - 3][18] * shieldStep + shieldBase : 0));

		short damage = 0;

		short attack_damage = (short) BattleState.heroes[heroIndex].getSpeed();
		if (skillTable[units[actorIndex].typeIndex - 3][0] == 14) {
			if (BattleState.heroes[heroIndex].getPosition() == 0) {
				itemMultiplier = ((int[]) null)[2];
			} else if (BattleState.heroes[heroIndex].getPosition() == 1) {
				itemMultiplier = ((int[]) null)[0];
			} else if (BattleState.heroes[heroIndex].getPosition() == 2) {
				itemMultiplier = ((int[]) null)[1];
			}
		} else {
			// Hero position picks the enemy column: 0 uses 11, 1 uses 9, 2 uses 10, and any other
			// position uses 0.
			itemMultiplier = BattleState.heroes[heroIndex].getPosition() == 0 ? skillTable[units[actorIndex].typeIndex - 3][11] : (BattleState.heroes[heroIndex].getPosition() == 1 ? skillTable[units[actorIndex].typeIndex - 3][9] : (BattleState.heroes[heroIndex].getPosition() == 2 ? skillTable[units[actorIndex].typeIndex - 3][10] : 0));
		}

		// With attack 60, total defense 20, speed 10 and multiplier 0, this is (40 * 110 + r) /
		// 100, which is 44. The result is never below 1.
		damage = (short) (((attack - totalDefense) * (attack_damage + 100 - (short) itemMultiplier) + RandomUtil.nextInRange(0, 2)) / 100);

		if (damage <= 0) {
			damage = 1;
		}
		// On the hero side, damage is scaled by 3/2 (44 becomes 66), or by 5/2 on a critical
		// (110). Taunt sends it to the hero's own hitDamage instead of the enemy.
		if (Actor.isHero) {
			if (units[actorIndex].statusCounts[Actor.STATUS_TAUNT] != 0) {
				BattleState.heroes[heroIndex].hitDamage = ((short) (damage * 3 / 2));
			} else {
				units[actorIndex].battle_damage = ((short) (damage * 3 / 2));
			}
		}

		int critRoll = BattleState.heroes[heroIndex].getCritChance();
		boolean isCritical = (RandomUtil.next(100) < critRoll);
		if (isCritical) {
			if (Actor.isHero) {
				Actor.critical = true;
				if (units[actorIndex].statusCounts[Actor.STATUS_TAUNT] != 0) {
					BattleState.heroes[heroIndex].hitDamage = ((short) (damage * 5 / 2));
				} else {
					units[actorIndex].battle_damage = ((short) (damage * 5 / 2));
				}
			}
		}

		if (!Actor.isHero && !Actor.critical) {
			if (units[actorIndex].statusCounts[Actor.STATUS_TAUNT] != 0) {
				BattleState.heroes[heroIndex].hitDamage = damage;
			} else {
				units[actorIndex].battle_damage = damage;
			}
		}

	}

	/**
	 * Drawn only when drawPanel returns true. Anchor 17 is HCENTER | TOP, so text is centred on
	 * centerX.
	 */
	private void drawStealResult(Graphics g) {
		int centerX = BattleState.screenWidth >> 1;
		if (drawPanel(g, BattleState.screenWidth / 2 - 75, 84, 150, BattleState.fontHeight + 40, false)) {
			short firstItem = skillTable[units[actorIndex].typeIndex - 3][12];
			short secondItem = skillTable[units[actorIndex].typeIndex - 3][13];
			g.setColor(245, 213, 169);
			if (stealSucceeded) {
				if (firstItem < 0 || secondItem < 0) {
					g.drawString("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", centerX, 110, 17);
				}
				// stealSlot 1 reads skillTable column 12 and slot 2 reads column 13.
				switch (units[actorIndex].stealSlot) {
					case 1:
						// ids in the 4000 range come from the second name table
						if (firstItem / 1000 != 4) {
							g.drawString("\u83b7\u5f97", centerX, 100, 17);
							g.drawString("" + dataTable.itemNames[dataTable.indexOf(firstItem)][0] + " X 1", centerX, 120, 17);
							return;
						}
						g.drawString("\u83b7\u5f97", centerX, 100, 17);
						g.drawString("" + dataTable.gearNames[dataTable.indexOf(firstItem)][0] + " X 1", centerX, 120, 17);
						return;
					case 2:
						if (secondItem / 1000 != 4) {
							g.drawString("\u83b7\u5f97", centerX, 100, 17);
							g.drawString("" + dataTable.itemNames[dataTable.indexOf(secondItem)][0] + " X 1", centerX, 120, 17);
							return;
						}
						g.drawString("\u83b7\u5f97", centerX, 100, 17);
						g.drawString("" + dataTable.gearNames[dataTable.indexOf(secondItem)][0] + " X 1", centerX, 120, 17);
						return;
					case 3:
						g.drawString("\u6ca1\u6709\u53ef\u5077\u7684\u4e86", centerX, 110, 17);
						break;
					default:
						break;
				}
				return;
			}
			g.drawString("\u6ca1\u5077\u5230\u4efb\u4f55\u7269\u54c1", centerX, 110, 17);
		}
	}


}
