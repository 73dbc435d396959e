/*
 * Walks the first stage the way a player would, with key presses and fixed sleeps, and checks the
 * hero's coordinates wherever terrain should stop or lift it. These are the low wall at x 216, the
 * leap to 266, the hang and climb onto the ledge at y 124, and the step at x 696 and y 140, before
 * the stage hands over to stage 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

    @Test
    public void newGameLeadsThroughStageOneToTheNextStage() {
        GameDriver.newGame();
        GameCanvas canvas = GameCanvas.gameScreen.owner;
        assertEquals(0, canvas.currentStage);
        GameDriver.walk(GameDriver.RIGHT, 200);
        assertTrue("the first hint", canvas.menuVisible);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.sleep(600);
        GameDriver.walk(GameDriver.RIGHT, 300);
        // The walk aims at x 300, so ending at 216 shows the wall held.
        assertEquals("the low wall stops the hero", 216, GameDriver.hero().positionX);
        GameDriver.press(GameDriver.UP);
        GameDriver.sleep(1200);
        // One Up at the wall leaps 50 px, from 216 to 266.
        assertEquals("the leap", 266, GameDriver.hero().positionX);
        GameDriver.walk(GameDriver.RIGHT, 400);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.sleep(600);
        GameDriver.walk(GameDriver.RIGHT, 400);
        GameDriver.press(GameDriver.UP);
        GameDriver.sleep(300);
        // The first Up beside the ledge only hangs, with animation 18; the second Up climbs onto
        // it.
        assertEquals("hanging at the ledge", 18, GameDriver.hero().animationId);
        GameDriver.press(GameDriver.UP);
        GameDriver.sleep(1500);
        assertEquals("on the ledge", 124, GameDriver.hero().positionY);
        GameDriver.walk(GameDriver.RIGHT, 800);
        GameDriver.walk(GameDriver.RIGHT, 800);
        assertEquals("the step stops the hero", 696, GameDriver.hero().positionX);
        GameDriver.press(GameDriver.UP);
        GameDriver.sleep(1000);
        assertEquals("on the step", 140, GameDriver.hero().positionY);
        GameDriver.walk(GameDriver.RIGHT, 1000);
        assertTrue("the chase to stage 2", GameDriver.waitFor(-12, 5000));
        assertEquals(1, canvas.currentStage);
    }
}
