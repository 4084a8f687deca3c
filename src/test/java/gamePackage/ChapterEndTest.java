/*
 * Ten kills in level 6 end the level and open the second chapter, which then starts at level 7.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterEndTest extends GameDriver {
    @Test
    public void tenKillsInLevelSixOpenTheNextChapter() throws Exception {
        saveGame(6, strongHero(), 0);
        toMainMenu();
        continueGame();
        assertEquals(6, GameCanvas.currentLevel);
        fightRightUntil(75);
        assertEquals(10, hero().params[0]);
        // The save was written with tier 0, so reaching 1 shows that this ending raised it.
        waitUntil("the next chapter to open", () -> (Integer) field("unlockedTier") == 1);
        press(RIGHT);
        press(SELECT);
        waitFor(2);
        assertEquals(7, GameCanvas.currentLevel);
    }
}
