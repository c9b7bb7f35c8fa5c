/*
 * Builds each game dialog from the loaded text table and tracks whether one is open: show stores
 * the title, body and two action codes and asks for a repaint, key turns a confirm or back press
 * into one of those codes, and paint draws the box. The set methods only stash data, so each must
 * come before its matching show method.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A message box over the game: a title, text, an OK action (left soft key) and a back action.
final class Dialogs
{
    /**
     * Action codes kept in ok and back; CLOSE has no case in key, so it only dismisses the box.
     */
    static final int CLOSE = 0, RESULTS = 1, RACE = 2, RETRY = 3, TRACKS = 4, BUY = 5, SESSION = 6, PAGE = 7,
            LEAVE = 8, ABORT = 9, RELOAD = 10;
    /**
     * The key at index i is replaced by text 57 + i in setMessage, so "_cl", at index 1, becomes
     * text 58.
     */
    private static final String keys[] = {"_srchf", "_cl", "_err"};
    static String title, text;
    static boolean open;
    private static String message, results[];
    private static int ok, back, racers, stage, page;
    private static boolean underWay, won;
    private static float record;

    static void init() {
        results = new String[5];
    }

    static void show(int titleId, String body, int okAction, int backAction) {
        title = MenuManager.texts[titleId];
        text = body;
        ok = okAction;
        back = backAction;
        open = true;
        GameMain.refreshDisplay();
    }

    private static String text(int id) {
        return MenuManager.texts[id];
    }

    /**
     * Truncates to hundredths and pads them to two digits: 65432 ms gives c = 6543 and "65.43";
     * 1050 ms gives c = 105 and "1.05".
     */
    static String time(int ms) {
        int c = ms / 10;
        return c / 100 + (c % 100 < 10 ? ".0" : ".") + c % 100;
    }

    static void setRacers(int count, boolean career) {
        racers = count;
        for (int i = 0; i < results.length; i++)
            results[i] = "";
    }

    static void addResult(String name, int place, float seconds, boolean local, boolean career) {
        // place is 1-based and must fit the five slots; a second result for the same place
        // overwrites the first.
        results[place - 1] = place + ". " + name + " " + time((int) (seconds * 1000F)) + (local ? " *" : "") + "\n";
    }

    static void showResults() {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < racers; i++)
            body.append(results[i]);
        show(38, body.toString(), RESULTS, CLOSE);
    }

    static void setCareerInfo(int level, boolean flag) {
        stage = level;
        underWay = flag;
    }

    static void showCareerInfo() {
        // Confirming starts the race when a career is under way and otherwise reloads the level;
        // the model named is model stage + 1.
        show(40, (stage + 1) + ": " + Resources.getTrack(stage).name + "\n" + text(41) + " " + Career.getRacesLeft() + "\n"
                + text(42) + " " + Resources.field(Resources.models[stage + 1], 0), underWay ? RACE : RELOAD, CLOSE);
    }

    static void showCareerIntro() {
        show(2, text(43), CLOSE, CLOSE);
    }

    static void setCareerOutcome(boolean flag) {
        won = flag;
    }

    static void showCareerOutcome() {
        // A win offers the track list on both keys; a loss offers a retry on OK.
        show(2, text(won ? 44 : 45), won ? TRACKS : RETRY, TRACKS);
    }

    static void setHelpTopic(int s) {
        stage = s;
    }

    static void showHelp() {
        show(37, text(61 + stage), CLOSE, CLOSE);
    }

    // a key such as "_cl" names a network message; anything else is shown as it is
    static void setMessage(String s) {
        message = s;
        for (int i = 0; i < keys.length; i++)
            if (keys[i].equals(s))
                message = text(57 + i);
    }

    static void showMessage() {
        show(3, message, CLOSE, CLOSE);
    }

    static void showNotice(String s) {
        setMessage(s);
        showMessage();
    }

    static void setRecord(float seconds) {
        record = seconds;
    }

    static void showRecord() {
        show(39, time((int) (record * 1000F)), CLOSE, CLOSE);
    }

    static void refreshRecords() {
        Leaderboard.show(false, -1);
    }

    static void showRecords() {
        Leaderboard.showPage(0);
    }

    static void showBuyPrompt() {
        show(2, text(46), BUY, CLOSE);
    }

    static void showSearching() {
        show(3, text(47), CLOSE, ABORT);
    }

    static void showWaiting() {
        show(3, text(48), CLOSE, CLOSE);
    }

    static void hideWaiting() {
        open = false;
    }

    static void showHostInfo() {
        show(3, text(49) + " " + Network.hostName + "\n" + Resources.getTrack(GameMain.levelIndex).name, CLOSE, LEAVE);
    }

    static void showLobby() {
        // Reuses the body left in text by the previous dialog and appends text 50 to it.
        show(3, text + "\n" + text(50), CLOSE, LEAVE);
    }

    static void showHostMenu() {
        show(3, text(53), SESSION, CLOSE);
    }

    static void showJoinMenu() {
        show(3, text(52), SESSION, ABORT);
    }

    static void showPlayers(PlayerInfo items[], int count) {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < count; i++)
            body.append(items[i].name).append('\n');
        show(51, body.toString(), CLOSE, LEAVE);
    }

    static void showPlayerUpdate(int slot, PlayerInfo item) {
        // Ignores its arguments and redraws the whole list from Network.
        showPlayers(Network.getPlayers(), Network.getPlayerCount());
    }

    static boolean key(int key, int action) {
        if (!open)
            return false;
        // Other keys leave the box open yet still count as consumed, so the menu sees no key while
        // a dialog is up.
        if (key == ScreenManager.leftSoft || action == Canvas.FIRE || key == ScreenManager.rightSoft || key == ScreenManager.clear) {
            // Cleared before the action runs, so an action that opens a new dialog keeps that one
            // open.
            open = false;
            // Right soft key or clear picks the back action; left soft key or fire picks OK.
            switch (key == ScreenManager.rightSoft || key == ScreenManager.clear ? back : ok) {
                case RESULTS: GameMain.onResultsClosed(); break;
                case RACE: GameMain.startCareerRace(); break;
                case RETRY: GameMain.retryLevel(); break;
                case TRACKS: GameMain.returnToModeMenu(); break;
                case BUY: GameMain.openWapDefault(); break;
                case SESSION: GameMain.startNetworkSession(); break;
                case PAGE: GameMain.showScorePage(page + 1); break;
                case LEAVE: MenuManager.showLeaveConfirm(); break;
                case ABORT: GameMain.abortGame(); break;
                case RELOAD: GameMain.reloadLevel(); break;
            }
            Storage.save(false);
        }
        return true;
    }

    static void setPage(int i) {
        page = i;
    }

    static void paint(Graphics g, int w, int h) {
        if (!open)
            return;
        for (int i = 0; i < 2; i++)
            g.drawImage(ScreenManager.images[1], w / 2, 30, Graphics.TOP | Graphics.HCENTER);
        TextRenderer.draw(g, title, 12, 36);
        String lines[] = TextRenderer.wrap(text, 22);
        for (int i = 0; i < lines.length && i < 10; i++)
            TextRenderer.draw(g, lines[i], 12, 52 + i * 12);
    }
}
