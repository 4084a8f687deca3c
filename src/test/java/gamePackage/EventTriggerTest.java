/*
 * Walking right from the level start reaches a trigger whose conversation runs from event 5 to 10,
 * one line after another, each closed by select.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTriggerTest extends GameDriver {
    @Test
    public void aTriggerOpensItsConversationLineAfterLine() throws Exception {
        startChapter();
        display().keyPressed(RIGHT);
        waitUntil("the trigger", () -> GameCanvas.eventPending);
        display().keyReleased(RIGHT);
        for (int line = 5; line <= 10; line++) {
            assertEquals(line, field("eventIndex"));
            // A paged line takes several presses, and the loop leaves once the index moves on or
            // the conversation closes.
            while (GameCanvas.eventPending && (Integer) field("eventIndex") == line) {
                press(SELECT);
            }
        }
        assertFalse("the conversation closes after its last line", GameCanvas.eventPending);
        assertEquals(10, field("eventIndex"));
        assertTrue(heroX() > 160);
    }
}
