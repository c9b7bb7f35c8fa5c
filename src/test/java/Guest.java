// The guest of GameTest.e2HostAndGuestRace: a second game in its own JVM that joins the host's.
public class Guest
{
    /**
     * Each step waits through GameTest.until for a state or text before sending the next input.
     */
    public static void main(String[] args) {
        try {
            GameTest.boot();
            GameMain.startMultiplayer(false);
            GameTest.until(() -> MenuManager.texts[52].equals(Dialogs.text));
            GameTest.keys("O");
            GameTest.until(() -> GameMain.getState() == 1);
            GameTest.keys("FF");
            GameTest.until(() -> GameMain.getState() == 3);
            // These printed lines report on standard output how far the guest got.
            System.out.println("racing " + bt.getLocalIndex() + " " + bt.getSyncMode());
            GameMain.engine.keyPressed(-1);
            GameTest.until(() -> bt.getRacer(0).name.equals("Bea"));
            System.out.println("renamed");
            GameTest.until(() -> GameMain.getState() == 6);
            // Prints the number of newline-separated lines in the results text.
            System.out.println("results " + Dialogs.text.split("\n").length);
            GameTest.until(() -> GameMain.getState() == 3);
            System.out.println("again");
        } finally {
            // This runs after the last step or after any step throws, so the process always ends
            // with status 0.
            System.exit(0);
        }
    }
}
