/**
 * Holds a player's model, variant and name; slot starts at -1.
 */
final class PlayerInfo
{
    int model, variant, slot = -1;
    String name;

    void set(int model, int variant, String name) {
        this.model = model;
        this.variant = variant;
        this.name = name;
    }
}
