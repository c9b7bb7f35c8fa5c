/*
 * Vibrates the display for 50 ms per unit of id; stop cancels it, and init must run first.
 */
import javax.microedition.lcdui.Display;

final class Effects
{
    private static Display display;

    static void init() {
        display = Display.getDisplay(GameMain.midlet);
    }

    static void start(int id) {
        display.vibrate(id * 50);
    }

    static void stop() {
        display.vibrate(0);
    }
}
