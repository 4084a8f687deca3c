/*
 * Opens the in-game menu, state 14, with left soft and tries its six entries: resume, save,
 * chapters, music, help and main menu.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest extends GameDriver {
    static int cursor() throws Exception {
        return (Integer) field(canvas(), "pauseCursor");
    }

    @Test
    public void sixEntriesResumeSaveChaptersMusicHelpAndMainMenu() throws Exception {
        startChapter();
        press(LEFT_SOFT);
        waitFor(14);
        assertEquals(0, cursor());
        // Up from 0 wraps to 5, and down from 5 wraps to 0.
        press(UP);
        assertEquals(5, cursor());
        press(DOWN);
        press(DOWN);
        assertEquals(1, cursor());
        press(UP);
        press(SELECT);
        waitFor(7);

        press(LEFT_SOFT);
        waitFor(14);
        pick("pauseCursor", 1);
        assertTrue("保存成功 shows", GameCanvas.saveNoticeTimer >= 30);
        assertEquals(GameCanvas.currentLevel, savedLevel());

        pick("pauseCursor", 2);
        waitFor(75);
        press(RIGHT_SOFT);
        waitFor(14);

        pick("pauseCursor", 3);
        // pick ends with a select, which has already turned music on from the off that toMainMenu
        // left; the next select turns it off.
        assertEquals(true, field("musicEnabled"));
        press(SELECT);
        assertEquals(false, field("musicEnabled"));

        pick("pauseCursor", 4);
        waitFor(11);
        assertEquals((byte) 3, field("menuPage"));
        press(RIGHT_SOFT);
        waitFor(14);

        pick("pauseCursor", 5);
        // The main menu entry asks first in state 500: right soft cancels back to the menu, and
        // left soft confirms.
        waitFor(500);
        press(RIGHT_SOFT);
        waitFor(14);
        press(SELECT);
        waitFor(500);
        press(LEFT_SOFT);
        waitFor(5);
    }
}
