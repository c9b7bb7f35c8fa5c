/*
 * Full-screen canvas for both racing and menus: while active it draws the scene through bt with a
 * position and time readout and queues throttle and steer for the local racer; otherwise it paints
 * the menu and dialog layers and feeds them keys. Each key press or release repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameView extends Canvas
{
    static Image backgroundImage, logoImage;
    static Sprite mainSprites, hudSprites, digitSprites, markerSprites;
    boolean active;
    private int throttle, steer;

    void init() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.drawImage(backgroundImage, 0, 0, 0);
        bt.draw(g, w, h);
        if (active) {
            Racer racer = bt.getRacer(Math.max(0, bt.getLocalIndex()));
            hudSprites.setPosition(2, 2);
            hudSprites.paint(g);
            hudSprites.setPosition(w - 58, 2);
            hudSprites.paint(g);
            digits(g, racer.position + ":" + bt.getTotalRacers(), 6);
            digits(g, Dialogs.time(bt.getRaceTime()), w - 54);
        } else {
            MenuManager.paint(g, w, h);
            Dialogs.paint(g, w, h);
        }
    }

    private static void digits(Graphics g, String s, int x) {
        for (int i = 0; i < s.length(); i++) {
            // Frames follow the order of "0123456789:.", so only those characters can be drawn.
            digitSprites.setFrame("0123456789:.".indexOf(s.charAt(i)));
            digitSprites.setPosition(x + i * 8, 3);
            digitSprites.paint(g);
        }
    }

    protected void keyPressed(int key) {
        key(key, true);
    }

    protected void keyReleased(int key) {
        key(key, false);
    }

    private void key(int key, boolean down) {
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (Exception _ex) {}
        if (active) {
            if (key == ScreenManager.rightSoft) {
                if (down)
                    GameMain.pauseRace();
            } else {
                // Each axis holds the last pressed direction and any release on that axis zeroes
                // it; the full pair is queued on every key event other than the pause key.
                if (action == UP || action == FIRE || action == DOWN)
                    throttle = down ? (action == DOWN ? -1 : 1) : 0;
                else if (action == LEFT || action == RIGHT)
                    steer = down ? (action == LEFT ? -1 : 1) : 0;
                InputQueue.add(bt.getLocalIndex(), throttle, steer);
            }
        } else if (down && !Dialogs.key(key, action))
            MenuManager.key(key, action);
        repaint();
    }
}
