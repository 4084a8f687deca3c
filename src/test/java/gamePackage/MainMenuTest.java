/*
 * Right soft at the start turns music off. The main menu cursor wraps up from 0 to 6 and moves
 * down by one, so the menu has seven entries.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameDriver {
    @Test
    public void upAndDownMoveOverSevenEntriesAndWrap() throws Exception {
        toMainMenu();
        assertEquals(false, field("musicEnabled"));
        assertEquals(0, field(canvas(), "menuCursor"));
        press(UP);
        assertEquals(6, field(canvas(), "menuCursor"));
        press(DOWN);
        assertEquals(0, field(canvas(), "menuCursor"));
        press(DOWN);
        assertEquals(1, field(canvas(), "menuCursor"));
        assertState(5);
    }
}
