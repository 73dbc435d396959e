import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Main headless in this JVM (one game a JVM) and presses the phone's keys, as a person would.
public final class GameDriver {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /**
     * There is one game for each JVM: calls after the first return at once, and every test class
     * shares that game.
     */
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // The emulator runs on its own thread so start returns at once and the tests can drive it.
        Thread host = new Thread() {
            public void run() {
                // The tests read the game's static fields directly, which needs the game loaded by
                // the class loader the tests use.
                Headless.main(new String[] {"--usesystemclassloader", "Main"});
            }
        };
        // A daemon thread does not keep the JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
    }

    // waits until the game shows the state; false when it does not within the time
    public static boolean waitFor(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The state is checked before the clock, so a state already shown returns true even with 0
        // ms.
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /**
     * The key is held 250 ms and followed by 250 ms so the game's loop sees it go down and come
     * up.
     */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(250);
        display.keyReleased(keyCode);
        sleep(250);
    }

    // from the start to the main menu, answering the sound question with No
    public static void toMainMenu() {
        start();
        // The results are not checked, so a state that never comes only costs its time before the
        // next press.
        waitFor(-14, 20000);
        press(DOWN);
        press(FIRE);
        waitFor(-9, 5000);
        press(FIRE);
        waitFor(-4, 10000);
        waitForMenu();
    }

    // waits until the menu's items are out and the selected one's name is shown
    public static void waitForMenu() {
        // selectedIndex is -1 until the items are out, and the name grows until its width equals
        // its entry in menuLabelWidths.
        while (MenuScreen.selectedIndex == -1 || MenuScreen.shownWidth != GameConstants.menuLabelWidths[MenuScreen.selectedIndex]) {
            sleep(20);
        }
    }

    // from the main menu into the play of stage 1: New Game, the chase, the story skipped
    public static void newGame() {
        toMainMenu();
        press(FIRE);
        // State 46 comes twice, first for the chase and then for the stage's story, and Left soft
        // skips each one.
        while (GameCanvas.gameScreen == null || GameCanvas.gameScreen.state != 46) {
            sleep(20);
        }
        press(LEFT_SOFT);
        skipStory();
    }

    // skips the stage's story and waits for the play
    public static void skipStory() {
        while (GameCanvas.gameScreen == null || GameCanvas.gameScreen.state != 46) {
            sleep(20);
        }
        press(LEFT_SOFT);
        waitForPlay();
    }

    // selects an item of the main menu once its name is shown
    public static void selectMenuItem(int item) {
        while (MenuScreen.selectedIndex != item) {
            press(DOWN);
        }
        // Moving starts the new name growing again, and Fire waits until it is whole.
        while (MenuScreen.shownWidth != GameConstants.menuLabelWidths[item]) {
            sleep(20);
        }
        press(FIRE);
    }

    // waits until the panel a screen slides in is open
    public static void waitForPanel(GameCanvas canvas) {
        // The panel counts as open once slideAmount reaches 30.
        while (canvas.slideAmount < 30) {
            sleep(20);
        }
    }

    // chooses an entry of the in-game menu
    public static void chooseInGame(int cursor) {
        GameCanvas canvas = GameCanvas.gameScreen.owner;
        while (canvas.menuCursor < cursor) {
            press(DOWN);
        }
        while (canvas.menuCursor > cursor) {
            press(UP);
        }
        press(FIRE);
    }

    // waits until the hero stands in the stage, ready for keys
    public static void waitForPlay() {
        // gameScreen is null while a stage loads; play needs state 41, timer 0 and the hero
        // standing (animation 2).
        while (GameCanvas.gameScreen == null || GameCanvas.gameScreen.state != 41 || GameScreen.timer != 0 || hero().animationId != 2) {
            sleep(20);
        }
    }

    // puts the hero at a place of the stage; the camera follows at once, as it does not shake for a move this long
    public static void putHero(int x, int y) {
        // x - 88 centres the hero in the 176-wide view, clamped to the level's 16-pixel columns;
        // with 40 columns and x = 600 the camera goes to 464, not 512.
        GameCanvas.gameScreen.lastCamX = Math.min(Math.max(x - 88, 0), (GameScreen.level.columns << 4) - 176);
        hero().positionX = x;
        hero().positionY = y;
    }

    // the first sprite of a kind in the stage
    public static AnimatedSprite find(int characterId) {
        for (int i = 0; i < GameScreen.level.spriteCount; ++i) {
            // Sprites holding a HUD slot are skipped, and null comes back when no sprite of the
            // kind remains.
            if (GameScreen.level.sprites[i].characterId == characterId && GameScreen.level.sprites[i].hudSlot == -1) {
                return GameScreen.level.sprites[i];
            }
        }
        return null;
    }

    // from the main menu into a stage through Continue, every stage unlocked
    public static void play(int stage) {
        GameCanvas canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // The last byte becomes maxUnlocked (MenuScreensTest shows 2 for {0, 0, 0, 2}), and 6
        // opens every stage.
        new SaveSlot("SaveGame").writeSlot(3, new byte[] {0, 0, 0, 6});
        waitFor(-4, 5000);
        waitForMenu();
        // The saved bytes are read into the canvas before Continue opens, so its panel allows
        // every stage.
        canvas.loadGame();
        selectMenuItem(1);
        waitForPanel(canvas);
        // selectedStage stops at maxUnlocked, so this loop relies on the stage being unlocked.
        while (canvas.selectedStage < stage) {
            press(RIGHT);
        }
        press(FIRE);
        skipStory();
    }

    // back to the main menu through the in-game menu's Exit
    public static void leave() {
        // Left soft may take several presses to bring up the in-game menu (-13), and 20 presses
        // bound the tries.
        for (int i = 0; i < 20 && GameCanvas.currentState != -13; ++i) {
            press(LEFT_SOFT);
        }
        // Entry 3 is Exit; in its question Left moves to Yes and Fire confirms it.
        chooseInGame(3);
        waitFor(-6, 3000);
        press(LEFT);
        press(FIRE);
        waitFor(-4, 3000);
        waitForMenu();
    }

    public static AnimatedSprite hero() {
        return GameScreen.level.sprites[GameScreen.level.playerIndex];
    }

    // holds Left or Right until the hero has passed x, or has stopped; a landing asks for a new press
    public static void walk(int keyCode, int x) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int presses = 0; presses < 3 && !passed(keyCode, x); ++presses) {
            display.keyPressed(keyCode);
            // last starts out of range, so the first sample never counts as standing still.
            int last = Integer.MIN_VALUE;
            int still = 0;
            while (still < 5 && !passed(keyCode, x)) {
                sleep(100);
                // Five samples 100 ms apart with x unchanged, half a second in all, end this
                // press.
                still = hero().positionX == last ? still + 1 : 0;
                last = hero().positionX;
            }
            display.keyReleased(keyCode);
            sleep(300);
        }
    }

    private static boolean passed(int keyCode, int x) {
        // Any key but RIGHT is taken as walking left.
        return keyCode == RIGHT ? hero().positionX >= x : hero().positionX <= x;
    }

    public interface Check {
        boolean holds();
    }

    // waits until the check holds; false when it does not within the time
    public static boolean until(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt becomes unchecked so tests need not declare it.
            throw new RuntimeException(e);
        }
    }
}
