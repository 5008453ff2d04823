/**
 * The game's fixed tables, and the party's money, inventory and equipment. One instance
 * (getInstance).
 */
public final class GameData {

	/**
	 * The heroes by role (0 fire, 1 thunder, 2 ice); the working values, which newGame fills from
	 * HERO_STATS, a load from the slot, and the stat-bonus items raise. 0 max hp at level 1, 1 max hp per level, 2 max mp at level 1, 3 max mp per
	 * level, 4 attack, 5 defense, 6 accuracy, 7 evasion, 8 magic attack, 9 max energy, 10 magic
	 * defense, 11 element bonus (percent), 12 speed, 13 ice, 14 fire and 15 thunder resistance,
	 * 16 and 17 the exp curve a and b: level lv takes a * lv + b exp.
	 */
	public static short[][] heroStats = new short[3][18];
	private static final short[][] HERO_STATS = {
		{120, 18, 30, 4, 22, 14, 12, 8, 14, 100, 10, 10, 30, 5, 20, 5, 20, 30},
		{100, 15, 40, 5, 18, 12, 14, 10, 18, 100, 12, 10, 34, 5, 5, 20, 20, 30},
		{90, 13, 50, 6, 15, 10, 13, 12, 22, 100, 15, 10, 32, 20, 5, 5, 20, 30}};

	/**
	 * The enemies, row = typeId - 3. 0 kind (below 12 statuses take; 11 and 13 are shielded; none is
	 * 14, whose affinities BattleScreen takes from columns 9 to 11 as well), 1 and 2 attack per level and
	 * base, 3 and 4 defense per level and base (4 is also the magic defense), 5 max hp, 6 accuracy, 7
	 * level, 8 speed, 9 thunder, 10 ice and 11 fire affinity (percent off a strike of that element;
	 * above 0, its own attacks have that element), 12 and 13 the items a steal takes, 14 its row of
	 * dropTable counted from 1 (-1 none), 15 skill chances (tens digit: skill 1 in tens of percent;
	 * units digit, when not 0: skill 1 or 2 in tens of percent), 16 element (0 fire, 1 thunder, 2
	 * ice), 17 the status its strike puts (7 stun, -5 poison, -3 burn, 8 slow, 9 sleep, 10 curse; its
	 * absolute value is also a levelData row), 18 magic attack per level, 19 and 20 its skill codes,
	 * 21 exp.
	 */
	public static short[][] enemyStats = {
		{0, 2, 10, 1, 4, 60, 10, 1, 25, 0, 0, 10, 6201, -1, 1, 10, 0, 0, 1, 3100, 3100, 12},
		{1, 2, 12, 1, 5, 80, 10, 2, 28, 10, 0, 0, 6204, -1, 1, 10, 1, -5, 1, 3000, 3000, 16},
		{2, 3, 12, 1, 6, 90, 12, 3, 22, 0, 10, 0, 6201, 4010, 2, 20, 2, 0, 2, 3200, 3200, 20},
		{3, 3, 15, 2, 6, 120, 12, 4, 30, 0, 0, 10, 6202, -1, 2, 20, 0, -3, 2, 3100, 3102, 28},
		{4, 3, 18, 2, 8, 150, 14, 5, 26, 10, 0, 0, 6205, 4110, 3, 32, 1, 8, 2, 3000, 3001, 35},
		{5, 4, 18, 2, 9, 180, 14, 6, 33, 0, 10, 0, 6212, -1, 3, 32, 2, 9, 3, 3200, 3210, 42},
		{6, 4, 22, 2, 10, 220, 15, 8, 30, 0, 0, 15, 6202, 4211, 4, 30, 0, 7, 3, 3102, 3110, 55},
		{7, 5, 24, 3, 12, 260, 16, 10, 36, 15, 0, 0, 6205, -1, 4, 30, 1, 10, 3, 3001, 3010, 70},
		{8, 5, 28, 3, 14, 320, 16, 12, 34, 0, 15, 0, 6203, 4311, 5, 35, 2, -5, 4, 3210, 3200, 90},
		{9, 6, 30, 3, 16, 380, 18, 14, 40, 0, 0, 20, 6208, -1, 5, 35, 0, 7, 4, 3110, 3111, 110},
		{10, 6, 34, 4, 18, 600, 18, 15, 25, 20, 0, 0, 6206, 4161, 6, 40, 1, 0, 4, 3010, 3011, 200},
		{11, 7, 36, 4, 20, 500, 20, 16, 42, 0, 20, 0, 6211, -1, 6, 40, 2, -3, 5, 3200, 3210, 180},
		{12, 8, 40, 4, 22, 1200, 22, 18, 45, 20, 20, 20, 4016, 4025, 7, 46, 0, 10, 5, 3111, 3011, 500},
		{13, 8, 44, 5, 24, 1500, 22, 20, 40, 25, 25, 25, 4045, 4317, 8, 46, 1, 9, 6, 3011, 3210, 700},
		{12, 10, 50, 5, 28, 2500, 25, 24, 48, 30, 30, 30, 4368, -1, 9, 57, 2, 7, 6, 3111, 3011, 1200}};

	/**
	 * Drops, row = enemy column 14 minus 1: 0 unused, 1 and 2 the money range, then pairs of item
	 * id and percent chance (-1 none).
	 */
	public static short[][] dropTable = {
		{0, 5, 12, 6201, 30, 6204, 20, -1, -1},
		{0, 10, 20, 6201, 30, 6002, 20, 6212, 10},
		{0, 15, 30, 6202, 25, 6205, 20, 6010, 10},
		{0, 20, 40, 6202, 30, 6213, 15, 4111, 5},
		{0, 30, 60, 6203, 20, 6206, 20, 4261, 5},
		{0, 40, 80, 6207, 20, 6214, 15, 4361, 5},
		{0, 60, 120, 6208, 25, 6209, 15, 4410, 5},
		{0, 200, 300, 6211, 50, 6223, 30, 4460, 20},
		{0, 400, 600, 6211, 100, 6302, 50, 6301, 50}};

	/**
	 * Items and equipment, found by id (indexOf). Consumables: id, price, effect, value. Effects:
	 * 1 hp, 2 mp, 33 both (the value times effectScale in the menu, times 6 in battle), 3 revive,
	 * 4 cure, 5 buffs for 5 turns, 6 to 10 statuses that last levelData[effect][3] turns, 80 to 82
	 * teach the fire, thunder, ice spell, 83 to 93 raise a stat of heroStats by one, 94 a bonus
	 * point, 99 the store's encounter item. 60xx are attack items, 62xx and 63xx recovery items,
	 * 64xx others. Equipment (4xxx; the hundreds digit is the slot: 0 weapon, 1 armour, 2 head, 3
	 * feet, 4 accessory; the tens digit the roles that can wear it, bit n for role n): id, then
	 * 1 attack, 2 defense, 3 magic defense, 4 magic attack, 5 accuracy, 6 speed, 7 evasion, 8 the
	 * status a weapon's strike puts (as enemyStats column 17), 9 unused, 10 price.
	 */
	public static short[][] itemData = {
		{6001, 30, 0, 10}, {6002, 60, 0, 20}, {6003, 80, 0, 25}, {6004, 120, 0, 40}, {6005, 200, 0, 60},
		{6006, 50, 7, 0}, {6007, 50, 7, 0}, {6008, 50, 7, 0}, {6009, 50, 7, 0}, {6010, 60, 8, 0},
		{6011, 80, 9, 0}, {6012, 80, 10, 0}, {6013, 100, 0, 0}, {6014, 100, 0, 0},
		{6201, 20, 1, 25}, {6202, 60, 1, 60}, {6203, 150, 1, 150}, {6204, 40, 2, 10}, {6205, 100, 2, 25},
		{6206, 200, 2, 50}, {6207, 120, 33, 25}, {6208, 300, 33, 60}, {6209, 200, 3, 25}, {6210, 400, 3, 60},
		{6211, 800, 3, 150}, {6212, 30, 4, 0}, {6213, 30, 4, 0}, {6214, 30, 4, 0}, {6215, 30, 4, 0},
		{6216, 150, 5, 0}, {6217, 120, 6, 0}, {6218, 120, 6, 0}, {6219, 50, 4, 0}, {6220, 120, 6, 0},
		{6221, 120, 6, 0}, {6222, 300, 5, 0}, {6223, 600, 5, 0}, {6224, 250, 6, 0},
		{6301, 300, 1, 25}, {6302, 300, 2, 10},
		{6401, 500, 80, 0}, {6402, 500, 81, 0}, {6403, 500, 82, 0}, {6404, 800, 83, 0}, {6405, 800, 84, 0},
		{6406, 800, 85, 0}, {6407, 800, 86, 0}, {6408, 800, 87, 0}, {6409, 800, 89, 0}, {6410, 800, 90, 0},
		{6411, 800, 91, 0}, {6412, 800, 92, 0}, {6413, 800, 93, 0}, {6414, 1000, 94, 0},
		{6450, 0, 99, 0}, {6451, 0, 99, 0},
		{4010, 10, 0, 0, 0, 2, 0, 0, 0, 0, 100}, {4011, 20, 0, 0, 2, 3, 0, 0, 0, 0, 300},
		{4016, 100, 0, 0, 10, 5, 0, 0, 9, 0, 2000}, {4021, 12, 0, 0, 0, 2, 0, 0, 0, 0, 120},
		{4025, 120, 0, 0, 10, 4, 0, 0, 7, 0, 2000}, {4041, 8, 0, 0, 3, 2, 0, 0, 0, 0, 120},
		{4045, 80, 0, 0, 15, 5, 0, 0, 10, 0, 2000},
		{4110, 0, 10, 2, 0, 0, 0, 0, 0, 0, 100}, {4111, 0, 18, 4, 0, 0, 0, 0, 0, 0, 300},
		{4160, 0, 8, 4, 0, 0, 0, 2, 0, 0, 120}, {4161, 0, 15, 6, 0, 0, 0, 3, 0, 0, 320},
		{4211, 0, 6, 2, 0, 0, 0, 0, 0, 0, 150}, {4261, 0, 5, 4, 0, 0, 0, 2, 0, 0, 160},
		{4311, 0, 4, 0, 0, 0, 3, 2, 0, 0, 150}, {4317, 0, 80, 15, 0, 0, 2, 0, 0, 0, 2000},
		{4361, 0, 3, 2, 0, 0, 4, 3, 0, 0, 160}, {4368, 0, 70, 20, 0, 0, 3, 2, 0, 0, 2000},
		{4410, 2, 2, 2, 2, 2, 2, 2, 0, 0, 400}, {4460, 0, 0, 5, 5, 3, 0, 3, 0, 0, 420}};

	// Name, short text and description of each itemData row
	public static String[][] itemText = {
		{"飞刀", "攻击道具", "对敌人造成伤害。"}, {"火药", "攻击道具", "对敌人造成伤害，可使其沉睡。"},
		{"雷符", "攻击道具", "对敌人造成伤害。"}, {"火雷符", "攻击道具", "对敌人造成较大伤害。"},
		{"天雷符", "攻击道具", "对敌人造成极大伤害。"}, {"软筋散", "攻击道具", "降低敌人攻击。"},
		{"破甲粉", "攻击道具", "降低敌人防御。"}, {"缚足丝", "攻击道具", "降低敌人速度。"},
		{"迷眼沙", "攻击道具", "降低敌人闪避。"}, {"毒针", "攻击道具", "使敌人中毒。"},
		{"定身符", "攻击道具", "使敌人眩晕。"}, {"迷香", "攻击道具", "使敌人沉睡。"},
		{"破界符", "攻击道具", "解除敌人的结界。"}, {"破镜符", "攻击道具", "解除敌人的反射。"},
		{"止血草", "恢复生命", "恢复少量生命。"}, {"金创药", "恢复生命", "恢复生命。"},
		{"大还丹", "恢复生命", "恢复大量生命。"}, {"鼠儿果", "恢复真气", "恢复少量真气。"},
		{"还神丹", "恢复真气", "恢复真气。"}, {"清心丹", "恢复真气", "恢复大量真气。"},
		{"紫金丹", "恢复生命真气", "恢复生命和真气。"}, {"九转丹", "恢复生命真气", "恢复大量生命和真气。"},
		{"还魂香", "复活", "复活并恢复少量生命。"}, {"续命丹", "复活", "复活并恢复生命。"},
		{"起死回生丹", "复活", "复活并完全恢复。"}, {"解毒草", "解除中毒", "战斗中解除中毒。"},
		{"醒神草", "解除眩晕", "战斗中解除眩晕。"}, {"清醒丸", "解除沉睡", "战斗中解除沉睡。"},
		{"润喉丹", "解除封印", "战斗中解除沉默。"}, {"镜花符", "反射", "战斗中反射伤害五回合。"},
		{"金钟符", "物理护盾", "战斗中抵挡物理攻击。"}, {"玄武符", "法术护盾", "战斗中抵挡法术攻击。"},
		{"驱邪符", "解除诅咒", "战斗中解除诅咒。"}, {"护身符", "守护", "战斗中提高防御。"},
		{"护心符", "法护", "战斗中提高法术防御。"}, {"神行符", "再生加速", "战斗中再生并加速。"},
		{"天神符", "全面守护", "战斗中再生、加速、守护、法护。"}, {"结界符", "结界", "战斗中张开结界。"},
		{"群体止血散", "全体恢复生命", "全队恢复生命。"}, {"群体鼠儿散", "全体恢复真气", "全队恢复真气。"},
		{"炎咒", "学会炎咒", "学会炎属性仙术。"}, {"雷咒", "学会雷咒", "学会雷属性仙术。"},
		{"冰咒", "学会冰咒", "学会冰属性仙术。"}, {"慧心果", "法攻+1", "永久提高法术攻击。"},
		{"疾风果", "速度+1", "永久提高速度。"}, {"静心果", "法防+1", "永久提高法术防御。"},
		{"力士果", "攻击+1", "永久提高攻击。"}, {"灵气果", "真气+1", "永久提高真气上限。"},
		{"金刚果", "防御+1", "永久提高防御。"}, {"明目果", "命中+1", "永久提高命中。"},
		{"冰晶果", "冰抗+1", "永久提高冰抗性。"}, {"雷晶果", "雷抗+1", "永久提高雷抗性。"},
		{"火晶果", "炎抗+1", "永久提高炎抗性。"}, {"修炼丹", "点数+1", "获得一个修炼点数。"},
		{"摄妖香", "避开遇敌", "使用后不再遭遇敌人。"}, {"洞冥草", "恢复遇敌", "使用后恢复遭遇敌人。"},
		{"铁剑", "武+10", "皇甫麟的武器。"}, {"青锋剑", "武+20", "皇甫麟的武器。"},
		{"无尘剑", "武+100", "皇甫麟的高级武器，可使敌人沉睡。"}, {"铁锤", "武+12", "温雅的武器。"},
		{"百炼锤", "武+120", "温雅的高级武器，可使敌人眩晕。"}, {"木琴", "武+8", "柳菲烟的武器。"},
		{"七弦琴", "武+80", "柳菲烟的高级武器，可封印敌人。"}, {"布甲", "防+10", "皇甫麟的盔甲。"},
		{"皮甲", "防+18", "皇甫麟的盔甲。"}, {"布衣", "防+8", "温雅和柳菲烟的衣服。"},
		{"锦衣", "防+15", "温雅和柳菲烟的衣服。"}, {"头巾", "防+6", "皇甫麟的头饰。"},
		{"发簪", "防+5", "温雅和柳菲烟的头饰。"}, {"布鞋", "速+3", "皇甫麟的护足。"},
		{"赤环甲", "防+80", "皇甫麟的高级防具。"}, {"绣鞋", "速+4", "温雅和柳菲烟的护足。"},
		{"青绮绫", "防+70", "温雅和柳菲烟的高级防具。"}, {"玉佩", "全能力+2", "皇甫麟的饰品。"},
		{"香囊", "法攻+5", "温雅和柳菲烟的饰品。"}};
	private static final String[] NOTHING = {"无", "", ""};

	/**
	 * Skills (2xxx; the hundreds digit is the role) and spells (30xx thunder, 31xx fire, 32xx ice;
	 * the tens digit is the target: 0 one enemy, 1 all enemies, 2 one of the party, 3 the whole
	 * party). 0 code, 1 power: its absolute value is a levelData row, |power - 1| a durationTable
	 * row, and 1 marks a spell that can be cast from the menu, 2 base power, 3 energy cost (-1
	 * the whole gauge), 4 mp cost.
	 */
	public static short[][] skillData = {
		{2000, 2, 0, 10, 0}, {2001, 3, 20, 20, 0}, {2010, 3, 30, 30, 0}, {2011, 4, 45, 40, 0},
		{2020, 2, 0, 30, 0}, {2040, 5, 90, -1, 0}, {2100, 3, 20, 20, 0}, {2110, 4, 40, 30, 0},
		{2111, 3, 0, 30, 0}, {2112, 5, 80, -1, 0}, {2120, 2, 0, 20, 0}, {2121, 3, 0, 40, 0},
		{2200, 3, 20, 20, 0}, {2201, 3, 25, 30, 0}, {2202, 3, 0, 30, 0}, {2210, 2, 0, 30, 0},
		{2211, 3, 0, 40, 0}, {2240, 5, 0, -1, 0},
		{3000, 2, 20, 0, 6}, {3001, 3, 35, 0, 10}, {3010, 3, 25, 0, 14}, {3011, 4, 45, 0, 22},
		{3020, 3, 0, 0, 12}, {3100, 2, 22, 0, 6}, {3102, 3, 30, 0, 12}, {3110, 3, 26, 0, 14},
		{3111, 4, 48, 0, 24}, {3120, 4, 0, 0, 14}, {3200, 2, 18, 0, 6}, {3210, 3, 28, 0, 12},
		{3220, 1, 40, 0, 8}, {3221, 5, 0, 0, 16}, {3230, 1, 30, 0, 20}};

	// Name, short text and description of each skillData row
	public static String[][] skillTexts = {
		{"妙手", "偷取敌人物品", "从敌人身上偷取物品。"}, {"连击", "连续攻击", "对一个敌人连续攻击。"},
		{"横扫", "攻击全体", "攻击全体敌人。"}, {"剑气", "远程攻击", "以剑气攻击一个敌人。"},
		{"净化", "解除异常", "解除一名队友的异常状态。"}, {"狂怒", "绝技", "耗尽气力，攻击力大增。"},
		{"重击", "重击", "猛击一个敌人。"}, {"散财", "耗钱攻击", "以金钱攻击一个敌人。"},
		{"催眠", "沉睡", "使全体敌人沉睡。"}, {"雷霆万钧", "绝技", "耗尽气力，攻击全体敌人。"},
		{"驱邪", "解除诅咒", "解除一名队友的诅咒。"}, {"结界", "结界", "为一名队友张开结界。"},
		{"琴音", "音波攻击", "以琴音攻击一个敌人。"}, {"乱弦", "音波攻击", "以琴音攻击全体敌人。"},
		{"定身", "眩晕", "使一个敌人眩晕。"}, {"破障", "解除护盾", "解除全体敌人的护盾。"},
		{"毒音", "中毒", "使全体敌人中毒。"}, {"清音", "绝技", "耗尽气力，提高队友能力。"},
		{"雷击", "雷属性", "以雷攻击一个敌人。"}, {"落雷", "雷属性", "以强雷攻击一个敌人。"},
		{"雷网", "雷属性", "以雷攻击全体敌人。"}, {"雷暴", "雷属性", "以强雷攻击全体敌人。"},
		{"雷盾", "雷属性", "为一名队友加护。"}, {"火球", "炎属性", "以火攻击一个敌人。"},
		{"业火", "炎属性", "以火诅咒一个敌人。"}, {"火海", "炎属性", "以火攻击全体敌人。"},
		{"焚天", "炎属性", "以烈火攻击全体敌人。"}, {"火甲", "炎属性", "为一名队友加护。"},
		{"冰锥", "冰属性", "以冰攻击一个敌人。"}, {"冰封", "冰属性", "以冰攻击全体敌人。"},
		{"回春", "冰属性", "恢复一名队友的生命。"}, {"冰心", "冰属性", "为一名队友加护。"},
		{"甘霖", "冰属性", "恢复全队的生命。"}};

	// What each role learns at each level: role, level, skillData row
	static final short[][] learnTable = {
		{0, 1, 0}, {0, 1, 1}, {0, 1, 23}, {0, 6, 24}, {0, 8, 2}, {0, 12, 25}, {0, 14, 3}, {0, 18, 26},
		{0, 20, 4}, {0, 24, 27}, {0, 26, 5},
		{1, 1, 6}, {1, 1, 18}, {1, 6, 19}, {1, 8, 7}, {1, 12, 20}, {1, 14, 8}, {1, 18, 21}, {1, 20, 9},
		{1, 24, 10}, {1, 24, 22}, {1, 28, 11},
		{2, 1, 12}, {2, 1, 28}, {2, 3, 30}, {2, 6, 29}, {2, 8, 13}, {2, 12, 32}, {2, 14, 14},
		{2, 18, 31}, {2, 20, 15}, {2, 24, 16}, {2, 28, 17}};

	/**
	 * Scale rows by power, row n for power n: 0 the power, 1 factor, 2 offset (a value is
	 * (power + stat) * factor + offset), 3 turns a status of that power lasts.
	 */
	public static short[][] levelData = {
		{0, 1, 0, 3}, {1, 2, 5, 3}, {2, 2, 10, 3}, {3, 3, 10, 4}, {4, 3, 20, 4}, {5, 4, 20, 5},
		{6, 2, 5, 5}, {7, 2, 5, 3}, {8, 2, 8, 4}, {9, 3, 8, 3}, {10, 3, 10, 4},
		{11, 2, 10, 5}, {12, 2, 8, 5}, {13, 1, 0, 3}, {14, 1, 5, 5}, {15, 5, 30, 5}};
	public static final int factorColumn = 1;
	public static final int offsetColumn = 2;
	public static final int turnsColumn = 3;
	public static final int attackRow = 11, shieldRow = 12, buffRow = 13, disruptRow = 14;
	// The durationTable row of the curse a spell puts
	public static final int basePowerLevel = 2;

	// Turns of a status by |power - 1| and difficulty
	public static short[][] durationTable = {{3, 3, 2}, {3, 3, 3}, {4, 4, 3}, {5, 4, 4}, {5, 5, 4}, {6, 5, 5}};
	// Menu heal factor by effect (1 hp, 2 mp) and difficulty
	public static short[][] effectScale = {{1, 1, 1}, {6, 5, 4}, {2, 2, 1}};

	public static int money;
	public static final int maxMoney = 999999;
	// 0 easy, 1 normal, 2 hard
	public static int difficulty;

	private static GameData instance;

	// The inventory, by kind: rows of {itemData row, count}, then rows of -1
	public short[][] recoveryItems = list(62, 64);
	public short[][] attackItems = list(60, 61);
	public short[][] otherItems = list(64, 65);
	public short[][] weapons = list(40, 41);
	public short[][] armors = list(41, 42);
	public short[][] headgear = list(42, 43);
	public short[][] boots = list(43, 44);
	public short[][] accessories = list(44, 45);
	// The equipped itemData rows, slot + 6 * role (slots as the menu: weapon, armour, head,
	// feet, two accessories), -1 empty
	public short[] equipped = new short[18];

	private GameData() {
		for (int i = 0; i < this.equipped.length; ++i) {
			this.equipped[i] = -1;
		}
	}

	public static GameData getInstance() {
		if (instance == null) {
			instance = new GameData();
		}
		return instance;
	}

	/** An empty list with room for every item whose id / 100 is in [from, to). */
	private static short[][] list(int from, int to) {
		int count = 0;
		for (int i = 0; i < itemData.length; ++i) {
			if (itemData[i][0] / 100 >= from && itemData[i][0] / 100 < to) {
				++count;
			}
		}
		short[][] rows = new short[count][2];
		clear(rows);
		return rows;
	}

	static void clear(short[][] rows) {
		for (int i = 0; i < rows.length; ++i) {
			rows[i][0] = -1;
			rows[i][1] = 0;
		}
	}

	/**
	 * A new game: the hero table from its first values, 200 money, three healing herbs, each
	 * hero's first weapon, and the party of the three heroes at level 1.
	 */
	public void newGame() {
		for (int r = 0; r < HERO_STATS.length; ++r) {
			System.arraycopy(HERO_STATS[r], 0, heroStats[r], 0, HERO_STATS[r].length);
		}
		short[][][] lists = this.lists();
		for (int i = 0; i < lists.length; ++i) {
			clear(lists[i]);
		}
		for (int i = 1; i < this.equipped.length; ++i) {
			this.equipped[i] = -1;
		}
		this.equipped[0] = indexOf((short) 4010);
		this.equipped[6] = indexOf((short) 4021);
		this.equipped[12] = indexOf((short) 4041);
		money = 200;
		difficulty = 0;
		this.addItem((short) 6201, (short) 3);
		BattleState.setParty(new Actor[] {new Actor(0, 1), new Actor(1, 1), new Actor(2, 1)});
	}

	short[][][] lists() {
		return new short[][][] {this.recoveryItems, this.attackItems, this.otherItems, this.weapons, this.armors,
				this.headgear, this.boots, this.accessories};
	}

	private short[][] listOf(short id) {
		switch (id / 100) {
		case 60:
			return this.attackItems;
		case 62:
		case 63:
			return this.recoveryItems;
		case 64:
			return this.otherItems;
		case 40:
			return this.weapons;
		case 41:
			return this.armors;
		case 42:
			return this.headgear;
		case 43:
			return this.boots;
		default:
			return this.accessories;
		}
	}

	/** The itemData row of an item id, -1 if there is none. */
	public static short indexOf(short id) {
		for (short i = 0; i < itemData.length; ++i) {
			if (itemData[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	/** The skillData row of a skill or spell code, -1 if there is none. */
	public static short skillRow(short code) {
		for (short i = 0; i < skillData.length; ++i) {
			if (skillData[i][0] == code) {
				return i;
			}
		}
		return -1;
	}

	/** Adds count of the item, up to 99 held. */
	public void addItem(short id, short count) {
		short row = indexOf(id);
		short[][] list = this.listOf(id);
		for (int i = 0; row >= 0 && i < list.length; ++i) {
			if (list[i][0] == row || list[i][0] == -1) {
				list[i][0] = row;
				list[i][1] = (short) (list[i][1] + count > 99 ? 99 : list[i][1] + count);
				return;
			}
		}
	}

	/** Removes count of the item; a row that reaches 0 leaves the list. */
	public void removeItem(short id, short count) {
		short row = indexOf(id);
		short[][] list = this.listOf(id);
		for (int i = 0; row >= 0 && i < list.length; ++i) {
			if (list[i][0] == row) {
				list[i][1] -= count;
				if (list[i][1] <= 0) {
					for (int j = i; j < list.length - 1; ++j) {
						list[j][0] = list[j + 1][0];
						list[j][1] = list[j + 1][1];
					}
					list[list.length - 1][0] = -1;
					list[list.length - 1][1] = 0;
				}
				return;
			}
		}
	}

	public short getItemCount(short id) {
		short row = indexOf(id);
		short[][] list = this.listOf(id);
		for (int i = 0; i < list.length; ++i) {
			if (list[i][0] == row) {
				return list[i][1];
			}
		}
		return 0;
	}

	/** The texts of each row of an inventory list, up to its first -1. */
	public String[][] getLabels(short[][] list) {
		int count = 0;
		while (count < list.length && list[count][0] != -1) {
			++count;
		}
		String[][] labels = new String[count][];
		for (int i = 0; i < count; ++i) {
			labels[i] = itemText[list[i][0]];
		}
		return labels;
	}

	/** The texts of the equipped pieces, slot + 6 * role. */
	public String[][] getEquippedLabels() {
		String[][] labels = new String[this.equipped.length][];
		for (int i = 0; i < labels.length; ++i) {
			labels[i] = this.equipped[i] < 0 ? NOTHING : itemText[this.equipped[i]];
		}
		return labels;
	}

	public String[] getItemLabels(short id) {
		return itemText[indexOf(id)];
	}

	public short[] getItemData(short id) {
		return itemData[indexOf(id)];
	}

	/** The sum of one equipment column over a role's equipped pieces. */
	int equipBonus(int role, int column) {
		int sum = 0;
		for (int slot = 0; slot < 6; ++slot) {
			if (this.equipped[role * 6 + slot] >= 0) {
				sum += itemData[this.equipped[role * 6 + slot]][column];
			}
		}
		return sum;
	}

	/** The stat changes (columns 1 to 7) if row index of list were worn in slot by role. */
	public short[] previewEquip(short[][] list, byte index, byte role, byte slot) {
		short[] deltas = new short[8];
		short worn = this.equipped[role * 6 + slot];
		for (int k = 1; k < deltas.length; ++k) {
			deltas[k] = (short) (itemData[list[index][0]][k] - (worn < 0 ? 0 : itemData[worn][k]));
		}
		return deltas;
	}

	/** Wears row index of list in slot; the piece worn before goes back to the inventory. */
	public void equip(short[][] list, byte index, byte role, byte slot) {
		short row = list[index][0];
		short worn = this.equipped[role * 6 + slot];
		this.removeItem(itemData[row][0], (short) 1);
		if (worn >= 0) {
			this.addItem(itemData[worn][0], (short) 1);
		}
		this.equipped[role * 6 + slot] = row;
	}
}
