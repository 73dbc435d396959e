/*
 * Walks into stage 1 and goes through each in-game menu entry, opened with the left soft key
 * (state -13): Continue resumes play at the same x, Help and Sound slide their panels over the
 * still-loaded stage and go back with the right soft key, and Exit asks first, No returning to the
 * menu and Left then Fire leaving for the main menu with the stage unloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {

    /**
     * Moves the cursor to the entry, presses Fire and fails unless the expected state shows within
     * three seconds.
     */
    static void choose(int cursor, int state) {
        GameDriver.chooseInGame(cursor);
        assertTrue(GameDriver.waitFor(state, 3000));
    }

    @Test
    public void theMenuContinuesOpensHelpAndSoundOverTheStageAndExits() {
        GameDriver.newGame();
        GameCanvas canvas = GameCanvas.gameScreen.owner;
        GameDriver.walk(GameDriver.RIGHT, 100);
        int x = GameDriver.hero().positionX;

        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("the in-game menu", GameDriver.waitFor(-13, 3000));
        choose(0, -5);
        assertEquals("Continue returns to the same place", x, GameDriver.hero().positionX);

        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.waitFor(-13, 3000));
        choose(1, -11);
        GameDriver.waitForPanel(canvas);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("Help returns to the menu", GameDriver.waitFor(-13, 3000));
        choose(2, -10);
        GameDriver.waitForPanel(canvas);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("Sound returns to the menu", GameDriver.waitFor(-13, 3000));
        assertTrue(GameCanvas.stageLoaded);

        choose(3, -6);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("No", GameDriver.waitFor(-13, 3000));
        choose(3, -6);
        GameDriver.press(GameDriver.LEFT);
        assertTrue(canvas.exitPrompt);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("Yes leaves for the main menu", GameDriver.waitFor(-4, 3000));
        assertFalse(GameCanvas.stageLoaded);
        assertTrue(GameCanvas.gameScreen == null);
    }
}
