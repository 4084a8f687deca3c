/*
 * Runs the game on one full-screen 240x320 canvas. A thread repaints about every 40 ms, and
 * paint() switches on the static state code to draw and advance the splash, menus, level loading,
 * play, pause menu and game-over screens. Key events become bit masks through mapKeyCode, and
 * paint turns them into one-frame presses in pressedKeys, which screens test with isKeyPressed.
 * Levels load over several frames from a script, a two-layer tile map and sprite sheets, and the
 * map is drawn through a wrapping tile buffer that redraws only newly exposed tiles. Progress goes
 * to one record store record, and music uses a single MMAPI Player.
 */
package gamePackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.DialogController;
import unnamed.WipeEffect;

public final class GameCanvas extends Canvas
        implements Runnable {
    /**
     * Set to true at the start of each level-load frame; the level-99 branch of drawMap draws
     * tiles only while it is true.
     */
    public static boolean levelLoading;
    public static int mapOffset;
    /**
     * Reset to 0 when a level loads; startScene type 2 sets it to the slot field of the sprite it
     * places beside sprite 0.
     */
    public static int cameraSlot;
    /**
     * Per-screen frame counter: several screens treat 0 as "clear and start", the settings page
     * draws its text only when it is 1, and triggerGameOver sets it to -1.
     */
    private static int stateTimer;
    public static Random random = new Random();
    /**
     * Created at loading step 2. Play calls followHero on it each frame, and level loading calls
     * updateSprites on it.
     */
    private static LevelScene world;
    private static Font font;
    /**
     * Filled in by run() before the first repaint, from the font made in the constructor.
     */
    private static short fontHeight;
    /**
     * The Graphics of the paint call in progress. paint stores it when the field is null and sets
     * it back to null after each frame, so the static helpers draw through it during paint.
     */
    public static Graphics graphics;
    /**
     * Graphics of mapBuffer, created together with it at loading step 14.
     */
    private static Graphics bufferGraphics;
    /**
     * Bits of the key currently held. keyPressed and keyRepeated replace the value rather than OR
     * into it, so when two keys are held only the last one is reported.
     */
    private static int keyMask;
    /**
     * Bits set in keyMask now that were not set at the previous frame, that is, keys newly pressed
     * this frame.
     */
    public static int pressedKeys;
    /**
     * keyMask as it was at the start of the current frame; the next frame compares against it.
     */
    public static int lastKeys;
    /**
     * Keys released before any frame had seen them held; paint clears it after frames in which a
     * soft key was held.
     */
    private static int releasedKeys;
    /**
     * Screen code that paint switches on. The negative codes are the exit prompt and the two link
     * pages, 7 is play, 14 the in-game menu, and 200 to 202 the start-up intro.
     */
    public static int state = 0;
    /**
     * The single map: two bytes per cell (flags, then the tile low byte), with the first layer
     * followed by the second layer in one array.
     */
    private static byte[][] tileData = new byte[1][];
    public static int[] mapWidths;
    public static int[] mapHeights;
    /**
     * Byte offset of the second layer inside tileData, equal to one layer's size.
     */
    private static int[] tileDataOffset;
    /**
     * Number of tiles across each tile sheet: index 0 is for tileImages[0] and index 1 for
     * tileImages[1]. Both are recomputed after the sheets load.
     */
    private static int[] tilesPerRow = new int[2];
    private static Image[] tileImages = new Image[3];
    /**
     * Off-screen tile cache slightly larger than the screen. Tile (column, row) lives at
     * (column*tileWidth mod bufferWidth, row*tileHeight mod bufferHeight), so scrolling reuses
     * cells.
     */
    private static Image mapBuffer;
    /**
     * Slot 0 holds the splash picture, 1 the menu highlight strip and 2 the menu background, as
     * loaded in state 3.
     */
    private static Image[] uiImages = new Image[4];
    private static int bufferWidth;
    private static int bufferHeight;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Tile column and row range last written into mapBuffer. drawMap compares it with the camera
     * so that it draws only new columns or rows.
     */
    private int cachedStartX;
    private int cachedEndX;
    private int cachedStartY;
    private int cachedEndY;
    public static int scrollOffset = 0;
    /**
     * Makes the next drawMap call redraw every visible tile into mapBuffer; it is set on each
     * level load.
     */
    public static boolean needsRedraw = true;
    /**
     * Paging request for drawWrappedText: -1 for none, 1 for the next page, 2 for the previous
     * page.
     */
    private static byte menuDirection;
    public static Image hpSmallImage;
    public static Image npc1Image;
    public static Image npc2Image;
    public static Image npc3Image;
    public static Image bossImage;
    public static Image auxImage;
    public static Image ceoImage;
    public static Image peopleImage;
    public static Image bishaImage;
    public static Image drugImage;
    /**
     * Index 0 is the level, 1 and 2 current and max life, 3 and 4 current and max magic, 5 attack,
     * 6 defence, 7 experience and 8 the experience needed, as labelled on the status page. All 27
     * entries are copied, saved and loaded together.
     */
    public static int[] playerStats = {1, 100, 100, 100, 100, 30, 16, 0, 60, 1, 500, 500, 80, 80, 25, 7, 0, 60, 1, 500, 500, 60, 60, 30, 8, 0, 60};
    /**
     * Copied into playerStats by resetGame; a fresh game starts with life at 50 of 100.
     */
    private static int[] defaultStats = {1, 50, 100, 80, 100, 30, 16, 0, 60, 1, 500, 500, 80, 80, 25, 7, 0, 60, 1, 500, 500, 60, 60, 30, 8, 0, 60};
    public static int levelCount = 3;
    /**
     * Level start point: index 1 is x and index 2 is y. Both are written before state 2 loads a
     * level.
     */
    public static int[] playerPosition = new int[3];
    private static boolean firstFrame = true;
    private byte splashTimer = 0;
    public static boolean paused;
    private static String musicLabel = "";
    private static int loadStep;
    public static int currentLevel = 0;
    private static byte textLine;
    private static boolean textScrollable;
    private static boolean musicEnabled = false;
    private static byte menuPage;
    public static boolean eventPending = false;
    private static boolean resetNeeded;
    /**
     * The state right after construction (200). hideNotify shows the resume screen only once the
     * game has moved past it.
     */
    private final int initialState;
    private static Image panelFrame;
    public static Image shotImage;
    private Image offscreenImage = Image.createImage(240, 320);
    /**
     * Step counter shared by loadLevel and loadTutorialLevel. drawTransition sets it to 1 when a
     * fade to black ends and to 8 when the fade back ends.
     */
    private int loadPhase;
    /**
     * Side in pixels of the squares in the block transition, moving between -1 and 17.
     */
    private int transitionFrame;
    /**
     * Checked together with taskNotice and stageCode when an end-of-level transition finishes, to
     * pick the next screen.
     */
    public static boolean nextLevelReady;
    public static boolean taskNotice;
    /**
     * Index of the dialogue being shown, both in GameText.storyLines and in eventFlags.
     */
    private static int eventIndex;
    /**
     * Per-event layout flag: a value of 1 draws that event's dialogue 135 px higher.
     */
    private int[] eventFlags = new int[70];
    public static int pointerX = 0;
    public static int pointerY = 0;
    /**
     * Set by hideNotify. While it is true, paint shows only the resume prompt.
     */
    private boolean showPauseScreen = false;
    /**
     * Ends the run loop, and the application, when set.
     */
    private boolean exitRequested = false;
    /**
     * Bytes of the current level script, handed to LevelScene.load.
     */
    private static byte[] scriptData = new byte[0];
    /**
     * Highest chapter index that may be started (0 to 2). It is saved with the game and raised by
     * one, up to 2, when nextLevelReady ends a level.
     */
    private static int unlockedTier = 0;
    private static int[] gameFlags = {0, 0, 0, 0, 1};
    /**
     * Set by triggerGameOver; makes drawGameOver show the game-over text instead of the map.
     */
    private static boolean gameOverFlag;
    /**
     * When true, play draws black instead of the tile map.
     */
    public static boolean mapHidden;
    private Image cachedImage = null;
    /**
     * Cleared at the start of drawFloatingTexts. If it is found set while a dialogue is pending,
     * the dialogue is dropped.
     */
    private static boolean messageShowing = false;
    static Image[] hitEffectImages = new Image[3];
    static Image hpBigImage;
    private static Image levelBarImage;
    private static Image[] guiImages = new Image[4];
    private static Image[] buttonImages = new Image[4];
    /**
     * When set during play, the end-of-level block transition runs and then picks the next state.
     */
    public static boolean levelEnding;
    /**
     * Source x and y of the tile being drawn within its sheet; flipTile mirrors them for flipped
     * tiles.
     */
    private static int tileDrawX;
    private static int tileDrawY;
    /**
     * Tile set used by each level from 0 to 20: levels 0-6 use set 1, 7-13 use set 2 and 14-20 use
     * set 3, loaded as /level{set}_tile.png and /level{set}_0_tile.png.
     */
    private int[] levelImageIndex = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2};
    private int comboCount = 0;
    /**
     * Start x and y used when a saved game is continued, indexed by the saved level; for example,
     * level 16 starts at (3790, 335).
     */
    private int[] levelPositionX = {50, 50, 60, 60, 40, 40, 70, 60, 60, 60, 60, 60, 60, 60, 60, 60, 3790, 60, 60, 60, 60};
    private int[] levelPositionY = {367, 367, 143, 367, 367, 111, 447, 367, 191, 367, 191, 367, 367, 143, 367, 175, 335, 287, 607, 367, 367};
    /**
     * Main menu row, 0 to 6, wrapping at both ends.
     */
    private int menuCursor;
    /**
     * The state to go back to from the settings pages or the return-to-menu prompt; 0 means the
     * main menu.
     */
    private static int returnState;
    private static int pageIndex;
    private static int pageCount = 2;
    /**
     * Name of the record store that holds the single save record.
     */
    private String saveStoreName = "near_XZXRB";
    private static Image backgroundImage;
    private static Image arrowImage;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private String[] introText = null;
    private String[] taskResultText = null;
    private String[] failText = null;
    private int scrollBase = 0;
    private int creditsOffset = 0;
    private int creditsPhase = 0;
    private int creditsSpeed = 1;
    private int creditsStep;
    private int creditsStartY = 30;
    /**
     * Pause menu row, 0 to 5, wrapping at both ends.
     */
    private int pauseCursor;
    public static int startLevel = 0;
    /**
     * Added to the level-up formulas in addExperience: slot 0 to life, 1 to magic, 2 to attack and
     * 3 to defence. Slot 4 is raised on every third level.
     */
    private static int[] levelBonuses = new int[22];
    /**
     * When false, play covers the map each frame with a solid fill in colour overlayX.
     */
    private static boolean overlayHidden = true;
    private static int overlayX;
    /**
     * Five floating-text slots of four ints each.
     */
    private static int[] floatTextData = new int[20];
    private static int floatTextOffset;
    private static boolean hasFloatText;
    private static int encounterCounter;
    /**
     * Experience needed for the next level, indexed by the level being left: at level 1, a
     * level-up sets the target to 132.
     */
    private static int[] expTable = {0, 132, 440, 830, 1530, 2450, 3570, 5680, 7350, 9250, 11900, 14900, 17500,
            20400, 23450, 26750, 33700, 38600, 43780, 50300, 58350, 64640, 72500, 80750, 89430, 101300, 112350,
            122500, 133070, 144100, 162000, 174100, 186650, 204900, 220320, 236250, 256600, 275730, 295500, 315900,
            339120, 365310, 392370, 418000, 446700, 483570, 534060, 581202, 648000, 714450, 810000};
    public static int pendingCount;
    /**
     * When an end-of-level transition ends with no other flag set, the next level is stageCode %
     * 100; for example, 305 loads level 5.
     */
    public static int stageCode;
    public static boolean levelStarted;
    public static int stageValue;
    public static boolean stageCleared;
    public static int gateTarget;
    public static int doorCode;
    public static boolean doorEntered;
    public static boolean hasStoryEnd;
    private static Player musicPlayer;
    /**
     * Content types indexed by the type argument; every call in this class passes 1.
     */
    private static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    /**
     * Name of the loaded track. playMusic does nothing when asked for the same name, and stopMusic
     * clears it.
     */
    private static String currentMusic = "";
    /**
     * Paragraph index (0 to 2) and scroll counter of the story screen, state 103.
     */
    private int storyPhase;
    private int storyScroll;
    /**
     * Three paragraphs, shown one per storyPhase on the story screen.
     */
    private String[] storyTexts = new String[]{"\u6251\u514b\u738b\u56fd\u7684\u5927\u9b54\u6cd5\u5e08\u5c0f\u4e11\u4e00\u76f4\u5bf9\u81ea\u5df1\u5730\u4f4d\u5341\u5206\u4e0d\u723d,\u81ea\u5df1\u62e5\u6709\u5f3a\u5927\u7684\u9b54\u6cd5,\u51ed\u4ec0\u4e48\u4e0d\u80fd\u505a\u56fd\u738b\uff1f\u96be\u9053\u53ea\u914d\u7ed9\u56fd\u738bK\u738b\u540eQ\u8868\u6f14\u8282\u76ee\u4e48\uff1f",
            "\u5728\u8fd9\u6837\u65e5\u6e10\u5f3a\u5927\u610f\u5ff5\u4e0b\u3002\u90aa\u6076\u7684\u9b54\u6cd5\u7b3c\u7f69\u4e86\u6251\u514b\u738b\u56fd\u7684\u5929\u7a7a...\u738b\u56fd\u541b\u4e3b\u548c\u81e3\u6c11\u7684\u5b89\u9038\u751f\u6d3b\u6d88\u5931\u4e86\u3002\u6251\u514b\u81e3\u6c11\u88ab\u9b54\u6cd5\u5e08\u7684\u9ed1\u6697\u9b54\u6cd5\u6240\u63a7\u5236\uff0c\u4e27\u5931\u4e86\u610f\u8bc6\u62e5\u62a4\u5c0f\u4e11\u505a\u4e86\u56fd\u738b.",
            "\u800c\u4ed6\u4eec\u66fe\u7ecf\u5584\u826f\u7684\u56fd\u738b\u548c\u738b\u540e\u88ab\u5927\u9b54\u6cd5\u5e08\u5c0f\u4e11\u5173\u5230\u4e86\u9634\u6697\u7684\u5730\u7262\u2026\u2026\u4e8e\u662f\u6211\u4eec\u7684J\u738b\u5b50\uff0c\u6211\u4eec\u53ef\u7231\u7684\u4e3b\u4eba\u516c\u5f00\u59cb\u4e86\u4ed6\u62ef\u6551\u7236\u6bcd\uff0c\u6062\u590d\u5730\u4f4d\u7684\u8363\u8a89\u4e4b\u6218\u3002\u76ee\u6807\uff1a\u89e3\u8131\u4e27\u5931\u610f\u8bc6\u7684\u6251\u514b\u81e3\u6c11\u4eec\uff0c\u6253\u8d25\u5185\u5fc3\u548c\u5916\u8868\u4e00\u6837\u4e11\u964b\u5374\u5b9e\u529b\u5f3a\u5927\u7684\u654c\u4eba\u5927\u9b54\u6cd5\u5e08\uff01"};
    private static int sceneType = 0;
    public static boolean maxHpBonus1;
    // the hero's last standing point, where a fall puts him back
    public static int lastGroundX;
    public static int lastGroundY;
    /**
     * Flags for the alternative intro in state 996: sound chosen, cards playing, logo shown and
     * sound prompt shown.
     */
    private boolean introSoundFlag;
    private boolean introPlaying = true;
    private boolean introFadeIn = true;
    private boolean introStart = true;
    /**
     * In state 14, 0 shows the pause menu and 1 the status page.
     */
    private int menuView;
    /**
     * True until a game is started or continued. While it is true, state 2 loads the tutorial map
     * until hint 8, the soft keys do not open the pause menu, and the HUD leaves out its soft-key
     * bar.
     */
    static boolean newGame = true;
    /**
     * Index of the current tutorial hint in GameText.hintMessages. At 8, state 2 ends the tutorial
     * and loads the chapter instead.
     */
    public static int dialogIndex = 0;
    /**
     * Set to 30 after a successful save. The pause menu shows a notice while it counts from 30 to
     * 60, then drops it to 0.
     */
    public static int saveNoticeTimer = 0;
    /**
     * Chapter 0 to 2; a chapter's first level is chapterIndex * 7.
     */
    private static int chapterIndex = 0;
    private Image[] chooseImages = new Image[4];
    private Image[] chapterImages = new Image[3];
    private Image[] lockImages = new Image[3];
    private Image[] inGameImages = new Image[4];
    /**
     * State to return to from chapter select: 14 when it was opened from the pause menu, otherwise
     * 0, which leads back to the main menu.
     */
    private int chapterReturnState = 0;
    /**
     * Four pictures that state 107 slides in from the right, one after another.
     */
    private Image[] scrollImages = new Image[4];
    private int scrollSpeed = 4;
    private int[] scrollTargets = new int[4];
    private int[] scrollPositions = new int[4];
    /**
     * Centre x of the three card columns, set by loadIntroImages.
     */
    private static int[] cardX = new int[]{80, 80, 80};
    /**
     * Vertical pixel offsets used by the intro card table.
     */
    private int[] cardValues = new int[]{16, 14, 5, 1, -3, -2, 2};
    /**
     * Value codes for card slot type 5. The first three pick cardImageA, logoImages[5] or
     * cardImageB, and the fourth draws nothing, so the card flickers as the table cycles through
     * them.
     */
    private int[] cardTypes = new int[]{18, 15, -2, 0};
    private static int cardBaseY = 72;
    private static int cardWidth = 40;
    private int[][] cardSequence;
    /**
     * Row of cardSequence being drawn; states 202 and 996 advance it by one per frame.
     */
    private static int cardIndex = 0;
    private static Image cardImageA = null;
    private static Image cardImageB = null;
    private int cardTimer = 0;
    private static Image gameLogoImage;
    private static Image soundAskImage;
    private static Image cardBackground = null;
    private static Image[] logoImages = new Image[6];

    /**
     * Builds the intro card table, switches to full screen with a small font, and enters state
     * 200. It then loads the intro images, prefetches the logo sound without starting it, makes
     * this canvas current and starts the frame thread.
     */
    public GameCanvas() {
        this.offscreenImage.getGraphics();
        // per frame: three (card, offset) pairs followed by the frame delay
        this.cardSequence = new int[][]{
                {2, this.cardValues[6], 0, this.cardValues[6], 1, this.cardValues[6], 500},
                {2, this.cardValues[2], 0, this.cardValues[2], 1, this.cardValues[2], cardWidth},
                {2, this.cardValues[1], 0, this.cardValues[1], 1, this.cardValues[1], cardWidth},
                {2, this.cardValues[0], 0, this.cardValues[0], 1, this.cardValues[0], cardWidth, 2},
                {-1, this.cardTypes[0], -1, this.cardTypes[0], -1, this.cardTypes[0], cardWidth},
                {-1, this.cardTypes[0], 5, this.cardTypes[0], -1, this.cardTypes[0], cardWidth},
                {-1, this.cardTypes[0], 5, this.cardTypes[1], -1, this.cardTypes[0], cardWidth},
                {-1, this.cardTypes[0], 5, this.cardTypes[2], -1, this.cardTypes[0], cardWidth},
                {-1, this.cardTypes[0], 5, this.cardTypes[3], -1, this.cardTypes[0], cardWidth},
                {-1, this.cardTypes[0], 5, this.cardTypes[0], -1, this.cardTypes[0], cardWidth},
                {-1, this.cardTypes[0], 5, this.cardTypes[1], 5, this.cardTypes[0], cardWidth, 1},
                {-1, this.cardTypes[0], 5, this.cardTypes[2], 5, this.cardTypes[1], cardWidth},
                {5, this.cardTypes[0], 5, this.cardTypes[3], 5, this.cardTypes[2], cardWidth},
                {5, this.cardTypes[1], 5, this.cardTypes[0], 5, this.cardTypes[3], cardWidth},
                {5, this.cardTypes[2], 5, this.cardTypes[1], 5, this.cardTypes[0], cardWidth},
                {5, this.cardTypes[3], 5, this.cardTypes[2], 5, this.cardTypes[1], cardWidth},
                {5, this.cardTypes[0], 5, this.cardTypes[3], 5, this.cardTypes[2], cardWidth},
                {5, this.cardTypes[1], 5, this.cardTypes[0], 5, this.cardTypes[3], cardWidth},
                {5, this.cardTypes[2], 2, this.cardValues[0], 5, this.cardTypes[0], cardWidth},
                {5, this.cardTypes[3], 2, this.cardValues[1], 5, this.cardTypes[1], cardWidth},
                {5, this.cardTypes[0], 2, this.cardValues[2], 5, this.cardTypes[2], cardWidth},
                {5, this.cardTypes[1], 2, this.cardValues[3], 5, this.cardTypes[3], cardWidth},
                {5, this.cardTypes[2], 2, this.cardValues[4], 5, this.cardTypes[0], cardWidth},
                {5, this.cardTypes[3], 2, this.cardValues[5], 5, this.cardTypes[1], cardWidth},
                {3, this.cardValues[0], 2, this.cardValues[6], 5, this.cardTypes[2], cardWidth},
                {3, this.cardValues[1], 2, this.cardValues[6], 5, this.cardTypes[3], cardWidth},
                {3, this.cardValues[2], 2, this.cardValues[6], 5, this.cardTypes[0], cardWidth},
                {3, this.cardValues[3], 2, this.cardValues[6], 5, this.cardTypes[1], cardWidth},
                {3, this.cardValues[4], 2, this.cardValues[6], 5, this.cardTypes[2], cardWidth},
                {3, this.cardValues[5], 2, this.cardValues[6], 5, this.cardTypes[3], cardWidth},
                {4, this.cardValues[0], 2, this.cardValues[6], 3, this.cardValues[6], cardWidth},
                {4, this.cardValues[1], 2, this.cardValues[6], 3, this.cardValues[6], cardWidth},
                {4, this.cardValues[2], 2, this.cardValues[6], 3, this.cardValues[6], cardWidth},
                {4, this.cardValues[6], 2, this.cardValues[6], 3, this.cardValues[6], 1000}};
        this.setFullScreenMode(true);
        // Font.getFont(64, 0, 8) asks for the proportional face, plain style and small size.
        font = Font.getFont(64, 0, 8);
        state = 200;
        this.loadIntroImages();
        // Only prefetched here; state 201 starts it with resumeMusic if the player turns sound on.
        this.playMusicLoop("logo/sound1", 1, 1);
        // Recorded after state is set to 200, so hideNotify can tell the first screen apart.
        this.initialState = state;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        // The thread runs run(), which keeps repainting until exitRequested is set.
        new Thread(this).start();
    }

    /**
     * Drops the level-specific images and LevelScene's pool so a new level's images can load. HUD,
     * shot and button images stay loaded.
     */
    private static void releaseImages() {
        peopleImage = null;
        bishaImage = null;
        drugImage = null;
        tileImages[0] = null;
        tileImages[1] = null;
        tileImages[2] = null;
        bossImage = null;
        auxImage = null;
        npc1Image = null;
        npc2Image = null;
        npc3Image = null;
        LevelScene.resetPool();
        System.gc();
    }

    /**
     * Loads each HUD and level image that is still null, so repeated calls keep what is already
     * loaded. One try block covers all of them, so the first failure silently skips the rest.
     */
    private static void loadImages() {
        try {
            if (shotImage == null) {
                shotImage = Image.createImage("/hit0.png");
            }
            if (hpSmallImage == null) {
                hpSmallImage = Image.createImage("/hp_small.png");
            }
            if (peopleImage == null) {
                peopleImage = Image.createImage("/people.png");
            }
            if (bishaImage == null) {
                bishaImage = Image.createImage("/bisha.png");
            }
            if (drugImage == null) {
                drugImage = Image.createImage("/drug.png");
            }
            if (ceoImage == null) {
                ceoImage = Image.createImage("/ceo.png");
            }
            if (hpBigImage == null) {
                hpBigImage = Image.createImage("/hp_big.png");
            }
            if (levelBarImage == null) {
                levelBarImage = Image.createImage("/level.png");
            }
            if (panelFrame == null) {
                panelFrame = Image.createImage("/kuang.png");
            }
            for (int i = 0; i < 3; i++) {
                if (hitEffectImages[i] == null) {
                    hitEffectImages[i] = Image.createImage(new StringBuffer().append("/hit_texiao").append(i + 1).append(".png").toString());
                }
            }
            // Button images dropped by releaseUiImages(0) are loaded again here on the next level
            // load.
            for (int i = 0; i < 4; i++) {
                if (guiImages[i] == null) {
                    guiImages[i] = Image.createImage(new StringBuffer().append("/Gui_").append(i + 1).append(".png").toString());
                }
                if (buttonImages[i] == null) {
                    buttonImages[i] = Image.createImage(new StringBuffer().append("/butt").append(i).append(".png").toString());
                }
            }
            // Level 20 gets the boss image; other levels get the three NPC images.
            if (currentLevel == 20) {
                if (bossImage == null) {
                    bossImage = Image.createImage("/npc_boss.png");
                }
            } else {
                if (npc1Image == null) {
                    npc1Image = Image.createImage("/npc1.png");
                }
                if (npc2Image == null) {
                    npc2Image = Image.createImage("/npc2.png");
                }
                if (npc3Image == null) {
                    npc3Image = Image.createImage("/npc3.png");
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Loads path into uiImages[0], returning false instead of throwing when the resource cannot be
     * read.
     */
    private static boolean loadSplashImage(int index, String path) {
        try {
            uiImages[0] = Image.createImage(path);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Draws and advances one frame. It first works out the newly pressed keys, then runs the
     * branch for the current state, which both draws and reacts to input. After hideNotify, the
     * resume prompt takes over every frame instead.
     */
    public final void paint(Graphics graphics) {
        // Edge detection: with key 5 held (keyMask 32) and lastKeys 0, pressedKeys is 32 for this
        // frame only. On the next frame lastKeys is 32, so pressedKeys stays 0 while the key is
        // down.
        GameCanvas.pressedKeys = ~GameCanvas.lastKeys & GameCanvas.keyMask;
        GameCanvas.lastKeys = GameCanvas.keyMask;
        // The static helpers draw through this field; it is cleared after the switch, so each
        // frame takes the Graphics it is given.
        if (GameCanvas.graphics == null) {
            GameCanvas.graphics = graphics;
        }
        GameCanvas.clipScreen(0, 0, 240, 320);
        if (this.showPauseScreen) {
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 240, 320);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawString("按5键继续", 120, 160, 0x21);
            // Mask 32 is digit 5 and 16416 is fire or digit 5; either resumes play and music.
            if (GameCanvas.isKeyPressed(32) || GameCanvas.isKeyPressed(16416)) {
                if (musicEnabled) {
                    GameCanvas.resumeMusic();
                }
                this.showPauseScreen = false;
                // stateTimer is reset so that screens which draw once on their first frame draw
                // again.
                stateTimer = 0;
            }
            return;
        }
        GameCanvas.graphics.setFont(font);
        try {
            System.out.println(new StringBuffer().append("state---------->").append(state).toString());
            switch (state) {
                case -7: {
                    this.drawExitConfirm(GameCanvas.graphics);
                    break;
                }
                case -6: {
                    this.drawLastPage(GameCanvas.graphics);
                    break;
                }
                case -5: {
                    this.drawMoreGames(GameCanvas.graphics);
                    break;
                }
                case 1: {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.fillScreen(0);
                    break;
                }
                case 2: {
                    if (newGame) {
                        // The tutorial ends when dialogIndex reaches 8. Life and magic are
                        // refilled and the level snaps to its chapter's first level; for example,
                        // level 9 gives chapter 1 and level 7.
                        if (dialogIndex != 8) {
                            this.loadTutorialLevel();
                            break;
                        }
                        newGame = false;
                        dialogIndex = 0;
                        playerStats[1] = playerStats[2];
                        playerStats[3] = playerStats[4];
                        currentLevel = (chapterIndex = currentLevel / 7) * 7;
                        // Start point of the chapter's first level.
                        switch (chapterIndex) {
                            case 0: {
                                playerPosition[1] = 30;
                                playerPosition[2] = 367;
                                break;
                            }
                            case 1: {
                                playerPosition[1] = 60;
                                playerPosition[2] = 367;
                                break;
                            }
                            case 2: {
                                playerPosition[1] = 60;
                                playerPosition[2] = 367;
                                break;
                            }
                        }
                        this.loadLevel();
                        break;
                    }
                    // Once the tutorial is over, state 2 loads the level named by currentLevel,
                    // one phase per frame.
                    this.loadLevel();
                    break;
                }
                // Start-up loading. Each frame runs one step, then draws the loading text and
                // advances loadStep, so the text stays up while slow steps run; steps past 15 open
                // the main menu.
                case 3: {
                    if (uiImages[0] == null) {
                        uiImages[0] = GameCanvas.loadImageSafe("/splash.png");
                    }
                    if (uiImages[1] == null) {
                        uiImages[1] = GameCanvas.loadImageSafe("/menu.png");
                    }
                    if (uiImages[2] == null) {
                        uiImages[2] = GameCanvas.loadImageSafe("/menu0.png");
                    }
                    // The first frame of this state clears the screen once.
                    if (stateTimer <= 0) {
                        GameCanvas.fillScreen(0);
                        stateTimer = 1;
                    }
                    // one loading step per frame
                    boolean loadingDone = false;
                    switch (loadStep) {
                        case 0: {
                            break;
                        }
                        case 1: {
                            this.loadMenuImages(2);
                            break;
                        }
                        case 2: {
                            // Created here once at start-up; each level load then works on it
                            // through updateSprites.
                            world = new LevelScene();
                            break;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12: {
                            break;
                        }
                        case 13:
                        case 14: {
                            // Step 13 reads every sprite sheet from /a.bin; step 14 sizes and
                            // creates the map buffer.
                            if (loadStep == 13) {
                                this.loadMapObjects();
                                break;
                            }
                            // + binds tighter than &, so with 16-px tiles the width is (240 + 32)
                            // & ~15 = 272 and the height is (304 + 32) & ~15 = 336. That is room
                            // for the 16 columns and 21 rows that drawMap keeps cached.
                            bufferWidth = 240 + (tileWidth << 1) & ~(tileWidth - 1);
                            bufferHeight = 304 + (tileHeight << 1) & ~(tileHeight - 1);
                            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
                            bufferGraphics = mapBuffer.getGraphics();
                            break;
                        }
                        case 15: {
                            break;
                        }
                        // Loading done: the main menu opens, with its music if sound is on.
                        default: {
                            state = 5;
                            if (musicEnabled) {
                                this.playMusic("soundopen", true, 1);
                            }
                            stateTimer = 1;
                            loadingDone = true;
                        }
                    }
                    if (loadingDone) {
                        break;
                    }
                    GameCanvas.fillScreen(0);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    // Centred as if the text were six wide characters, using the width of one wide
                    // character as the unit.
                    GameCanvas.graphics.drawString("正在加载中...", 240 - font.charWidth('\u54c8') * 6 >> 1, 320 - fontHeight >> 1, 0);
                    ++loadStep;
                    break;
                }
                // Shows the current level number in red; this state handles no keys.
                case 4: {
                    GameCanvas.clipScreen(0, 0, 240, 320);
                    GameCanvas.fillScreen(0);
                    GameCanvas.graphics.setColor(0xFF0000);
                    GameCanvas.graphics.drawString(new StringBuffer().append("请选择关卡：").append(currentLevel).toString(), 0, 160, 0);
                    break;
                }
                // Main menu with seven rows. The cursor row is shown by clipping a window of the
                // highlight strip over the background.
                case 5: {
                    GameCanvas.fillScreen(0);
                    GameCanvas.graphics.drawImage(uiImages[0], 120 - uiImages[0].getWidth() / 2, 0, 20);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    int menuY = 160 - uiImages[1].getHeight() / 2 + 50;
                    GameCanvas.graphics.drawImage(uiImages[2], 120 - (uiImages[2].getWidth() >> 1), menuY, 0);
                    // The strip holds 25-px rows: cursor 2 shows strip rows 50 to 74 at menuY +
                    // 50.
                    GameCanvas.drawImageClipped(uiImages[1], 240 - uiImages[1].getWidth() >> 1, menuY + this.menuCursor * 25, uiImages[1].getWidth(), 25, 0, this.menuCursor * 25);
                    // 1028 is the up bit plus the digit-2 bit, so either key moves up; the cursor
                    // wraps from 0 to 6.
                    if (GameCanvas.isKeyPressed(1028)) {
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 6;
                        }
                    }
                    // 2304 is the down bit plus the digit-8 bit; the cursor wraps from 6 to 0.
                    if (GameCanvas.isKeyPressed(2304)) {
                        ++this.menuCursor;
                        if (this.menuCursor >= 7) {
                            this.menuCursor = 0;
                        }
                    }
                    // 49184 = 32768 | 16384 | 32, so the left soft key, fire or digit 5 selects.
                    if (!GameCanvas.isKeyPressed(49184)) break;
                    switch (this.menuCursor) {
                        // Row 0 starts a new game. With a save on record it goes to the confirm
                        // screen (state 104), which can delete it; otherwise it goes to the intro
                        // text (state 12).
                        case 0: {
                            newGame = false;
                            gateTarget = 0;
                            // Here loadGame only tells whether a save exists; resetGame right
                            // after puts the default stats back.
                            if (this.loadGame()) {
                                state = 104;
                                this.resetGame();
                                break;
                            }
                            startLevel = 0;
                            this.resetGame();
                            state = 12;
                            DialogController.reset();
                            break;
                        }
                        // Row 1 continues. Stats are reset, the save then overwrites them, and the
                        // hero starts at the saved level's entry in levelPositionX/Y. Without a
                        // save it falls back to a fresh start.
                        case 1: {
                            this.resetGame();
                            gateTarget = 0;
                            if (this.loadGame()) {
                                playerPosition[1] = this.levelPositionX[currentLevel];
                                playerPosition[2] = this.levelPositionY[currentLevel];
                                state = 2;
                                newGame = false;
                                DialogController.reset();
                                break;
                            }
                            this.resetGame();
                            state = 12;
                            newGame = false;
                            break;
                        }
                        // Row 2 opens the more-games page and pauses the music. Rows 3 to 5 open
                        // settings pages 2 to 4: music, help and about.
                        case 2: {
                            state = -5;
                            if (musicEnabled) {
                                GameCanvas.pauseMusic();
                            }
                            break;
                        }
                        case 3: {
                            GameCanvas.openSettings(3);
                            break;
                        }
                        case 4: {
                            GameCanvas.openSettings(4);
                            break;
                        }
                        case 5: {
                            GameCanvas.openSettings(5);
                            break;
                        }
                        // Row 6 opens the exit prompt with the music paused.
                        case 6: {
                            state = -7;
                            if (musicEnabled) {
                                GameCanvas.pauseMusic();
                            }
                            // before a game is chosen nothing is played: the save on record stays
                            if (!newGame) {
                                this.saveGame();
                            }
                        }
                    }
                    break;
                }
                // Play. While a dialogue is pending, the map and sprites are drawn without calling
                // followHero and without the HUD.
                case 7: {
                    if (eventPending) {
                        this.drawMap(LevelScene.cameraX, LevelScene.cameraY);
                        LevelScene.renderSprites();
                        if (messageShowing) {
                            eventPending = false;
                            break;
                        }
                        this.drawEventDialog();
                        break;
                    }
                    // The left soft key opens the pause menu and the right soft key the status
                    // page, both in state 14. Neither works during the tutorial.
                    if (GameCanvas.isKeyPressed(32768)) {
                        if (newGame) {
                            break;
                        }
                        state = 14;
                        this.loadMenuImages(1);
                        this.menuView = 0;
                    }
                    if (GameCanvas.isKeyPressed(65536)) {
                        if (newGame) {
                            break;
                        }
                        this.loadMenuImages(1);
                        state = 14;
                        this.menuView = 1;
                    }
                    // followHero runs before any drawing, so the map and sprites use the same
                    // cameraX and cameraY this frame.
                    world.followHero();
                    if (!mapHidden) {
                        this.drawMap(LevelScene.cameraX, LevelScene.cameraY);
                    } else {
                        GameCanvas.fillScreen(0);
                    }
                    if (!overlayHidden) {
                        GameCanvas.fillScreen(overlayX);
                    }
                    LevelScene.renderSprites();
                    GameCanvas.drawFloatingTexts();
                    GameCanvas.drawHud();
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    // Tutorial hints stay over play up to and including hint 8.
                    if (newGame && dialogIndex <= 8) {
                        GameCanvas.drawTutorialText();
                    }
                    // levelEnding starts mode 3 of drawTransition, which chooses the next state
                    // once the screen is black.
                    if (!levelEnding) break;
                    this.drawTransition(15, 3);
                    break;
                }
                case 9: {
                    this.drawGameOver();
                    break;
                }
                // Settings, help and about pages, chosen by menuPage 2, 3 or 4. The text is drawn
                // on the frame where stateTimer is 1, and each key action resets stateTimer to 0
                // to clear and redraw.
                case 11: {
                    // The right soft key goes back: to the main menu, or to returnState when the
                    // page was opened from the pause menu. Paging state is reset for the next
                    // visit.
                    if (GameCanvas.isKeyPressed(65536)) {
                        if (returnState == 0) {
                            state = 5;
                        } else {
                            state = returnState;
                            returnState = 0;
                        }
                        menuDirection = -1;
                        pageIndex = 0;
                        textLine = 0;
                        if (returnState != 0) {
                            state = 5;
                        }
                        break;
                    }
                    // On the help and about pages, the left soft key asks drawWrappedText for the
                    // next page.
                    if (menuPage == 3 || menuPage == 4) {
                        if (GameCanvas.isKeyPressed(32768)) {
                            menuDirection = 1;
                            stateTimer = 0;
                        }
                    } else if (menuPage == 2) {
                        if (GameCanvas.isKeyPressed(32768)) {
                            musicEnabled = !musicEnabled;
                            stateTimer = 0;
                            if (!musicEnabled) {
                                GameCanvas.stopMusic();
                            } else if (returnState == 0) {
                                this.playMusic("soundopen", true, 1);
                            } else {
                                this.playMusic("soundin", true, 1);
                            }
                        }
                    }
                    // Frame 0 clears the screen, frame 1 draws the page, and later frames draw
                    // nothing until a key action resets the timer.
                    if (stateTimer == 0) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    } else if (stateTimer == 1) {
                        if (menuPage == 4) {
                            pageCount = 3;
                            // '^' separates lines for drawWrappedText.
                            GameCanvas.drawWrappedText("=\u5173\u4e8e=^\u6e38\u620f\u540d\u79f0:^\u60ca\u609a\uff01\u50f5\u5c38\u6253\u7206\u5934\uff08\u6c49\u5316\u7248\uff09^\u53d1\u884c\u5546:^\u793a\u4f8b\u53d1\u884c\u5546^\u6e38\u620f\u5de5\u4f5c\u5ba4^\u5ba2\u670d\u7535\u8bdd\uff1a^01000000000^^\u90ae\u7bb1\uff1a^support@publisher.example^", 16770143);
                        } else if (menuPage == 3) {
                            pageCount = 2;
                            GameCanvas.drawWrappedText(GameText.helpText, 16770143);
                        } else if (menuPage == 2) {
                            pageCount = 1;
                            // Label for the current music setting.
                            musicLabel = musicEnabled ? "\u97f3\u4e50\uff1a\u5f00\u542f" : "\u97f3\u4e50\uff1a\u5173\u95ed";
                            GameCanvas.drawWrappedText(musicLabel, 16770143);
                        }
                        // The next-page label appears only on the first of several pages.
                        if ((menuPage == 3 || menuPage == 4) && pageIndex + 1 != pageCount && pageIndex == 0) {
                            GameCanvas.drawSoftKeys("下一页", null);
                        }
                        if (menuPage == 2) {
                            GameCanvas.drawSoftKeys("确定", null);
                        }
                        GameCanvas.drawSoftKeys(null, "返回");
                        // Page label such as "1/2", centred at the bottom.
                        String pageLabel = new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString();
                        GameCanvas.drawText(pageLabel, -1, 320 - fontHeight, 0, 16777215);
                    }
                    ++stateTimer;
                    break;
                }
                // Intro text: wrapped at 120 px each frame and handed to drawIntroText, which
                // leads on to chapter select.
                case 12: {
                    this.introText = GameCanvas.wrapText("在那个烽火连天的时代，每个人都可以选择自己的成长道路而最终成为一名勇敢的抗日英雄，并为“抗日战争胜利”这一伟大目标而前进.", 120);
                    this.drawIntroText(this.introText);
                    break;
                }
                // Task result text, scrolled by drawStoryScroll, which then returns to the main
                // menu.
                case 13: {
                    this.taskResultText = GameCanvas.wrapText("\u4efb\u52a1\u6210\u529f\n\u672a\u5b8c\u5f85\u7eed", 120);
                    this.drawStoryScroll(this.taskResultText);
                    break;
                }
                // In-game menu: the status page or the pause menu, chosen by menuView.
                case 14: {
                    // The right soft key resumes play with its music. keyMask is cleared so that
                    // no held key carries into play.
                    if (GameCanvas.isKeyPressed(65536)) {
                        state = 7;
                        saveNoticeTimer = 0;
                        keyMask = 0;
                        if (!musicEnabled) {
                            GameCanvas.stopMusic();
                        } else {
                            this.playMusic("soundin", true, 1);
                        }
                    }
                    GameCanvas.graphics.drawImage(this.inGameImages[0], 120, 160, 3);
                    GameCanvas.drawBottomBar(null, buttonImages[2]);
                    if (this.menuView == 1) {
                        // Rows start at y 35 and step fontHeight + 2. `fontHeight + 2 << 1` is
                        // (fontHeight + 2) * 2 because + binds first, so with a 14-px font the
                        // rows fall at 35, 51, 67 and so on.
                        GameCanvas.drawText("等级：" + playerStats[0], 120 - (font.stringWidth("\u72b6\u6001") << 1) - 2, 35, 0xFFFFFF, 0xFFFFFF);
                        GameCanvas.drawText("生命：" + playerStats[1] + "/" + playerStats[2], 120 - (font.stringWidth("\u72b6\u6001") << 1) - 2, 35 + (fontHeight + 2), 0xFFFFFF, 0xFFFFFF);
                        GameCanvas.drawText("攻击：" + playerStats[5], 120 - (font.stringWidth("\u72b6\u6001") << 1) - 2, 35 + (fontHeight + 2 << 1), 0xFFFFFF, 0xFFFFFF);
                        GameCanvas.drawText("防御：" + playerStats[6], 120 - (font.stringWidth("\u72b6\u6001") << 1) - 2, 35 + (fontHeight + 2) * 3, 0xFFFFFF, 0xFFFFFF);
                        GameCanvas.drawText("魔法：" + playerStats[3] + "/" + playerStats[4], 120 - (font.stringWidth("\u72b6\u6001") << 1) - 2, 35 + (fontHeight + 2 << 2), 0xFFFFFF, 0xFFFFFF);
                        GameCanvas.drawText("经验：" + playerStats[7] + "/" + playerStats[8], 120 - (font.stringWidth("\u72b6\u6001") << 1) - 2, 35 + (fontHeight + 2) * 5, 0xFFFFFF, 0xFFFFFF);
                        break;
                    }
                    // Pause menu: the plain menu image, with the highlighted version shown only
                    // inside the selected row's band.
                    GameCanvas.drawBottomBar(buttonImages[1], buttonImages[2]);
                    GameCanvas.graphics.drawImage(this.inGameImages[1], 120, 49, 17);
                    // Music icon from a sheet of 19x21 cells: x 0 when music is on and 19 when
                    // off. Row 21 is the plain look; row 0 is the highlighted one.
                    GameCanvas.drawImageClipped(this.inGameImages[3], 135, 142, 19, 21, musicEnabled ? 0 : 19, 21);
                    // Clips to the 30-px band of the selected row; row 0 gives a band starting at
                    // y 49, the top of the menu image.
                    GameCanvas.graphics.setClip(0, 80 + this.pauseCursor * 30 - 31, 240, 30);
                    GameCanvas.graphics.drawImage(this.inGameImages[2], 120, 49, 17);
                    if (this.pauseCursor == 3) {
                        GameCanvas.drawImageClipped(this.inGameImages[3], 135, 142, 19, 21, musicEnabled ? 0 : 19, 0);
                    }
                    // On the music row, left or right (8256, 4112) also toggles music.
                    if (this.pauseCursor == 3 && (GameCanvas.isKeyPressed(8256) || GameCanvas.isKeyPressed(4112))) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            GameCanvas.stopMusic();
                        } else {
                            this.playMusic("soundin", true, 1);
                        }
                    }
                    // Up and down move the cursor over rows 0 to 5, wrapping, and hide the save
                    // notice.
                    if (GameCanvas.isKeyPressed(1028)) {
                        saveNoticeTimer = 0;
                        --this.pauseCursor;
                        if (this.pauseCursor < 0) {
                            this.pauseCursor = 5;
                        }
                    } else if (GameCanvas.isKeyPressed(2304)) {
                        saveNoticeTimer = 0;
                        ++this.pauseCursor;
                        if (this.pauseCursor > 5) {
                            this.pauseCursor = 0;
                        }
                    }
                    if (GameCanvas.isKeyPressed(49184)) {
                        switch (this.pauseCursor) {
                            // Row 0 resumes play.
                            case 0: {
                                state = 7;
                                keyMask = 0;
                                if (!musicEnabled) {
                                    GameCanvas.stopMusic();
                                    break;
                                }
                                this.playMusic("soundin", true, 1);
                                break;
                            }
                            // Row 1 saves; on success the notice timer starts at 30.
                            case 1: {
                                if (this.saveGame()) {
                                    saveNoticeTimer = 30;
                                }
                                break;
                            }
                            // Row 2 opens chapter select and remembers this state to come back to.
                            case 2: {
                                this.chapterReturnState = state;
                                state = 75;
                                this.loadMenuImages(0);
                                break;
                            }
                            case 3: {
                                musicEnabled = !musicEnabled;
                                if (!musicEnabled) {
                                    GameCanvas.stopMusic();
                                    break;
                                }
                                this.playMusic("soundin", true, 1);
                                break;
                            }
                            // Row 4 opens the help page, which returns here afterwards.
                            case 4: {
                                returnState = state;
                                GameCanvas.openSettings(4);
                                DialogController.setActive(false);
                                break;
                            }
                            // Row 5 asks whether to return to the main menu (state 500).
                            case 5: {
                                returnState = state;
                                state = 500;
                                DialogController.setActive(false);
                                break;
                            }
                            case 7: {
                                state = -7;
                                GameCanvas.stopMusic();
                                System.gc();
                                break;
                            }
                            case 9: {
                                state = 0;
                                GameCanvas.releaseImages();
                                DialogController.setActive(false);
                                break;
                            }
                        }
                    }
                    // The notice shows while the timer runs from 30 to 60, about 31 frames.
                    if (saveNoticeTimer >= 30) {
                        String notice = "\u4fdd\u5b58\u6210\u529f";
                        GameCanvas.graphics.setClip(5, 50, 230, 30);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(5, 50, 230, 30);
                        GameCanvas.graphics.setColor(-1);
                        GameCanvas.graphics.drawRect(5, 50, 230, 30);
                        GameCanvas.graphics.setColor(-1);
                        GameCanvas.graphics.drawString(notice, 115, 30 + Font.getDefaultFont().getHeight(), 17);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        if (++saveNoticeTimer > 60) {
                            saveNoticeTimer = 0;
                        }
                    }
                    break;
                }
                case 75: {
                    this.drawChapterSelect();
                    break;
                }
                // Pause page: the right soft key leaves it for state 0 and restarts the menu track
                // if sound is on.
                case 101: {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    GameCanvas.graphics.drawString("暂停", 110, 150, 0);
                    GameCanvas.graphics.drawString("返回", 192, 292, 0);
                    if (!GameCanvas.isKeyPressed(65536)) break;
                    state = 0;
                    if (musicEnabled) {
                        this.playMusic("soundopen", true, 1);
                    }
                    stateTimer = 0;
                    break;
                }
                // Story screen. Each storyPhase moves storyScroll one step per frame, up in phases
                // 0 and 2 and down in phase 1. A phase moves on only after DialogController
                // reports the paragraph finished and a wipe completes.
                case 103: {
                    switch (this.storyPhase) {
                        case 0: {
                            GameCanvas.drawImageClipped(null, 0, 34 - this.storyScroll, 240, 320, 0, 0);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.fillRect(0, 0, 240, 34);
                            GameCanvas.graphics.fillRect(0, 178, 240, 210);
                            if (this.storyScroll == 0 && WipeEffect.play(GameCanvas.graphics, false, 0)) {
                                this.storyScroll = 1;
                            }
                            if (this.storyScroll >= ((Image) null).getHeight() - 5 - 144) {
                                if (DialogController.isFinished() && WipeEffect.play(GameCanvas.graphics, true, 2)) {
                                    ++this.storyPhase;
                                    DialogController.reset();
                                }
                                break;
                            }
                            if (this.storyScroll != 0) {
                                ++this.storyScroll;
                            }
                            break;
                        }
                        case 1: {
                            GameCanvas.drawImageClipped(null, 0, 34 - this.storyScroll, 240, 320, 0, 0);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.fillRect(0, 0, 240, 34);
                            GameCanvas.graphics.fillRect(0, 178, 240, 210);
                            if (this.storyScroll == 143 && WipeEffect.play(GameCanvas.graphics, false, 0)) {
                                this.storyScroll = 142;
                            }
                            if (this.storyScroll == 0) {
                                if (DialogController.isFinished() && WipeEffect.play(GameCanvas.graphics, true, 2)) {
                                    this.storyScroll = 0;
                                    ++this.storyPhase;
                                    DialogController.reset();
                                }
                                break;
                            }
                            if (this.storyScroll != 143) {
                                --this.storyScroll;
                            }
                            break;
                        }
                        case 2: {
                            GameCanvas.drawImageClipped(null, 0, 34 - this.storyScroll, 240, 320, 0, 0);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.fillRect(0, 0, 240, 34);
                            GameCanvas.graphics.fillRect(0, 178, 240, 210);
                            if (this.storyScroll == 0 && WipeEffect.play(GameCanvas.graphics, false, 0)) {
                                this.storyScroll = 1;
                            }
                            if (this.storyScroll >= ((Image) null).getHeight() - 5 - 190) {
                                if (DialogController.isFinished() && WipeEffect.play(GameCanvas.graphics, true, 2)) {
                                    this.storyScroll = 0;
                                    // After the last paragraph, play resumes in level 17 at a
                                    // fixed start point.
                                    state = 2;
                                    currentLevel = 17;
                                    playerPosition[0] = 0;
                                    playerPosition[1] = 144;
                                    playerPosition[2] = 527;
                                    DialogController.reset();
                                }
                                break;
                            }
                            if (this.storyScroll != 0) {
                                ++this.storyScroll;
                            }
                            break;
                        }
                    }
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    // The paragraph for the current phase is drawn in a 200x120 box starting at y
                    // 190.
                    DialogController.drawParagraph(GameCanvas.graphics, this.storyTexts[this.storyPhase], 20, 190, 200, 120, 0xFFFFFF, 1, 1);
                    break;
                }
                case 104: {
                    this.drawNewGameConfirm();
                    break;
                }
                // Slides the four pictures in from the right at scrollSpeed pixels a frame.
                // Picture i is drawn at x = 240 - position (position 100 gives x 140), and the
                // next one starts once the previous reaches its target. A wipe then returns to the
                // main menu.
                case 107: {
                    GameCanvas.fillScreen(0);
                    if (this.scrollPositions[0] < this.scrollTargets[0] + 240) {
                        GameCanvas.graphics.drawImage(this.scrollImages[0], 240 - this.scrollPositions[0], 0, 0);
                        this.scrollPositions[0] += this.scrollSpeed;
                    }
                    if (this.scrollPositions[0] >= this.scrollTargets[0] && this.scrollPositions[1] < this.scrollTargets[1] + 240) {
                        GameCanvas.graphics.drawImage(this.scrollImages[1], 240 - this.scrollPositions[1], 0, 0);
                        this.scrollPositions[1] += this.scrollSpeed;
                    }
                    if (this.scrollPositions[1] >= this.scrollTargets[1] && this.scrollPositions[2] < this.scrollTargets[2] + 240) {
                        GameCanvas.graphics.drawImage(this.scrollImages[2], 240 - this.scrollPositions[2], 0, 0);
                        this.scrollPositions[2] += this.scrollSpeed;
                    }
                    if (this.scrollPositions[2] >= this.scrollTargets[2] && this.scrollPositions[3] < this.scrollTargets[3] + 240) {
                        GameCanvas.graphics.drawImage(this.scrollImages[3], 240 - this.scrollPositions[3], 0, 0);
                        this.scrollPositions[3] += this.scrollSpeed;
                    }
                    if (this.scrollPositions[3] < this.scrollTargets[3] || !WipeEffect.play(GameCanvas.graphics, true, 2)) break;
                    state = 5;
                    this.releaseUiImages(2);
                    break;
                }
                // Shows the game logo for 20 frames, then moves to the sound prompt.
                case 200: {
                    GameCanvas.fillScreen(0);
                    if (this.splashTimer < 100) {
                        ++this.splashTimer;
                    }
                    if (this.splashTimer < 20) {
                        graphics.drawImage(gameLogoImage, 0, 0, 0);
                        break;
                    }
                    state = 201;
                    this.splashTimer = 0;
                    break;
                }
                // The right soft key turns sound off. The left soft key turns it on and starts the
                // logo sound prefetched by the constructor.
                case 201: {
                    GameCanvas.fillScreen(0);
                    graphics.drawImage(gameLogoImage, 0, 0, 0);
                    graphics.drawImage(soundAskImage, 0, 320 - soundAskImage.getHeight(), 0);
                    if (GameCanvas.isKeyPressed(65536)) {
                        musicEnabled = false;
                        state = 202;
                        break;
                    }
                    if (!GameCanvas.isKeyPressed(32768)) break;
                    musicEnabled = true;
                    GameCanvas.resumeMusic();
                    state = 202;
                    break;
                }
                // Plays the card table one row per frame (80-ms frames in this state) until the
                // last row, holds it for 16 more frames, then goes to loading and frees the intro
                // images.
                case 202: {
                    Graphics screen = graphics;
                    if (this.introPlaying) {
                        // The index is advanced before drawing and stops at the last row, length -
                        // 1 (33 for the 34-row table).
                        if (++cardIndex >= this.cardSequence.length - 1) {
                            this.introPlaying = false;
                            this.cardTimer = 0;
                        }
                        this.drawCardAnimation(screen);
                        break;
                    }
                    screen.setColor(0);
                    screen.fillRect(0, 0, screen.getClipWidth(), screen.getClipHeight());
                    this.drawCardAnimation(screen);
                    ++this.cardTimer;
                    if (this.cardTimer <= 15) break;
                    this.cardTimer = 0;
                    state = 3;
                    GameCanvas.releaseIntroImages();
                    break;
                }
                // Music prompt that tests raw masks: 0x8000 is the left soft key bit (yes) and
                // 0x10000 the right soft key bit (no).
                case 216: {
                    GameCanvas.fillScreen(0);
                    GameCanvas.drawText("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1, 320 - fontHeight - 12, 16770143, 0);
                    GameCanvas.drawSoftKeys("\u662f", "\u5426");
                    if ((pressedKeys & 0x8000) != 0) {
                        state = 3;
                        musicEnabled = true;
                        this.playMusic("soundopen", true, 1);
                        break;
                    }
                    if ((pressedKeys & 0x10000) == 0) break;
                    state = 3;
                    musicEnabled = false;
                    break;
                }
                // Return-to-menu prompt: the right soft key goes back to returnState, and the left
                // soft key returns to the menu and saves.
                case 500: {
                    GameCanvas.fillScreen(0);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    GameCanvas.graphics.drawString("是否返回主菜单？", 120, 62, 17);
                    GameCanvas.drawSoftKeys("是", "否");
                    if (GameCanvas.isKeyPressed(65536)) {
                        state = returnState;
                        returnState = 0;
                        break;
                    }
                    if (!GameCanvas.isKeyPressed(32768)) break;
                    returnState = 0;
                    this.resetToMenu();
                    // resetToMenu keeps stats, level and unlockedTier, so this save records the
                    // game just left.
                    this.saveGame();
                    break;
                }
                // Clears the screen once and moves to the alternative intro, state 996.
                case 995: {
                    GameCanvas.fillScreen(0);
                    state = 996;
                    break;
                }
                // Alternative intro: the logo for 20 frames, then a sound prompt, then the card
                // table, after which it goes to loading.
                case 996: {
                    Graphics screen = GameCanvas.graphics;
                    screen.setClip(0, 0, 0, 0);
                    if (this.introFadeIn) {
                        screen.setColor(0);
                        screen.fillRect(0, 0, 0, 0);
                        screen.drawImage(gameLogoImage, 0, -20, 3);
                        if (this.introFadeIn) {
                            ++this.cardTimer;
                            if (this.cardTimer > 20) {
                                this.introFadeIn = false;
                                this.cardTimer = 0;
                            }
                        }
                        break;
                    }
                    if (this.introStart) {
                        screen.setColor(0);
                        screen.fillRect(0, 0, 0, 0);
                        screen.drawImage(gameLogoImage, 0, -20, 3);
                        ++this.cardTimer;
                        screen.setColor(0xFF0000);
                        screen.drawImage(soundAskImage, 0, 0, 36);
                        if (GameCanvas.isKeyPressed(32768)) {
                            musicEnabled = true;
                            this.introSoundFlag = true;
                            this.introPlaying = true;
                            this.introStart = false;
                            this.playMusic("/logo/sound1", false, 1);
                            break;
                        }
                        if (!GameCanvas.isKeyPressed(65536)) break;
                        musicEnabled = false;
                        this.introSoundFlag = false;
                        this.introPlaying = true;
                        this.introStart = false;
                        break;
                    }
                    if (this.introPlaying) {
                        if (++cardIndex >= this.cardSequence.length - 1) {
                            this.introPlaying = false;
                            this.cardTimer = 0;
                        }
                        this.drawCardAnimation(screen);
                        break;
                    }
                    screen.setColor(0);
                    screen.fillRect(0, 0, screen.getClipWidth(), screen.getClipHeight());
                    this.drawCardAnimation(screen);
                    ++this.cardTimer;
                    // Goes to loading after 70 frames at the latest, freeing the intro images.
                    if (this.cardTimer > 70) {
                        state = 3;
                        gameLogoImage = null;
                        soundAskImage = null;
                        cardBackground = null;
                        logoImages = null;
                        cardImageA = null;
                        cardImageB = null;
                        cardIndex = 0;
                    }
                    // Or earlier, after 20 frames, once sound is off or the player is back in
                    // PREFETCHED (300), the state a started player returns to when its track ends.
                    if (this.cardTimer > 20 && (!this.introSoundFlag || musicPlayer.getState() == 300)) {
                        state = 3;
                        gameLogoImage = null;
                        soundAskImage = null;
                        cardBackground = null;
                        logoImages = null;
                        cardImageA = null;
                        cardImageB = null;
                        cardIndex = 0;
                    }
                    break;
                }
            }
            // Drops the Graphics so the next frame takes the one paint is given.
            GameCanvas.graphics = null;
            // Only soft keys are cleared after a frame, so they act once per press. Direction and
            // fire keys stay in keyMask until released.
            if (keyMask != 32768 && keyMask != 65536) {
                return;
            }
            GameCanvas.keyMask = 0;
            if (releasedKeys != 0) {
                GameCanvas.keyMask = 0;
            }
            releasedKeys = 0;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws the pending event's dialogue in the bottom panel and lets DialogController type it
     * out. On select it either skips to the end of the page or, when the last page is complete,
     * closes the dialogue and, if DialogController has a follow-up, triggers the next event index.
     */
    private void drawEventDialog() {
        if (eventPending) {
            int offsetY = 0;
            // Events flagged 1 in eventFlags draw 135 px higher; the bound keeps the index inside
            // the 70-entry array.
            if (eventIndex < 69 && this.eventFlags[eventIndex] == 1) {
                offsetY = -135;
            }
            // Anchor 36 is BOTTOM|LEFT, so the panel sits on the bottom edge of the screen.
            GameCanvas.graphics.drawImage(panelFrame, 0, 320, 36);
            // The text box is seven wide characters across and two lines high, centred in a 42-px
            // band from y 250; with a 14-px font its top is (42 - 28) / 2 + 250 = 257.
            DialogController.drawText(GameCanvas.graphics, GameText.storyLines[eventIndex], 16777215, 240 - font.charWidth('\u54c8') * 7 >> 1,
                    (42 - (fontHeight << 1) >> 1) + 320 - 70 + offsetY, font.charWidth('\u54c8') * 7, fontHeight << 1);
            DialogController.update();
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            GameCanvas.graphics.setColor(0xFFFFFF);
            // 49184 is the left soft key, fire or digit 5.
            if (GameCanvas.isKeyPressed(49184)) {
                if (DialogController.isPageComplete()) {
                    if (!DialogController.hasNextPage()) {
                        // Cleared before the follow-up call, because triggerEvent ignores calls
                        // while a dialogue is pending.
                        eventPending = false;
                        DialogController.setActive(false);
                        if (DialogController.hasFollowUp()) {
                            GameCanvas.triggerEvent(++eventIndex);
                        }
                        DialogController.hasFollowUp();
                    }
                    return;
                }
                DialogController.skipToEnd();
            }
        }
    }

    /**
     * Block transition over a grid of 16-px cells: each call changes transitionFrame by one and
     * draws every cell as a black square of that side, centred in its cell. Mode 1 grows the
     * squares and, past 16, sets loadPhase to 1. Mode 2 shrinks them from where mode 1 stopped
     * and, below 0, sets loadPhase to 8. Mode 3 grows them at level end and then picks the next
     * screen.
     */
    private void drawTransition(int size, int mode) {
        while (true) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.clipScreen(0, 0, 240, 320);
            if (mode == 1) {
                this.transitionFrame++;
                if (this.transitionFrame > 16) {
                    this.loadPhase = 1;
                    return;
                }
                break;
            }
            if (mode != 3) {
                this.transitionFrame--;
                if (this.transitionFrame < 0) {
                    this.loadPhase = 8;
                    return;
                }
                break;
            }
            this.transitionFrame++;
            if (this.transitionFrame <= 16) break;
            // Tutorial finished: life and magic are refilled, chapter select opens and the hero's
            // start point is set.
            if (newGame) {
                newGame = false;
                playerStats[1] = playerStats[2];
                playerStats[3] = playerStats[4];
                state = 75;
                this.loadMenuImages(0);
                levelEnding = false;
                playerPosition[0] = 0;
                playerPosition[1] = 22;
                playerPosition[2] = 367;
                return;
            }
            // taskNotice switches to the task-result screen and loops once more in mode 2, so this
            // frame already starts shrinking the squares.
            if (taskNotice) {
                taskNotice = false;
                state = 13;
                levelEnding = false;
                mode = 2;
                continue;
            }
            // nextLevelReady returns to chapter select and unlocks one more chapter, up to index
            // 2.
            if (nextLevelReady) {
                nextLevelReady = false;
                state = 75;
                this.loadMenuImages(0);
                levelEnding = false;
                if (unlockedTier < 2) {
                    ++unlockedTier;
                }
                return;
            }
            // Otherwise the next level comes from stageCode (107 loads level 7), and state 2
            // starts loading it.
            currentLevel = stageCode % 100;
            state = 2;
            levelEnding = false;
            break;
        }
        // 15 columns by 21 rows of 16-px cells cover the 240x320 screen with one spare row. With
        // transitionFrame 8, each square is 8 px wide with a 4-px inset.
        for (int column = 0; column < 15; ++column) {
            for (int row = 0; row < 21; ++row) {
                GameCanvas.graphics.fillRect((column << 4) + (16 - this.transitionFrame) / 2, (row << 4) + (16 - this.transitionFrame) / 2, this.transitionFrame, this.transitionFrame);
            }
        }
    }

    /**
     * Reads a level script: a signed big-endian 16-bit length, then that many bytes into
     * scriptData. Errors are swallowed, leaving scriptData as it was or only partly filled.
     */
    private static void loadScript(String path) {
        try {
            DataInputStream dataInputStream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
            short length = dataInputStream.readShort();
            scriptData = new byte[length];
            for (short i = 0; i < length; i++) {
                GameCanvas.scriptData[i] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Starts dialogue index and calls DialogController.setActive(false) for the new text. While
     * another dialogue is pending, the call is dropped rather than queued.
     */
    public static void triggerEvent(int index) {
        if (!eventPending) {
            eventIndex = index;
            eventPending = true;
            DialogController.setActive(false);
        }
    }

    /**
     * Loads level currentLevel over several frames, one loadPhase per call. Phase 0 reads the
     * script and fades out, phase 1 swaps images and reads the map, and phase 2 loads the tile
     * sheets and updates sprites. Phase 7 draws the level while fading in, and phase 8 starts the
     * music and switches to play.
     */
    private void loadLevel() {
        levelLoading = true;
        // This branch reruns on every frame of the fade-out, until drawTransition sets loadPhase
        // to 1.
        if (this.loadPhase == 0) {
            encounterCounter = 0;
            hasFloatText = false;
            for (int i = 0; i < floatTextData.length; i++) {
                floatTextData[i] = 0;
            }
            eventIndex = 0;
            gameOverFlag = false;
            textLine = 0;
            // The script for level n is /script{n}.bin, for example /script7.bin.
            GameCanvas.loadScript(new StringBuffer().append("/script").append(currentLevel).append(".bin").toString());
            System.out.println(new StringBuffer().append("gate--------->").append(currentLevel).toString());
            mapHidden = false;
            LevelScene.spriteTypeCount = 0;
            LevelScene.load(scriptData, scriptData.length);
            LevelScene.restoreInitialData(false);
            LevelScene.restoreInitialData(false);
            // needsRedraw is set once per load so that drawMap rebuilds the whole buffer.
            if (stateTimer == 0) {
                needsRedraw = true;
                stateTimer = 1;
            }
            this.drawTransition(15, 1);
            return;
        }
        if (this.loadPhase == 1) {
            // Camera and scroll state return to the origin before the new map is read.
            mapOffset = 0;
            cameraSlot = 0;
            scrollOffset = 0;
            needsRedraw = true;
            LevelScene.cameraX = 0;
            LevelScene.cameraY = 0;
            // The old level's images are dropped first, so two levels' images are not held at
            // once.
            GameCanvas.releaseImages();
            GameCanvas.loadImages();
            // The map for level n is /p{n}.bin; its header also sets tileWidth and tileHeight.
            this.loadMapData(new StringBuffer().append("/p").append(currentLevel).append(".bin").toString());
            this.loadPhase = 2;
            return;
        }
        if (this.loadPhase == 2) {
            try {
                if (tileImages[0] == null) {
                    // Level 9 has set index 1, so it loads /level2_tile.png and
                    // /level2_0_tile.png; a failure leaves the sheet null.
                    GameCanvas.tileImages[0] = Image.createImage(new StringBuffer().append("/level").append(this.levelImageIndex[currentLevel] + 1).append("_tile.png").toString());
                }
                if (tileImages[1] == null) {
                    GameCanvas.tileImages[1] = Image.createImage(new StringBuffer().append("/level").append(this.levelImageIndex[currentLevel] + 1).append("_0_tile.png").toString());
                }
                GameCanvas.tilesPerRow[0] = tileImages[0].getWidth() / tileWidth;
                GameCanvas.tilesPerRow[1] = tileImages[1].getWidth() / tileWidth;
            }
            catch (Exception exception) {
            }
            world.updateSprites();
            LevelScene.unlockCamera();
            // Phases 3 to 6 are skipped: control falls straight into phase 7 in the same frame.
            this.loadPhase = 7;
        }
        if (this.loadPhase == 7) {
            this.drawMap(LevelScene.cameraX, LevelScene.cameraY);
            LevelScene.renderSprites();
            this.drawTransition(15, 2);
            // Level 0 opens with event 0; repeat calls during the fade are ignored while it is
            // pending.
            if (currentLevel == 0) {
                GameCanvas.triggerEvent(0);
            }
            return;
        }
        // Phase 8 resets loadPhase for the next level and enters play.
        if (this.loadPhase == 8) {
            this.loadPhase = 0;
            stateTimer = 0;
            if (musicEnabled) {
                this.playMusic("soundin", true, 1);
            }
            state = 7;
            return;
        }
        ++this.loadPhase;
    }

    /**
     * Turns a platform key code into key bits, using the scheme chosen by GameText.keyLayout.
     * Directions and fire also carry the bit of a digit key: up 1028 = 1024|4 (digit 2), down 2304
     * = 2048|256 (8), left 4112 = 4096|16 (4), right 8256 = 8192|64 (6), fire 16416 = 16384|32
     * (5). 32768 and 65536 are the soft keys. Codes a layout does not list, and layouts other than
     * 1 to 3, fall through to the digit, star and hash table; anything else gives 0.
     */
    private static int mapKeyCode(int keyCode) {
        switch (GameText.keyLayout) {
            case 1: {
                switch (keyCode) {
                    case -7: {
                        return 65536;
                    }
                    case -6: {
                        return 32768;
                    }
                    case -5: {
                        return 16416;
                    }
                    case -4: {
                        return 8256;
                    }
                    case -3: {
                        return 4112;
                    }
                    case -2: {
                        return 2304;
                    }
                    case -1: {
                        return 1028;
                    }
                }
                break;
            }
            case 2: {
                // Layout 2 compares absolute values, so 21 and -21 both give 32768.
                switch (Math.abs(keyCode)) {
                    case 1: {
                        return 1028;
                    }
                    case 2: {
                        return 4112;
                    }
                    case 5: {
                        return 8256;
                    }
                    case 6: {
                        return 2304;
                    }
                    case 20: {
                        return 16416;
                    }
                    case 21: {
                        return 32768;
                    }
                    case 22: {
                        return 65536;
                    }
                }
                break;
            }
            case 3: {
                switch (keyCode) {
                    case -22: {
                        return 65536;
                    }
                    case -21: {
                        return 32768;
                    }
                    case -5: {
                        return 16416;
                    }
                    case -4: {
                        return 8256;
                    }
                    case -3: {
                        return 4112;
                    }
                    case -2: {
                        return 2304;
                    }
                    case -1: {
                        return 1028;
                    }
                }
                break;
            }
        }
        // 48 to 57 are the character codes of digits 0 to 9, the Canvas KEY_NUM values; 42 is star
        // and 35 is hash.
        switch (keyCode) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 42: {
                return 262144;
            }
            case 35: {
                return 524288;
            }
        }
        return 0;
    }

    /**
     * A touch in the bottom-left corner (about 48 by 49 px) acts as key code -6, and one in the
     * bottom-right corner as -7; layout 1 maps these to the two soft keys. Other touches only
     * update pointerX and pointerY.
     */
    public final void pointerPressed(int x, int y) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
        if (pointerX > 1 && pointerX < 50 && pointerY > 270 && pointerY < 320) {
            // The coordinates are zeroed after a corner hit.
            pointerY = 0;
            pointerX = 0;
            GameCanvas.keyMask = GameCanvas.mapKeyCode(-6);
            return;
        }
        if (pointerX > 190 && pointerX < 240 && pointerY > 270 && pointerY < 320) {
            pointerY = 0;
            pointerX = 0;
            GameCanvas.keyMask = GameCanvas.mapKeyCode(-7);
        }
    }

    /**
     * Any lift releases both corner keys, whichever one was touched.
     */
    public final void pointerReleased(int x, int y) {
        this.keyReleased(-6);
        this.keyReleased(-7);
        GameCanvas.pointerY = 0;
        GameCanvas.pointerX = 0;
    }

    /**
     * Replaces the held-key bits with this key's bits.
     */
    public final void keyPressed(int keyCode) {
        GameCanvas.keyMask = GameCanvas.mapKeyCode(keyCode);
    }

    /**
     * If a frame has already seen the key (its bits are in lastKeys), they leave keyMask now.
     * Otherwise they go to releasedKeys and stay in keyMask, so a tap shorter than one frame is
     * still seen as a press.
     */
    public final void keyReleased(int keyCode) {
        int mask = GameCanvas.mapKeyCode(keyCode);
        if ((GameCanvas.lastKeys & mask) != 0) {
            GameCanvas.keyMask &= ~mask;
            return;
        }
        releasedKeys |= mask;
    }

    /**
     * True on the first frame a key in mask is down; for example, isKeyPressed(1028) is true for
     * up or for digit 2.
     */
    private static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /**
     * Auto-repeat sets the same bits as a fresh press.
     */
    public final void keyRepeated(int keyCode) {
        GameCanvas.keyMask = GameCanvas.mapKeyCode(keyCode);
    }

    /**
     * When the canvas is hidden after start-up, paint shows the resume prompt next and music
     * pauses. On the first screen nothing changes.
     */
    protected final void hideNotify() {
        if (state != this.initialState) {
            this.showPauseScreen = true;
            if (musicEnabled) {
                GameCanvas.pauseMusic();
            }
        }
    }

    protected final void showNotify() {
    }

    /**
     * Frame loop: repaint and serviceRepaints run paint synchronously, then the thread sleeps, so
     * frame time is the sleep plus paint time. The loop, and the application with it, ends when
     * exitRequested is set or anything throws.
     */
    public final void run() {
        GameCanvas.fontHeight = (short) font.getHeight();
        try {
            while (!this.exitRequested) {
                System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                System.currentTimeMillis();
                // The card intro runs at half speed, with 80-ms sleeps instead of 40.
                if (202 == state) {
                    Thread.sleep(80L);
                    continue;
                }
                Thread.sleep(40L);
            }
            this.exitGame();
        }
        catch (Exception exception) {
            this.exitGame();
            exception.printStackTrace();
        }
    }

    /**
     * Stops the loop and destroys the MIDlet.
     */
    private void exitGame() {
        this.exitRequested = true;
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Big-endian two-byte read: bytes 0x01 0x2C give 300. At end of stream read() returns -1,
     * which masks to 0xFF.
     */
    public static int readUnsignedShort(InputStream inputStream) throws IOException {
        return (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
    }

    /**
     * The next byte as 0 to 255, or -1 at end of stream or on an exception.
     */
    static int readByte(InputStream inputStream) {
        try {
            return inputStream.read();
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Copies length bytes one read() at a time and reports length unless read throws. End of
     * stream is not detected, so missing bytes become -1 (0xFF).
     */
    public static int readBytes(InputStream inputStream, byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                buffer[offset + i] = (byte) inputStream.read();
            }
            return length;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Big-endian unsigned 16-bit value from two signed bytes, correcting each negative byte by
     * 256. For {0x01, 0xF0}: high is 1, (1 << 8) + (-16) = 240, and adding 256 gives 496 (0x1F0).
     */
    static final int readShortFromBytes(byte[] data, int offset) {
        int high;
        if ((high = data[offset++]) < 0) {
            high += 256;
        }
        int value = (high << 8) + data[offset];
        if (data[offset] < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Reads a map: four big-endian shorts (width, height, tile width, tile height), then two
     * layers of two bytes per cell. A 100x20 map gives a 4000-byte layer, an 8000-byte array and a
     * second layer at offset 4000. Returns the bytes consumed (8 + 8000 here), or -1 on an
     * exception.
     */
    private int loadMapData(String path) {
        int bytesRead = 0;
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(path);
            GameCanvas.tileData = new byte[1][];
            GameCanvas.mapWidths = new int[1];
            GameCanvas.mapHeights = new int[1];
            GameCanvas.tileDataOffset = new int[1];
            for (int layer = 0; layer <= 0; layer++) {
                GameCanvas.mapWidths[0] = GameCanvas.readUnsignedShort(inputStream);
                GameCanvas.mapHeights[0] = GameCanvas.readUnsignedShort(inputStream);
                // The map's tile size replaces the defaults for every later tile calculation.
                GameCanvas.tileWidth = GameCanvas.readUnsignedShort(inputStream);
                GameCanvas.tileHeight = GameCanvas.readUnsignedShort(inputStream);
                // two bytes per cell (flags, tile index); the upper layer follows the lower one
                int layerSize = GameCanvas.mapHeights[0] * GameCanvas.mapWidths[0] << 1;
                int totalSize = layerSize << 1;
                GameCanvas.tileDataOffset[0] = layerSize;
                GameCanvas.tileData[0] = new byte[totalSize];
                bytesRead = 8 + GameCanvas.readBytes(inputStream, GameCanvas.tileData[0], 0, totalSize);
            }
            inputStream.close();
            return bytesRead;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Reads every sprite sheet from /a.bin into LevelScene.sheets. The file holds a sheet count,
     * then per sheet an image index, 4-byte regions, frames (one skipped byte, a part count,
     * 4-byte parts and an 8-byte box each) and animations; shorts are big-endian. Returns the
     * running byte count, or 0 on an exception.
     */
    private int loadMapObjects() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/a.bin");
            int sheetCount = GameCanvas.readUnsignedShort(inputStream);
            int total = 2;
            LevelScene.sheets = new SpriteSheet[sheetCount];
            for (int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++) {
                SpriteSheet spriteSheet = new SpriteSheet();
                LevelScene.sheets[sheetIndex] = spriteSheet;
                int start = total;
                spriteSheet.imageIndex = GameCanvas.readUnsignedShort(inputStream);
                int regionCount = GameCanvas.readUnsignedShort(inputStream);
                spriteSheet.regions = new byte[regionCount << 2];
                int read = 4 + GameCanvas.readBytes(inputStream, spriteSheet.regions, 0, regionCount << 2);
                int frameCount = GameCanvas.readUnsignedShort(inputStream);
                read += 2;
                spriteSheet.frameBoxes = new byte[frameCount << 3];
                spriteSheet.frameParts = new byte[frameCount][];
                for (int frame = 0; frame < frameCount; ++frame) {
                    // The first byte of each frame header is read and discarded.
                    GameCanvas.readByte(inputStream);
                    int partCount = GameCanvas.readByte(inputStream);
                    read += 2;
                    spriteSheet.frameParts[frame] = new byte[partCount << 2];
                    int afterParts = read + GameCanvas.readBytes(inputStream, spriteSheet.frameParts[frame], 0, partCount << 2);
                    // The frame's 8 box bytes go into frameBoxes at frame * 8.
                    read = afterParts + GameCanvas.readBytes(inputStream, spriteSheet.frameBoxes, frame << 3, 8);
                }
                // Each animation holds a block-size byte, an entry count, two bytes per entry, one
                // aux byte, then motion shorts filling the rest of the block.
                int animationCount = GameCanvas.readUnsignedShort(inputStream);
                read += 2;
                spriteSheet.frameCounts = new byte[animationCount];
                spriteSheet.animationFrames = new byte[animationCount][];
                spriteSheet.auxData = new byte[animationCount];
                spriteSheet.motion = new short[animationCount << 2];
                for (int animation = 0; animation < animationCount; ++animation) {
                    int blockSize = GameCanvas.readByte(inputStream);
                    int entryCount = GameCanvas.readByte(inputStream);
                    read += 2;
                    spriteSheet.frameCounts[animation] = (byte) entryCount;
                    spriteSheet.animationFrames[animation] = new byte[entryCount << 1];
                    read += GameCanvas.readBytes(inputStream, spriteSheet.animationFrames[animation], 0, entryCount << 1);
                    spriteSheet.auxData[animation] = (byte) GameCanvas.readByte(inputStream);
                    ++read;
                    // The bytes left after the header, entries and aux byte, counted in shorts: a
                    // block size of 10 with 2 entries leaves (10 - 1 - 4 - 1) / 2 = 2 shorts.
                    // motion has four slots per animation.
                    int extraCount = (blockSize - 1 - (entryCount << 1) - 1) / 2;
                    for (int extra = 0; extra < extraCount; ++extra) {
                        spriteSheet.motion[(animation << 2) + extra] = (short) GameCanvas.readUnsignedShort(inputStream);
                        read += 2;
                    }
                }
                // The sheet's byte count is added to the total, which starts at 2 for the sheet
                // count.
                total = start + read;
            }
            inputStream.close();
            return total;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    private static void fillScreen(int color) {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Resets the clip to the full 240x320 screen.
     */
    private static void clipScreen(int x, int y, int width, int height) {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Switches to state 9 with gameOverFlag set, so drawGameOver shows the game-over text and its
     * two choices.
     */
    public static void triggerGameOver() {
        stateTimer = -1;
        gameOverFlag = true;
        state = 9;
    }

    /**
     * Draws the status frame, three bars scaled to their maximum and the level number; life 50 of
     * 100 clips the 67-px bar to 33 px. The soft-key bar appears once the tutorial is over.
     */
    private static void drawHud() {
        GameCanvas.graphics.drawImage(guiImages[0], 0, 0, 0);
        GameCanvas.drawImageClipped(guiImages[1], 44, 5, playerStats[1] * 67 / playerStats[2], 7, 0, 0);
        GameCanvas.drawImageClipped(guiImages[2], 44, 17, playerStats[3] * 65 / playerStats[4], 3, 0, 0);
        GameCanvas.drawImageClipped(guiImages[3], 44, 26, playerStats[7] * 65 / playerStats[8], 3, 0, 0);
        // The level digits are right-aligned so that they end at x 60.
        GameCanvas.drawDigits(levelBarImage, playerStats[0], 60, 35, 7, 10, 1);
        if (!newGame) {
            GameCanvas.drawBottomBar(buttonImages[0], buttonImages[3]);
        }
    }

    /**
     * Draws the tile map for a camera position in pixels. Ordinary levels keep tiles in the
     * wrapping mapBuffer, draw only the columns or rows the camera has newly exposed, and then
     * copy the visible window to the screen in up to four pieces.
     */
    private void drawMap(int cameraX, int cameraY) {
        // Level 99 takes a separate path. While levelLoading is set, it redraws the visible tiles
        // into mapBuffer every frame and copies the buffer's top-left 240x320 area.
        if (currentLevel == 99) {
            Graphics target = bufferGraphics;
            GameCanvas.fillScreen(0);
            int startColumn = cameraX / tileWidth;
            int endColumn = startColumn + 240 / tileWidth;
            int startRow = cameraY / tileHeight;
            int endRow = startRow + 320 / tileHeight;
            if (levelLoading) {
                if (tileImages[2] != null && (currentLevel <= 8 || currentLevel == 20 || currentLevel == 21 || currentLevel == 23)) {
                    target.setClip(0, 0, 240, 320);
                }
                for (int row = startRow; row <= endRow; row++) {
                    for (int column = startColumn; column <= endColumn; column++) {
                        int index = GameCanvas.getTileIndex(column, row);
                        if (index != -1) {
                            int drawX = column * tileWidth - cameraX;
                            int drawY = row * tileHeight - cameraY;
                            target.setClip(drawX, drawY, tileWidth, tileHeight);
                            for (byte layer = 0; layer <= 1; layer++) {
                                int offset = 0;
                                if (layer <= 0) {
                                    offset = tileDataOffset[0];
                                }
                                byte flags;
                                if (tileData[0][index + offset + 1] != -1 && (flags = tileData[0][index + offset]) != -1) {
                                    int perRow = layer == 1 ? tilesPerRow[0] : tilesPerRow[1];
                                    int tile = (tileData[0][index + offset + 1] & 0xFF) + ((flags & 1) << 8);
                                    int sourceY = tile / perRow * tileHeight;
                                    int sourceX;
                                    GameCanvas.tileDrawX = sourceX = tile % perRow * tileWidth;
                                    GameCanvas.tileDrawY = sourceY;
                                    if (layer > 0) {
                                        if ((flags & 0xC0) == 0) {
                                            target.drawImage(tileImages[0], drawX - sourceX, drawY - sourceY, 20);
                                        } else {
                                            GameCanvas.flipTile(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                        }
                                    } else if ((flags & 0xC0) == 0) {
                                        target.drawImage(tileImages[1], drawX - sourceX, drawY - sourceY, 20);
                                    } else {
                                        GameCanvas.flipTile(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            GameCanvas.drawImageClipped(mapBuffer, 0, 0, 240, 320, 0, 0);
            return;
        }
        GameCanvas.fillScreen(0xFFFFFF);
        Graphics target = bufferGraphics;
        int startColumn = cameraX / tileWidth;
        // 240 / 16 = 15, so with 16-px tiles it keeps 16 columns (start to start + 15) and 21
        // rows, enough for a camera that is not tile-aligned.
        int endColumn = startColumn + 240 / tileWidth;
        int startRow = cameraY / tileHeight;
        int endRow = startRow + 320 / tileHeight;
        // The first frame after a load draws the whole visible range and records it.
        if (needsRedraw) {
            needsRedraw = false;
            GameCanvas.drawMapRegion(target, startColumn, startRow, endColumn, endRow);
            this.cachedStartX = startColumn;
            this.cachedEndX = endColumn;
            this.cachedStartY = startRow;
            this.cachedEndY = endRow;
        }
        // When the camera has moved sideways by whole tiles, only the new columns are drawn: if
        // the start column goes from 10 to 11, only column 26 (cachedEndX + 1) is drawn.
        if (this.cachedStartX != startColumn) {
            int fromColumn;
            int toColumn;
            if (this.cachedStartX < startColumn) {
                fromColumn = this.cachedEndX + 1;
                toColumn = endColumn;
            } else {
                fromColumn = startColumn;
                toColumn = this.cachedStartX - 1;
            }
            GameCanvas.drawMapRegion(target, fromColumn, startRow, toColumn, endRow);
            this.cachedStartX = startColumn;
            this.cachedEndX = endColumn;
        }
        // The same for rows when the camera has moved vertically.
        if (this.cachedStartY != startRow) {
            int fromRow;
            int toRow;
            if (this.cachedStartY < startRow) {
                fromRow = this.cachedEndY + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = this.cachedStartY - 1;
            }
            GameCanvas.drawMapRegion(target, startColumn, fromRow, endColumn, toRow);
            this.cachedStartY = startRow;
            this.cachedEndY = endRow;
        }
        // the buffer wraps around, so the visible area may be split into up to four parts
        int left = cameraX % bufferWidth;
        int top = cameraY % bufferHeight;
        int right = (cameraX + 240) % bufferWidth;
        int bottom = (cameraY + 320) % bufferHeight;
        // Example: cameraX 100 with a 272-px buffer gives left 100 and right 340 % 272 = 68. As
        // right < left, the view is split: buffer x 100 to 271 fills screen x 0 to 171, and buffer
        // x 0 to 67 fills screen x 172 to 239.
        if (right > left) {
            if (bottom > top) {
                GameCanvas.drawBufferRegion(left, top, 240, 320, 0, 0);
            } else {
                GameCanvas.drawBufferRegion(left, top, 240, 320 - bottom, 0, 0);
                GameCanvas.drawBufferRegion(left, 0, 240, bottom, 0, 320 - bottom);
            }
        } else if (bottom > top) {
            GameCanvas.drawBufferRegion(left, top, 240 - right, 320, 0, 0);
            GameCanvas.drawBufferRegion(0, top, right, 320, 240 - right, 0);
        } else {
            GameCanvas.drawBufferRegion(left, top, 240 - right, 320 - bottom, 0, 0);
            GameCanvas.drawBufferRegion(left, 0, 240 - right, bottom, 0, 320 - bottom);
            GameCanvas.drawBufferRegion(0, top, right, 320 - bottom, 240 - right, 0);
            GameCanvas.drawBufferRegion(0, 0, right, bottom, 240 - right, 320 - bottom);
        }
    }

    /**
     * Copies a width-by-height area of mapBuffer starting at (sourceX, sourceY) to (destX, destY)
     * on screen, by clipping to the destination and offsetting the whole buffer image.
     */
    private static void drawBufferRegion(int sourceX, int sourceY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.clipRect(destX, destY, width, height);
        graphics.drawImage(mapBuffer, destX - sourceX, destY - sourceY, 20);
    }

    /**
     * Draws tiles for columns startColumn to endColumn and rows startRow to endRow into their
     * fixed cells of mapBuffer, each at (column * tileWidth) mod bufferWidth; column 20 with 16-px
     * tiles and a 272-px buffer lands at x 48. The second data layer is drawn first from
     * tileImages[1], then the first layer from tileImages[0] over it.
     */
    private static void drawMapRegion(Graphics target, int startColumn, int startRow, int endColumn, int endRow) {
        int bufferY = startRow * tileHeight % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int bufferX = startColumn * tileWidth % bufferWidth;
            for (int column = startColumn; column <= endColumn; column++) {
                int index = GameCanvas.getTileIndex(column, row);
                // The clip confines each sheet draw to this one cell.
                target.setClip(bufferX, bufferY, tileWidth, tileHeight);
                if (index != -1) {
                    for (int layer = 0; layer <= 1; layer++) {
                        int offset = 0;
                        if (layer <= 0) {
                            offset = tileDataOffset[0];
                        }
                        byte flags;
                        // A flags byte of -1 (0xFF) marks an empty cell in that layer.
                        if ((flags = tileData[0][index + offset]) != -1) {
                            int perRow = layer == 1 ? tilesPerRow[0] : tilesPerRow[1];
                            // The tile number is the index byte plus flag bit 0 as bit 8, so up to
                            // 511. Byte 16 with bit 0 set gives 272, which is row 34, column 0 of
                            // an 8-tile-wide sheet.
                            int tile = (tileData[0][index + offset + 1] & 0xFF) + ((flags & 1) << 8);
                            int sourceY = tile / perRow * tileHeight;
                            int sourceX;
                            GameCanvas.tileDrawX = sourceX = tile % perRow * tileWidth;
                            GameCanvas.tileDrawY = sourceY;
                            if (layer > 0) {
                                // Flag bits 6 and 7 (0xC0) request flips; without them the sheet
                                // is drawn offset so that the tile lands in the cell.
                                if ((flags & 0xC0) == 0) {
                                    target.drawImage(tileImages[0], bufferX - sourceX, bufferY - sourceY, 20);
                                } else {
                                    // A flipped tile is drawn by transforming the whole sheet,
                                    // shifted by the mirrored source position that flipTile left
                                    // in tileDrawX and tileDrawY. drawRegion failures are ignored.
                                    int transform = GameCanvas.flipTile(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                    try {
                                        target.drawRegion(tileImages[0], 0, 0, tileImages[0].getWidth(), tileImages[0].getHeight(), transform,
                                                bufferX - tileDrawX, bufferY - tileDrawY, 20);
                                    }
                                    catch (Exception exception) {}
                                }
                            } else if ((flags & 0xC0) == 0) {
                                target.drawImage(tileImages[1], bufferX - sourceX, bufferY - sourceY, 20);
                            } else {
                                int transform = GameCanvas.flipTile(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                try {
                                    target.drawRegion(tileImages[1], 0, 0, tileImages[1].getWidth(), tileImages[1].getHeight(), transform,
                                            bufferX - tileDrawX, bufferY - tileDrawY, 20);
                                }
                                catch (Exception exception) {}
                            }
                        }
                    }
                }
                // Cell positions wrap at the buffer edge, so scrolling reuses cells.
                if ((bufferX += tileWidth) >= bufferWidth) {
                    bufferX -= bufferWidth;
                }
            }
            if ((bufferY += tileHeight) >= bufferHeight) {
                bufferY -= bufferHeight;
            }
        }
    }

    /**
     * Maps flag bits to a Sprite transform and mirrors the tile's source position inside the sheet
     * to match. Bit 6 alone gives 2 (TRANS_MIRROR, horizontal), bit 7 alone gives 1
     * (TRANS_MIRROR_ROT180, vertical), and both give 3 (TRANS_ROT180). In a 128-px-wide sheet, a
     * 16-px tile at x 32 mirrors to 128 - 32 - 16 = 80.
     */
    private static int flipTile(int flags, int imageWidth, int imageHeight) {
        int transform = 0;
        if ((flags & 64) != 0) {
            if ((flags & 128) != 0) {
                transform = 3;
                GameCanvas.tileDrawX = imageWidth - GameCanvas.tileDrawX - tileWidth;
                GameCanvas.tileDrawY = imageHeight - GameCanvas.tileDrawY - tileHeight;
            } else {
                transform = 2;
                GameCanvas.tileDrawX = imageWidth - GameCanvas.tileDrawX - tileWidth;
            }
        } else if ((flags & 128) != 0) {
            transform = 1;
            GameCanvas.tileDrawY = imageHeight - GameCanvas.tileDrawY - tileHeight;
        }
        return transform;
    }

    /**
     * Byte offset of a cell in one layer, or -1 outside the map. << binds after +, so it is (row *
     * width + column) * 2; column 5, row 2 of a 100-wide map gives 410.
     */
    private static int getTileIndex(int column, int row) {
        if (column < 0 || column >= mapWidths[0] || row < 0 || row >= mapHeights[0]) {
            return -1;
        }
        return (row * mapWidths[0] + column << 1);
    }

    /**
     * Cell type from bits 1 to 5 of the cell's first-layer flags byte: type 2 is reported as 1,
     * type 1 as 3, and other values as they are. Cells left, right or below the map count as 1,
     * and cells above it as 3.
     */
    public static byte getTileType(int column, int row) {
        if (column < 0 || column >= mapWidths[0] || row >= mapHeights[0]) {
            return 1;
        }
        if (row < 0) {
            return 3;
        }
        byte type = (byte) ((tileData[0][row * mapWidths[0] + column << 1] & 62) >> 1);
        if (type == 2) {
            return 1;
        }
        if (type == 1) {
            return 3;
        }
        return type;
    }

    /**
     * Draws text with its top-left at (x, y), or centred across the screen when x is -1; the clip
     * is reset first.
     */
    private static void drawText(String text, int x, int y, int color, int backColor) {
        if (x == -1) {
            x = (240 - font.stringWidth(text)) / 2;
        }
        GameCanvas.graphics.setFont(font);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (backColor >= 0) {
            GameCanvas.graphics.setColor(backColor);
        }
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, x, y, 20);
    }

    /**
     * Labels for the left and right soft keys in the bottom corners; a null label leaves that side
     * empty.
     */
    private static void drawSoftKeys(String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            GameCanvas.drawText(leftLabel, 3, 320 - fontHeight - 8, 0xFFFFFF, 0xFFFFFF);
        }
        if (rightLabel != null) {
            GameCanvas.drawText(rightLabel, 240 - font.stringWidth(rightLabel) - 2, 320 - fontHeight - 8, 0xFFFFFF, 0xFFFFFF);
        }
    }

    /**
     * Soft-key images anchored to the bottom-left corner (36, BOTTOM|LEFT) and the bottom-right
     * corner (40, BOTTOM|RIGHT).
     */
    private static void drawBottomBar(Image leftImage, Image rightImage) {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (leftImage != null) {
            GameCanvas.graphics.drawImage(leftImage, 0, 320, 36);
        }
        if (rightImage != null) {
            GameCanvas.graphics.drawImage(rightImage, 240, 320, 40);
        }
    }

    /**
     * Returns to the main menu. It frees level images, rewinds the chapter, tutorial and loading
     * counters, reloads the splash and highlight images and restarts the menu track. Player stats,
     * currentLevel and unlockedTier are kept, so a save that follows still describes the last
     * game.
     */
    private void resetToMenu() {
        this.menuCursor = 0;
        this.loadPhase = 0;
        GameCanvas.releaseImages();
        chapterIndex = 0;
        dialogIndex = 0;
        gameOverFlag = false;
        resetNeeded = false;
        state = 5;
        try {
            if (uiImages[0] == null) {
                uiImages[0] = Image.createImage("/splash.png");
            }
            if (uiImages[1] == null) {
                uiImages[1] = Image.createImage("/menu.png");
            }
        }
        catch (Exception exception) {
        }
        if (musicEnabled) {
            this.playMusic("soundopen", true, 1);
        }
    }

    /**
     * Sets up a fresh game: default stats, cleared game flags with slot 4 set to 1, level 0, and a
     * start point whose y depends on newGame (447 or 367). The splash and highlight images are
     * dropped.
     */
    private void resetGame() {
        for (int i = 0; i < 4; i++) {
            GameCanvas.gameFlags[i] = 0;
        }
        for (int i = 0; i < GameCanvas.playerStats.length; i++) {
            GameCanvas.playerStats[i] = GameCanvas.defaultStats[i];
        }
        uiImages[0] = null;
        uiImages[1] = null;
        mapHidden = false;
        gameFlags[4] = 1;
        playerPosition[1] = 70;
        if (newGame) {
            playerPosition[2] = 447;
        } else {
            playerPosition[2] = 367;
        }
        currentLevel = 0;
        this.loadPhase = 0;
        sceneType = 0;
        startLevel = 0;
        this.storyPhase = 0;
        this.storyScroll = 0;
        menuDirection = -1;
        DialogController.reset();
    }

    /**
     * Opens the settings screen on page `page - 1`: 3 gives music, 4 help and 5 about. stateTimer
     * 0 makes the page clear and redraw.
     */
    private static void openSettings(int page) {
        stateTimer = 0;
        menuPage = (byte) (page - 1);
        state = 11;
    }

    /**
     * Draws '^'-separated text eight lines per page, each with a grey shadow 1 px right and down.
     * textScrollable ends true only when the whole text fitted above the page bottom, so a
     * next-page request is taken only while text remains below the page.
     */
    private static void drawWrappedText(String text, int color) {
        int start = 0;
        if (menuDirection != -1 && !textScrollable) {
            if (menuDirection == 1) {
                if (pageIndex < pageCount - 1) {
                    ++pageIndex;
                    textLine += 8;
                }
            } else if (pageIndex > 0) {
                --pageIndex;
                textLine -= 8;
            }
            menuDirection = -1;
        } else if (textScrollable && textLine > 0 && menuDirection == 2 && pageIndex > 0) {
            textLine -= 8;
            --pageIndex;
            menuDirection = -1;
        }
        // Line y starts textLine lines above the top: with textLine 8 and a 14-px font it is 2 - 8
        // * 15 = -118, so the ninth line lands at y 2 and earlier lines are skipped.
        int lineY = 2 - textLine * (fontHeight + 1);
        textScrollable = false;
        int end;
        do {
            // Stops below eight lines, at 2 + 8 * (fontHeight + 1), which is 122 for a 14-px font.
            if (lineY >= 2 + (fontHeight + 1 << 3)) {
                return;
            }
            // lines are separated by '^'
            if ((end = text.indexOf('^', start)) == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (lineY >= 2) {
                GameCanvas.drawText(line, (240 - font.stringWidth(line)) / 2 + 1, lineY + 1, 0x444444, 0);
                GameCanvas.drawText(line, -1, lineY, 16770143, -1);
            }
            lineY += fontHeight + 1;
        } while ((start = end + 1) <= text.length());
        textScrollable = true;
    }

    /**
     * Writes the level, all 27 stats and unlockedTier as 29 big-endian ints (116 bytes) into the
     * save record. Returns false if the store could not be written.
     */
    private boolean saveGame() {
        int savedLevel = currentLevel;
        byte[] record = null;
        boolean saved = false;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(currentLevel);
            for (int i = 0; i < GameCanvas.playerStats.length; i++) {
                dataOutputStream.writeInt(GameCanvas.playerStats[i]);
            }
            dataOutputStream.writeInt(unlockedTier);
            record = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception exception) {
        }
        try {
            // Opened with create set, so the first save makes the store. On an empty store the
            // record is added as the first record, and later saves overwrite record 1.
            RecordStore recordStore = RecordStore.openRecordStore(saveStoreName, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, record, 0, record.length);
            } else {
                recordStore.addRecord(record, 0, record.length);
            }
            recordStore.closeRecordStore();
            saved = true;
        }
        catch (Exception exception) {
        }
        currentLevel = savedLevel;
        return saved;
    }

    /**
     * Reads the record back in the same order. Returns false when the store does not exist (it is
     * opened without create, so that throws), when it is empty, or on any read error, in which
     * case some fields may already be overwritten.
     */
    private boolean loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(saveStoreName, false);
            if (recordStore.getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                currentLevel = dataInputStream.readInt();
                for (int i = 0; i < GameCanvas.playerStats.length; i++) {
                    GameCanvas.playerStats[i] = dataInputStream.readInt();
                }
                unlockedTier = dataInputStream.readInt();
                dataInputStream.close();
                recordStore.closeRecordStore();
                return true;
            }
            return false;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Final page: a background and three windows cut from the /more.png sheet. Select calls the
     * MIDlet's openSiteAndExit; the right soft key ends the application.
     */
    private void drawLastPage(Graphics graphics) {
        try {
            if (backgroundImage == null) {
                GameCanvas.backgroundImage = Image.createImage("/last.png");
            }
            if (arrowImage == null) {
                GameCanvas.arrowImage = Image.createImage("/more.png");
            }
        }
        catch (Exception exception) {
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.setClip(screenWidth / 2 - 40, screenHeight / 2, 80, 48);
        graphics.drawImage(arrowImage, screenWidth / 2 - 40 - 54, screenHeight / 2 - 36, 0);
        graphics.setClip(0, screenHeight - 14 - 6, 24, 12);
        graphics.drawImage(arrowImage, 0, screenHeight - 14 - 6 - 90, 0);
        graphics.setClip(screenWidth - 24, screenHeight - 14 - 6, 24, 12);
        graphics.drawImage(arrowImage, screenWidth - 24 - 48, screenHeight - 14 - 6 - 90, 0);
        if (GameCanvas.isKeyPressed(49184)) {
            cMIDlet.instance.openSiteAndExit();
            return;
        }
        if (GameCanvas.isKeyPressed(65536)) {
            this.exitRequested = true;
            cMIDlet.instance.destroyApp(true);
            state = 0;
        }
    }

    /**
     * Exit prompt built from windows of /more.png. Select goes on to the final page (state -6);
     * the right soft key drops the page images and returns to the main menu with music resumed.
     */
    private void drawExitConfirm(Graphics graphics) {
        try {
            if (arrowImage == null) {
                GameCanvas.arrowImage = Image.createImage("/more.png");
            }
        }
        catch (Exception exception) {
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(screenWidth / 2 - 40, screenHeight / 2, 80, 12);
        graphics.drawImage(arrowImage, screenWidth / 2 - 40 - 54, screenHeight / 2 - 18, 0);
        graphics.setClip(0, screenHeight - 14 - 6, 12, 12);
        graphics.drawImage(arrowImage, -72, screenHeight - 14 - 6 - 90, 0);
        graphics.setClip(screenWidth - 12, screenHeight - 14 - 6, 12, 12);
        graphics.drawImage(arrowImage, screenWidth - 12 - 84, screenHeight - 14 - 6 - 90, 0);
        if (GameCanvas.isKeyPressed(49184)) {
            state = -6;
            return;
        }
        if (GameCanvas.isKeyPressed(65536)) {
            arrowImage = null;
            backgroundImage = null;
            state = 5;
            if (musicEnabled) {
                GameCanvas.resumeMusic();
            }
        }
    }

    /**
     * More-games page: select calls openSiteAndExit; the right soft key returns to the main menu
     * and resumes music.
     */
    private void drawMoreGames(Graphics graphics) {
        try {
            if (backgroundImage == null) {
                GameCanvas.backgroundImage = Image.createImage("/last.png");
            }
            if (arrowImage == null) {
                GameCanvas.arrowImage = Image.createImage("/more.png");
            }
        }
        catch (Exception exception) {
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.setClip(screenWidth / 2 - 60, screenHeight / 2, 120, 12);
        graphics.drawImage(arrowImage, screenWidth / 2 - 60, screenHeight / 2, 0);
        graphics.setClip(screenWidth / 2 - 40, screenHeight / 2 + 20, 120, 12);
        graphics.drawImage(arrowImage, screenWidth / 2 - 40 - 120, screenHeight / 2 + 20, 0);
        graphics.setClip(0, screenHeight - 14 - 6, 24, 12);
        graphics.drawImage(arrowImage, 0, screenHeight - 14 - 90 - 6, 0);
        graphics.setClip(screenWidth - 24, screenHeight - 14 - 6, 24, 12);
        graphics.drawImage(arrowImage, screenWidth - 24 - 24, screenHeight - 14 - 6 - 90, 0);
        if (GameCanvas.isKeyPressed(49184)) {
            cMIDlet.instance.openSiteAndExit();
            return;
        }
        if (GameCanvas.isKeyPressed(65536)) {
            arrowImage = null;
            backgroundImage = null;
            state = 5;
            if (musicEnabled) {
                GameCanvas.resumeMusic();
            }
        }
    }

    /**
     * Game-over screen. Without gameOverFlag the map and sprites stay up with one soft-key label;
     * with it the screen goes black with outlined text and two labels. The right soft key restarts
     * at a chapter start, and the left soft key returns to the main menu.
     */
    private void drawGameOver() {
        GameCanvas.clipScreen(0, 0, 240, 320);
        graphics.setColor(0);
        this.drawMap(LevelScene.cameraX, LevelScene.cameraY);
        if (!gameOverFlag) {
            LevelScene.renderSprites();
        }
        GameCanvas.drawHud();
        if (gameOverFlag) {
            LevelScene.renderSprites();
            GameCanvas.fillScreen(0);
            this.failText = GameCanvas.wrapText("\u4efb\u52a1\u5931\u8d25", 120);
            for (int i = 0; i < this.failText.length; i++) {
                String line = this.failText[i];
                int lineY = 40 + i * GameCanvas.font.getHeight();
                int lineX = (240 - GameCanvas.font.stringWidth(line)) / 2;
                // red outline, white text
                GameCanvas.graphics.setFont(GameCanvas.font);
                GameCanvas.graphics.setColor(0xFF0000);
                GameCanvas.graphics.drawString(line, lineX + 1, lineY, 20);
                GameCanvas.graphics.drawString(line, lineX - 1, lineY, 20);
                GameCanvas.graphics.drawString(line, lineX, lineY + 1, 20);
                GameCanvas.graphics.drawString(line, lineX, lineY - 1, 20);
                GameCanvas.graphics.setColor(0xFFFFFF);
                GameCanvas.graphics.drawString(line, lineX, lineY, 20);
            }
        }
        if (!gameOverFlag) {
            GameCanvas.drawSoftKeys("\u786e\u8ba4", null);
        } else {
            GameCanvas.drawSoftKeys("\u56de\u4e3b\u83dc\u5355", "\u7ee7\u7eed\u6e38\u620f");
        }
        // 0x10000 is the right soft key bit; life and magic are refilled before the restart.
        if ((pressedKeys & 0x10000) != 0) {
            // Levels up to 20 restart at their chapter's first level (level 16 gives chapter 2 and
            // level 14); higher levels go back to the menu.
            if (currentLevel <= 20) {
                state = 2;
                playerStats[1] = playerStats[2];
                playerStats[3] = playerStats[4];
                gateTarget = 0;
                currentLevel = (chapterIndex = currentLevel / 7) * 7;
                switch (chapterIndex) {
                    case 0: {
                        playerPosition[1] = 30;
                        playerPosition[2] = 367;
                        return;
                    }
                    case 1: {
                        playerPosition[1] = 60;
                        playerPosition[2] = 367;
                        return;
                    }
                    case 2: {
                        playerPosition[1] = 70;
                        playerPosition[2] = 367;
                        break;
                    }
                }
                return;
            }
            this.resetToMenu();
            return;
        }
        // 0x8000 is the left soft key bit.
        if ((pressedKeys & 0x8000) != 0) {
            this.resetToMenu();
        }
    }

    /**
     * Shows the lines centred from y creditsStartY and wipes them in, then out. Afterwards it
     * leaves: state 13 goes to the main menu, and any other state to chapter select with its
     * images loaded. The right soft key leaves at once.
     */
    private void drawIntroText(String[] lines) {
        GameCanvas.fillScreen(0);
        for (int i = 0; i < lines.length; i++) {
            GameCanvas.drawText(lines[i], -1, this.creditsStartY + i * (GameCanvas.fontHeight + 3), 0xFFFFFF, 0);
        }
        switch (this.creditsStep) {
            case 0: {
                if (WipeEffect.play(GameCanvas.graphics, false, 0)) {
                    this.creditsStep = 1;
                }
                break;
            }
            case 1: {
                if (WipeEffect.play(GameCanvas.graphics, true, 2)) {
                    this.creditsStep = 2;
                }
                break;
            }
            case 2: {
                this.creditsStep = 0;
                this.creditsPhase = 0;
                this.creditsOffset = 0;
                if (state == 13) {
                    state = 5;
                    this.resetToMenu();
                    break;
                }
                state = 75;
                this.loadMenuImages(0);
                uiImages[0] = null;
                break;
            }
        }
        if (state != 13) {
            GameCanvas.drawSoftKeys(null, "\u8df3\u8fc7");
        } else {
            GameCanvas.drawSoftKeys(null, "\u7ed3\u675f");
        }
        if ((pressedKeys & 0x10000) != 0) {
            this.creditsStep = 0;
            this.creditsPhase = 0;
            this.creditsOffset = 0;
            if (state == 13) {
                state = 5;
                this.resetToMenu();
                return;
            }
            state = 75;
            this.loadMenuImages(0);
            uiImages[0] = null;
        }
    }

    /**
     * Scrolls lines up from y 290 through a window from y 30 to 290, at creditsSpeed pixels a
     * frame. It ends once the offset passes (lines + 1) * fontHeight + 260 (302 for two lines of a
     * 14-px font, about 300 frames at speed 1), or at once on the right soft key, then goes where
     * drawIntroText would.
     */
    private void drawStoryScroll(String[] lines) {
        try {
            if (uiImages[0] == null) {
                GameCanvas.loadSplashImage(0, "/splash.png");
            }
        }
        catch (Exception exception) {
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.fillScreen(0);
        if (this.creditsPhase == 0) {
            GameCanvas.graphics.setClip(0, 30, 240, 260);
            GameCanvas.graphics.setFont(GameCanvas.font);
            GameCanvas.graphics.setColor(0xFFFFFF);
            for (int i = 0; i < lines.length; i++) {
                GameCanvas.drawText(lines[i], -1, 290 - this.creditsOffset + i * (GameCanvas.fontHeight + 3), 0xFFFFFF, 0);
            }
            this.creditsOffset += this.creditsSpeed;
            if (this.creditsOffset > (lines.length + 1) * fontHeight + 320 - 60) {
                this.creditsPhase = 1;
            }
        } else {
            this.creditsPhase = 0;
            this.creditsOffset = 0;
            if (state == 13) {
                state = 5;
                this.resetToMenu();
            } else {
                state = 75;
                this.loadMenuImages(0);
                uiImages[0] = null;
            }
        }
        if ((pressedKeys & 0x10000) != 0) {
            this.creditsPhase = 1;
        }
        // 0x900 = 2048 | 256, the down bits; holding down scrolls at 8 pixels a frame.
        if ((GameCanvas.lastKeys & 0x900) != 0) {
            this.creditsSpeed = 8;
        } else {
            this.creditsSpeed = 1;
        }
        GameCanvas.graphics.setColor(0);
        // Black bands hide the lines outside the window.
        GameCanvas.graphics.fillRect(0, 0, 240, 30);
        GameCanvas.graphics.fillRect(0, 290, 240, 30);
        if (state != 13) {
            GameCanvas.drawSoftKeys(null, "\u8df3\u8fc7");
            return;
        }
        GameCanvas.drawSoftKeys(null, "\u7ed3\u675f");
    }

    /**
     * Loads the three NPC images if they are missing and, on level 20, the boss image too; an
     * error leaves the rest unloaded.
     */
    public static void loadNpcImages() {
        try {
            if (npc1Image == null) {
                npc1Image = Image.createImage("/npc1.png");
            }
            if (npc2Image == null) {
                npc2Image = Image.createImage("/npc2.png");
            }
            if (npc3Image == null) {
                npc3Image = Image.createImage("/npc3.png");
            }
            if (currentLevel != 20) return;
            if (bossImage != null) return;
            bossImage = Image.createImage("/npc_boss.png");
        }
        catch (Exception exception) {
        }
    }

    /**
     * Draws the width-by-height window of image that starts at (offsetX, offsetY) inside it,
     * placing it at (x, y), then restores the caller's clip. x and y of -1 centre the image; width
     * and height of -1 use the whole image. For example, (strip, 60, 100, 40, 25, 0, 50) shows
     * strip rows 50 to 74 at y 100.
     */
    public static void drawImageClipped(Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (x == -1 && y == -1) {
            x = 240 - image.getWidth() >> 1;
            y = 320 - image.getHeight() >> 1;
        }
        if (width == -1 && height == -1) {
            width = image.getWidth();
            height = image.getHeight();
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws value using a strip of ten glyphs, with digit d at x d * digitWidth. Values outside 0
     * to 99999999 show as 0, and leading zeros are dropped. Align 1 ends the number at x and align
     * 2 centres it. For value 7, x 60, width 7, align 1: x becomes 53, the clip covers 53 to 59,
     * and the strip is drawn at 53 - 49 = 4, so glyph 7 fills the slot.
     */
    public static final void drawDigits(Image image, int value, int x, int y, int digitWidth, int digitHeight, int align) {
        if (value > 99999999 || value < 0) {
            value = 0;
        }
        int[] digits = new int[8];
        digits[7] = value / 10000000 % 10;
        digits[6] = value / 1000000 % 10;
        digits[5] = value / 100000 % 10;
        digits[4] = value / 10000 % 10;
        digits[3] = value / 1000 % 10;
        digits[2] = value / 100 % 10;
        digits[1] = value / 10 % 10;
        digits[0] = value % 10;
        int digitCount = 8;
        while (digitCount > 1 && digits[digitCount - 1] <= 0) {
            digitCount--;
        }
        if (align == 1) {
            x -= digitCount * digitWidth;
        } else if (align == 2) {
            x -= digitCount * digitWidth / align;
        }
        int startX = x;
        for (int i = 0; i < digitCount; i++) {
            GameCanvas.graphics.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
            GameCanvas.graphics.drawImage(image, startX + (i - digits[digitCount - 1 - i]) * digitWidth, y, 20);
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws each active slot as a label with its amount, 30 px left of its world x and rising 3 px
     * a frame. A slot is cleared after 11 frames, once the rise passes 30. hasFloatText goes false
     * when slot 4 is empty and nothing was drawn this frame.
     */
    private static void drawFloatingTexts() {
        messageShowing = false;
        int shown = 0;
        if (hasFloatText) {
            if (floatTextData[3] == 1) {
                floatTextOffset = 1;
            }
            // four ints per entry: amount, x, y, rise
            for (int slot = 0; slot < 5; slot++) {
                if (floatTextData[slot << 2] != 0) {
                    String text = new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(floatTextData[slot << 2]).toString();
                    int textX = floatTextData[(slot << 2) + 1] - LevelScene.cameraX;
                    GameCanvas.drawText(text, textX - 30, floatTextData[(slot << 2) + 2] - LevelScene.cameraY - floatTextData[(slot << 2) + 3], 0xFFFFFF, 0xFFFFFF);
                    ++shown;
                    GameCanvas.floatTextData[(slot << 2) + 3] += 3;
                    floatTextOffset += 2;
                    if (floatTextData[(slot << 2) + 3] > 30) {
                        for (int i = 0; i < 4; i++) {
                            GameCanvas.floatTextData[(slot << 2) + i] = 0;
                        }
                    }
                } else if (slot == 4 && shown == 0) {
                    hasFloatText = false;
                }
            }
        }
    }

    /**
     * Records floating experience text 60 px above y and adds the experience. On level 20, any
     * gain ends the level.
     */
    public static void addFloatingText(int experience, int x, int y) {
        hasFloatText = true;
        int slot = 0;
        // Takes the first empty slot of the first four, or slot 4 when all four are in use.
        for (int i = 0; i < 4 && floatTextData[i << 2] != 0; i++) {
            ++slot;
        }
        GameCanvas.floatTextData[slot << 2] = experience;
        GameCanvas.floatTextData[(slot << 2) + 1] = x;
        GameCanvas.floatTextData[(slot << 2) + 2] = y - 60;
        GameCanvas.floatTextData[(slot << 2) + 3] = 0;
        // The rise starts at 1 instead of 0 when sprite 0's first flag is set.
        if (LevelScene.sprites[0].flags[0]) {
            GameCanvas.floatTextData[(slot << 2) + 3] = 1;
        }
        GameCanvas.addExperience(experience);
        if (currentLevel == 4 && ++encounterCounter == 6) {
            encounterCounter = 0;
        }
        if (currentLevel == 10 && ++encounterCounter == 1) {
            encounterCounter = 0;
        }
        if (currentLevel == 16 && ++encounterCounter == 1) {
            encounterCounter = 0;
        }
        if (currentLevel == 20) {
            levelEnding = true;
        }
    }

    /**
     * Adds experience and levels up as often as it covers the target, carrying the excess. Level 1
     * at 50/60 gaining 20 reaches 70: the overflow is 10, the level becomes 2 and the target
     * expTable[1] = 132. Max life becomes 120 + 18 + bonus, attack 30 + 16 + 2 + bonus and defence
     * 5 + 9 + 2 + bonus, and life and magic are refilled. The loop then adds the 10 and stops at
     * 10/132.
     */
    private static void addExperience(int experience) {
        while (true) {
            GameCanvas.playerStats[7] += experience;
            if (playerStats[7] < playerStats[8]) {
                return;
            }
            int overflow = playerStats[7] - playerStats[8];
            GameCanvas.playerStats[7] = 0;
            GameCanvas.playerStats[8] = expTable[playerStats[0]];
            GameCanvas.playerStats[0]++;
            GameCanvas.playerStats[2] = 120 + 18 * (playerStats[0] - 1) + levelBonuses[0];
            GameCanvas.playerStats[4] = 100 + 15 * (playerStats[0] - 1) + levelBonuses[1];
            GameCanvas.playerStats[1] = playerStats[2];
            GameCanvas.playerStats[3] = playerStats[4];
            GameCanvas.playerStats[5] = 30 + 16 * (playerStats[0] - 1) + playerStats[0] + levelBonuses[2];
            GameCanvas.playerStats[6] = 5 + 9 * (playerStats[0] - 1) + playerStats[0] + levelBonuses[3];
            // Every third level raises levelBonuses[4].
            if (playerStats[0] % 3 == 0) {
                levelBonuses[4]++;
            }
            // An exact hit (overflow 0) ends the loop with experience at 0.
            if (overflow <= 0) {
                break;
            }
            experience = overflow;
        }
    }

    /**
     * Switches to track name unless it is already loaded: stops the old player, then builds a new
     * one and starts it. currentMusic is set only after a successful start, so a track that failed
     * to load is tried again on the next call.
     */
    private void playMusic(String name, boolean loop, int type) {
        if (!currentMusic.equals(name)) {
            GameCanvas.stopMusic();
            this.createPlayer(name, loop, 1);
            try {
                if (musicPlayer != null) {
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    musicPlayer.start();
                    currentMusic = name;
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds musicPlayer from /name.mid with the type index's content type; loop makes it repeat
     * without end (setLoopCount(-1)). A missing resource leaves musicPlayer untouched.
     */
    private void createPlayer(String name, boolean loop, int type) {
        try {
            InputStream inputStream;
            if ((inputStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString())) != null) {
                musicPlayer = Manager.createPlayer(inputStream, mimeTypes[type]);
                musicPlayer.realize();
                if (loop) {
                    musicPlayer.setLoopCount(-1);
                }
            }
            System.gc();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Like playMusic, but plays loopCount times and only prefetches; resumeMusic starts it later,
     * as state 201 does for the logo sound.
     */
    private void playMusicLoop(String name, int loopCount, int type) {
        if (currentMusic.equals(name)) {
            return;
        }
        GameCanvas.stopMusic();
        try {
            InputStream inputStream;
            if ((inputStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString())) != null) {
                musicPlayer = Manager.createPlayer(inputStream, mimeTypes[type]);
                musicPlayer.realize();
                musicPlayer.setLoopCount(loopCount);
            }
            System.gc();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.realize();
                musicPlayer.prefetch();
                currentMusic = name;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts or resumes the current player from its position.
     */
    private static void resumeMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.start();
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Stops playback without releasing the player, so resumeMusic continues from the same point.
     */
    private static void pauseMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Frees the player and clears currentMusic, so the next playMusic loads afresh.
     */
    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                currentMusic = "";
                System.gc();
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Sets up a scripted scene around the sprites after index base. Types 0 and 1 give sprites
     * base+1 to base+6 fixed states. Type 2 places sprite base+1 10240 units (40 * 256) left of
     * sprite 0 and points cameraSlot at it.
     */
    public static void startScene(int type, int base) {
        sceneType = type;
        switch (type) {
            case 0:
            case 1: {
                LevelScene.sprites[base + 1].setState(1, 1);
                LevelScene.sprites[base + 2].setState(3, 1);
                LevelScene.sprites[base + 3].setState(1, 1);
                LevelScene.sprites[base + 4].setState(3, 1);
                LevelScene.sprites[base + 5].setState(4, 1);
                LevelScene.sprites[base + 6].setState(5, 1);
                return;
            }
            case 2: {
                LevelScene.sprites[base + 1].posX = LevelScene.sprites[0].posX - 10240;
                LevelScene.sprites[base + 1].posY = LevelScene.sprites[0].posY;
                cameraSlot = LevelScene.sprites[base + 1].slot;
            }
        }
    }

    /**
     * Confirm screen for starting over while a save exists.
     */
    private void drawNewGameConfirm() {
        GameCanvas.fillScreen(0);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.setFont(font);
        GameCanvas.graphics.drawString("\u5f00\u59cb\u65b0\u7684\u6e38\u620f\u5c06\u4f1a\u6e05\u7a7a", 120, 2, 17);
        GameCanvas.graphics.drawString("\u4ee5\u524d\u7684\u6e38\u620f\u8bb0\u5f55\uff0c\u5305\u62ec", 120, 22, 17);
        GameCanvas.graphics.drawString("\u5173\u5361\u548c\u7b49\u7ea7\u3002\u662f\u5426\u5f00\u59cb", 120, 42, 17);
        GameCanvas.graphics.drawString("\u65b0\u7684\u6e38\u620f\uff1f", 120, 62, 17);
        GameCanvas.drawSoftKeys("\u662f", "\u5426");
        // The left soft key deletes the save store (a missing store is ignored), resets the game
        // and opens the intro text.
        if (GameCanvas.isKeyPressed(32768)) {
            try {
                RecordStore.deleteRecordStore(saveStoreName);
            }
            catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            }
            catch (RecordStoreException recordStoreException) {
            }
            this.resetGame();
            state = 12;
            DialogController.reset();
            return;
        }
        if ((pressedKeys & 0x10000) != 0) {
            // the saved game stays the one in play
            this.loadGame();
            this.resetToMenu();
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, also breaking at '\n'; a '\n' is appended so
     * the last line is flushed. With 12-px characters and maxWidth 120, a line closes when the
     * tenth character brings the sum to 120: the line keeps nine characters, and the tenth opens
     * the next line without its width being counted there.
     */
    private static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector vector = new Vector();
        String source = new StringBuffer().append(text).append('\n').toString();
        for (int i = 0; i < source.length(); i++) {
            if ((lineWidth += font.charWidth(source.charAt(i))) >= maxWidth || source.charAt(i) == '\n') {
                vector.addElement(new String(source.substring(lineStart, i)));
                lineStart = i;
                if (source.charAt(i) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }
        String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

    /**
     * The tutorial version of loadLevel: the same phases, but with fixed resources (/script.bin,
     * /p.bin and tile set 3).
     */
    private void loadTutorialLevel() {
        levelLoading = true;
        if (this.loadPhase == 0) {
            encounterCounter = 0;
            hasFloatText = false;
            for (int i = 0; i < floatTextData.length; i++) {
                floatTextData[i] = 0;
            }
            eventIndex = 0;
            gameOverFlag = false;
            textLine = 0;
            GameCanvas.loadScript("/script.bin");
            LevelScene.spriteTypeCount = 0;
            LevelScene.load(scriptData, scriptData.length);
            LevelScene.restoreInitialData(false);
            LevelScene.restoreInitialData(false);
            if (stateTimer == 0) {
                needsRedraw = true;
                stateTimer = 1;
            }
            this.drawTransition(15, 1);
            return;
        }
        if (this.loadPhase == 1) {
            mapOffset = 0;
            cameraSlot = 0;
            scrollOffset = 0;
            needsRedraw = true;
            LevelScene.cameraX = 0;
            LevelScene.cameraY = 0;
            GameCanvas.releaseImages();
            GameCanvas.loadImages();
            this.loadMapData("/p.bin");
            System.out.println(new StringBuffer().append("gate------->").append(currentLevel).toString());
            this.loadPhase = 2;
            return;
        }
        if (this.loadPhase == 2) {
            try {
                if (tileImages[0] == null) {
                    GameCanvas.tileImages[0] = Image.createImage("/level3_tile.png");
                }
                if (tileImages[1] == null) {
                    GameCanvas.tileImages[1] = Image.createImage("/level3_0_tile.png");
                }
                GameCanvas.tilesPerRow[0] = tileImages[0].getWidth() / tileWidth;
                GameCanvas.tilesPerRow[1] = tileImages[1].getWidth() / tileWidth;
            }
            catch (Exception exception) {
            }
            world.updateSprites();
            LevelScene.unlockCamera();
            LevelScene.cameraX = 0;
            LevelScene.cameraY = 160;
            // 17920 and 114432 are 70 and 447 times 256, the start point resetGame gives a new
            // game; the camera starts at (0, 160).
            LevelScene.sprites[0].posX = 17920;
            LevelScene.sprites[0].posY = 114432;
            LevelScene.sprites[0].flags[0] = false;
            this.loadPhase = 7;
        }
        if (this.loadPhase == 7) {
            this.drawMap(LevelScene.cameraX, LevelScene.cameraY);
            LevelScene.renderSprites();
            this.drawTransition(15, 2);
            // Called on every fade-in frame; while event 0 is pending, the repeat calls are
            // ignored.
            GameCanvas.triggerEvent(0);
            return;
        }
        if (this.loadPhase == 8) {
            this.loadPhase = 0;
            stateTimer = 0;
            if (musicEnabled) {
                this.playMusic("soundin", true, 1);
            }
            state = 7;
            LevelScene.unlockCamera();
            return;
        }
        ++this.loadPhase;
    }

    /**
     * Shows the current hint, wrapped at 238 px, in a black box 30 px high per line. The box
     * starts 60 px above the screen centre, or 100 px for hints after 5.
     */
    private static void drawTutorialText() {
        int top = 60;
        if (dialogIndex > 5) {
            top = 100;
        }
        String[] lines = GameCanvas.wrapText(GameText.hintMessages[dialogIndex], 238);
        graphics.setColor(0);
        graphics.fillRect(0, 160 - top, 239, 30 * lines.length);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, 160 - top, 240, 30 * lines.length);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 120, 160 - top + 5 + i * (font.getHeight() + 2), 17);
        }
    }

    /**
     * Group 0 loads the chapter-select images, including the shared buttonImages, if they are
     * missing. Group 1 loads the pause-menu images again on every call. An IOException stops the
     * rest of the group.
     */
    private void loadMenuImages(int group) {
        try {
            switch (group) {
                case 0: {
                    for (int i = 0; i < 4; i++) {
                        if (this.chooseImages[i] == null) {
                            this.chooseImages[i] = Image.createImage(new StringBuffer().append("/choog").append(i).append(".png").toString());
                        }
                        if (buttonImages[i] == null) {
                            buttonImages[i] = Image.createImage(new StringBuffer().append("/butt").append(i).append(".png").toString());
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (this.chapterImages[i] == null) {
                            this.chapterImages[i] = Image.createImage(new StringBuffer().append("/ch").append(i).append(".png").toString());
                        }
                    }
                    if (this.lockImages[1] == null) {
                        this.lockImages[1] = Image.createImage("/no1.png");
                    }
                    if (this.lockImages[2] == null) {
                        this.lockImages[2] = Image.createImage("/no2.png");
                    }
                    break;
                }
                case 1: {
                    this.inGameImages[0] = Image.createImage("/choog1.png");
                    this.inGameImages[1] = Image.createImage("/inmu0.png");
                    this.inGameImages[2] = Image.createImage("/inmu1.png");
                    this.inGameImages[3] = Image.createImage("/inmuKey.png");
                    break;
                }
            }
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Drops an image group and runs the garbage collector. Group 0 is the chapter-select set
     * together with the shared buttonImages, which loadImages reloads on the next level load;
     * group 1 is the pause menu and group 2 the scroll pictures.
     */
    private void releaseUiImages(int group) {
        switch (group) {
            case 0: {
                for (int i = 0; i < 4; i++) {
                    this.chooseImages[i] = null;
                    buttonImages[i] = null;
                }
                for (int i = 0; i < 3; i++) {
                    this.chapterImages[i] = null;
                    this.lockImages[i] = null;
                }
                break;
            }
            case 1: {
                this.inGameImages[0] = null;
                this.inGameImages[1] = null;
                this.inGameImages[2] = null;
                this.inGameImages[3] = null;
                break;
            }
            case 2: {
                for (int i = 0; i < this.scrollImages.length; i++) {
                    this.scrollImages[i] = null;
                }
                break;
            }
        }
        System.gc();
    }

    /**
     * Chapter select: left and right (4112, 8256) move between chapters 0 and 2, and the right
     * soft key goes back to the pause menu or the main menu. The left soft key or fire starts an
     * unlocked chapter at level chapterIndex * 7 with full life and magic; chapter 2 starts at
     * level 14.
     */
    private void drawChapterSelect() {
        graphics.drawImage(this.chooseImages[1], 0, 0, 0);
        graphics.drawImage(this.chooseImages[0], 120, 20, 17);
        graphics.drawImage(this.chooseImages[2], 121, 54, 17);
        graphics.drawImage(this.chooseImages[3], 120, 200, 17);
        graphics.drawImage(this.chapterImages[chapterIndex], 120, 60, 17);
        // A lock overlay marks chapters above unlockedTier; those chapters cannot be started.
        if (unlockedTier < chapterIndex) {
            graphics.drawImage(this.lockImages[chapterIndex], 120, 60, 17);
        }
        GameCanvas.drawBottomBar(buttonImages[1], buttonImages[2]);
        String[] lines = GameCanvas.wrapText(GameText.levelDescriptions[chapterIndex], 100);
        graphics.setColor(-1);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 120, 210 + i * font.getHeight() + 2, 17);
        }
        if (GameCanvas.isKeyPressed(8256)) {
            if (chapterIndex < 2) {
                ++chapterIndex;
            }
        } else if (GameCanvas.isKeyPressed(4112) && chapterIndex > 0) {
            --chapterIndex;
        }
        if (GameCanvas.isKeyPressed(65536)) {
            if (this.chapterReturnState == 14) {
                state = 14;
                this.chapterReturnState = 0;
            } else {
                this.resetToMenu();
            }
        }
        if ((GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(16416)) && chapterIndex <= unlockedTier) {
            state = 2;
            stageCleared = false;
            mapHidden = false;
            playerStats[1] = playerStats[2];
            playerStats[3] = playerStats[4];
            this.releaseUiImages(0);
            switch (chapterIndex) {
                case 0: {
                    playerPosition[1] = 30;
                    playerPosition[2] = 367;
                    break;
                }
                case 1: {
                    playerPosition[1] = 60;
                    playerPosition[2] = 367;
                    break;
                }
                case 2: {
                    playerPosition[1] = 70;
                    playerPosition[2] = 367;
                    break;
                }
            }
            currentLevel = chapterIndex * 7;
        }
    }

    /**
     * Returns the image, or null with the path logged, so callers can load pictures without a try
     * block.
     */
    private static Image loadImageSafe(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("CGame createImage---->").append(path).append("----->Exception").toString());
        }
        return image;
    }

    /**
     * Draws the cardSequence row at cardIndex over the card background. Each of the three slots
     * holds (type, value): -1 draws nothing, and types 3 and 4 use the left and right column x.
     * Type 5 picks cardImageA, logoImages[5] or cardImageB by value, with a 1-px left shift in
     * slots 1 and 2. Other types draw logoImages[type] centred at value + cardBaseY + 83; with
     * cardBaseY 80, an entry (2, 16) centres logo 2 at y 179.
     */
    private void drawCardAnimation(Graphics graphics) {
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(cardBackground, screenWidth / 2, screenHeight / 2, 3);
        for (int i = 0; i < 3; i++) {
            if (this.cardSequence[cardIndex][i << 1] != -1) {
                int cardPosX = cardX[i];
                if (this.cardSequence[cardIndex][i << 1] == 3) {
                    cardPosX = cardX[0];
                } else if (this.cardSequence[cardIndex][i << 1] == 4) {
                    cardPosX = cardX[2];
                }
                if (this.cardSequence[cardIndex][i << 1] == 5) {
                    int[] shift = new int[3];
                    shift[1] = -1;
                    shift[2] = -1;
                    if (this.cardSequence[cardIndex][(i << 1) + 1] == this.cardTypes[0]) {
                        graphics.drawImage(cardImageA, cardPosX + shift[i], cardBaseY + 55, 17);
                    } else if (this.cardSequence[cardIndex][(i << 1) + 1] == this.cardTypes[1]) {
                        graphics.drawImage(logoImages[this.cardSequence[cardIndex][i << 1]], cardPosX, cardBaseY + 28 + 55, 3);
                    } else if (this.cardSequence[cardIndex][(i << 1) + 1] == this.cardTypes[2]) {
                        graphics.drawImage(cardImageB, cardPosX + shift[i], cardBaseY + 55, 17);
                    }
                } else {
                    graphics.drawImage(logoImages[this.cardSequence[cardIndex][i << 1]], cardPosX, this.cardSequence[cardIndex][(i << 1) + 1] + cardBaseY + 28 + 55, 3);
                }
            }
        }
    }

    /**
     * Loads the logo, card background, sound prompt and card images if they are missing, and
     * rewinds the card index.
     */
    private void loadIntroImages() {
        if (gameLogoImage == null) {
            gameLogoImage = GameCanvas.loadImageSafe("/logo/gameLogo.png");
        }
        if (cardBackground == null) {
            GameCanvas.cardBackground = GameCanvas.loadImageSafe("/logo/d_bg.png");
        }
        if (soundAskImage == null) {
            GameCanvas.soundAskImage = GameCanvas.loadImageSafe("/logo/d_soundAsk.png");
        }
        cardIndex = 0;
        for (int i = 0; i < logoImages.length; i++) {
            if (logoImages[i] == null) {
                GameCanvas.logoImages[i] = GameCanvas.loadImageSafe(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }
        }
        this.introPlaying = true;
        if (cardImageA == null) {
            GameCanvas.cardImageA = GameCanvas.loadImageSafe("/logo/logo51.png");
        }
        if (cardImageB == null) {
            cardImageB = GameCanvas.loadImageSafe("/logo/logo52.png");
        }
        // Places the card columns around the screen centre: on a 240x320 screen, x is 48, 120 and
        // 190 and cardBaseY is 80.
        cardX[0] = screenWidth / 2 - 72;
        cardX[1] = screenWidth / 2;
        cardX[2] = screenWidth / 2 + 70;
        GameCanvas.cardBaseY = screenHeight / 2 - 80;
        this.introPlaying = true;
    }

    /**
     * Drops every intro image once the card intro ends, before loading starts.
     */
    private static void releaseIntroImages() {
        gameLogoImage = null;
        GameCanvas.cardBackground = null;
        GameCanvas.soundAskImage = null;
        for (int i = 0; i < logoImages.length; i++) {
            if (logoImages[i] != null) {
                logoImages[i] = null;
            }
        }
        GameCanvas.cardImageA = null;
        GameCanvas.cardImageB = null;
    }
}
