/*
 * Drops the hero's health to zero on stage 1 and checks that the death action plays and that,
 * after the stage exits, the hero restarts at its start with full health and life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {

    @Test
    public void whenHealthRunsOutTheStageStartsAgain() {
        GameDriver.newGame();
        GameDriver.walk(GameDriver.RIGHT, 100);
        AnimatedSprite hero = GameDriver.hero();
        hero.health = 0;
        GameDriver.sleep(300);
        assertEquals("the death action", 30, hero.animationId);
        assertEquals(0, hero.life);
        while (!Globals.exiting) {
            GameDriver.sleep(20);
        }
        GameDriver.waitForPlay();
        // 40, 172 is where the restarted stage puts the hero.
        assertEquals("back at the start", 40, hero.positionX);
        assertEquals(172, hero.positionY);
        assertEquals(3, hero.health);
        assertEquals(20, hero.life);
    }
}
