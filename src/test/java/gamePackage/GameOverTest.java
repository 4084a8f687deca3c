package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends GameDriver {
    @Test
    public void theHeroDiesTheFailScreenRestartsTheChapterOrLeaves() throws Exception {
        startChapter();
        walkIntoTheEnemies();
        // State 9 is the fail screen.
        waitFor(9);
        press(RIGHT_SOFT);
        // Right soft restarts the chapter: level 0, the hero at 30, health and mana full.
        waitFor(2);
        waitFor(7);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(30, heroX());
        assertEquals(GameCanvas.playerStats[2], GameCanvas.playerStats[1]);
        assertEquals(GameCanvas.playerStats[4], GameCanvas.playerStats[3]);
        readTexts();

        walkIntoTheEnemies();
        waitFor(9);
        // Left soft leaves for the main menu.
        press(LEFT_SOFT);
        waitFor(5);
    }

    // over the pit and on into the enemies, however far they let the hero come, until he dies
    static void walkIntoTheEnemies() throws Exception {
        walkTo(600);
        jump();
        walkUntil(RIGHT, "his death", () -> heroState() >= 10);
    }
}
