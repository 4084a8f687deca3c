/*
 * Plays startup from launch to the main menu, checking each expected canvas state in order.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void logoThenMusicQuestionThenCardsAndLoadingToTheMainMenu() throws Exception {
        assertEquals("the logo is the first screen", 200, field(canvas(), "initialState"));
        assertState(201);
        // The left soft key answers the music question with yes, so music ends up enabled.
        press(LEFT_SOFT);
        assertEquals(true, field("musicEnabled"));
        waitFor(202);
        waitFor(3);
        waitFor(5);
    }
}
