import javax.microedition.lcdui.Graphics;

/**
 * One combatant, hero or enemy. typeId 0 to 2 is a hero's role (0 fire, 1 thunder, 2 ice) and
 * its row in GameData.heroStats; 3 and up is an enemy type, row typeId - 3 of GameData.enemyStats.
 * A hero's equipment is kept in GameData by role.
 *
 * Poses: 0 menu, 4 idle, 5 strike, 6 cast, 7 hurt, 8 weak, 9 run out, 10 dash, 11 return, 12 run
 * away, 13 dead, 14 steal, 15 dodge.
 */
public class Actor {

	// Indices into statusTurns. 0 is attack up.
	public static final int DEFENSE_UP = 1;
	public static final int SPEED_UP = 2;
	public static final int EVASION_UP = 3;
	public static final int REGEN = 4;
	public static final int HASTE = 5;
	public static final int PROTECT = 6;
	public static final int SHELL = 7;
	public static final int REFLECT = 8;
	public static final int PHYSICAL_SHIELD = 9;
	public static final int MAGIC_SHIELD = 10;
	public static final int BARRIER = 11;
	public static final int FOCUS = 12;
	public static final int CURSE_WARD = 13;
	public static final int RAGE = 14;
	public static final int SPELL_SLOT = 15;
	public static final int BUFF_MECH_DISRUPT = 16;
	public static final int DEFENSE_BOOST = 17;
	public static final int SPEED_BOOST = 18;
	public static final int ATTACK_DOWN = 20;
	public static final int DEFENSE_DOWN = 21;
	public static final int SPEED_DOWN = 22;
	public static final int EVASION_DOWN = 23;
	public static final int SLEEP = 24;
	public static final int STUN = 25;
	public static final int POISON = 26;
	public static final int SILENCE = 27;
	public static final int CURSE = 28;
	public static final int BURN = 29;
	public static final int CONFUSE = 30;
	public static final int SEAL_JOB = 31;
	static final int STATUS_COUNT = 32;

	// The highest level
	public static final int levelLimit = 30;
	static final int POSE_FRAMES = 4;
	static final int FRAME_TICKS = 2;

	// Timed presses of the battle: a hero's strike, a dodge, a magic release
	public static boolean criticalHit;
	public static boolean dodged;
	public static boolean magicBoost;
	public static boolean critical;
	public static boolean actionPending;
	public static boolean cursorBlink;
	public static boolean targetBlink;
	// 1 while a unit is being chosen
	public static int selectMode;

	public int typeId;
	public int id;
	public int x;
	public int y;
	public int facing;
	public int facingX;
	public int facingY;
	public int depth;
	public int layer;
	public int moveType;

	public short level;
	public int exp;
	public short hp;
	public short maxHp;
	public short mp;
	public short energy;
	short bonusPoints;
	// {skillData row, points}
	public short[][] skills;
	public short[][] spells;
	int newSkill = -1;

	// Turns left of each status
	public short[] statusTurns = new short[STATUS_COUNT];
	// The statuses shown in the icon slots, -1 for none
	public int[] statusSlots = {-1, -1, -1, -1};
	public boolean statusVisible = true;

	// Battle scratch
	public short turnDelay;
	public int damage;
	public int missed;
	public short recoilDamage;
	// Standing, so that a command can choose it and a blow for all enemies hits it (setPose); a
	// won battle clears targeted alone
	public boolean targeted = true;
	public boolean isCurrentTarget = true;
	// Marked while the player chooses a target
	public boolean selected;
	public boolean acting;
	public boolean locked;
	public int attackPower;
	public int manaCost;
	public int bonusLevel;
	public boolean showSprite;
	public boolean boosted;
	public boolean focused;
	public boolean defending;
	public int disabled;
	public int dead;
	public int levelBoost;
	public int boost;
	public int boostLevel;
	// Steals taken from this enemy: 1 and 2 took its items, 3 finds nothing left
	public int rank;
	// How damage over time takes hp: 0 (a curse sets it) half, -1 a tenth
	public int dotType = -1;
	public int dotMode = -1;
	public short pendingDamage;
	public short pendingLoss;
	public short shownHp;
	public int damageTimer;
	public int hitTimer;
	public int flashFrames;
	public int shakeTimer;
	public int[] damagePopups = new int[3];

	// Pose animation
	int pose = 4;
	public int animFrame;
	public int animTimer;
	public boolean animDone;
	boolean hitFrame;

	// The results tally after a battle: -1 while the exp is counted (also once the tally has
	// closed), 0 counted
	public int status = -1;
	public boolean levelingUp;
	public boolean levelApplied;
	// The step of the level-up shown, 0 to 3; -1 when none is
	public int levelUpStep = -1;
	// The level-up marks of the results
	public SpriteAnimator bodySprite = new SpriteAnimator();
	public SpriteAnimator effectSprite = new SpriteAnimator();
	public SpriteAnimator labelSprite = new SpriteAnimator();

	public Actor(int typeId, int level) {
		this.typeId = typeId;
		this.facingX = typeId < 3 ? -1 : 1;
		this.setSkills(new short[0][]);
		this.setSpells(new short[0][]);
		if (typeId < 3) {
			this.setLevel((short) level);
			this.newSkill = -1;
		} else {
			this.level = GameData.enemyStats[typeId - 3][7];
		}
		this.maxHp = (short) this.getBaseHp();
		this.hp = this.maxHp;
		this.mp = (short) this.getMaxMp();
	}

	/** A magic hit roll: 95 in 100 land. */
	public static boolean rollHit() {
		return RandomUtil.next(100) >= 5;
	}

	// Stats

	private short[] heroRow() {
		return GameData.heroStats[this.typeId];
	}

	private short[] enemyRow() {
		return GameData.enemyStats[this.typeId - 3];
	}

	/** A hero stat: the table value grown by a twentieth per level, plus the equipped pieces. */
	private int heroStat(int column, int equipColumn) {
		int base = this.heroRow()[column];
		return base + base * (this.level - 1) / 20 + GameData.getInstance().equipBonus(this.typeId, equipColumn);
	}

	public int getBaseHp() {
		if (this.typeId < 3) {
			return this.heroRow()[0] + this.heroRow()[1] * (this.level - 1);
		}
		return this.enemyRow()[5];
	}

	public int getMaxHp() {
		return this.maxHp;
	}

	public int getMaxMp() {
		return this.typeId < 3 ? this.heroRow()[2] + this.heroRow()[3] * (this.level - 1) : 0;
	}

	public int getMaxEnergy() {
		return this.typeId < 3 ? this.heroRow()[9] : 100;
	}

	public int getMp() {
		return this.mp;
	}

	public int getAttack() {
		return this.typeId < 3 ? this.heroStat(4, 1) : this.enemyRow()[1] * this.level + this.enemyRow()[2];
	}

	public int getDefense() {
		return this.typeId < 3 ? this.heroStat(5, 2) : this.enemyRow()[3] * this.level + this.enemyRow()[4];
	}

	public int getMagicDefense() {
		return this.typeId < 3 ? this.heroStat(10, 3) : this.enemyRow()[4];
	}

	public int getMagicAttack() {
		return this.typeId < 3 ? this.heroStat(8, 4) : this.enemyRow()[18] * this.level;
	}

	public void setAttackPower(int power) {
		this.attackPower = power;
	}

	/** The power of the chosen command, fixed when it is chosen (setAttackPower). */
	public int getAttackPower() {
		return this.attackPower;
	}

	public int getAccuracy() {
		return this.typeId < 3 ? this.heroStat(6, 5) : this.enemyRow()[6];
	}

	public int getCritChance() {
		return this.getAccuracy() / 5;
	}

	public int getSpeed() {
		return this.typeId < 3 ? this.heroStat(12, 6) : this.enemyRow()[8];
	}

	public int getEvasion() {
		return this.typeId < 3 ? this.heroStat(7, 7) : 0;
	}

	/** 0 fire, 1 thunder, 2 ice. */
	public int getElement() {
		return this.typeId < 3 ? this.typeId : this.enemyRow()[16];
	}

	/** Percent added to the element matchup of this combatant's magic. */
	public int getElementBonus() {
		return this.typeId < 3 ? this.heroRow()[11] : this.level;
	}

	public int getDamageBonus() {
		return this.level;
	}

	public int fireResist() {
		return this.typeId < 3 ? this.heroRow()[14] : this.enemyRow()[11];
	}

	public int iceResist() {
		return this.typeId < 3 ? this.heroRow()[13] : this.enemyRow()[10];
	}

	public int windResist() {
		return this.typeId < 3 ? this.heroRow()[15] : this.enemyRow()[9];
	}

	/** Which enemy column a hero's strike reads: the hero's role. */
	public int getPosition() {
		return this.typeId;
	}

	public void setHp(int value) {
		this.hp = (short) (value < 0 ? 0 : value > this.maxHp ? this.maxHp : value);
	}

	public void setMp(int value) {
		int max = this.getMaxMp();
		this.mp = (short) (value < 0 ? 0 : value > max ? max : value);
	}

	public void setEnergy(int value) {
		int max = this.getMaxEnergy();
		this.energy = (short) (value < 0 ? 0 : value > max ? max : value);
	}

	/** Adds the pending amount (damage) to hp. */
	public void restoreHp() {
		this.setHp(this.hp + this.damage);
	}

	public void restoreMp() {
		this.setMp(this.mp + this.damage);
	}

	public void spendMana(int cost) {
		this.setMp(this.mp - cost);
	}

	/** Takes max hp back from the table, after a level change or a revive. */
	public void refreshStats() {
		this.maxHp = (short) this.getBaseHp();
		this.setHp(this.hp);
		this.setMp(this.mp);
	}

	// Level and experience

	public short getLevel() {
		return this.level;
	}

	/** Sets the level (1 to levelLimit) and learns the skills of the levels passed. */
	public void setLevel(short newLevel) {
		int from = this.level;
		this.level = (short) (newLevel < 1 ? 1 : newLevel > levelLimit ? levelLimit : newLevel);
		short[][] learn = GameData.learnTable;
		for (int i = 0; i < learn.length; ++i) {
			if (learn[i][0] == this.typeId && learn[i][1] > from && learn[i][1] <= this.level) {
				this.newSkill = learn[i][2];
				if (GameData.skillData[this.newSkill][0] < 3000) {
					this.setSkills(RandomUtil.insertRow(this.skills, (short) this.skills.length, new short[] {learn[i][2], 0}));
				} else {
					this.learnSpell(GameData.skillData[this.newSkill][0]);
				}
			}
		}
		if (from > 0) {
			this.refreshStats();
		}
	}

	public int getExp() {
		return this.exp;
	}

	public void setExp(int value) {
		this.exp = value;
	}

	/** Total exp at which the next level begins: the sum of a * lv + b for lv 1 to level. */
	public int getNextLevelExp() {
		short[] row = GameData.heroStats[this.typeId < 3 ? this.typeId : 0];
		int total = 0;
		for (int lv = 1; lv <= this.level; ++lv) {
			total += row[16] * lv + row[17];
		}
		return total;
	}

	/**
	 * This hero's share of gained exp in an area of the given level: a hero above the area's level
	 * gets less, at least 1. The exp itself is set by the results tally.
	 */
	public int expShare(int gained, int areaLevel) {
		if (this.level <= areaLevel || gained <= 0) {
			return gained;
		}
		int share = gained * areaLevel / this.level;
		return share > 0 ? share : 1;
	}

	public boolean hasNewSkill() {
		return this.newSkill >= 0;
	}

	public String newSkillName() {
		return GameData.skillTexts[this.newSkill][0];
	}

	public void clearNewSkill() {
		this.newSkill = -1;
	}

	public short getBonusPoints() {
		return this.bonusPoints;
	}

	public void setBonusPoints(short points) {
		this.bonusPoints = points;
	}

	/** Learns the spell with this code unless it is known. */
	public void learnSpell(short code) {
		short row = GameData.skillRow(code);
		for (int i = 0; i < this.spells.length; ++i) {
			if (this.spells[i][0] == row) {
				return;
			}
		}
		this.setSpells(RandomUtil.insertRow(this.spells, (short) this.spells.length, new short[] {row, 0}));
	}

	void setSkills(short[][] list) {
		this.skills = list;
	}

	void setSpells(short[][] list) {
		this.spells = list;
	}

	/** True when the spell chosen in battle (BattleScreen.spellCursor) is listed and its mp are there. */
	public boolean canUseSpell() {
		if (BattleScreen.spellCursor >= this.spells.length) {
			return false;
		}
		this.manaCost = GameData.skillData[this.spells[BattleScreen.spellCursor][0]][4];
		return this.mp >= this.manaCost;
	}

	/**
	 * True when the skill chosen in battle (BattleScreen.skillCursor) is in the list and the energy
	 * it takes is there: a cost of -1 takes a full gauge.
	 */
	public boolean canUseSkill() {
		if (BattleScreen.skillCursor >= this.skills.length) {
			return false;
		}
		this.manaCost = GameData.skillData[this.skills[BattleScreen.skillCursor][0]][4];
		return this.energy >= this.skillEnergy() && this.mp >= this.manaCost;
	}

	private int skillEnergy() {
		int cost = GameData.skillData[this.skills[BattleScreen.skillCursor][0]][3];
		return cost < 0 ? this.getMaxEnergy() : cost;
	}

	// Statuses

	/** Puts each status with turns left into a free icon slot and frees the expired ones. */
	public void refreshStatus() {
		for (int s = 0; s < this.statusSlots.length; ++s) {
			if (this.statusSlots[s] >= 0 && this.statusTurns[this.statusSlots[s]] == 0) {
				this.statusSlots[s] = -1;
			}
		}
		for (int i = 0; i < STATUS_COUNT; ++i) {
			if (this.statusTurns[i] > 0 && this.slotOf(i) < 0) {
				int free = this.slotOf(-1);
				if (free >= 0) {
					this.statusSlots[free] = i;
				}
			}
		}
	}

	private int slotOf(int status) {
		for (int s = 0; s < this.statusSlots.length; ++s) {
			if (this.statusSlots[s] == status) {
				return s;
			}
		}
		return -1;
	}

	public void removeStatus(int status) {
		this.statusTurns[status] = 0;
		this.refreshStatus();
	}

	public void resetStatus() {
		for (int i = 0; i < STATUS_COUNT; ++i) {
			this.statusTurns[i] = 0;
		}
		this.refreshStatus();
		this.boosted = this.focused = false;
		this.disabled = 0;
	}

	// Turns

	/** The start of this combatant's turn: every status loses a turn, and no hit is critical yet. */
	public void tick() {
		critical = false;
		for (int i = 0; i < STATUS_COUNT; ++i) {
			if (this.statusTurns[i] > 0) {
				--this.statusTurns[i];
			}
		}
		if (this.statusTurns[STUN] == 0) {
			this.disabled = 0;
		}
		if (this.statusTurns[RAGE] == 0 && this.statusTurns[0] == 0) {
			this.boosted = false;
		}
		if (this.statusTurns[FOCUS] == 0) {
			this.focused = false;
		}
		this.refreshStatus();
	}

	/** Moves by dx, as the camera pans. */
	public void tick(int dx) {
		this.x += dx;
	}

	public void prepareAction(boolean newTurn) {
		this.acting = newTurn;
		this.defending = false;
	}

	public void setActing(boolean acting) {
		this.acting = acting;
	}

	/** A spell is cast: its mp (canUseSpell) are paid. */
	public void beginAction() {
		this.acting = true;
		this.spendMana(this.manaCost);
	}

	public void prepareAttack() {
		this.damage = 0;
		this.missed = 0;
	}

	/** A skill is used: its energy is paid (its mp, none so far, through spendMana). */
	public void startSkill() {
		this.acting = true;
		this.setEnergy(this.energy - this.skillEnergy());
	}

	public void finishAction() {
		this.acting = false;
	}

	public void resetTurn() {
		this.damage = 0;
		this.missed = 0;
		this.recoilDamage = 0;
	}

	public void resetAction() {
		this.acting = false;
		this.selected = false;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** A party slot for an enemy's attack. */
	public int rollSlot() {
		return RandomUtil.next(BattleState.party.length);
	}

	/** The first living party member from slot on, or slot when all are down. */
	public short resolveTarget(int slot) {
		for (int i = 0; i < BattleState.party.length; ++i) {
			int index = (slot + i) % BattleState.party.length;
			if (BattleState.party[index].hp > 0) {
				return (short) index;
			}
		}
		return (short) slot;
	}

	/** Steps of a dash toward a target; never 0. */
	public int getStepCount(int moveType) {
		return 5 + moveType;
	}

	/** The pending damage lands; hp stops at 0. */
	public void takeDamage() {
		this.setHp(this.hp - this.damage);
		this.hit();
	}

	private void hit() {
		this.flashFrames = 6;
		for (int i = 0; i < this.damagePopups.length; ++i) {
			if (this.damagePopups[i] == 0) {
				this.damagePopups[i] = 12;
				return;
			}
		}
	}

	// Pose

	public void setPose(byte newPose) {
		this.pose = newPose;
		this.animFrame = 0;
		this.animTimer = 0;
		this.animDone = false;
		this.dead = newPose == 13 ? 1 : 0;
		this.isCurrentTarget = this.targeted = newPose != 13;
	}

	/** Plays the current pose again from its first frame (action 0; the callers pass no other). */
	public void setAction(byte action) {
		this.setPose((byte) this.pose);
	}

	public int getPose() {
		return this.pose;
	}

	/** 1 in the frame where the hit of number n lands (pose frame n + 1), else 0. */
	public int getAttackFrame(int n) {
		return this.hitFrame && this.animFrame == n + 1 ? 1 : 0;
	}

	/** True once the current pose has played through. */
	public boolean isPoseDone() {
		return this.animDone;
	}

	// Drawing, once a frame: it also runs the pose and the timers

	public void paint(Graphics g) {
		this.hitFrame = false;
		if (++this.animTimer >= FRAME_TICKS) {
			this.animTimer = 0;
			if (++this.animFrame >= POSE_FRAMES) {
				this.animFrame = 0;
				this.animDone = true;
				// The hurt pose plays once, then the combatant stands again
				if (this.pose == 7) {
					this.pose = 4;
				}
			}
			this.hitFrame = true;
		}
		if (this.damageTimer > 0) {
			--this.damageTimer;
		}
		if (this.hitTimer > 0) {
			--this.hitTimer;
		}
		if (this.flashFrames > 0) {
			--this.flashFrames;
		}
		if (this.shakeTimer > 0) {
			--this.shakeTimer;
		}
		for (int i = 0; i < this.damagePopups.length; ++i) {
			if (this.damagePopups[i] > 0) {
				--this.damagePopups[i];
				g.setColor(0xffffff);
				g.drawString("" + this.damage, this.x, this.y - 44 - (12 - this.damagePopups[i]), Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		cursorBlink = targetBlink = (BattleState.frameCount & 4) != 0;
		int shake = this.shakeTimer > 0 ? (this.shakeTimer & 2) - 1 : 0;
		g.setColor(this.flashFrames % 2 == 1 ? 0xffffff : this.pose == 13 ? 0x606060 : 0x4080c0 + this.typeId * 0x301000);
		if (this.pose == 13) {
			g.fillRect(this.x - 20, this.y - 12, 40, 12);
		} else {
			g.fillRect(this.x - 12 + shake, this.y - 40, 24, 40);
		}
		if (this.selected) {
			g.setColor(0xffff00);
			g.drawRect(this.x - 14, this.y - 42, 28, 44);
		}
	}

	/** The hp bar under a hero, on the side it faces. */
	public void drawHud(Graphics g, int facing) {
		int left = this.x - (facing == 1 ? 0 : 20);
		g.setColor(0x400000);
		g.fillRect(left, this.y + 2, 20, 3);
		g.setColor(0xe02020);
		g.fillRect(left, this.y + 2, this.maxHp > 0 ? 20 * this.hp / this.maxHp : 0, 3);
	}

	/** A mark for each status in an icon slot, above the hero. */
	public void drawBuffs(Graphics g, int facing) {
		for (int s = 0; s < this.statusSlots.length; ++s) {
			if (this.statusSlots[s] >= 0) {
				g.setColor(this.statusSlots[s] < 20 ? 0x40c040 : 0xc04040);
				g.fillRect(this.x + (facing == 1 ? 6 * s : -6 * s - 5), this.y - 50, 5, 5);
			}
		}
	}
}
