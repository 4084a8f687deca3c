/*
 * On level 0 of a new game, this crosses the pit, takes both potions and casts a thunder, then
 * meets the first enemies. It checks that they patrol, that they hit the hero, and that they die
 * to shots and level him up.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyFightTest extends GameDriver {
    @Test
    public void enemiesCloseInAndHitKillsGiveExperienceAndPotionsRestore() throws Exception {
        startChapter();
        int[] stats = GameCanvas.playerStats;
        walkTo(620);
        display().keyPressed(RIGHT);
        // Holding right past 620 drops the hero into the pit, so he is below full health for the
        // red potion.
        waitUntil("a fall into the pit", () -> stats[1] < 100);
        display().keyReleased(RIGHT);
        walkTo(230);
        walkTo(250);
        jump();
        walkTo(370);
        assertEquals("the red potion restores health", 100, stats[1]);
        // Key 0 casts the thunder, which spends mana for the blue potion to restore.
        press(48);
        waitUntil("the thunder to end", () -> !GameCanvas.mapHidden);
        int mana = stats[3];
        walkTo(600);
        jump();
        walkTo(730);
        assertEquals("the blue potion restores mana", mana + 60, stats[3]);

        walkTo(790);
        // Either of sprites 7 and 9 may be the one seen to move and turn.
        Actor[] enemies = {LevelScene.sprites[7], LevelScene.sprites[9]};
        int[] x = {enemies[0].posX, enemies[1].posX};
        boolean[] facing = {enemies[0].flags[0], enemies[1].flags[0]};
        waitUntil("an enemy to walk and turn", () -> enemies[0].posX != x[0] && enemies[0].flags[0] != facing[0]
                || enemies[1].posX != x[1] && enemies[1].flags[0] != facing[1]);
        waitUntil("an enemy's hit", () -> stats[1] < 100);
        assertTrue("the damage digits rise", (Boolean) field(hero(), "damageNumbersActive"));

        // Key 5 shoots on each poll until a kill's floating text shows and stats[0] reaches 2.
        waitUntil("a kill, its experience text and the next level", () -> {
            press(53);
            return (Boolean) field("hasFloatText") && stats[0] == 2;
        });
        assertEquals("a level raises the maximum health", 138, stats[2]);
    }
}
