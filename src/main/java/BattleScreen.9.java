import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private static Image charImage = null;
    public static Image hudImage = null;
    public static Image cursorImage2 = null;

    public static Unit[] units;
    /**
     * This stays -1 until applyStatusEffect lands a status, then holds the index of the last
     * status applied.
     */
    public static int lastSkillId = -1;
    public static int baseSeed = 42;

    /**
     * -1 means unset. The damage methods index party and units with these, so each must hold a
     * valid index before any call that reads it.
     */
    private short targetIndex = -1;
    private short actorIndex = -1;
    private static short heroIndex = -1;
    private static short activeIndex = -1;
    private int frameCounter = 0;
    private short commandCode = 0;
    private boolean facingLeft = false;
    /**
     * Damage shares are defined for 0 to 5 only; other values give no hit damage.
     */
    private byte boostCount = 0;
    public static boolean allHeroesDefeated = false;
    private static boolean allDone = false;
    public static byte bonusIndex = 0;
    public static byte battleMode = 0;
    private byte rowIndex = 0;

    /**
     * The table has 15 rows of 22 columns. applyStatusEffect reads row kind - 3, column 17.
     */
    public static short[][] skillTable = new short[15][21 + 1];
    private static Image backgroundImage = null;

    /** Hero skill damage against the party member at targetIndex; never less than 1. */
    private void updateDamage() {
        short skillIdx = BattleState.party[heroIndex].skills[bonusIndex][0];
        int skillId = GameData.skillData[skillIdx][1];
        // Math.abs folds a negative table entry onto the same positive id.
        skillId = Math.abs(skillId);
        int updatedSkillId = indexOfSkill(skillId);
        // The shift halves strength, rounding down; strength 7 adds 3.
        int bonus = BattleState.party[heroIndex].getStrength() >> 1;
        // The whole sum, strength half included, is cast to short. A sum past 32767 wraps negative
        // and then falls to the floor of 1 below.
        short damage = (short) ((GameData.skillData[skillIdx][2] + BattleState.party[heroIndex].getSkillBonus())
                * GameData.levelTable[updatedSkillId][GameData.factorColumn]
                + GameData.levelTable[updatedSkillId][GameData.offsetColumn] + bonus);
        if (damage <= 0) damage = 1;
        // A member at 0 hp or less gets no write and keeps its previous damage value.
        if (BattleState.party[targetIndex].hp > 0) {
            BattleState.party[targetIndex].damage = damage;
        }
    }

    /**
     * Hero skill damage against every unit, scaled by the element matchup and
     * by boostCount. A missed roll marks the unit and stops the pass.
     */
    private void computeUnitDamage() {
        short skillIdx = BattleState.party[heroIndex].skills[bonusIndex][0];
        int skillId = Math.abs(GameData.skillData[skillIdx][1]);
        int updatedSkillId = indexOfSkill(skillId);
        int resistance = BattleState.party[heroIndex].getElement();
        short randAddition = (short) (BattleState.party[heroIndex].getStrength() >> 1);
        try {
            for (short idx = 0; idx < units.length; idx++) {
                units[idx].hitDamage = 0;
                units[idx].missed = 0;
                // Returning here ends the whole pass. Units after this one are not reset and keep
                // whatever hitDamage and missed they held before the call.
                if (!Unit.rollHit()) {
                    units[idx].missed = 1;
                    return;
                }
                // Only the table part is cast to short; randAddition is added afterwards in int,
                // so that cast cannot wrap it.
                int damage = (short) ((GameData.skillData[skillIdx][2]
                        + BattleState.party[heroIndex].getSkillBonus())
                        * GameData.levelTable[updatedSkillId][GameData.factorColumn]
                        + GameData.levelTable[updatedSkillId][GameData.offsetColumn]) + randAddition;
                // An attacker or target element outside 0 to 2 matches no case and leaves damage
                // unscaled.
                switch (resistance) {
                    case 0:
                        switch (units[idx].getElementType()) {
                            case 0:
                                // The cast binds to damage alone, so the product and division run
                                // in int and the scaled result is not cut back to short. This
                                // matchup holds in every sibling switch. Element 0 deals 150 % to
                                // 1 and 50 % to 2. Element 1 deals 150 % to 2 and 50 % to 0.
                                // Element 2 deals 150 % to 0 and 50 % to 1. Equal elements deal
                                // 100 %. The element bonus adds straight to that percentage.
                                // Example: base 200, bonus 10, 0 against 1 gives 200 * 160 / 100 =
                                // 320.
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                    case 1:
                        switch (units[idx].getElementType()) {
                            case 0:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                    case 2:
                        switch (units[idx].getElementType()) {
                            case 0:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                }
                // The share of the scaled damage depends on boostCount. 0 gives 20 %, 1 to 4 give
                // 10 %, and 5 gives 30 %, or 60 % when Actor.enhanced is set. Any other value
                // leaves hitDamage at 0. Example: damage 250 gives 50, 25, 75 or 150.
                switch (boostCount) {
                    case 0:
                        units[idx].hitDamage = (short) ((damage << 1) / 10);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        units[idx].hitDamage = (short) (damage / 10);
                        break;
                    case 5:
                        if (Actor.enhanced) {
                            units[idx].hitDamage = (short) (damage * 6 / 10);
                        } else {
                            units[idx].hitDamage = (short) (damage * 3 / 10);
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            // Any exception ends the pass quietly. Units handled so far keep their results, and
            // later units are left untouched.
            return;
        }
    }

    /**
     * Damage of the active unit's command against every party member, scaled
     * by the element matchup. A missed roll marks the member and stops the pass.
     */
    private void computeAreaDamage() {
        // Enemy commands index levelTable by the absolute skill id directly, while hero skills go
        // through indexOfSkill first.
        short commandIdx = GameData.skillRow(commandCode);
        int skillId = Math.abs(GameData.skillData[commandIdx][1]);
        int resistance = units[activeIndex].getElementType();
        for (int tick = 0; tick < BattleState.party.length; ++tick) {
            BattleState.party[tick].damage = 0;
            BattleState.party[tick].missed = 0;
            if (!Chance.rollHit()) {
                BattleState.party[tick].missed = 1;
                return;
            }
            // The fixed + 1 stands where hero paths add the skill bonus. Example: base 4, factor
            // 10 and offset 5 give (4 + 1) * 10 + 5 = 55. Then 0 against 1 with power 0 gives 55 *
            // 150 / 100 = 82, the half dropped by integer division.
            short damage = (short) ((GameData.skillData[commandIdx][2] + 1)
                    * GameData.levelTable[skillId][GameData.factorColumn]
                    + GameData.levelTable[skillId][GameData.offsetColumn]);
            // The damage field is written only inside the cases, so an element outside 0 to 2 on
            // either side leaves the member at the 0 set above.
            switch (resistance) {
                case 0:
                    switch (BattleState.party[tick].getElement()) {
                        case 0:
                            BattleState.party[tick].damage = damage
                                    * (100 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 1:
                            BattleState.party[tick].damage = damage
                                    * (150 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 2:
                            BattleState.party[tick].damage = damage
                                    * (50 + units[activeIndex].getElementPower()) / 100;
                            break;
                    }
                    break;
                case 1:
                    switch (BattleState.party[tick].getElement()) {
                        case 0:
                            BattleState.party[tick].damage = damage
                                    * (50 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 1:
                            BattleState.party[tick].damage = damage
                                    * (100 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 2:
                            BattleState.party[tick].damage = damage
                                    * (150 + units[activeIndex].getElementPower()) / 100;
                            break;
                    }
                    break;
                case 2:
                    switch (BattleState.party[tick].getElement()) {
                        case 0:
                            BattleState.party[tick].damage = damage
                                    * (150 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 1:
                            BattleState.party[tick].damage = damage
                                    * (50 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 2:
                            BattleState.party[tick].damage = damage
                                    * (100 + units[activeIndex].getElementPower()) / 100;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Rolls a 5 % miss against the party member at targetIndex, else applies
     * the base damage. Returns the damage written.
     */
    private int rollDamage() {
        short damage = (short) calcBaseDamage();
        BattleState.party[targetIndex].damage = 0;
        BattleState.party[targetIndex].missed = 0;
        if (RandomUtil.next(100) < 5) {
            BattleState.party[targetIndex].missed = 1;
        } else {
            damage = (short) (damage * 10 / 10);
            BattleState.party[targetIndex].damage = damage;
        }
        // This reads back the stored field, so a miss returns 0 rather than the computed damage.
        return BattleState.party[targetIndex].damage;
    }

    /**
     * Same as computeAreaDamage, but with a 5 % miss roll per party member.
     */
    private void computeHitDamage() {
        short commandIdx = GameData.skillRow(commandCode);
        int skillId = Math.abs(GameData.skillData[commandIdx][1]);
        int hex = units[activeIndex].getElementType();
        for (int sy = 0; sy < BattleState.party.length; ++sy) {
            BattleState.party[sy].damage = 0;
            BattleState.party[sy].missed = 0;
            if (RandomUtil.next(100) < 5) {
                BattleState.party[sy].missed = 1;
                return;
            }
            int damage = (short) ((GameData.skillData[commandIdx][2] + 1)
                    * GameData.levelTable[skillId][GameData.factorColumn]
                    + GameData.levelTable[skillId][GameData.offsetColumn]);
            switch (hex) {
                case 0:
                    switch (BattleState.party[sy].getElement()) {
                        case 0:
                            damage = (short) damage
                                    * (100 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 1:
                            damage = (short) damage
                                    * (150 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 2:
                            damage = (short) damage
                                    * (50 + units[activeIndex].getElementPower()) / 100;
                            break;
                    }
                    break;
                case 1:
                    switch (BattleState.party[sy].getElement()) {
                        case 0:
                            damage = (short) damage
                                    * (50 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 1:
                            damage = (short) damage
                                    * (100 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 2:
                            damage = (short) damage
                                    * (150 + units[activeIndex].getElementPower()) / 100;
                            break;
                    }
                    break;
                case 2:
                    switch (BattleState.party[sy].getElement()) {
                        case 0:
                            damage = (short) damage
                                    * (150 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 1:
                            damage = (short) damage
                                    * (50 + units[activeIndex].getElementPower()) / 100;
                            break;
                        case 2:
                            damage = (short) damage
                                    * (100 + units[activeIndex].getElementPower()) / 100;
                            break;
                    }
                    break;
            }
            // This write comes after the switch, so an element outside 0 to 2 still lands the
            // unscaled base damage.
            BattleState.party[sy].damage = damage;
        }
    }

    /** Single hit on the party member at targetIndex with a 5 % miss roll. */
    private void hitTarget() {
        short damage = (short) calcBaseDamage();
        BattleState.party[targetIndex].damage = 0;
        BattleState.party[targetIndex].missed = 0;
        if (RandomUtil.next(100) < 5) {
            BattleState.party[targetIndex].missed = 1;
        } else {
            BattleState.party[targetIndex].damage = damage;
        }
    }

    /** Hero skill hit on the unit at actorIndex, scaled by boostCount. */
    private void applyUnitDamage() {
        // calcUnitDamage runs before the try, so an exception from it reaches the caller instead
        // of being swallowed.
        short damage = (short) calcUnitDamage();
        try {
            units[actorIndex].hitDamage = 0;
            units[actorIndex].missed = 0;
            if (RandomUtil.next(100) < 5) {
                units[actorIndex].missed = 1;
                return;
            }
            // These are the same shares as computeUnitDamage, except that case 5 doubles to 60 %
            // on facingLeft rather than on Actor.enhanced.
            switch (boostCount) {
                case 0:
                    units[actorIndex].hitDamage = (short) ((damage << 1) / 10);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    units[actorIndex].hitDamage = (short) (damage / 10);
                    break;
                case 5:
                    if (facingLeft) {
                        units[actorIndex].hitDamage = (short) (damage * 6 / 10);
                        break;
                    }
                    units[actorIndex].hitDamage = (short) (damage * 3 / 10);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hero skill damage against every unit; the final share depends on the
     * skill code and, per code, on the animation group or on rowIndex.
     */
    private void computeSplashDamage() {
        short skillIdx = BattleState.party[heroIndex].skills[bonusIndex][0];
        short basicAtk = GameData.skillData[skillIdx][0];
        int skillCode = GameData.skillData[skillIdx][1];
        skillCode = Math.abs(skillCode);
        int idx = indexOfSkill(skillCode);
        int hex = BattleState.party[heroIndex].getElement();
        int someBonus = BattleState.party[heroIndex].getStrength() >> 1;
        try {
            for (short row = 0; row < units.length; ++row) {
                units[row].hitDamage = 0;
                units[row].missed = 0;
                if (!Unit.rollHit()) {
                    units[row].missed = 1;
                    // Unlike computeUnitDamage, a miss skips only this unit and the pass goes on.
                    continue;
                }
                int damage = (short) ((GameData.skillData[skillIdx][2]
                        + BattleState.party[heroIndex].getSkillBonus())
                        * GameData.levelTable[idx][GameData.factorColumn]
                        + GameData.levelTable[idx][GameData.offsetColumn] + someBonus);
                switch (hex) {
                    case 0:
                        switch (units[row].getElementType()) {
                            case 0:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                    case 1:
                        switch (units[row].getElementType()) {
                            case 0:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                    case 2:
                        switch (units[row].getElementType()) {
                            case 0:
                                damage = (short) damage
                                        * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 1:
                                damage = (short) damage
                                        * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                            case 2:
                                damage = (short) damage
                                        * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                                break;
                        }
                        break;
                }
                // Codes 3010 and 3011 take 80 % in animation group 0 and 120 % in group 1. Codes
                // 3110 and 3111 take 80 % when rowIndex is 3 or less, else 120 %. Any other code
                // or group leaves hitDamage at 0. Example: damage 100 gives 80 or 120.
                switch (basicAtk) {
                    case 3010:
                    case 3011: {
                        switch (SpriteAnimator.getGroup()) {
                            case 0:
                                units[row].hitDamage = (short) ((damage << 3) / 10);
                                break;
                            case 1:
                                units[row].hitDamage = (short) (damage * 12 / 10);
                                break;
                        }
                        break;
                    }
                    case 3110:
                    case 3111: {
                        if (rowIndex <= 3) {
                            units[row].hitDamage = (short) ((damage << 3) / 10);
                            break;
                        }
                        units[row].hitDamage = (short) (damage * 12 / 10);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /** Hero skill damage against the unit at actorIndex, scaled by the element matchup. */
    private int calcUnitDamage() {
        int element = BattleState.party[heroIndex].getElement();
        short skillIdx = BattleState.party[heroIndex].skills[bonusIndex][0];
        int skillCode = GameData.skillData[skillIdx][1];
        skillCode = Math.abs(skillCode);
        int idx = indexOfSkill(skillCode);
        int randBonus = BattleState.party[heroIndex].getStrength() >> 1;
        int damage = (short) ((GameData.skillData[skillIdx][2]
                + BattleState.party[heroIndex].getSkillBonus())
                * GameData.levelTable[idx][GameData.factorColumn]
                + GameData.levelTable[idx][GameData.offsetColumn] + randBonus);
        switch (element) {
            case 0:
                switch (units[actorIndex].getElementType()) {
                    case 0:
                        damage = (short) damage
                                * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                }
                break;
            case 1:
                switch (units[actorIndex].getElementType()) {
                    case 0:
                        damage = (short) damage
                                * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                }
                break;
            case 2:
                switch (units[actorIndex].getElementType()) {
                    case 0:
                        damage = (short) damage
                                * (150 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (50 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (100 + BattleState.party[heroIndex].getElementBonus()) / 100;
                        break;
                }
                break;
        }
        return damage;
    }

    /**
     * Damage of the active unit's command against the party member at
     * targetIndex, scaled by the element matchup.
     */
    private int calcBaseDamage() {
        short commandIdx = GameData.skillRow(commandCode);
        int skillId = Math.abs(GameData.skillData[commandIdx][1]);
        int activePotential = units[activeIndex].getElementType();
        int damage = (short) ((GameData.skillData[commandIdx][2] + 1)
                * GameData.levelTable[skillId][GameData.factorColumn]
                + GameData.levelTable[skillId][GameData.offsetColumn]);
        switch (activePotential) {
            case 0:
                switch (BattleState.party[targetIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (100 + units[activeIndex].getElementPower()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (150 + units[activeIndex].getElementPower()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (50 + units[activeIndex].getElementPower()) / 100;
                        break;
                }
                break;
            case 1:
                switch (BattleState.party[targetIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (50 + units[activeIndex].getElementPower()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (100 + units[activeIndex].getElementPower()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (150 + units[activeIndex].getElementPower()) / 100;
                        break;
                }
                break;
            case 2:
                switch (BattleState.party[targetIndex].getElement()) {
                    case 0:
                        damage = (short) damage
                                * (150 + units[activeIndex].getElementPower()) / 100;
                        break;
                    case 1:
                        damage = (short) damage
                                * (50 + units[activeIndex].getElementPower()) / 100;
                        break;
                    case 2:
                        damage = (short) damage
                                * (100 + units[activeIndex].getElementPower()) / 100;
                        break;
                }
                break;
        }
        return damage;
    }

    /** Hero skill hit on the unit at actorIndex, scaled by rowIndex. */
    private void applyUnitDamageAlt() {
        // The damage and the roll are both taken before the try, so the random draw is used up
        // even if the try block then throws.
        short damage = (short) calcUnitDamage();
        int randomChance = RandomUtil.next(100);
        try {
            units[actorIndex].hitDamage = 0;
            units[actorIndex].missed = 0;
            if (randomChance < 5) {
                units[actorIndex].missed = 1;
                return;
            }
            // rowIndex 0, 3 and 4 give 30 %, and 1 and 2 give 20 %. Any other value leaves
            // hitDamage at 0. Example: damage 100 gives 30 or 20.
            switch (rowIndex) {
                case 0:
                    units[actorIndex].hitDamage = (short) (damage * 3 / 10);
                    break;
                case 1:
                case 2:
                    units[actorIndex].hitDamage = (short) ((damage << 1) / 10);
                    break;
                case 3:
                case 4:
                    units[actorIndex].hitDamage = (short) (damage * 3 / 10);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks whether every party member or every unit is in state 13 and sets
     * the battle outcome accordingly.
     */
    private static boolean checkAllDefeated() {
        // Both flags and outcome start as if everything were defeated, and each loop clears its
        // flag at the first entry not in state 13. An empty array therefore counts as fully
        // defeated.
        BattleScreen.allHeroesDefeated = true;
        BattleScreen.allDone = true;
        BattleState.outcome = 7;
        for (short idx = 0; idx < BattleState.party.length; ++idx) {
            if (BattleState.party[idx].getState() == 13) {
                continue;
            }
            BattleScreen.allHeroesDefeated = false;
            BattleState.outcome = 6;
            break;
        }
        // This loop runs last, so outcome ends as 6 only when some party member is not in state 13
        // and every unit is. In every other case it is 7.
        for (short idx = 0; idx < BattleScreen.units.length; ++idx) {
            if (BattleScreen.units[idx].getState() == 13) {
                continue;
            }
            BattleScreen.allDone = false;
            BattleState.outcome = 7;
            break;
        }
        // Both flags stay in the static fields even when the result is false.
        return BattleScreen.allHeroesDefeated | BattleScreen.allDone;
    }

    /**
     * Reads the active unit's element from skillTable and, with a 20 % chance,
     * puts the matching status on the party member at targetIndex unless that
     * member is protected.
     */
    private void applyStatusEffect() {
        // units[activeIndex].kind must be 3 to 17, since skillTable has 15 rows. Column 17 holds
        // the element code switched on below.
        short baseElement = skillTable[units[activeIndex].kind - 3][17];
        int chance = RandomUtil.next(100);
        // An immune timer blocks every effect. Inside, a barrier timer blocks all four codes, and
        // a stun guard timer blocks stun alone.
        if (chance < 20 && BattleState.party[targetIndex].statusTimers[Actor.immuneStatus] == 0) {
            // Element codes other than 7 to 10 put no status.
            switch (baseElement) {
                case 7:
                    if (BattleState.party[targetIndex].statusTimers[Actor.barrierStatus] != 0) {
                        break;
                    }
                    if (BattleState.party[targetIndex].statusTimers[Actor.stunGuardStatus] == 0) {
                        BattleState.party[targetIndex].disabled = 1;
                        // Stun is set to 3 while poison, burn and freeze get 5, and a stunned
                        // member is also marked disabled.
                        BattleState.party[targetIndex].statusTimers[Actor.stunStatus] = 3;
                        // lastSkillId is written only when a status lands, so a blocked effect or
                        // a failed roll leaves the previous value.
                        lastSkillId = Actor.stunStatus;
                        BattleState.party[targetIndex].refreshStatus();
                    }
                    break;
                case 8:
                    if (BattleState.party[targetIndex].statusTimers[Actor.barrierStatus] != 0) {
                        break;
                    }
                    BattleState.party[targetIndex].statusTimers[Actor.poisonStatus] = 5;
                    lastSkillId = Actor.poisonStatus;
                    BattleState.party[targetIndex].refreshStatus();
                    break;
                case 9:
                    if (BattleState.party[targetIndex].statusTimers[Actor.barrierStatus] != 0) {
                        break;
                    }
                    BattleState.party[targetIndex].statusTimers[Actor.burnStatus] = 5;
                    lastSkillId = Actor.burnStatus;
                    BattleState.party[targetIndex].refreshStatus();
                    break;
                case 10:
                    if (BattleState.party[targetIndex].statusTimers[Actor.barrierStatus] != 0) {
                        break;
                    }
                    BattleState.party[targetIndex].statusTimers[Actor.freezeStatus] = 5;
                    lastSkillId = Actor.freezeStatus;
                    BattleState.party[targetIndex].refreshStatus();
            }
        }
    }

}
