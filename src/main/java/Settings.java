/**
 * Holds user options as static state: the active language index kept apart from a pending one, the
 * player's name, and the bot count, which defaults to 2. setLocale sets pending to the last listed
 * language the locale starts with, and applyLanguage copies it in.
 */
final class Settings
{
    static int language, pending, bots = 2;
    static String playerName = "Player";

    static void setLocale(String locale) {
        String languages[] = Resources.getLanguages();
        for (int i = 0; locale != null && i < languages.length; i++)
            if (locale.startsWith(languages[i]))
                pending = i;
    }

    static int getPendingLanguage() {
        return pending;
    }

    static void applyLanguage() {
        language = pending;
    }

    static int getLanguageIndex() {
        return language;
    }

    static String getPlayerName() {
        return playerName;
    }

    static void setPlayerName(String name) {
        playerName = name;
    }

    static int getBotCount() {
        return bots;
    }
}
