import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance;
    public static Display display;

    /**
     * Static fields are set in the constructor so other classes reach the MIDlet and Display.
     */
    public MainMidlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        // The canvas starts loading at once, so it is made only once the phone starts the MIDlet,
        // and only the first time: a start after pauseApp keeps the same canvas.
        if (BlockPuzzleCanvas.instance == null) {
            display.setCurrent(new BlockPuzzleCanvas());
        }
    }
    protected void pauseApp() { notifyPaused(); }
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Progress is saved before notifyDestroyed, because once the MIDlet reports itself
        // destroyed the platform may end it without further calls.
        BlockPuzzleCanvas.saveGame();
        notifyDestroyed();
    }
}
