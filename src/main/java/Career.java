final class Career
{
    // stage: the track to win next; left: races left at it; won and unlocked: bits of won stages and models
    static int stage, left, won, unlocked, character, variant;
    static boolean started;

    static void init() {
        stage = won = character = variant = 0;
        left = 3;
        unlocked = 1;
    }

    static int getStage() {
        return stage;
    }

    static int getStartPosition(int s) {
        return s;
    }

    // the player at the start position, the others drawn from the opponent table, stronger each stage
    static Opponent getOpponent(int s, int i) {
        if (i == getStartPosition(s))
            return new Opponent(character, variant, Settings.getPlayerName());
        String names[] = Resources.getOpponentNames();
        String entry = names[(2 * s + i - (i > s ? 1 : 0)) % names.length];
        return new Opponent(Resources.getModelIndex(entry), 1, Resources.getDisplayName(entry));
    }

    static int getStatus(int track) {
        return (won >> track & 1) != 0 ? 1 : track == stage && left > 0 ? 2 : 0;
    }

    static int getRacesLeft() {
        return left;
    }

    static boolean isOpen(int track) {
        return track <= stage;
    }

    static boolean hasVariants(int model) {
        return (unlocked >> model & 1) != 0;
    }

    static void setCharacter(int model) {
        character = model;
    }

    static void setVariant(int v, boolean flag) {
        variant = v;
    }

    static boolean isStarted() {
        return started;
    }

    static void start() {
        init();
        started = true;
    }

    // a new try at the stage
    static void advance() {
        left = 3;
    }

    static void finishRace() {
        left--;
        if (isWon()) {
            won |= 1 << stage;
            unlocked |= 1 << getReward();
            if (stage < Resources.getTrackCount() - 1)
                stage++;
            left = 3;
        }
    }

    static boolean isWon() {
        return GameMain.winner == getStartPosition(stage);
    }

    static boolean isComplete() {
        return won == (1 << Resources.getTrackCount()) - 1;
    }

    static int getReward() {
        return GameMain.levelIndex + 1;
    }
}
