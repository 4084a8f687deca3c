/*
 * Continue from a level 2 save with one extra tier restores the level, the stats and the hero's
 * spot, and the in-game menu's chapters entry finds that chapter open.
 */
package gamePackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameDriver {
    @Test
    public void continueLoadsTheSavedLevelStatsAndChapters() throws Exception {
        int[] stats = strongHero();
        saveGame(2, stats, 1);
        toMainMenu();
        continueGame();
        assertEquals(2, GameCanvas.currentLevel);
        assertArrayEquals(stats, GameCanvas.playerStats);
        assertEquals(60, heroX());
        assertEquals(143, heroY());
        press(LEFT_SOFT);
        waitFor(14);
        pick("pauseCursor", 2);
        waitFor(75);
        // Right then select starts the second chapter at level 7, which needs the saved tier.
        press(RIGHT);
        press(SELECT);
        waitFor(2);
        assertEquals("the saved chapters are open", 7, GameCanvas.currentLevel);
    }
}
