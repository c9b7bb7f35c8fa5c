/*
 * Loads the game's bundled assets from the classpath root: UTF-8 text tables split into lines, PNG
 * images, and frame sizes for cutting sprites. loadModels, loadImages and loadTables must run
 * before the getters, because models, opponents and tracks stay null until then. Text that fails
 * to load comes back as an empty string and an image that fails leaves a null slot, so neither
 * throws. Table rows hold space-separated fields read by field, and createRacer builds a racer
 * from one model row.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Resources
{
    private static final String languages[] = {"en", "ru"};
    private static final String imageNames[] = {"bg", "logo", "sky", "frame", "cars", "hud", "digits", "marker", "font"};
    // frame width and height of the sprites main, hud, digits, markers, font
    private static final int frames[] = {16, 16, 40, 14, 8, 11, 8, 6, TextRenderer.WIDTH, TextRenderer.HEIGHT};
    /**
     * Indexed like imageNames. getSprite uses slots 4 to 8 and reads sprite i's frame width and
     * height from frames[2i] and frames[2i+1], so sprite 0 cuts the cars image into 16 by 16
     * frames.
     */
    private static final Image images[] = new Image[9];
    static String models[], opponents[];
    private static Track tracks[];
    private static boolean restricted;

    static InputStream open(String name) {
        return Resources.class.getResourceAsStream("/" + name);
    }

    static String[] lines(InputStream in) {
        // A width of 9999 makes wrap break only at newlines for any line shorter than that, so
        // each text line becomes one entry.
        return TextRenderer.wrap(text(in), 9999);
    }

    static String text(InputStream in) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // Reads until read returns -1. A null stream from open throws inside the try and
            // yields an empty string.
            while ((b = in.read()) >= 0)
                bytes.write(b);
            in.close();
            return new String(bytes.toByteArray(), "UTF-8").trim();
        } catch (Exception _ex) {
            return "";
        }
    }

    // each line: name, top speed, acceleration
    static void loadModels() {
        models = lines(open("models.txt"));
    }

    static void loadImages() {
        for (int i = 0; i < images.length; i++)
            try {
                images[i] = Image.createImage("/" + imageNames[i] + ".png");
            } catch (Exception _ex) {}
    }

    static void loadTables() {
        opponents = lines(open("opponents.txt"));
        String rows[] = lines(open("tracks.txt"));
        tracks = new Track[rows.length];
        for (int i = 0; i < rows.length; i++) {
            (tracks[i] = new Track()).name = field(rows[i], 0);
            // The second field is parsed as hexadecimal, so a row such as "Ring 305030" gets the
            // color 0x305030.
            tracks[i].color = Integer.parseInt(field(rows[i], 1), 16);
        }
        // Only an exact first line "restricted" sets the flag; any other text clears it.
        restricted = lines(open("edition.txt"))[0].equals("restricted");
    }

    static String field(String row, int i) {
        int start = 0;
        // Each pass moves start just past the next space. For "Rex 12.5 4" and i = 1, start
        // becomes 4 and the field ends at the space at 8, giving "12.5".
        while (i-- > 0)
            start = row.indexOf(' ', start) + 1;
        int end = row.indexOf(' ', start);
        return row.substring(start, end < 0 ? row.length() : end);
    }

    static Image getImage(int i) {
        return images[i];
    }

    static Sprite getSprite(int i) {
        return new Sprite(images[4 + i], frames[2 * i], frames[2 * i + 1]);
    }

    static Track getTrack(int i) {
        return tracks[i];
    }

    static int getTrackCount() {
        return tracks.length;
    }

    static Racer createRacer(int model, int variant) {
        Racer racer = new Racer();
        racer.model = model;
        racer.variant = variant;
        racer.name = field(models[model], 0);
        // Fields 1 and 2 of the model row become top speed and acceleration, which bt.update reads
        // as params[2] and params[3].
        racer.params[2] = Float.parseFloat(field(models[model], 1));
        racer.params[3] = Float.parseFloat(field(models[model], 2));
        return racer;
    }

    static String[] getOpponentNames() {
        return opponents;
    }

    static int getOpponentCount() {
        return opponents.length;
    }

    static int getModelIndex(String entry) {
        // Takes the one character after the first '/' as a digit, so "Rex/3" gives 3; a second
        // digit would be ignored.
        return entry.charAt(entry.indexOf('/') + 1) - '0';
    }

    static String getDisplayName(String entry) {
        return entry.substring(0, entry.indexOf('/'));
    }

    static int collectNames(String target[], int start, int minDigit, int maxDigit) {
        return GameMain.filterByDigit(opponents, target, start, minDigit, maxDigit);
    }

    static String[] getLanguages() {
        return languages;
    }

    static boolean isRestricted() {
        return restricted;
    }
}
