/*
 * Keeps one Game for the MIDlet's life, creating it on the first startApp and stopping it on pause
 * or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
    private Game game;

    protected void startApp()
    {
        if(game == null)
            game = new Game();
        game.start(Display.getDisplay(this));
    }

    protected void pauseApp()
    {
        game.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        game.stop();
    }
}
