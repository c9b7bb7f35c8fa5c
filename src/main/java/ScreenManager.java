/*
 * Keeps the shared Display, the soft key codes and three images as static state. show and repaint
 * act on the display until shutdown clears it; after that, both do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class ScreenManager
{
    static Display display;
    static int leftSoft, rightSoft, clear;
    static Image images[] = new Image[3];

    static void init(Display d, int w, int h, int left, int right, int c) {
        display = d;
        leftSoft = left;
        rightSoft = right;
        clear = c;
    }

    static void show(Displayable screen) {
        if (display != null)
            display.setCurrent(screen);
    }

    static void repaint() {
        Displayable current;
        // Only a Canvas on screen is repainted; other screens are left alone.
        if (display != null && (current = display.getCurrent()) instanceof Canvas)
            ((Canvas) current).repaint();
    }

    static void setImage(int i, Image image) {
        images[i] = image;
    }

    static void shutdown() {
        display = null;
    }
}
