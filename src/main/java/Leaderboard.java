/*
 * Collects leaderboard lines once and pages through them with Dialogs: show gathers the server's
 * reply or local rows from Records, wraps them and opens page 0, and showPage slices out a page
 * and makes OK advance while more lines follow.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// best times from Records, or from the score server at GameMain.serverUrl; shown six lines a page
final class Leaderboard
{
    private static String lines[];

    static void init() {
        lines = new String[0];
    }

    static void show(boolean online, int track) {
        StringBuffer list = new StringBuffer();
        if (online)
            list.append(fetch(track));
        else
            for (int t = 0; t < Records.times.length; t++) {
                int row[] = Records.times[t];
                // With track -1 each track that has a time adds one summary line; a negative row
                // entry marks no time.
                if (track < 0 && row[0] >= 0)
                    list.append(Resources.getTrack(t).name).append(' ').append(Dialogs.time(row[0])).append(' ')
                            .append(Resources.field(Resources.models[row[1]], 0)).append('\n');
                // For the chosen track, times from row index 2 on are listed, numbered from 1, up
                // to the first negative entry.
                for (int k = 2; t == track && k < row.length && row[k] >= 0; k++)
                    list.append(k - 1).append(". ").append(Dialogs.time(row[k])).append('\n');
            }
        lines = list.length() > 0 ? TextRenderer.wrap(list.toString(), 9999) : new String[] {MenuManager.texts[56]};
        showPage(0);
    }

    // sends the player's best times, answers the server's list or the no-connection text
    private static String fetch(int track) {
        HttpConnection c = null;
        try {
            StringBuffer url = new StringBuffer(GameMain.serverUrl).append("?t=").append(track).append("&s=");
            for (int t = 0; t < Records.times.length; t++)
                url.append(Records.getBestTime(t)).append(t < Records.times.length - 1 ? "," : "&n=");
            byte name[] = Settings.getPlayerName().getBytes("UTF-8");
            // Percent-encodes each UTF-8 byte, high nibble first; the & 15 masks strip sign
            // extension, so byte 0xE9 gives %E9.
            for (int i = 0; i < name.length; i++)
                url.append('%').append("0123456789ABCDEF".charAt(name[i] >> 4 & 15)).append("0123456789ABCDEF".charAt(name[i] & 15));
            c = (HttpConnection) Connector.open(url.toString());
            // A non-200 reply falls to the catch and returns text 55, as a failed connection does.
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception();
            return Resources.text(c.openInputStream());
        } catch (Exception _ex) {
            return MenuManager.texts[55];
        } finally {
            try {
                c.close();
            } catch (Exception _ex) {}
        }
    }

    static void showPage(int i) {
        if (i * 6 >= lines.length)
            i = 0;
        StringBuffer page = new StringBuffer();
        for (int k = i * 6; k < lines.length && k < i * 6 + 6; k++)
            page.append(lines[k]).append('\n');
        Dialogs.setPage(i);
        Dialogs.show(4, page.toString(), lines.length > i * 6 + 6 ? Dialogs.PAGE : Dialogs.CLOSE, Dialogs.CLOSE);
    }
}
