import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the Game canvas and starts its thread once.
 */
public final class GameMIDlet extends MIDlet {

    private Game game;

    protected void startApp()
    {
        // startApp is called again after a pause, so this keeps a single canvas and a single loop
        // thread.
        if (this.game == null) {
            this.game = new Game();
            new Thread(this.game).start();
        }
        Display.getDisplay(this).setCurrent(this.game);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
