/**
 * Game worker thread: loads the intro data, then runs the main loop.
 */
final class GameThread extends Thread
{
    public void run() {
        GameMain.loadIntroData();
        GameMain.runLoop();
    }
}
