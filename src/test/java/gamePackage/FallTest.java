/*
 * Falling into the pit past x 620 takes ten health from a hero at 100. It puts him back on his
 * starting ground height before the pit.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FallTest extends GameDriver {
    @Test
    public void fallingBelowTheMapCostsATenthOfHealthAndPutsTheHeroBack() throws Exception {
        startChapter();
        int ground = heroY();
        assertEquals(100, GameCanvas.playerStats[1]);
        walkTo(620);
        display().keyPressed(RIGHT);
        waitUntil("the fall", () -> GameCanvas.playerStats[1] < 100);
        display().keyReleased(RIGHT);
        assertEquals(90, GameCanvas.playerStats[1]);
        assertEquals(ground, heroY());
        assertTrue("back before the pit, at " + heroX(), heroX() < 640);
    }
}
