/*
 * Keeps one race as static state guarded by the class lock: up to five racers, the order they drop
 * out, and an angle that turns the menu scene. Setup runs clear, then addRacer for each car, then
 * configure and start. After that, each update moves the cars, drops the rearmost while it trails
 * the leader by more than the camera's maxDistance, and ranks the rest. draw paints either a road
 * that scrolls with the followed racer or, outside a race, a turning ring of cars with an optional
 * preview car. The last racer left wins.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The scene and the race. The 3D renderer is not rebuilt: draw() is a plain 2D stand-in that shows
 * the same scene, the racers on a ring around the turning camera or on the road behind the one
 * followed.
 */
final class bt
{
    static boolean raceFinished;
    static int time;
    /**
     * A sixth addRacer before clear would overflow this array.
     */
    private static final Racer racers[] = new Racer[5];
    /**
     * Racer indices in drop order; only the first finished entries are meaningful.
     */
    private static final int order[] = new int[5];
    private static final Camera camera = new Camera();
    private static final Random random = new Random();
    /**
     * local is -1 when no racer is local. With sync mode 2, update neither moves nor drops racers,
     * and drop reports no result.
     */
    private static int count, local = -1, sync, humans, finished, followed;
    private static boolean running;
    private static Track track;
    private static Racer preview;
    private static float near = 10F, angle, spin;
    private static Image background;

    static synchronized void clear() {
        // Old racers stay in the array; addRacer overwrites them from index 0.
        count = finished = 0;
        preview = null;
        running = false;
        local = -1;
    }

    static synchronized void setTrack(Track t) {
        track = t;
    }

    static void showTrack(Track t) {
        setTrack(t);
    }

    static synchronized void addRacer(Racer racer) {
        // Starting places follow the order racers are added, from 1.
        racer.position = count + 1;
        racers[count++] = racer;
    }

    // humans: how many racers from the first on are driven by players; -1 for the local one alone
    static synchronized void configure(int localRacer, int syncMode, int humanCount) {
        local = localRacer;
        sync = syncMode;
        humans = humanCount;
    }

    static synchronized void start() {
        running = true;
        raceFinished = false;
        time = finished = 0;
        // The random shift rotates the paces 0.72 to 0.92 among the cars. With shift 3, racer 0
        // gets 0.72 + 0.05 * 3 = 0.87.
        int shift = random.nextInt(5);
        for (int i = 0; i < count; i++) {
            Racer r = racers[i];
            r.out = false;
            r.time = 0;
            // Cars start 3 units apart, so racer 2 begins at -6.
            r.params[0] = -3 * i;
            r.params[1] = r.params[4] = r.params[5] = r.params[6] = 0;
            r.params[7] = 0.72F + 0.05F * ((i + shift) % 5);
        }
    }

    // the menu takes the keys: every racer lets go of them
    static synchronized void stop() {
        for (int i = 0; i < count; i++)
            racers[i].params[4] = racers[i].params[5] = 0;
    }

    static synchronized void follow(int i) {
        followed = i;
    }

    static synchronized void setPreview(Racer racer, int slot) {
        preview = racer;
    }

    static synchronized void setCameraRange(float min, float max) {
        near = min;
    }

    static Camera getCamera() {
        return camera;
    }

    static synchronized void setRotationSpeed(float radians) {
        spin = radians;
    }

    static synchronized void setBackground(Image image) {
        background = image;
    }

    static synchronized int getActiveCount() {
        return count + (preview != null ? 1 : 0);
    }

    static synchronized int getSyncMode() {
        return sync;
    }

    /**
     * Only throttle and steer are stored; an index outside the added racers is ignored.
     */
    static synchronized void handleInput(int racer, int throttle, int steer, int level) {
        if (racer >= 0 && racer < count) {
            racers[racer].params[4] = throttle;
            racers[racer].params[5] = steer;
        }
    }

    // Racers move by their throttle; the computer keeps the others at their pace, a share of top speed.
    // One that falls further behind the leader than the camera reaches is out; the last left has won.
    static void update(int ms) {
        synchronized (bt.class) {
            // Turns even outside a race, by spin radians every 40 ms, so the menu ring keeps
            // moving.
            angle += spin * ms / 40;
            if (running && sync != 2) {
                time += ms;
                float dt = ms / 1000F;
                for (int i = 0; i < count; i++) {
                    float p[] = racers[i].params;
                    if (racers[i].out)
                        continue;
                    // Computer driven are all racers except the local one that are past the first
                    // humans or disconnected. With humans -1, every non-local racer is computer
                    // driven. They press the throttle only while below top speed times pace.
                    if (i != local && (i >= humans || racers[i].disconnected))
                        p[4] = p[1] < p[2] * p[7] ? 1 : 0;
                    // Positive throttle adds acceleration, negative throttle brakes at twice that,
                    // and no throttle coasts down at half. Speed is clamped to 0..top. For
                    // acceleration 4 over 50 ms, speed gains 0.2.
                    p[1] = Math.max(0, Math.min(p[2], p[1] + (p[4] > 0 ? p[3] : p[4] < 0 ? -2 * p[3] : -p[3] / 2) * dt));
                    p[0] += p[1] * dt;
                    // The side offset follows steer and stays within -1..1.
                    p[6] = Math.max(-1, Math.min(1, p[6] + p[5] * dt));
                }
                int last;
                // Repeats because one long tick can leave several cars out of reach. The loop
                // stops when one racer is left.
                while (finished < count - 1 && racers[leader()].params[0] - racers[last = last()].params[0] > camera.maxDistance)
                    drop(last);
            }
            // Each active racer's place is 1 plus the active racers ahead, so tied racers share a
            // place; racers that are out keep the place drop gave them.
            for (int i = 0; i < count; i++)
                if (!racers[i].out) {
                    racers[i].position = 1;
                    for (int j = 0; j < count; j++)
                        if (!racers[j].out && racers[j].params[0] > racers[i].params[0])
                            racers[i].position++;
                }
        }
        // Runs after the class lock is released.
        GameMain.refreshDisplay();
    }

    private static int leader() {
        // Returns -1 when nobody is active; on a tie, the lower index wins.
        int best = -1;
        for (int i = 0; i < count; i++)
            if (!racers[i].out && (best < 0 || racers[i].params[0] > racers[best].params[0]))
                best = i;
        return best;
    }

    private static int last() {
        int worst = -1;
        for (int i = 0; i < count; i++)
            if (!racers[i].out && (worst < 0 || racers[i].params[0] < racers[worst].params[0]))
                worst = i;
        return worst;
    }

    /**
     * Of five racers, the first one dropped gets place 5. When a single racer remains, it takes
     * place 1 and the same time as the last racer dropped.
     */
    static synchronized void drop(int i) {
        Racer r = racers[i];
        r.out = true;
        r.time = time / 1000F;
        r.position = count - finished;
        order[finished++] = i;
        if (i == local)
            raceFinished = true;
        if (finished == count - 1) {
            Racer winner = racers[leader()];
            winner.time = r.time;
            winner.position = 1;
        }
        if (sync != 2)
            Dialogs.addResult(r.name, r.position, r.time, i == local, GameMain.getCurrentState() == 3);
    }

    /**
     * Dropping from the back until one is left also sets every place.
     */
    static synchronized void finishAll() {
        while (finished < count - 1)
            drop(last());
    }

    static synchronized int getFinishedCount() {
        return finished;
    }

    static synchronized int getTotalRacers() {
        return count;
    }

    /**
     * Returns the array itself, not a copy.
     */
    static int[] getFinishOrder() {
        return order;
    }

    static synchronized int getLastFinisher() {
        // After all drops, this is the single racer left, the winner.
        return leader();
    }

    static synchronized Racer getRacer(int i) {
        return racers[i];
    }

    static synchronized int getLocalIndex() {
        return local;
    }

    static void onLocalFinished() {
        raceFinished = true;
    }

    static synchronized int getRaceTime() {
        return time;
    }

    static synchronized void setRacerName(int i, String name) {
        racers[i].name = name;
    }

    /**
     * Paints the sky image, then the ground from y = 60 in the track's color, or a fixed color
     * without a track.
     */
    static synchronized void draw(Graphics g, int w, int h) {
        if (background != null)
            g.drawImage(background, 0, 0, 0);
        g.setColor(track != null ? track.color : 0x305030);
        g.fillRect(0, 60, w, h - 60);
        if (running && count > 0) {
            // Each distance unit is 8 pixels. A racer 5 units ahead of the followed one on a 200
            // pixel screen is drawn at y = 200 - 50 - 40 = 110.
            float base = racers[followed].params[0];
            g.setColor(0x505050);
            g.fillRect(w / 2 - 40, 60, 80, h - 60);
            g.setColor(0xFFFFFF);
            // Dashes 20 pixels long repeat every 40 pixels and scroll with the followed racer's
            // distance.
            for (int y = (int) (base * 8) % 40 - 40; y < h; y += 40)
                g.fillRect(w / 2 - 1, y, 2, 20);
            for (int i = 0; i < count; i++)
                if (!racers[i].out)
                    drawRacer(g, racers[i], w / 2 + (int) (racers[i].params[6] * 30), h - 50 - (int) ((racers[i].params[0] - base) * 8), i == local);
        } else {
            for (int i = 0; i < count; i++) {
                double a = angle + i * 2 * Math.PI / count;
                // Near 10 gives radius min(70, 60) = 60. Vertical offsets are a third of that, so
                // the ring looks tilted, and cars are spaced evenly by angle.
                int radius = (int) Math.min(70, 20 + 4 * near);
                drawRacer(g, racers[i], w / 2 + (int) (Math.cos(a) * radius), 130 + (int) (Math.sin(a) * radius / 3), false);
            }
            if (preview != null)
                drawRacer(g, preview, w / 2 + (int) ((preview.params[6] + Math.cos(angle) / 4) * 40), 120 + (int) (preview.params[7] * 40), true);
        }
    }

    private static void drawRacer(Graphics g, Racer r, int x, int y, boolean marked) {
        Sprite s = GameView.mainSprites;
        // Two variants per model share consecutive frames; a negative variant shows frame 10.
        s.setFrame(r.variant < 0 ? 10 : r.model * 2 + r.variant);
        // Centers the 16 pixel frame on x, y.
        s.setPosition(x - 8, y - 8);
        s.paint(g);
        if (marked) {
            // The marker sits above the marked car.
            GameView.markerSprites.setPosition(x - 4, y - 16);
            GameView.markerSprites.paint(g);
        }
    }
}
