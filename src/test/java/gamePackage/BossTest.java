/*
 * Continues a level 20 save with a strong hero and fights through to the success scroll, state 13;
 * right soft then returns to the main menu.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTest extends GameDriver {
    @Test
    public void killingTheBossShowsTheSuccessScrollThenTheMenu() throws Exception {
        saveGame(20, strongHero(), 2);
        toMainMenu();
        continueGame();
        assertEquals(20, GameCanvas.currentLevel);
        fightRightUntil(13);
        press(RIGHT_SOFT);
        waitFor(5);
    }
}
