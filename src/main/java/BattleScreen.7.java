import javax.microedition.lcdui.Image;

public final class BattleScreen {
	
	private static Image attackImage2 = null;
	private static Image charImage = null;
	private static Image arrowImage = null;
	private static Image attackImage = null;
	private static Image frameImage3 = null;
	private static Image backdropImage = null;
	private static Image imgIconItem = null;
	public static Image markerImage = null,barImage = null,hudImage = null, cursorImage2 = null, bannerImage =null;
	public static Unit[] units;
	private static byte menuState = 0;
	private boolean menuOpen = false;
	public static Actor[] heroes = null;
	private static SpriteAnimator moveMenu = new SpriteAnimator(), actionMenu = new SpriteAnimator(), cursorMenu = new SpriteAnimator();
	private static SpriteAnimator[] effects = new SpriteAnimator[5];
	private static SpriteAnimator[] groupMenus = new SpriteAnimator[4];
	private int cursorX = 0;
	private byte currentActor = 0;
	public static int panelWidth = 130;
	public static int baseSeed = 42;
	public static int phase2 = 0;
	private short targetIndex = -1, actorIndex = -1;
	private static short heroIndex = -1;
	private int actionTimer2 = 0;
	private byte actionType2 = -1;
	private static int actionTimer = -1;
	private int originalStat = -1;
	private int itemSelector = 0;
	public static byte difficulty = 0;
	private static int animTimer = 0;
	private static int delay = 12;
	public static int animStep = 0;
	public static int damageAmount = 0;
	private static int actionFailed = 0;
	private int cursorFrame = 6;
	private boolean facingLeft = false, active = true, levelUpFlag = false;
	private byte boostCount = 0;
	private byte[] keyBuffer = new byte[3];
	public static boolean allHeroesDefeated = false;
	private static short lastMenuKey = 0;
	private static byte mode = 0;
	public static byte bonusIndex = 0;
	public static byte battleMode = 0;
	private static byte itemCursor = 0;
	private byte visibleRows = 4;
	private static byte moveFlag = 0;
	private static byte rowCursor = 0;
	private short lastOption = -1;
	public static int headerType = -1;
	private static int focusedUnitId = -1;
	private byte levelBoost = 1;
	private byte counterSlot = 0;
	private byte itemWidth = 0;
	public static short[][] skillTable = new short[15][22];
	private static byte confirmStage = 0;
	private int bonusTicks = 0;
	private int barOffsetA = 10;
	private static int scrollSpeed = 360;
	private static byte cancelFlag = 0;
	private GameData dataTable = GameData.getInstance();
	private String[][] itemNames = null;
	private static Image backgroundImage2 = null;
	public static String statusText = "";
	
	// Handles key input for the current battle menu state.
	private void updateMenu() {
		// Key 17 is checked before the menu state, so it opens the dialog from any state and skips
		// all other handling this call.
		if (BattleState.isKeyPressed(17)) {
			BattleState.instance.menuIndex  = 0;
			ScreenManager.showDialog();
			BattleState.dialogOpen = true;
			BattleState.clearKeys();
		} else {
			switch (menuState) {
				case 1:
					BattleState.clearKeys();
					return;
				case 2:
					// While scrollSpeed is nonzero, input is dropped. Setting it to 60 or -60
					// below blocks further input until it is set back to 0.
					if (scrollSpeed != 0) {
						BattleState.clearKeys();
						return;
					}
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						scrollSpeed = 60;
						// mode cycles through 0..5 in both directions, so 0 moves to 5 and 5 moves
						// to 0.
						if (--mode < 0) {
							mode = 5;
						}
						// bonusTicks drops by 5 per move and snaps to 0 once it reaches 26 or
						// less. For example, 40 becomes 35, but 30 becomes 25 and then 0.
						bonusTicks -= 5;
						if (bonusTicks <= 26) {
							bonusTicks = 0;
						}
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						scrollSpeed = -60;
						if (++mode > 5) {
							mode = 0;
						}
						bonusTicks -= 5;
						if (bonusTicks <= 26) {
							bonusTicks = 0;
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						bonusTicks = 0;
						switch (mode) {
							case 0:
								// With SEAL_ATTACK set, confirming does nothing and the key is
								// only cleared.
								if (BattleState.actors[heroIndex].status[Actor.SEAL_ATTACK] == 0) {
									headerType = BattleState.actors[heroIndex].slot;
									// The turn costs 100 minus speed, so a speed of 30 adds 70 to
									// waitTime. Faster actors wait less.
									BattleState.actors[heroIndex].waitTime += 100 - BattleState.actors[heroIndex].getSpeed();
									bringLowestToFront(heroes);
									animTimer = 12;
									delay = 12;
									animStep = 1;
									startAction((byte) 4);
									// This selects the last unit flagged isCurrentTarget. If none
									// is flagged, actorIndex keeps its old value, which starts at
									// -1.
									for (short i2 = 0; i2 < units.length; i2++) {
										if (units[i2].isCurrentTarget) {
											actorIndex = i2;
										}
									}
									selectUnit(actorIndex, 1);
									focusedUnitId = units[actorIndex].id;
								} 
								break;
							case 1:
								if (BattleState.actors[heroIndex].status[Actor.SEAL_ACTION] == 0 && BattleState.actors[heroIndex].status[Actor.SEAL_JOB] == 0 && !BattleState.actors[heroIndex].actionLocked) {
									startAction((byte) 30);
								} 
								break;
							case 2:
								if (BattleState.actors[heroIndex].status[Actor.SEAL_ACTION] == 0 && BattleState.actors[heroIndex].status[Actor.SEAL_ATTACK] == 0 && !BattleState.actors[heroIndex].actionLocked) {
									startAction((byte) 31);
								} 
								break;
							case 3:
								BattleState.instance.menu.open(16);
								break;
							case 4:
								GameMenu.categoryItems = ShopScreen.itemIds;
								BattleState.instance.itemList.cursor = 0;
								BattleState.instance.itemList.scroll = 0;
								BattleState.instance.itemList.page = 0;
								BattleState.instance.itemList.selected = 0;
								BattleState.instance.itemList.reload();
								BattleState.instance.menu.openItems();
								BattleState.itemMenuOpen = true;
								break;
							case 5:
								if (BattleState.actors[heroIndex].status[Actor.SEAL_ACTION] == 0 && BattleState.actors[heroIndex].status[Actor.SEAL_ATTACK] == 0 && !BattleState.actors[heroIndex].actionLocked) {
									buildRewardRows();
									startAction((byte) 32);
								} 
								break;
						}
					}
					BattleState.clearKeys();
					return;
				case 3:
					BattleState.clearKeys();
					return;
				case 4:
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						// This loop ends only if some unit has isCurrentTarget set. It wraps past
						// the end to index 0.
						do {
							actorIndex++;
							if (actorIndex >= units.length) {
								actorIndex = 0;
							}
						} while (!units[actorIndex].isCurrentTarget);
						focusedUnitId = units[actorIndex].id;
						selectUnit(actorIndex, 1);
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						do {
							actorIndex--;
							if (actorIndex < 0) {
								actorIndex = (short) (units.length - 1);
							}
						} while (!units[actorIndex].isCurrentTarget);
						focusedUnitId = units[actorIndex].id;
						selectUnit(actorIndex, 1);
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						System.gc();
						resetAllFlags();
						refreshAllUnits();
						phase2 = 0;
						BattleState.actors[heroIndex].finishAction();
						startAction((byte) 6);
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						units[actorIndex].setActive(false);
						headerType = -1;
						BattleState.actors[heroIndex].waitTime = 0;
						rotateToFront(heroes);
						delay = 0;
						animStep = 0;
						startAction((byte) 2);
					}
					BattleState.clearKeys();
					return;
				case 5:
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						if (!menuOpen) {
							do {
								actorIndex++;
								if (actorIndex >= units.length) {
									actorIndex = 0;
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							// With a target list open, this key moves the target cursor down,
							// while the unit list moves up. The two lists step in opposite
							// directions.
							if (--BattleState.targetCursor < 0) {
								BattleState.targetCursor = (byte) (BattleState.targetIds.length - 1);
							}
							targetIndex = BattleState.targetIds[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.actors[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						if (!menuOpen) {
							do {
								actorIndex--;
								if (actorIndex < 0) {
									actorIndex = (short) (units.length - 1);
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (++BattleState.targetCursor >= BattleState.targetIds.length) {
								BattleState.targetCursor = 0;
							}
							targetIndex = BattleState.targetIds[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.actors[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						BattleState.actors[heroIndex].beginAction();
						System.gc();
						BattleState.targetCursor = 0;
						BattleState.actors[heroIndex].prepareAttack();
						BattleState.actors[heroIndex].setAttackPower(BattleState.actors[heroIndex].getAttackPower());
						// Levels 3020, 3120, 3220, 3221 and 3230 run the turn at once. Every other
						// level goes through action 46 first.
						if (getUnitLevel() != 3020 && getUnitLevel() != 3120 && getUnitLevel() != 3221 && getUnitLevel() != 3220 && getUnitLevel() != 3230) {
							startAction((byte) 46);
						} else {
							runTurnAction();
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						currentActor = (byte) heroIndex;
						if (!menuOpen) {
							units[actorIndex].setActive(false);
						} else {
							BattleState.actors[targetIndex].setActive(false);
						}
						BattleState.targetCursor = 0;
						headerType = -1;
						BattleState.actors[heroIndex].waitTime = 0;
						rotateToFront(heroes);
						delay = 0;
						startAction((byte) 30);
					}
					BattleState.clearKeys();
					return;
				case 6:
					if ((BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) && (phase2 == 4)) {
						if (actionTimer < 4) {
							return;
						}
					}
					return;
				case 7:
					if ((BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) && (phase2 == 1)) {
						if (actionTimer < 5) {
							return;
						}
					}
					BattleState.clearKeys();
					return;
				case 8:
				case 9:
					return;
				case 10:
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						// levelBoost starts at 1 and stops at 5, so a unit gets at most four
						// boosts. Boosts apply only in phase 2 while actionTimer2 is below 30.
						if (phase2 == 2 && levelBoost < 5 && actionTimer2 < 30) {
							units[actorIndex].boostLevel++;
							boostCount++;
							applyUnitDamage();
							moveMenu.setAction((short) levelBoost);
							levelBoost++;
						}
						// In phase 3 with originalStat at 10 or less, the press leaves mode
						// unchanged.
						if ((phase2 == 3) && originalStat <= 10) {
							return;
						}
						mode = 0;
					}
					break;
				case 16:
				case 15:
					BattleState.clearKeys();
					return;
				case 17:
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						if (!menuOpen) {
							do {
								actorIndex++;
								if (actorIndex >= units.length) {
									actorIndex = 0;
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (--BattleState.targetCursor < 0) {
								BattleState.targetCursor = (byte) (BattleState.targetIds.length - 1);
							}
							targetIndex = BattleState.targetIds[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.actors[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						if (!menuOpen) {
							do {
								actorIndex--;
								if (actorIndex < 0) {
									actorIndex = (short) (units.length - 1);
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (++BattleState.targetCursor >= BattleState.targetIds.length) {
								BattleState.targetCursor = 0;
							}
							targetIndex = BattleState.targetIds[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.actors[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						System.gc();
						BattleState.targetCursor = 0;
						BattleState.actors[heroIndex].startSkill();
						BattleState.actors[heroIndex].spendMana(BattleState.actors[heroIndex].manaCost);
						resetAllFlags();
						refreshAllUnits();
						phase2 = 0;
						switch (getUnitTypeCode()) {
							case 2100:
								applySkill();
								startAction((byte) 64);
								break;
							case 2201:
								applySkill();
								startAction((byte) 44);
								break;
							case 2020:
							case 2202:
								startAction((byte) 40);
								break;
							case 2200:
								applySkill();
								startAction((byte) 38);
								break;
							case 2120:
							case 2121:
								startAction((byte) 40);
								break;
							case 2001:
								applySkill();
								startAction((byte) 38);
								break;
							case 2000:
								// Rows are classId minus 3, so classId must be 3..17 for the 15
								// rows. Columns 12 and 13 hold the rank 1 and rank 2 rewards.
								short classA = skillTable[units[actorIndex].classId - 3][12];
								short classB = skillTable[units[actorIndex].classId - 3][13];
								
								levelUpFlag = true;
								// Rank stops at 3. Reaching rank 3, or staying there, grants no
								// item.
								if (units[actorIndex].rank < 3) {
									units[actorIndex].rank++;
								} else {
									units[actorIndex].rank = 3;
								}
								// Ranks 1 and 2 grant the matching entry from the class row
								if (classA >= 0 && classB >= 0) {
									switch (units[actorIndex].rank) {
										case 1:
											GameData.getInstance().addItem(classA, (short)1);
											break;
										case 2:
											GameData.getInstance().addItem(classB, (short)1);
											break;
									}
								}
								startAction((byte) 37);
								break;
						}
						// finishAction runs for every type code, including codes the switch does
						// not list.
						BattleState.actors[heroIndex].finishAction();
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						if (!menuOpen) {
							units[actorIndex].setActive(false);
						} else {
							menuOpen = false;
							BattleState.actors[targetIndex].setActive(false);
						}
						BattleState.targetCursor = 0;
						confirmStage = 0;
						headerType = -1;
						focusedUnitId = -1;
						BattleState.actors[heroIndex].waitTime = 0;
						rotateToFront(heroes);
						delay = 0;
						startAction((byte) 31);
					}
					BattleState.clearKeys();
					return;
				case 18:
					if (BattleState.isKeyPressed(10) || BattleState.isKeyPressed(4)) {
						if (!menuOpen) {
							do {
								actorIndex++;
								if (actorIndex >= units.length) {
									actorIndex = 0;
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (--BattleState.targetCursor < 0) {
								BattleState.targetCursor = (byte) (BattleState.targetIds.length - 1);
							}
							targetIndex = BattleState.targetIds[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.actors[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(12) || BattleState.isKeyPressed(6)) {
						if (!menuOpen) {
							do {
								actorIndex--;
								if (actorIndex < 0) {
									actorIndex = (short) (units.length - 1);
								}
							} while (!units[actorIndex].isCurrentTarget);
							selectUnit(actorIndex, 1);
							focusedUnitId = units[actorIndex].id;
						} else {
							if (++BattleState.targetCursor >= BattleState.targetIds.length) {
								BattleState.targetCursor = 0;
							}
							targetIndex = BattleState.targetIds[BattleState.targetCursor];
							selectUnit(targetIndex, 0);
							focusedUnitId = BattleState.actors[targetIndex].id;
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						System.gc();
						BattleState.targetCursor = 0;
						lastOption = -1;
						lastOption = getRowId();
						resetAllFlags();
						refreshAllUnits();
						phase2 = 0;	
						switch (lastOption) {
							case 6001:
							case 6002:
							case 6003:
							case 6004:
							case 6005:
								startAction((byte) 63);
								break;
							case 6006:
							case 6007:
							case 6008:
							case 6009:
							case 6010:
							case 6011:
							case 6012:
							case 6013:
							case 6014:
								startAction((byte) 48);
								break;
							case 6201:
							case 6202:
							case 6203:
							case 6204:
							case 6205:
							case 6206:
							case 6207:
							case 6208:
							case 6209:
							case 6210:
							case 6211:
								// The heal is the absolute value of column 3 times 6, so 25 gives
								// 150. Any value above 5461 overflows the short cast.
								short skillA = dataTable.indexOf(lastOption);
								short strPower = (short) (Math.abs(dataTable.itemData[skillA][3]) * 6);
								// A target at zero hp only gets the amount from 6209-6211
								if (BattleState.actors[targetIndex].hp <= 0) {
									if (lastOption == 6209 || lastOption == 6210 || lastOption == 6211)
										BattleState.actors[targetIndex].healAmount = strPower;
									else
										BattleState.actors[targetIndex].healAmount = 0;
								} else {
									BattleState.actors[targetIndex].healAmount = strPower;
								}
								startAction((byte) 62);
								break;
							case 6212:
							case 6213:
							case 6214:
							case 6215:
							case 6216:
							case 6217:
							case 6218:
							case 6219:
							case 6220:
							case 6221:
							case 6222:
							case 6223:
							case 6224:
								startAction((byte) 47);
								break;
						}
						// One item is removed for any confirmed id, including ids the switch does
						// not list. The reward rows are then rebuilt.
						dataTable.removeItem(lastOption, (short) 1);
						buildRewardRows();
						BattleState.actors[heroIndex].finishAction();
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						if (!menuOpen) {
							units[actorIndex].setActive(false);
						} else {
							menuOpen = false;
							BattleState.actors[targetIndex].setActive(false);
						}
						BattleState.targetCursor = 0;
						headerType = -1;
						focusedUnitId = -1;
						BattleState.actors[heroIndex].waitTime = 0;
						rotateToFront(heroes);
						delay = 0;
						startAction((byte) 32);
					}
					BattleState.clearKeys();
					return;
				case 30:
					if (BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
						actionFailed = 0;
						if (--bonusIndex < 0) {
							// Wrapping to the last entry puts the highlight on row 3 and scrolls
							// to length minus visibleRows. With 6 skills that is index 5, scroll 2
							// and row 3. Lists shorter than visibleRows give a negative scroll.
							bonusIndex = (byte) (BattleState.actors[heroIndex].jobSkills.length - 1);
							rowCursor = 3;
							moveFlag = (byte) (BattleState.actors[heroIndex].jobSkills.length - visibleRows);
							return;
						}
						// Moving above the top visible row scrolls up by one instead. Neither
						// value goes below 0.
						if (--rowCursor < 0) {
							rowCursor = 0;
							if (--moveFlag < 0) {
								moveFlag = 0;
							}
						}
					}
					if (BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
						actionFailed = 0;
						if (++bonusIndex > BattleState.actors[heroIndex].jobSkills.length - 1) {
							bonusIndex = 0;
							rowCursor = 0;
							moveFlag = 0;
							return;
						}
						// Moving past the bottom row keeps the highlight on the last row and
						// scrolls. Scrolling stops at length minus visibleRows.
						if (++rowCursor >= visibleRows) {
							rowCursor = (byte) (visibleRows - 1);
							if (++moveFlag >= BattleState.actors[heroIndex].jobSkills.length - visibleRows) {
								moveFlag = (byte) (BattleState.actors[heroIndex].jobSkills.length - visibleRows);
							}
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						if (BattleState.actors[heroIndex].canUseJob()) {
							switch (getUnitLevel()) {
								case 3200:
								case 3100:
								case 3102:
								case 3000:
								case 3001:
									menuOpen = false;
									for (short i3 = 0; i3 < units.length; i3++) {
										if (units[i3].isCurrentTarget) {
											actorIndex = i3;
										}
									}
									focusedUnitId = units[actorIndex].id;
									selectUnit(actorIndex, 1);
									startAction((byte) 5);
									break;
								case 3010:
								case 3011:
								case 3110:
								case 3111:
								case 3210:
									BattleState.actors[heroIndex].beginAction();
									for (short i3 = 0; i3 < units.length; i3++) {
										if (units[i3].isCurrentTarget) {
											actorIndex = i3;
										}
									}
									focusedUnitId = units[actorIndex].id;
									selectUnit(actorIndex, 1);
									resetAllFlags();
									refreshAllUnits();
									BattleState.actors[heroIndex].prepareAttack();
									BattleState.actors[heroIndex].setAttackPower(BattleState.actors[heroIndex].getAttackPower());
									startAction((byte) 46);
									break;
								case 3020:
								case 3120:
								case 3220:
								case 3221:
									menuOpen = true;
									// The first target is chosen from the hero's slot: slot 0 uses
									// cursor 1, slot 1 uses cursor 0, and any other slot uses
									// cursor 2. With fewer than 2 targets the cursor is 0.
									if (BattleState.actors[heroIndex].slot == 0) {
										BattleState.targetCursor = 1;
									} else if (BattleState.actors[heroIndex].slot == 1) {
										BattleState.targetCursor = 0;
									} else {
										BattleState.targetCursor = 2;
									}
									if (BattleState.targetIds.length < 2) {
										BattleState.targetCursor = 0;
									}
									targetIndex = BattleState.targetIds[BattleState.targetCursor];
									selectUnit(targetIndex, 0);
									focusedUnitId =  BattleState.actors[targetIndex].id;
									startAction((byte) 5);
									break;
								case 3230:
									BattleState.actors[heroIndex].beginAction();
									short skillIndex = BattleState.actors[heroIndex].jobSkills[bonusIndex][0];
									// The element row comes from the absolute value of the skill's
									// column 1.
									int skillId = Math.abs(GameData.skillData[skillIndex][1]);
									int eleId = indexOfSkill(skillId);
									int chara = BattleState.actors[heroIndex].getLevel() >> 1;
									// Heal is (skill power + magic power) * rate + bonus +
									// level/2. For example, power 20, magic 10, rate 2, bonus 5
									// and level 9 give 30*2+5+4 = 69.
									short strPower = (short) (((GameData.skillData[skillIndex][2]
											+ BattleState.actors[heroIndex].getMagicPower())
											* GameData.elementData[eleId][GameData.COL_RATE])
											+ GameData.elementData[eleId][GameData.COL_BONUS] + chara);
									// The value is floored at 1, so this skill never heals 0 or
									// less.
									if (strPower <= 0) {
										strPower = 1;
									}
									// Same amount for every actor
									for (int j = 0; j < BattleState.actors.length; j++) {
										BattleState.actors[j].healAmount = strPower;
									}
									resetAllFlags();
									refreshAllUnits();
									
									
									BattleState.actors[heroIndex].prepareAttack();
									BattleState.actors[heroIndex].setAttackPower(BattleState.actors[heroIndex].getAttackPower());
									startAction((byte) 43);
									break;
								
							}
							// Job use has the same wait cost and animation timers as a plain
							// attack.
							headerType = BattleState.actors[heroIndex].slot;
							BattleState.actors[heroIndex].waitTime += 100 - BattleState.actors[heroIndex].getSpeed();
							bringLowestToFront(heroes);
							animTimer = 12;
							delay = 12;
							animStep = 1;
						} else {
							// actionFailed stays 1 until the cursor moves or the menu is
							// cancelled.
							actionFailed = 1;
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						rowCursor = 0;
						moveFlag = 0;
						actionFailed = 0;
						startAction((byte) 2);
					}
					BattleState.clearKeys();
					return;
				case 31:
					if (BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
						actionFailed = 0;
						if (--battleMode < 0) {
							battleMode = (byte) (BattleState.actors[heroIndex].skills.length - 1);
							rowCursor = 3;
							moveFlag = (byte) (BattleState.actors[heroIndex].skills.length - visibleRows);
							return;
						}
						if (--rowCursor < 0) {
							rowCursor = 0;
							if (--moveFlag < 0) {
								moveFlag = 0;
							}
						}
					}
					if (BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
						actionFailed = 0;
						if (++battleMode > BattleState.actors[heroIndex].skills.length - 1) {
							battleMode = 0;
							rowCursor = 0;
							moveFlag = 0;
							return;
						}
						if (++rowCursor >= visibleRows) {
							rowCursor = (byte) (visibleRows - 1);
							if (++moveFlag >= BattleState.actors[heroIndex].skills.length - visibleRows) {
								moveFlag = (byte) (BattleState.actors[heroIndex].skills.length - visibleRows);
							}
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						if (BattleState.actors[heroIndex].canUseSkill()) {
							onCommandSelected();
							// Skill start and mana cost apply here only if onCommandSelected
							// leaves confirmStage at 0. Otherwise they wait for the target
							// confirm.
							if (confirmStage == 0) {
								BattleState.actors[heroIndex].startSkill();
								BattleState.actors[heroIndex].spendMana(BattleState.actors[heroIndex].manaCost);
							}
						} else {
							actionFailed = 1;
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						rowCursor = 0;
						moveFlag = 0;
						actionFailed = 0;
						System.gc();
						refreshAllUnits();
						phase2 = 0;
						startAction((byte) 2);
					}
					BattleState.clearKeys();
					return;
				case 32:
					if (BattleState.isKeyPressed(11) || BattleState.isKeyPressed(2)) {
						if (--itemCursor < 0) {
							itemCursor = (byte) (itemNames.length - 1);
							rowCursor = 3;
							moveFlag = (byte) (itemNames.length - visibleRows);
							return;
						}
						if (--rowCursor < 0) {
							rowCursor = 0;
							if (--moveFlag < 0) {
								moveFlag = 0;
							}
						}
					}
					if (BattleState.isKeyPressed(13) || BattleState.isKeyPressed(8)) {
						if (++itemCursor > itemNames.length - 1) {
							itemCursor = 0;
							rowCursor = 0;
							moveFlag = 0;
							return;
						}
						if (++rowCursor >= visibleRows) {
							rowCursor = (byte) (visibleRows - 1);
							if (++moveFlag >= itemNames.length - visibleRows) {
								moveFlag = (byte) (itemNames.length - visibleRows);
							}
						}
					}
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						System.gc();
						// With an empty list, confirming does nothing and the key is only cleared.
						if (itemNames.length > 0) {
							lastOption = -1;
							lastOption = getRowId();
							switch (lastOption) {
								case 6001:
								case 6002:
								case 6003:
								case 6004:
								case 6005:
								case 6006:
								case 6007:
								case 6008:
								case 6009:
								case 6010:
								case 6011:
								case 6012:
								case 6013:
								case 6014:
									menuOpen = false;
									for (short i3 = 0; i3 < units.length; i3++) {
										if (units[i3].isCurrentTarget) {
											actorIndex = i3;
										}
									}
									focusedUnitId = units[actorIndex].id;
									selectUnit(actorIndex, 1);
									startAction((byte) 18);
									break;
								case 6201:
								case 6202:
								case 6203:
								case 6204:
								case 6205:
								case 6206:
								case 6207:
								case 6208:
								case 6209:
								case 6210:
								case 6211:
								case 6212:
								case 6213:
								case 6214:
								case 6215:
								case 6216:
								case 6217:
								case 6218:
								case 6219:
								case 6220:
								case 6221:
								case 6222:
								case 6223:
								case 6224:
									menuOpen = true;
									if (BattleState.actors[heroIndex].slot == 0) {
										BattleState.targetCursor = 1;
									} else if (BattleState.actors[heroIndex].slot == 1) {
										BattleState.targetCursor = 0;
									} else {
										BattleState.targetCursor = 2;
									}
									if (BattleState.targetIds.length < 2) {
										BattleState.targetCursor = 0;
									}
									targetIndex = BattleState.targetIds[BattleState.targetCursor];
									selectUnit(targetIndex, 0);
									focusedUnitId =  BattleState.actors[targetIndex].id;
									startAction((byte) 18);
									break;
								case 6301:
								case 6302:
									short skillA = dataTable.indexOf(lastOption);
									short strPower = (short) (Math.abs(dataTable.itemData[skillA][3]) * 6);
									// Here lastOption is 6301 or 6302, so an actor at 0 hp or less
									// always gets 0. All other actors get the full amount.
									for (int i = 0; i < BattleState.actors.length; i++) {
										if (BattleState.actors[i].hp <= 0) {
											if (lastOption == 6209 || lastOption == 6210 || lastOption == 6211)
												BattleState.actors[i].healAmount = strPower;
											else
												BattleState.actors[i].healAmount = 0;
										} else {
											BattleState.actors[i].healAmount = strPower;
										}
									}
									resetAllFlags();
									refreshAllUnits();
									startAction((byte) 43);
									// Items that hit every actor are used up at once.
									// Single-target items are removed only when their target is
									// confirmed.
									dataTable.removeItem(lastOption, (short) 1);
									buildRewardRows();
									break;
							}
							headerType = BattleState.actors[heroIndex].slot;
							BattleState.actors[heroIndex].waitTime += 100 - BattleState.actors[heroIndex].getSpeed();
							bringLowestToFront(heroes);
							animTimer = 12;
							delay = 12;
							animStep = 1;
						}
					}
					if (BattleState.isKeyPressed(18)) {
						// Cancel
						rowCursor = 0;
						moveFlag = 0;
						startAction((byte) 2);
					}
					BattleState.clearKeys();
					return;
				case 49:
				case 60:
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						// counterSlot is raised before use, so the effects used are 1..4. The cap
						// of 4 keeps it inside the 5-entry array.
						if (phase2 == 1 && counterSlot < 4) {
							counterSlot++;
							effects[counterSlot].setAction((short) 0);
							actionType2 = 0;
						}
						mode = 0;
					}
					return;
				case 50:
				case 56:
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						// The timing is locked on the first valid press: facingLeft becomes true,
						// so later presses are ignored until it is reset.
						if (phase2 == 2 && !facingLeft) {
							SpriteAnimator.mapFrameToGroup(actionMenu.getFrameIndex());
							if (menuState == 50) {
								SpriteAnimator.setGroup((byte) SpriteAnimator.mapFrameToGroup(actionMenu.getFrameIndex()));
								// Damage and missed are reset first. If anything below throws, the
								// unit keeps 0 damage and no miss.
								short trueDamage = (short) calcUnitDamage();
								try {
									units[actorIndex].damage = 0;
									units[actorIndex].missed = 0;
									// 5% miss chance, otherwise damage scales by group
									if (RandomUtil.nextInt(100) < 5) {
										units[actorIndex].missed = 1;
									} else {
										switch (SpriteAnimator.getGroup()) {
											case 0:
												units[actorIndex].damage = (short) ((trueDamage * 5) / 10);
												break;
											case 1:
												units[actorIndex].damage = (short) ((trueDamage * 10) / 10);
												break;
											case 2:
												units[actorIndex].damage = (short) ((trueDamage * 15) / 10);
												break;
										}
									}
								} catch (final Exception e4) {
								}
							} else {
								SpriteAnimator.setGroup((byte) SpriteAnimator.mapActionToGroup(actionMenu.getFrameIndex()));
								computeSplashDamage();
							}
							actionMenu.paused = true;
							facingLeft = true;
							cursorMenu.setAnimType((byte) 5);
							cursorMenu.setAction((short) 0);
						}
						mode = 0;
						System.gc();
					}
					return;
				case 51:
					if (BattleState.isKeyPressed(14) || BattleState.isKeyPressed(5)) {
						// This is the group version of the single boost. It runs in phase 1, and
						// every unit also needs an entry in the 4-slot groupMenus array.
						if (phase2 == 1 && levelBoost < 5 && actionTimer2 < 30) {
							boostCount++;
							computeUnitDamage();
							for (int i = 0; i < units.length; i++) {
								units[i].boostLevel++;
								groupMenus[i].setAction((short) levelBoost);
							}
							levelBoost++;
						}
						if ((phase2 == 2) && originalStat <= 10) {
							return;
						}
						mode = 0;
					}
					return;
			}
		}
	}
	
}
