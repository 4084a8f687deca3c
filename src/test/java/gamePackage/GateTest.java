/*
 * Climbs platforms 48 and 96 pixels above the ground and walks right into the gate. The gate loads
 * level 1 with the hero on the ground at x 100 and his stats unchanged.
 */
package gamePackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GateTest extends GameDriver {
    @Test
    public void theGateOnTheHighPlatformLeadsToTheNextLevel() throws Exception {
        startChapter();
        int ground = heroY();
        walkTo(250);
        jump();
        assertEquals("on the low platform", ground - 48, heroY());
        walkTo(400);
        jump();
        assertEquals("on the high platform", ground - 96, heroY());
        // Cloned so that the comparison uses the values from before the gate, not the live array.
        int[] stats = GameCanvas.playerStats.clone();
        display().keyPressed(RIGHT);
        waitFor(2);
        display().keyReleased(RIGHT);
        waitFor(7);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals("at the arrival marker", 100, heroX());
        assertEquals(ground, heroY());
        assertArrayEquals(stats, GameCanvas.playerStats);
    }
}
