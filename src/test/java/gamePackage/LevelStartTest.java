/*
 * The first level opens with its mission text as event 0 over several selects, then its hint as
 * event 1 over more than four. Once both close, the hero walks with no text open.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelStartTest extends GameDriver {
    @Test
    public void theLevelOpensItsMissionTextPagedBySelectThenPlays() throws Exception {
        toMainMenu();
        choose(0);
        waitFor(75);
        press(SELECT);
        waitFor(2);
        waitFor(7);
        assertTrue(GameCanvas.eventPending);
        assertEquals(0, field("eventIndex"));
        int presses = 0;
        // Each select shows the next page, so counting presses until the index moves measures the
        // paging.
        while ((Integer) field("eventIndex") == 0) {
            press(SELECT);
            presses++;
        }
        assertTrue("the mission text takes more than one press", presses > 1);
        assertTrue("its follow-up opens", GameCanvas.eventPending);
        presses = 0;
        while (GameCanvas.eventPending) {
            press(SELECT);
            presses++;
        }
        assertTrue("the long hint is paged", presses > 4);
        assertEquals(1, field("eventIndex"));
        int x = heroX();
        walkTo(x + 30);
        assertFalse(GameCanvas.eventPending);
    }
}
