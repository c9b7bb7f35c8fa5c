/**
 * Stops the game, then tells the MIDlet runtime it has been destroyed.
 */
final class QuitThread extends Thread
{
    public void run() {
        GameMain.stopGame();
        GameMain.midlet.notifyDestroyed();
    }
}
