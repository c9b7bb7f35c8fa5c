/*
 * Splash canvas showing the lines read from a stream above a three-step progress bar; begin and
 * onResourcesLoaded each advance it through onDataReady, and finish blocks its caller until the
 * splash has shown long enough. skip, callable from any thread, cuts that wait short.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class IntroScreen extends Canvas
{
    private static volatile boolean skipped;
    private final String lines[];
    private int step;
    private long start;

    IntroScreen(InputStream in) {
        lines = Resources.lines(in);
    }

    void begin() {
        start = System.currentTimeMillis();
        onDataReady();
    }

    void onResourcesLoaded() {
        onDataReady();
    }

    void onDataReady() {
        step++;
        repaint();
    }

    // holds the splash for three seconds at least, unless a key skipped it
    void finish() {
        while (!skipped && System.currentTimeMillis() - start < 3000)
            try {
                Thread.sleep(50);
            } catch (InterruptedException _ex) {}
    }

    static void skip() {
        skipped = true;
    }

    protected void keyPressed(int key) {
        GameMain.checkState();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        g.setColor(0);
        g.fillRect(0, 0, w, getHeight());
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], w / 2, 40 + i * 18, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(20, 170, w - 40, 8);
        // Fills step thirds of the bar, so after begin and two more steps it is full.
        g.fillRect(20, 170, (w - 40) * step / 3, 8);
    }
}
