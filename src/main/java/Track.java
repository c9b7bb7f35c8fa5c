/**
 * Holds a track's display name and the color bt.draw fills its ground with.
 */
final class Track
{
    String name;
    int color;
}
