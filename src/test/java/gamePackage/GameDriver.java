package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator in-process (one game a test class: the build
 * forks a JVM for each) and plays it through the emulator's display as a player would.
 */
public abstract class GameDriver {
    /**
     * Key codes as the emulated device sends them; digit keys go by their character codes, 48 for
     * 0 and 53 for 5.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void startGame() throws Exception {
        // The system class loader lets the tests read the game's own static fields; the in-memory
        // store means each test class starts with no save.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "gamePackage.cMIDlet"});
        // State 201 is the first the driver waits on, before any key.
        waitFor(201);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // a key held over a few frames, then let go
    static void press(int key) throws InterruptedException {
        // The 100 ms pause after the release keeps the next press from merging with this one.
        hold(key, 100);
    }

    static void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    static void waitFor(int state) throws Exception {
        waitUntil("state " + state + ", at " + GameCanvas.state, () -> GameCanvas.state == state);
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        // Polls every 20 ms for up to 30 s; a condition that throws fails the test at once.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.holds()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    // music off, through the card intro and loading, to the main menu
    static void toMainMenu() throws Exception {
        // State 5 is the main menu.
        toMainMenuThrough(GameDriver::waitFor);
    }

    /**
     * The wait is passed in so a game in its own class loader can be watched through its own state
     * field.
     */
    static void toMainMenuThrough(Wait wait) throws Exception {
        press(RIGHT_SOFT);
        wait.forState(5);
    }

    interface Wait {
        void forState(int state) throws Exception;
    }

    // moves the main menu's highlight down to an entry and picks it
    static void choose(int entry) throws Exception {
        pick("menuCursor", entry);
    }

    static void pick(String cursor, int entry) throws Exception {
        // Down only: the menus wrap, so any entry is reached from any start.
        while ((Integer) field(canvas(), cursor) != entry) {
            press(DOWN);
        }
        press(SELECT);
    }

    // a saved game in the game's own record: level, the hero's stats, the chapters open
    static void saveGame(int level, int[] stats, int tier) throws Exception {
        // Level, every stat in order, then the tier, each a 4-byte int: n stats make 4n + 8 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
        out.writeInt(tier);
        // Each call adds a record; savedLevel expects exactly one, so save at most once a test
        // class.
        RecordStore store = RecordStore.openRecordStore("near_XZXRB", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    // the level of the one saved game on record
    static int savedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("near_XZXRB", false);
        assertEquals(1, store.getNumRecords());
        // A new store's first record id is 1, and the level is its first int.
        int level = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return level;
    }

    // a hero far above the levels' own
    static int[] strongHero() {
        // A clone, so the game's own stats stay untouched; entries not set here keep their current
        // values.
        int[] stats = GameCanvas.playerStats.clone();
        stats[0] = 30;
        stats[1] = stats[2] = 5000;
        stats[3] = stats[4] = 100;
        stats[5] = 5000;
        stats[6] = 1000;
        stats[8] = 1000000;
        return stats;
    }

    // from the main menu, Continue
    static void continueGame() throws Exception {
        choose(1);
        waitFor(2);
        waitFor(7);
        readTexts();
    }

    // shoots while walking right until the level ends (its closing transition), then waits for the state it leads to
    static void fightRightUntil(int state) throws Exception {
        // Stops on levelEnding rather than the state, since the closing transition comes first; 60
        // s limit.
        for (long end = System.currentTimeMillis() + 60000; !GameCanvas.levelEnding; ) {
            if (System.currentTimeMillis() > end) {
                fail("no state " + state + ", at " + GameCanvas.state + ", the hero at " + heroX() + " after " + hero().params[0] + " kills");
            }
            readTexts();
            // Jumps from a standstill between 600 and 700, where the first level's pit lies.
            if (heroX() >= 600 && heroX() < 700) {
                waitUntil("the hero to stand", () -> heroState() == 0);
                jump();
            }
            hold(RIGHT, 400);
            // No attack once the level ends, so the key does not carry into the next state.
            if (!GameCanvas.levelEnding) {
                press(53);
            }
        }
        waitFor(state);
    }

    static GameCanvas canvas() {
        return (GameCanvas) display().getCurrent();
    }

    static Object field(Object owner, String name) throws Exception {
        // A null owner reads a static field of GameCanvas; otherwise the field must be declared on
        // the owner's own class, not a superclass.
        Field field = (owner == null ? GameCanvas.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Object field(String name) throws Exception {
        return field(null, name);
    }

    static Actor hero() {
        return LevelScene.sprites[0];
    }

    static int heroX() {
        // Positions keep 8 fraction bits: 15360 >> 8 = 60.
        return hero().posX >> 8;
    }

    static int heroY() {
        return hero().posY >> 8;
    }

    static int heroState() throws Exception {
        return (Integer) field(hero(), "state");
    }

    // a new game's first chapter: the intro, the chapter select, its first level with its opening text read
    static void startChapter() throws Exception {
        toMainMenu();
        choose(0);
        waitFor(75);
        press(SELECT);
        waitFor(7);
        readTexts();
    }

    static void readTexts() throws Exception {
        // At most 200 presses, so text that never closes cannot hang the test.
        for (int i = 0; i < 200 && GameCanvas.eventPending; i++) {
            press(SELECT);
        }
    }

    // holds left or right until the hero passes x, reading any text a trigger opens on the way
    static void walkTo(int x) throws Exception {
        int key = x > heroX() ? RIGHT : LEFT;
        // The direction is fixed once; passing x ends the walk, overshoot included.
        walkUntil(key, "" + x, () -> key == RIGHT ? heroX() >= x : heroX() <= x);
    }

    // holds the key until the condition holds, pressing it again whenever the game lets go of it
    static void walkUntil(int key, String goal, Condition reached) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !reached.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("the hero stopped at " + heroX() + " on the way to " + goal);
            }
            // Released before reading, so SELECT does not go in while the direction is held; it is
            // pressed again below.
            if (GameCanvas.eventPending) {
                display().keyReleased(key);
                readTexts();
            }
            if ((GameCanvas.lastKeys & 0x3050) == 0) {
                display().keyPressed(key);
            }
        }
        // Released, with a pause, so the next move starts from rest.
        display().keyReleased(key);
        Thread.sleep(100);
    }

    // jumps from where the hero stands and waits for him to stand again
    static void jump() throws Exception {
        int y = heroY();
        press(UP);
        // Waiting for the rise first keeps the landing wait from passing while he still stands.
        waitUntil("the hero to leave the ground", () -> heroY() < y);
        waitUntil("the hero to land", () -> heroState() == 0);
    }

    static void assertState(int state) {
        assertEquals(state, GameCanvas.state);
    }
}
