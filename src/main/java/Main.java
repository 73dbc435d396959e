/*
 * Runs a game canvas on its own thread from construction and shows it each time the platform calls
 * startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet {
    private Display display = Display.getDisplay(this);
    private GameCanvas gameCanvas = new GameCanvas(this, this.display);
    private Thread gameThread = new Thread(this.gameCanvas);

    public Main() {
        // Starts before startApp, so the loop runs before the canvas is shown.
        this.gameThread.start();
    }

    protected void startApp() {
        this.display.setCurrent(this.gameCanvas);
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    protected void pauseApp() {
    }
}
