import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one TankGameCanvas and shows it; the canvas runs the
 * whole game and calls back notifyDestroyed(), platformRequest() and destroyApp() to leave.
 */
public final class MainMidlet extends MIDlet {
    private TankGameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas is built only once and the game keeps
        // its state.
        if (canvas == null) {
            canvas = new TankGameCanvas(Display.getDisplay(this), this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
