/*
 * Opens the main menu's exit screen (item 5, state -7) twice: the right soft key answers No and
 * brings back the menu state -4, and the left soft key answers Yes and stops the canvas's game
 * loop.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() {
        GameDriver.toMainMenu();
        GameCanvas canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        MenuScreensTest.canvas = canvas;
        MenuScreensTest.open(5, -7);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("No", GameDriver.waitFor(-4, 3000));
        MenuScreensTest.open(5, -7);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // A five-second deadline makes a loop that never stops fail the assertion instead of
        // hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (canvas.running && System.currentTimeMillis() < end) {
            GameDriver.sleep(20);
        }
        assertFalse("the game loop stopped", canvas.running);
        // the loop stops just before the MIDlet is destroyed
        assertTrue("the MIDlet is gone", GameDriver.until(() -> MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher(), 3000));
    }
}
