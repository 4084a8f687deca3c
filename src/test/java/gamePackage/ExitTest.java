package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameDriver {
    @Test
    public void exitSavesRightSoftReturnsSelectLeadsToThePortalPage() throws Exception {
        PortalRequests requests = PortalRequests.listen();
        toMainMenu();
        choose(6);
        waitFor(-7);
        RecordStore store = RecordStore.openRecordStore("near_XZXRB", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        press(RIGHT_SOFT);
        waitFor(5);
        choose(6);
        waitFor(-7);
        press(SELECT);
        waitFor(-6);
        press(SELECT);
        requests.await("http://portal.example/gamecms/go/jpgd");
        assertNull("the MIDlet has exited", cMIDlet.instance);
    }
}
