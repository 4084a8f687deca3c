/*
 * Checks that taps during a chapter act as keys: the lower corners open and close the status page,
 * and the centre casts thunder.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchTest extends GameDriver {
    /**
     * Pauses 100 ms after both press and release, giving the game time to handle each event.
     */
    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(100);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    @Test
    public void cornersActAsSoftKeysAndTheThunderAreaCasts() throws Exception {
        startChapter();
        tap(20, 300);
        waitFor(14);
        assertEquals(0, field(canvas(), "menuView"));
        tap(220, 300);
        waitFor(7);
        // The thunder tap should take exactly 75 from this stat.
        int mana = GameCanvas.playerStats[3];
        tap(100, 300);
        waitUntil("the thunder", () -> GameCanvas.mapHidden);
        assertEquals(mana - 75, GameCanvas.playerStats[3]);
    }
}
