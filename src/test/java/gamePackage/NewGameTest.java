/*
 * Continue without a save plays the intro, state 12, into chapter select. Later, new game asks
 * first in state 104: right soft declines, and left soft accepts, leaving no record stores. With
 * them gone, new game starts the intro at once.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest extends GameDriver {
    @Test
    public void introWithoutASaveConfirmWithOne() throws Exception {
        toMainMenu();
        choose(1);
        waitFor(12);
        waitFor(75);
        press(RIGHT_SOFT);
        waitFor(5);

        choose(6);
        waitFor(-7);
        press(RIGHT_SOFT);
        waitFor(5);
        choose(0);
        waitFor(104);
        press(RIGHT_SOFT);
        waitFor(5);
        choose(0);
        waitFor(104);
        press(LEFT_SOFT);
        waitFor(12);
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        waitFor(75);
        press(RIGHT_SOFT);
        waitFor(5);
        choose(0);
        waitFor(12);
    }
}
