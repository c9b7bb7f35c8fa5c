/**
 * Stand-in: GameMain's hidden string stays hidden. This decodes nothing and hands its argument back.
 */
final class TextDecoder
{
    static String decode(String s) {
        return s;
    }
}
