/*
 * This visits the exit page twice: once it leaves by right soft, and once after declining a new
 * game. Each time it checks that the save survives, then follows select through the portal page to
 * the host request and the MIDlet's exit.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends GameDriver {
    @Test
    public void exitKeepsTheSaveRightSoftReturnsSelectLeadsToThePortalPage() throws Exception {
        // Listening starts before anything else, so that no message shown before await is missed.
        PortalRequests requests = PortalRequests.listen();
        saveGame(3, strongHero(), 1);
        toMainMenu();
        choose(6);
        waitFor(-7);
        assertEquals("exit right after launch keeps the saved game", 3, savedLevel());
        press(RIGHT_SOFT);
        waitFor(5);
        choose(0);
        waitFor(104);
        press(RIGHT_SOFT);
        waitFor(5);
        choose(6);
        waitFor(-7);
        assertEquals("a declined new game keeps the saved game", 3, savedLevel());
        press(SELECT);
        waitFor(-6);
        press(SELECT);
        requests.await("http://portal.example/gamecms/go/jpgd");
        assertNull("the MIDlet has exited", cMIDlet.instance);
    }
}
