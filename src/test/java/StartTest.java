/*
 * Follows startup through the states -2, -14, -9 and -4 in turn, with FIRE passing the sound
 * question and the title. MenuScreen.items is null before the main menu and holds six entries
 * after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoLoadingSoundQuestionAndTitleLeadToTheMainMenu() {
        GameDriver.start();
        assertTrue("logo", GameDriver.waitFor(-2, 20000));
        assertTrue("sound question after loading", GameDriver.waitFor(-14, 20000));
        assertTrue(MenuScreen.items == null);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("title", GameDriver.waitFor(-9, 5000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.waitFor(-4, 10000));
        assertEquals(6, MenuScreen.items.length);
        // selectedIndex stays -1 until the menu is ready, and key presses before that would not
        // move it.
        while (MenuScreen.selectedIndex == -1) {
            GameDriver.sleep(20);
        }
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, MenuScreen.selectedIndex);
        GameDriver.press(GameDriver.UP);
        // From 1, Up reaches 0 and then wraps to the last item, 5.
        GameDriver.press(GameDriver.UP);
        assertEquals(5, MenuScreen.selectedIndex);
    }
}
