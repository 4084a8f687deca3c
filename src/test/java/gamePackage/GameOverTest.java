package gamePackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends GameDriver {
    @Test
    public void theHeroDiesTheFailScreenRestartsTheChapterOrLeaves() throws Exception {
        startChapter();
        walkTo(600);
        jump();
        walkTo(820);
        waitUntil("the hero to die", () -> heroState() >= 10);
        waitFor(9);
        press(RIGHT_SOFT);
        waitFor(2);
        waitFor(7);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(30, heroX());
        assertEquals(GameCanvas.playerStats[2], GameCanvas.playerStats[1]);
        assertEquals(GameCanvas.playerStats[4], GameCanvas.playerStats[3]);
        readTexts();

        walkTo(600);
        jump();
        walkTo(820);
        waitFor(9);
        press(LEFT_SOFT);
        waitFor(5);
    }
}
