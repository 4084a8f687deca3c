/*
 * From a new game, this walks the chapter select, state 75. Left and right move the index, a
 * locked chapter ignores select, and back at the first chapter select starts level 0.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterSelectTest extends GameDriver {
    @Test
    public void chaptersChangeLockedOnesDoNotStartOpenOnesDo() throws Exception {
        toMainMenu();
        choose(0);
        waitFor(75);
        press(RIGHT);
        assertEquals(1, field("chapterIndex"));
        // Two more presses from 1 end on 2, and three left presses from 2 end on 0, so the index
        // stops at its ends.
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, field("chapterIndex"));
        press(SELECT);
        // The sleep gives a start time to begin before the state is checked to be still at chapter
        // select.
        Thread.sleep(200);
        assertState(75);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(0, field("chapterIndex"));
        press(RIGHT_SOFT);
        waitFor(5);
        choose(0);
        waitFor(75);
        press(SELECT);
        waitFor(2);
        assertEquals(0, GameCanvas.currentLevel);
    }
}
