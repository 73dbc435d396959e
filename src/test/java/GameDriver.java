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

    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "Main"});
            }
        };
        host.setDaemon(true);
        host.start();
    }

    // waits until the game shows the state; false when it does not within the time
    public static boolean waitFor(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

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
        waitFor(-14, 20000);
        press(DOWN);
        press(FIRE);
        waitFor(-9, 5000);
        press(FIRE);
        waitFor(-4, 10000);
        while (MenuScreen.selectedIndex == -1 || MenuScreen.shownWidth != GameConstants.valuesC[MenuScreen.selectedIndex]) {
            sleep(20);
        }
    }

    // from the main menu into the play of stage 1: New Game, the chase, the story skipped
    public static void newGame() {
        toMainMenu();
        press(FIRE);
        while (GameCanvas.gameScreen == null || GameCanvas.gameScreen.state != 46) {
            sleep(20);
        }
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitForPlay();
    }

    // waits until the hero stands in the stage, ready for keys
    public static void waitForPlay() {
        while (GameCanvas.gameScreen == null || GameCanvas.gameScreen.state != 41 || GameScreen.timer != 0 || hero().animationId != 2) {
            sleep(20);
        }
    }

    public static AnimatedSprite hero() {
        return GameScreen.level.sprites[GameScreen.level.playerIndex];
    }

    // holds Left or Right until the hero has passed x, or has stopped
    public static void walk(int keyCode, int x) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        int last = Integer.MIN_VALUE;
        int still = 0;
        while (still < 5 && (keyCode == RIGHT ? hero().positionX < x : hero().positionX > x)) {
            sleep(100);
            still = hero().positionX == last ? still + 1 : 0;
            last = hero().positionX;
        }
        display.keyReleased(keyCode);
        sleep(300);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
