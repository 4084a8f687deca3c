/*
 * Opens the status page with the right soft key during a chapter, then closes it again.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusPageTest extends GameDriver {
    @Test
    public void rightSoftShowsTheStatusAndReturns() throws Exception {
        startChapter();
        press(RIGHT_SOFT);
        waitFor(14);
        assertEquals(1, field(canvas(), "menuView"));
        press(RIGHT_SOFT);
        waitFor(7);
        // Walking 20 pixels shows the hero moves again after the page closes.
        walkTo(heroX() + 20);
    }
}
