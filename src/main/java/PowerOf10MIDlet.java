/*
 * Starts the game: the first startApp creates a GameScreen and shows it, later calls only call
 * showNotify, and pauseApp and destroyApp forward to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PowerOf10MIDlet extends MIDlet {

    private BaseCanvas canvas;
    public static PowerOf10MIDlet instance;

    public void startApp() {
        if (instance == null) {
            instance = this;
        }
        
        if (canvas == null) {
            canvas = new GameScreen(this);
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        canvas.showNotify();
    }

    public void destroyApp(boolean unconditional) {
        canvas.shutdown(3);
    }

    public void pauseApp() {
        canvas.hideNotify();
    }
}
