/**
 * Pairs a fixed name with a model and a variant number that can change.
 */
final class Opponent
{
    int model, variant;
    private final String name;

    Opponent(int model, int variant, String name) {
        this.model = model;
        this.variant = variant;
        this.name = name;
    }

    String getName() {
        return name;
    }
}
