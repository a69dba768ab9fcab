/*
 * Pins the numbers behind the jobs: boss hit points of 30 in world 1 and 60 in world 2, damage per
 * hit equal to the world number, and which level, world and stage follow a clear.
 */
package com.alrotra.arrowshooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the jobs rest on: the boss's hit points and the level that follows a clear.
 */
public class RulesTest extends GameTest {

    @Test
    public void aWorldTwoBossLosesTwoAHitAndFallsAtZero()
    {
        // Level 10 is stage 5 of world 2: (10-1)/5 + 1 = 2.
        openGame(10);
        assertEquals(2, view.world);
        assertEquals(60, view.targets[0].hits);
        assertEquals(60, view.targets[0].maxHits, 0);
        shootTarget(0);
        assertEquals(58, view.targets[0].hits);
        assertEquals(2, view.targets[0].texts[0].amount);

        synchronized (surface) {
            view.targets[0].hits = 2;
        }
        waitFor(() -> view.shakeAmount == 0, "the shake to end");
        shootTarget(0);
        // Two points at 2 a hit reach zero, so the boss falls and level 11 starts world 3.
        assertEquals(11, MainActivity.levelNumber);
        assertEquals(3, view.world);
        assertEquals(1, view.stage);
        assertFalse(view.bossStage);
    }

    @Test
    public void theLastTargetOfStageFourBringsTheBoss()
    {
        openGame(4);
        synchronized (surface) {
            // Stage 4 needs 2 × 4 = 8 defeats; setting 7 makes target 7 the last one.
            MainActivity.defeatedCount = 7;
        }
        shootTarget(7);
        assertEquals(5, MainActivity.levelNumber);
        assertEquals(1, view.world);
        assertEquals(5, view.stage);
        assertTrue(view.bossStage);
        assertEquals(30, view.targets[0].hits);
        assertEquals(30, view.targets[0].maxHits, 0);
    }
}
