/*
 * From the exit page, state -7, select reaches the portal page, where right soft ends the game
 * loop and leaves state 0.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitPageRightSoftTest extends GameDriver {
    @Test
    public void rightSoftOnThePortalPageExits() throws Exception {
        toMainMenu();
        GameCanvas game = canvas();
        choose(6);
        waitFor(-7);
        press(SELECT);
        waitFor(-6);
        press(RIGHT_SOFT);
        waitUntil("the game loop to end", () -> (Boolean) field(game, "exitRequested"));
        assertEquals(0, GameCanvas.state);
    }
}
