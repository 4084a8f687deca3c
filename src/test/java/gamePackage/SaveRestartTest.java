package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The save outlives a restart: two runs of the game, each in a class loader of its own as
 * MicroEmulator gives a MIDlet, sharing MicroEmulator's record store on disk.
 */
public class SaveRestartTest {
    static Class<?> game;

    static void start() throws Exception {
        // A file store under user.home outlives the first run; appclasspath gives the game its own
        // class loader.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--appclasspath", "target/classes",
                "gamePackage.cMIDlet"});
        // Static fields are read through the MIDlet's loader; GameCanvas here is a separate copy.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("gamePackage.GameCanvas");
        assertNotSame(GameCanvas.class, game);
        waitFor(201);
        // Passes its own waitFor, which reads this run's GameCanvas state.
        GameDriver.toMainMenuThrough(SaveRestartTest::waitFor);
    }

    static void waitFor(int state) throws Exception {
        // Up to 1500 polls of 20 ms, about 30 s.
        for (int i = 0; i < 1500; i++, Thread.sleep(20)) {
            if (game.getField("state").getInt(null) == state) {
                return;
            }
        }
        fail("no state " + state + ", at " + game.getField("state").getInt(null));
    }

    @Test
    public void theSavedGameContinuesAfterARestart() throws Exception {
        // A fresh home, so the file store starts empty; set before start so the store is placed
        // there.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        start();
        // Continue with no save: the intro and the chapter select, then back and out
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        waitFor(75);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        waitFor(5);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        // Through the exit page and the portal page; right soft ends the game loop, state 0.
        waitFor(-7);
        GameDriver.press(GameDriver.SELECT);
        waitFor(-6);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        waitFor(0);

        start();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        // Continue now loads a level (state 2), so the first run left a save at level 0.
        waitFor(2);
        assertEquals(0, game.getField("currentLevel").getInt(null));
    }
}
