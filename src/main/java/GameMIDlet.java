/*
 * Passes the MIDlet lifecycle to GameMain: the first start initialises the game, later starts
 * resume it, and pause and destroy are forwarded.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    private boolean started;

    protected void startApp() {
        if (started)
            GameMain.resumeGame();
        else {
            started = true;
            GameMain.init(this);
        }
    }

    protected void pauseApp() {
        GameMain.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameMain.stopGame();
    }
}
