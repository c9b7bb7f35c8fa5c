/*
 * Flashes the backlight for 2000 ms every 1500 ms on a timer, so the flashes overlap and the light
 * stays lit.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

// keeps the backlight on while the game is in front
final class SystemEvents extends TimerTask
{
    private static Display display;
    private static Timer timer;

    public void run() {
        display.flashBacklight(2000);
    }

    static void init(Display d) {
        display = d;
        onResume();
    }

    static synchronized void onPause() {
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    static synchronized void onResume() {
        // Cancels any earlier timer first so that only one runs; onPause alone stops the flashing.
        onPause();
        (timer = new Timer()).schedule(new SystemEvents(), 0, 1500);
    }

    static void shutdown() {
        onPause();
    }

    static void reset() {
        onResume();
    }

    static void onMenu() {
        onResume();
    }
}
