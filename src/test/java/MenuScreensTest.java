/*
 * Drives the main menu of one game started once for the class: each test selects an item, waits
 * for its state and, for a panel, for the slide-in to finish, checks the screen's fields on the
 * canvas and returns to the menu state -4, so each test relies on the one before ending there. Two
 * tests instead check text layout and drawing directly, and the sound and Continue tests write
 * record stores that loadGame reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The main menu's screens, each opened from the menu and closed back to it.
public class MenuScreensTest {

    /**
     * Also set by ExitTest, which uses open without this class's setup.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        GameDriver.toMainMenu();
        canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void open(int item, int state) {
        GameDriver.selectMenuItem(item);
        assertTrue(GameDriver.waitFor(state, 3000));
    }

    // opens a screen whose panel slides in, and waits until it is open
    static void openPanel(int item, int state) {
        open(item, state);
        GameDriver.waitForPanel(canvas);
    }

    /**
     * The right soft key backs out of a screen without applying its pending changes, as
     * backLeavesTheVolumeAsItWas checks.
     */
    static void back() {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("back in the main menu", GameDriver.waitFor(-4, 3000));
    }

    @Test
    public void helpPagesThroughTheInstructions() {
        // Help is item 2 and state -11; the scroller's line count is taken as the number of pages
        // and selectedIndex as the page shown.
        openPanel(2, -11);
        int pages = canvas.textScroller.getLineCount();
        assertTrue(pages > 1);
        assertEquals(0, canvas.selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, canvas.selectedIndex);
        // From page 1 the first Up goes to page 0 and the second wraps to the last page.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals("Up on the first page goes to the last", pages - 1, canvas.selectedIndex);
        back();
    }

    @Test
    public void aWordWiderThanALineIsBrokenWithinIt() {
        // The over-long word is split after its first 20 letters, so the block holds three lines,
        // and a height of 36 means 12 pixels a line.
        TextBlock text = new TextBlock();
        text.setBounds(146, 60);
        text.setText("Press 5 at the Venomousmachinerywithalongname");
        assertEquals("three lines: the first words, the word's first 20 letters, its rest", 36, text.getTextHeight());
    }

    // the rows of the screen's middle column that text drawn at y with the anchor covers
    static int[] glyphRows(String text, int y, int anchor) {
        // The text is drawn on a black 176 by 208 image and column 88, the x it is centred on, is
        // scanned top to bottom: rows[0] keeps the first lit row and rows[1] is overwritten by
        // each later one, ending as the last; both stay -1 when nothing is lit.
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        canvas.textRenderer.drawText(g, text, 88, y, anchor);
        int[] pixel = new int[1];
        int[] rows = {-1, -1};
        for (int row = 0; row < 208; ++row) {
            image.getRGB(pixel, 0, 1, 88, row, 1, 1);
            if ((pixel[0] & 0xffffff) != 0) {
                rows[rows[0] == -1 ? 0 : 1] = row;
            }
        }
        return rows;
    }

    @Test
    public void textStandsOnItsBaselineOrAroundItsCentre() {
        // With BOTTOM the glyphs end at row 87, just above y 88; with VCENTER they span rows 83 to
        // 92, around 88.
        assertArrayEquals("Exit game? as the exit screen draws it", new int[] {78, 87}, glyphRows("Exit game?", 88, Graphics.BOTTOM | Graphics.HCENTER));
        assertArrayEquals(new int[] {83, 92}, glyphRows("Exit game?", 88, Graphics.VCENTER | Graphics.HCENTER));
    }

    @Test
    public void aboutScrollsTheCredits() {
        openPanel(3, -8);
        // creditLineY holds each credit line's y, so a smaller value half a second later means the
        // line moved up; Fire then leaves About.
        int first = canvas.creditLineY[0];
        GameDriver.sleep(500);
        assertTrue("the credits move up", canvas.creditLineY[0] < first);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(-4, 3000));
    }

    @Test
    public void soundKeepsTheVolumeWithinItsBoundsAndStoresIt() {
        openPanel(4, -10);
        // Six Right presses end at the cap of 5 and seven Left presses at 0; pendingVolume changes
        // while the panel is open and only Fire copies it to volume and stores it as the single
        // byte of record 1 of the Game store.
        for (int i = 0; i < 6; ++i) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals("at most 5", 5, canvas.pendingVolume);
        for (int i = 0; i < 7; ++i) {
            GameDriver.press(GameDriver.LEFT);
        }
        assertEquals("at least 0", 0, canvas.pendingVolume);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        // Down moves to the second row, where Left leaves pendingSoundOn true.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertTrue(canvas.pendingSoundOn);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(-4, 3000));
        assertEquals(3, canvas.volume);
        assertTrue(canvas.soundOn);
        assertArrayEquals(new byte[] {3}, new SaveSlot("Game").readSlot(1));

        // the next start reads the volume back; none turns the sound off
        new SaveSlot("Game").writeSlot(1, new byte[] {0});
        // loadGame takes the volume from the stored byte and turns the sound on only when it is
        // above zero: byte 0 gives volume 0 and sound off, byte 4 gives 4 and on.
        canvas.loadGame();
        assertEquals(0, canvas.volume);
        assertFalse(canvas.soundOn);
        new SaveSlot("Game").writeSlot(1, new byte[] {4});
        canvas.loadGame();
        assertEquals(4, canvas.volume);
        assertTrue(canvas.soundOn);
    }

    @Test
    public void backLeavesTheVolumeAsItWas() {
        // Left changes only pendingVolume, so backing out leaves volume at the value read here.
        byte before = canvas.volume;
        openPanel(4, -10);
        GameDriver.press(GameDriver.LEFT);
        back();
        assertEquals(before, canvas.volume);
    }

    @Test
    public void continueStartsAnUnlockedStageOnly() {
        // The fourth byte of record 3 of SaveGame is read by loadGame as the highest unlocked
        // stage, here 2.
        new SaveSlot("SaveGame").writeSlot(3, new byte[] {0, 0, 0, 2});
        canvas.loadGame();
        assertEquals(2, canvas.maxUnlocked);
        openPanel(1, -15);
        // Five Right presses stop at stage 2; Left then Right comes back to it, and Fire starts
        // the chase (state -12), then the story (state -5).
        for (int i = 0; i < 5; ++i) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals("a locked stage cannot be chosen", 2, canvas.selectedStage);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the chase to the stage", GameDriver.waitFor(-12, 3000));
        assertEquals(2, canvas.currentStage);
        assertTrue(GameDriver.waitFor(-5, 10000));
        GameDriver.skipStory();
        // Stage 2 counts from 0, so it is the third stage, recognised by its exit box's count of
        // 7.
        assertEquals("stage 3, whose exit asks for the key", 7, ProgressTest.exit().count);
        // Leaving through the in-game menu's Exit, Left choosing Yes, restores the main menu for
        // the tests that follow.
        GameDriver.press(GameDriver.LEFT_SOFT);
        InGameMenuTest.choose(3, -6);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(-4, 3000));
    }

    @Test
    public void aHiddenGameShowsThePauseScreenAndResumesWithTheLeftSoftKey() {
        // Showing another screen hides the canvas, which sets paused; putting the canvas back
        // shows the pause screen -16, where Fire does nothing and the left soft key resumes to the
        // menu.
        Display display = Display.getDisplay(MIDletBridge.getMIDletAccess().midlet);
        display.setCurrent(new Form("Incoming call"));
        for (int i = 0; i < 100 && !canvas.paused; ++i) {
            GameDriver.sleep(30);
        }
        assertTrue("hidden", canvas.paused);
        display.setCurrent(canvas);
        assertTrue("pause screen", GameDriver.waitFor(-16, 3000));
        // Keys are sent only once the canvas is current again and no longer marked paused, so they
        // reach the pause screen.
        while (display.getCurrent() != canvas || canvas.paused) {
            GameDriver.sleep(20);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals("only the left soft key resumes", -16, GameCanvas.currentState);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("resumed", GameDriver.waitFor(-4, 3000));
    }
}
