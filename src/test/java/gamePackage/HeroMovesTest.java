/*
 * On level 0 of a new game, this checks the hero's moves. Held key 5 shoots and swings, a jump
 * rises over 60 pixels, and a second jump in the air climbs 40 more. Key 0's thunder costs 75 mana
 * and hurts an enemy.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroMovesTest extends GameDriver {
    @Test
    public void walkJumpDoubleJumpAttackAndThunder() throws Exception {
        startChapter();
        int ground = heroY();
        walkTo(250);
        walkTo(200);
        display().keyPressed(53);
        waitUntil("a shot", () -> ((int[]) field(hero(), "shots"))[0] != 0);
        waitUntil("a swing", () -> heroState() == 6 || heroState() == 7);
        display().keyReleased(53);
        waitUntil("the end of the swing", () -> heroState() == 0);

        int[] top = {ground};
        press(UP);
        // top keeps the highest point, the smallest y, across polls; the jump counts once that is
        // over 60 above ground and the state is 4.
        waitUntil("a jump", () -> (top[0] = Math.min(top[0], heroY())) < ground - 60 && heroState() == 4);
        waitUntil("the landing", () -> heroState() == 0);
        int single = ground - top[0];
        press(UP);
        // The second press must come during the rise, state 3, to make a double jump.
        waitUntil("the rise", () -> heroState() == 3);
        press(UP);
        waitUntil("a second jump", () -> (top[0] = Math.min(top[0], heroY())) < ground - single - 40);
        waitUntil("the landing", () -> heroState() == 0);


        walkTo(600);
        jump();
        walkTo(760);
        Actor[] enemies = new Actor[LevelScene.spriteCount];
        int[] health = new int[enemies.length];
        // Slots from 5 that are present, flagged and of type 3 or more have their health noted; a
        // zero entry later means the slot is not counted.
        for (int i = 5; i < enemies.length; i++) {
            if ((enemies[i] = LevelScene.sprites[i]) != null && enemies[i].flags[3] && enemies[i].type >= 3) {
                health[i] = ((int[]) field(enemies[i], "stats"))[1];
            }
        }
        int mana = GameCanvas.playerStats[3];
        assertTrue(mana >= 80);
        press(48);
        // mapHidden together with sprite 1 of type 2 marks the thunder under way.
        waitUntil("the thunder", () -> GameCanvas.mapHidden && LevelScene.sprites[1].type == 2);
        assertEquals(mana - 75, GameCanvas.playerStats[3]);
        waitUntil("the thunder to end", () -> !GameCanvas.mapHidden);
        boolean hurt = false;
        for (int i = 5; i < enemies.length; i++) {
            hurt |= health[i] != 0 && ((int[]) field(enemies[i], "stats"))[1] < health[i];
        }
        assertTrue("the thunder hurts an enemy it strikes", hurt);
    }
}
