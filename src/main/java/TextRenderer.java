/*
 * Draws strings with a fixed-width bitmap font sprite and splits text into lines. setFont must be
 * called before draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// bitmap font: frames 0..94 hold the chars 32..126, frames 95..158 the Cyrillic U+0410..U+044F
final class TextRenderer
{
    static final int WIDTH = 7, HEIGHT = 11;
    private static Sprite font;

    static void setFont(Sprite sprite) {
        font = sprite;
    }

    static void draw(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // Cyrillic maps by c - 0x3B1, so U+0410 lands on frame 95. Any other char outside
            // 32..126 uses frame 31, the glyph for '?'.
            font.setFrame(c >= 0x410 && c < 0x450 ? c - 0x3B1 : c > 31 && c < 127 ? c - 32 : 31);
            // Each char moves right by exactly WIDTH pixels.
            font.setPosition(x + i * WIDTH, y);
            font.paint(g);
        }
    }

    // breaks text into lines of at most max chars, at spaces and at '\n'
    static String[] wrap(String text, int max) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            if (end - start > max) {
                // For a line that is too long, break at the last space within max chars, or cut
                // hard at max if there is none. For example, wrap("ab cd ef", 5) gives "ab cd" and
                // "ef".
                end = text.lastIndexOf(' ', start + max);
                if (end <= start)
                    end = start + max;
            }
            lines.addElement(text.substring(start, end));
            // A space or newline at the break is skipped; after a hard cut, the next line starts
            // at the cut char.
            start = end < text.length() && " \n".indexOf(text.charAt(end)) >= 0 ? end + 1 : end;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
