/*
 * The more games entry, state -5, returns to the main menu on right soft. On select it asks the
 * host to open the portal and exits the MIDlet.
 */
package gamePackage;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MoreGamesTest extends GameDriver {
    @Test
    public void selectOpensThePortalAndExitsRightSoftReturns() throws Exception {
        PortalRequests requests = PortalRequests.listen();
        toMainMenu();
        choose(2);
        waitFor(-5);
        press(RIGHT_SOFT);
        waitFor(5);
        choose(2);
        waitFor(-5);
        press(SELECT);
        requests.await("http://portal.example/gamecms/go/jpgd");
        assertNull("the MIDlet has exited", cMIDlet.instance);
    }
}
