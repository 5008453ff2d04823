import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private static Image panelImage = null;
    private static Image frameImage3 = null;
    public static Image bannerImage = null;
    private static byte menuState = 0;
    private static SpriteAnimator[] effects = new SpriteAnimator[5];
    public short[][] layout;
    public static int phase2 = 0;
    private byte actionType2 = -1;
    private int homeX = 0;
    private int frameCounter = 0;
    byte activeCount = 0;
    byte escapeCount = 0;
    private boolean active = true;
    public static int headerType = -1;
    int countdown = -300;
    private int[][] limits = new int[3][5];
    private int[][] coords = new int[3][6];
    private static boolean running = false;
    private boolean opened = false;
    public static byte hitTally = 0;
    private static Image backgroundImage2 = null;


    /**
     * Runs the end-of-battle experience tally while menuState is 58 and the tally is running.
     * Phases 0 to 4 count experience up, then show level, attack, defence and next-level steps for
     * each fighter that levels up.
     */
    public final void updateBattle()
    {
        switch (menuState) {
        case 58:

            if (running)
            {
                switch (phase2)
                {
                    case 0:


                        // Defeated fighters are marked done at once, so they never hold up the
                        // finish check below.
                        for (int index = 0; index < BattleState.fighters.length; index++) if (BattleState.fighters[index].hp <= 0) BattleState.fighters[index].status = 0;

                        for (int index = 0; index < BattleState.fighters.length; index++)
                        {
                            // Experience counters move only while running and once countdown is
                            // exactly 0. Because countdown starts at -300, nothing moves until it
                            // is brought to 0.
                            if ((countdown == 0) && (running) && (BattleState.fighters[index].hp > 0))
                            {
                                // A target below 10 is reached in a single frame, because a tenth
                                // of it would truncate to 0 and the counter would never move. A
                                // larger target takes about ten frames: for example, a target of
                                // 250 advances by 25 each frame.
                                if (limits[index][0] < 10) coords[index][0] += limits[index][0];
                                else coords[index][0] += limits[index][0] / 10;

                                // The counter is clamped to the target, and the final value is
                                // committed as the fighter's experience.
                                if (coords[index][0] >= limits[index][0])
                                {
                                    coords[index][0] = limits[index][0];
                                    BattleState.fighters[index].setExperience(limits[index][0]);
                                }


                                // limits[index][1] is the experience needed for the next level.
                                // Reaching it marks the fighter for the level-up sequence.
                                if (coords[index][0] >= limits[index][1]) BattleState.fighters[index].levelingUp = true;

                            }
                        }

                        // Only one to three fighters are handled. limits and coords have three
                        // rows, so a fourth fighter would make the loop above throw
                        // ArrayIndexOutOfBoundsException.
                        switch (BattleState.fighters.length)
                        {
                            case 1:
                                if (BattleState.fighters[0].hp > 0)
                                {
                                    if (coords[0][0] >= limits[0][0])
                                    {
                                        coords[0][0] = limits[0][0];
                                        BattleState.fighters[0].status = 0;
                                    }
                                }
                                break;
                            case 2:

                                if (BattleState.fighters[0].hp > 0)
                                {
                                    if (coords[0][0] >= limits[0][0])
                                    {
                                        coords[0][0] = limits[0][0];
                                        BattleState.fighters[0].status = 0;
                                    }
                                }

                                if (BattleState.fighters[1].hp > 0)
                                {
                                    if (coords[1][0] >= limits[1][0])
                                    {
                                        coords[1][0] = limits[1][0];
                                        BattleState.fighters[1].status = 0;
                                    }
                                }
                                break;
                            case 3:

                                if (BattleState.fighters[0].hp > 0)
                                {
                                    if (coords[0][0] >= limits[0][0])
                                    {
                                        coords[0][0] = limits[0][0];
                                        BattleState.fighters[0].status = 0;
                                    }
                                }

                                if (BattleState.fighters[1].hp > 0)
                                {
                                    if (coords[1][0] >= limits[1][0])
                                    {
                                        coords[1][0] = limits[1][0];
                                        BattleState.fighters[1].status = 0;
                                    }
                                }

                                if (BattleState.fighters[2].hp > 0)
                                {
                                    if (coords[2][0] >= limits[2][0])
                                    {
                                        coords[2][0] = limits[2][0];
                                        BattleState.fighters[2].status = 0;
                                    }
                                }
                                break;
                        }


                        // Every fighter is done and none is levelling, so the tally is closed and
                        // control passes to game state 10. Setting status to -1 also keeps the
                        // switch at the end of this phase from moving to phase 1.
                        if (BattleState.fighters.length == 3)
                        {
                            if ((BattleState.fighters[0].status == 0) && (BattleState.fighters[1].status == 0) && (BattleState.fighters[2].status == 0) && (!BattleState.fighters[0].levelingUp) && (!BattleState.fighters[1].levelingUp) && (!BattleState.fighters[2].levelingUp))
                            {
                                BattleState.fighters[0].status = -1;
                                BattleState.fighters[1].status = -1;
                                BattleState.fighters[2].status = -1;

                                if (BattleState.fighters[0].hp > 0) BattleState.fighters[0].setExperience(limits[0][0]);
                                if (BattleState.fighters[1].hp > 0) BattleState.fighters[1].setExperience(limits[1][0]);
                                if (BattleState.fighters[2].hp > 0) BattleState.fighters[2].setExperience(limits[2][0]);

                                actionType2 = -1;
                                phase2 = 0;
                                running = false;
                                BattleState.gameState = 10;
                            }
                        }

                        if (BattleState.fighters.length == 2)
                        {
                            if ((BattleState.fighters[0].status == 0) && (BattleState.fighters[1].status == 0) && (!BattleState.fighters[0].levelingUp) && (!BattleState.fighters[1].levelingUp))
                            {
                                BattleState.fighters[0].status = -1;
                                BattleState.fighters[1].status = -1;

                                if (BattleState.fighters[0].hp > 0) BattleState.fighters[0].setExperience(limits[0][0]);
                                if (BattleState.fighters[1].hp > 0) BattleState.fighters[1].setExperience(limits[1][0]);

                                actionType2 = -1;
                                phase2 = 0;
                                running = false;
                                BattleState.gameState = 10;
                            }
                        }

                        if (BattleState.fighters.length == 1)
                        {
                            if ((BattleState.fighters[0].status == 0) && (!BattleState.fighters[0].levelingUp))
                            {
                                BattleState.fighters[0].status = -1;

                                if (BattleState.fighters[0].hp > 0) BattleState.fighters[0].setExperience(limits[0][0]);

                                actionType2 = -1;
                                phase2 = 0;
                                running = false;
                                BattleState.gameState = 10;
                            }
                        }



                        // Starts the level-up animations for each living fighter that crossed its
                        // threshold and is not closed. activeCount counts these starts and is
                        // compared with escapeCount in phase 4.
                        for (int index = 0; index < BattleState.fighters.length; index++)
                        {
                            if ((BattleState.fighters[index].hp > 0) && (BattleState.fighters[index].status != -1))
                            {
                                if (BattleState.fighters[index].levelingUp)
                                {
                                    activeCount = (byte)(activeCount + 1);

                                    if (!BattleState.fighters[index].levelApplied)
                                    {
                                        // The levelApplied check keeps a fighter that already
                                        // finished its level-up from being raised again when phase
                                        // 0 runs for another fighter.
                                        BattleState.fighters[index].setLevel((short)(BattleState.fighters[index].getLevel() + 1));
                                        BattleState.fighters[index].setExperience(limits[index][0]);
                                    }

                                    coords[index][2] = BattleState.fighters[index].getLevel();

                                    BattleState.fighters[index].bodySprite.setAnimType((byte)5);
                                    BattleState.fighters[index].bodySprite.setAction((short)0);

                                    BattleState.fighters[index].effectSprite.setAnimType((byte)18);
                                    BattleState.fighters[index].effectSprite.setAction((short)0);

                                    BattleState.fighters[index].labelSprite.setAnimType((byte)19);
                                    BattleState.fighters[index].labelSprite.setAction((short)1);

                                    BattleState.fighters[index].levelUpStep = 0;
                                }
                            }
                        }



                        // Moves to phase 1 only while no fighter has been closed with status -1.
                        // The target experience is committed first.
                        switch (BattleState.fighters.length)
                        {
                        case 1:
                            if (BattleState.fighters[0].status != -1)
                            {
                                if (BattleState.fighters[0].hp > 0) BattleState.fighters[0].setExperience(limits[0][0]);
                                phase2 = 1;
                            }

                            break;
                        case 2:
                            if ((BattleState.fighters[0].status != -1) && (BattleState.fighters[1].status != -1))
                            {
                                if (BattleState.fighters[0].hp > 0) BattleState.fighters[0].setExperience(limits[0][0]);
                                if (BattleState.fighters[1].hp > 0) BattleState.fighters[1].setExperience(limits[1][0]);
                                phase2 = 1;
                            }

                            break;
                        case 3:
                            if ((BattleState.fighters[0].status != -1) && (BattleState.fighters[1].status != -1) && (BattleState.fighters[2].status != -1))
                            {
                                if (BattleState.fighters[0].hp > 0) BattleState.fighters[0].setExperience(limits[0][0]);
                                if (BattleState.fighters[1].hp > 0) BattleState.fighters[1].setExperience(limits[1][0]);
                                if (BattleState.fighters[2].hp > 0) BattleState.fighters[2].setExperience(limits[2][0]);
                                phase2 = 1;
                            }
                            break;
                        }
                        break;
                    case 1:
                        for (int index = 0; index < BattleState.fighters.length; index++)
                        {
                            if ((BattleState.fighters[index].hp > 0) && (BattleState.fighters[index].status != -1))
                            {
                                if (BattleState.fighters[index].levelingUp)
                                {
                                    // Attack after the level increase becomes the target where the
                                    // displayed attack counter stops.
                                    limits[index][3] = BattleState.fighters[index].getAttack();

                                    if (coords[index][3] >= limits[index][3]) coords[index][3] = limits[index][3];

                                    // phase2 is shared by all fighters. The first levelling
                                    // fighter whose body animation finishes moves all of them to
                                    // the next phase.
                                    if (BattleState.fighters[index].bodySprite.finished)
                                    {
                                        coords[index][3] += 1;
                                        BattleState.fighters[index].levelUpStep = 1;
                                        phase2 = 2;
                                    }
                                }
                            }
                        }
                        break;
                        case 2:
                            for (int index = 0; index < BattleState.fighters.length; index++)
                            {
                                if ((BattleState.fighters[index].hp > 0) && (BattleState.fighters[index].status != -1))
                                {
                                    if (BattleState.fighters[index].levelingUp)
                                    {
                                        // Defence after the level increase becomes the target
                                        // where the displayed defence counter stops.
                                        limits[index][4] = BattleState.fighters[index].getDefense();
                                        if (coords[index][4] >= limits[index][4]) coords[index][4] = limits[index][4];
                                        if (BattleState.fighters[index].bodySprite.finished)
                                        {
                                            coords[index][4] += 1;
                                            BattleState.fighters[index].levelUpStep = 2;
                                            phase2 = 3;
                                        }
                                    }
                                }
                            }
                            break;
                            case 3:
                                for (int index = 0; index < BattleState.fighters.length; index++)
                                {
                                    if ((BattleState.fighters[index].hp > 0) && (BattleState.fighters[index].status != -1))
                                    {
                                        if (BattleState.fighters[index].levelingUp)
                                        {
                                            // Both stat counters tick up by one each frame and are
                                            // capped at their targets until the body animation
                                            // ends.
                                            coords[index][3] += 1;
                                            coords[index][4] += 1;

                                            if (coords[index][3] >= limits[index][3]) coords[index][3] = limits[index][3];
                                            if (coords[index][4] >= limits[index][4]) coords[index][4] = limits[index][4];

                                            if (BattleState.fighters[index].bodySprite.finished)
                                            {
                                                // The new threshold reloads limits[index][1], which
                                                // phase 4 compares with the experience counter to
                                                // decide whether another level follows.
                                                limits[index][1] = BattleState.fighters[index].getNextLevelExp();
                                                coords[index][1] = limits[index][1];
                                                BattleState.fighters[index].levelUpStep = 3;
                                                phase2 = 4;
                                            }
                                        }
                                    }
                                }
                                break;
                                case 4:
                                    for (int index = 0; index < BattleState.fighters.length; index++)
                                    {
                                        if ((BattleState.fighters[index].hp > 0) && (BattleState.fighters[index].status != -1))
                                        {
                                            if (BattleState.fighters[index].levelingUp)
                                            {
                                                if (BattleState.fighters[index].bodySprite.finished)
                                                {
                                                    // levelUpStep -1 ends this fighter's level-up
                                                    // display steps.
                                                    BattleState.fighters[index].levelUpStep = -1;

                                                    if (coords[index][0] < limits[index][1])
                                                    {
                                                        BattleState.fighters[index].levelApplied = true;

                                                        escapeCount = (byte)(escapeCount + 2);
                                                    }

                                                    // When the experience counter is still at or past
                                                    // the new threshold, phase 0 runs again for another
                                                    // level. levelApplied stays false for this fighter,
                                                    // so phase 0 adds that next level.
                                                    if (coords[index][0] >= limits[index][1]) phase2 = 0;
                                                }
                                            }
                                        }
                                    }

                                    for (int index = 0; index < BattleState.fighters.length; index++)
                                    {
                                        // escapeCount gains 2 per finished fighter on every frame
                                        // of phase 4, while activeCount gains 1 per fighter on
                                        // each pass through the level-up block. The screen closes
                                        // once escapeCount catches up. Both counts are then reset
                                        // to 0, so every other finished, living fighter in this
                                        // same loop is also closed.
                                        if ((BattleState.fighters[index].levelApplied) && (BattleState.fighters[index].hp > 0) && (escapeCount >= activeCount))
                                        {
                                            BattleState.fighters[index].status = -1;
                                            BattleState.fighters[index].levelingUp = false;
                                            BattleState.fighters[index].levelApplied = false;

                                            escapeCount = 0;
                                            activeCount = 0;

                                            phase2 = 0;
                                            running = false;
                                            BattleState.gameState = 10;
                                        }
                                    }
                                    break;
                }
            }

            break;
        }
    }


    /**
     * While the opening is shown, a confirm or key-17 press closes it. In game state 8, pressing
     * enough times starts the battle by setting running and game state 9.
     */
    private void updateStage()
    {
        if (opened) {
            if (BattleState.isConfirmPressed() || BattleState.isKeyPressed(17)) {
                resetOpening();

                if (BattleState.gameState == 8) {
                    // With no layout, counting is skipped and the battle starts at once.
                    if (layout == null)
                    {
                        running = true;
                        BattleState.gameState = 9;
                        return;
                    }

                    // With a one-entry layout, the second press starts the battle, when hitTally
                    // passes 1. With more entries, the third press starts it, when hitTally passes
                    // 2. An empty layout matches neither branch, so nothing starts. hitTally is
                    // not reset here, so earlier presses carry over.
                    if (layout.length == 1)
                    {
                        hitTally = (byte)(hitTally + 1);

                        if (hitTally > layout.length) {
                            running = true;
                            BattleState.gameState = 9;
                        }
                    }
                    else if (layout.length > 1)
                    {
                        hitTally = (byte)(hitTally + 1);

                        if (hitTally > 2) {
                            running = true;
                            BattleState.gameState = 9;
                        }
                    }
                }
            }
        }
    }
}
