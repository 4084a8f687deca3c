/*
 * A host pause shows the pause screen and keeps the hero still against a held right key. Key 5
 * closes it, leaving play in state 7 with the hero able to walk.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class PauseTest extends GameDriver {
    @Test
    public void whenTheHostPausesTheGameFiveResumes() throws Exception {
        startChapter();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) field(canvas(), "showPauseScreen"));
        int x = heroX();
        hold(RIGHT, 400);
        assertEquals("the game stands still", x, heroX());
        press(53);
        assertEquals(false, field(canvas(), "showPauseScreen"));
        assertState(7);
        walkTo(x + 20);
    }
}
