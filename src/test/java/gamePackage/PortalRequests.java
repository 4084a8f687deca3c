/*
 * Collects every message MicroEmulator shows into one buffer. await polls that buffer for the
 * emulator's notice about a URL the MIDlet asked the host to open.
 */
package gamePackage;

import static org.junit.Assert.fail;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// the addresses the MIDlet asks the host to open, as MicroEmulator reports them
final class PortalRequests implements MessageListener {
    /**
     * Both the append and the search hold this buffer's lock, so a message is not read while half
     * written.
     */
    private final StringBuffer seen = new StringBuffer();

    static PortalRequests listen() {
        PortalRequests requests = new PortalRequests();
        Message.addListener(requests);
        return requests;
    }

    public void showMessage(int level, String title, String text, Throwable throwable) {
        synchronized (seen) {
            seen.append(text).append('\n');
        }
    }

    void await(String url) throws InterruptedException {
        // 500 polls 20 ms apart allow about ten seconds before failing.
        for (int i = 0; i < 500; i++) {
            synchronized (seen) {
                if (seen.indexOf("handle the following URL: " + url) >= 0) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no request to open " + url + "; seen: " + seen);
    }
}
