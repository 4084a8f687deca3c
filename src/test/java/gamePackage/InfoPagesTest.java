/*
 * From the main menu, this opens the music, help and about pages in state 11. It toggles music
 * with left soft, turns the help page, and returns each time with right soft.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InfoPagesTest extends GameDriver {
    @Test
    public void musicHelpAndAboutPages() throws Exception {
        toMainMenu();
        choose(3);
        waitFor(11);
        // The sleeps give the game loop time to update the label after the page opens or the music
        // changes.
        Thread.sleep(200);
        assertEquals("音乐：关闭", field("musicLabel"));
        press(LEFT_SOFT);
        assertEquals(true, field("musicEnabled"));
        Thread.sleep(200);
        assertEquals("音乐：开启", field("musicLabel"));
        press(RIGHT_SOFT);
        waitFor(5);

        choose(4);
        waitFor(11);
        assertEquals(0, field("pageIndex"));
        press(LEFT_SOFT);
        Thread.sleep(200);
        assertEquals(1, field("pageIndex"));
        assertEquals(2, field("pageCount"));
        press(RIGHT_SOFT);
        waitFor(5);

        choose(5);
        waitFor(11);
        assertEquals((byte) 4, field("menuPage"));
        press(RIGHT_SOFT);
        waitFor(5);
    }
}
