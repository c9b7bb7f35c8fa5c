/*
 * Boots the game once in the emulator's headless mode and runs tests in name order, because they
 * share its static state and build on it: later tests rely on a game that earlier ones have
 * booted, saved and raced. Helpers drive the game by key codes, wait with until, and return to the
 * main menu before most tests. Some tests take bt's class lock or set Records, Career and Settings
 * fields directly to reach a state, then clobber a value and call Storage.init to prove the stored
 * copy survived.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The real MIDlet in MicroEmulator's headless mode, driven by keys and GameMain's public methods.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    /**
     * Collects the emulator's message texts for the link test.
     */
    static String info = "";

    static void boot() {
        if (GameMain.midlet == null) {
            // Registered before launch so that no message is missed.
            org.microemu.app.ui.Message.addListener((level, title, text, e) -> info += text);
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "racer.jad", "GameMIDlet"});
            until(() -> ScreenManager.display.getCurrent() instanceof IntroScreen);
            ((IntroScreen) ScreenManager.display.getCurrent()).keyPressed(-5);
        }
        // Each call waits until GameMain leaves state -2.
        until(() -> GameMain.getState() != -2);
    }

    static void until(BooleanSupplier condition) {
        // Polls every 10 ms and fails the test after 60 seconds.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); sleep(10))
            assertTrue(System.currentTimeMillis() < end);
    }

    // U D L R F: up, down, left, right, fire; O: left soft key, B: right soft key
    static void keys(String s) {
        for (char c : s.toCharArray()) {
            // For example, F at index 4 gives -5 and B gives -7.
            int key = -1 - "UDLRFOB".indexOf(c);
            GameMain.engine.keyPressed(key);
            // Release follows at once, so no key stays held; race sends a bare keyPressed to hold
            // up.
            GameMain.engine.keyReleased(key);
        }
    }

    static void sleep(int ms) {
        // parkNanos may return early, so this is a minimum that is not guaranteed.
        java.util.concurrent.locks.LockSupport.parkNanos(ms * 1000000L);
    }

    static void mainMenu() {
        boot();
        // Gives each test the same menu position and the first model and variant.
        GameMain.abortGame();
        Dialogs.open = false;
        GameMain.selectedModel = GameMain.selectedVariant = 0;
    }

    @Test
    public void a1StartShowsMenuOverShowcase() {
        boot();
        until(() -> ScreenManager.display.getCurrent() == GameMain.engine);
        assertEquals(5, bt.getTotalRacers());
    }

    @Test
    public void a2RussianLocale() {
        Settings.setLocale("ru-RU");
        MenuManager.reloadTexts();
        assertEquals("Главное меню", MenuManager.texts[0]);
        Settings.setLocale("en");
        // Switches back so that later key paths see English texts.
        MenuManager.reloadTexts();
    }

    @Test
    public void a3OptionsKept() {
        mainMenu();
        keys("DDDDFF");
        until(() -> ScreenManager.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) ScreenManager.display.getCurrent();
        box.setString("Ann");
        // Calls the handler directly with a null command to accept the entered name.
        new MenuManager().commandAction(null, box);
        keys("DF");
        int bots = Settings.getBotCount();
        // Clobbers the values, then reloads the store to show they were saved.
        Settings.playerName = "";
        Settings.bots = 9;
        Storage.init();
        assertEquals("Ann", Settings.getPlayerName());
        assertEquals(bots, Settings.getBotCount());
    }

    @Test
    public void a4About() {
        mainMenu();
        keys("DDDDDF");
        assertTrue(Dialogs.text.endsWith("1.0.0"));
    }

    @Test
    public void a5PauseAndResumeKeepTheRace() {
        mainMenu();
        GameMain.openTimeTrial();
        GameMain.selectTrack(0);
        GameMain.selectCharacter(0);
        GameMain.onFire();
        GameMain.pauseGame();
        int time = bt.getRaceTime();
        sleep(300);
        // While paused, the race clock must not move.
        assertEquals(time, bt.getRaceTime());
        GameMain.resumeGame();
        // Resuming waits for fire before the race runs again.
        assertFalse(GameMain.engine.active);
        keys("F");
        until(() -> bt.getRaceTime() > time);
    }

    // a time trial on the first track with the player's throttle held
    static void race() {
        mainMenu();
        keys("FFFF");
        until(() -> GameMain.getState() == 3);
        // Code -1 is up, held as the throttle with no release.
        GameMain.engine.keyPressed(-1);
        sleep(300);
    }

    // the race ends: all but the leader drop out, by the rule or by the pause menu's end race
    static void finish(boolean menu) {
        if (menu)
            keys("BDF");
        else
            bt.finishAll();
        until(() -> GameMain.getState() == 6 && Dialogs.open);
    }

    @Test
    public void b1TimeTrialResultsAndRecord() {
        Records.reset();
        race();
        finish(false);
        // Holding the throttle puts the player first among five results.
        assertTrue(Dialogs.text.startsWith("1. " + Settings.getPlayerName()));
        assertEquals(5, Dialogs.text.split("\n").length);
        keys("O");
        assertEquals(MenuManager.texts[39], Dialogs.title);
        int best = Records.getBestTime(0);
        // Clobbers the best time; the reload must bring back the saved value.
        Records.times[0][0] = 1;
        Storage.init();
        assertEquals(best, Records.getBestTime(0));
        // A 1 ms best cannot be beaten, so after the second race no record dialog follows and O
        // closes the results.
        Records.times[0][0] = 1;
        race();
        finish(false);
        keys("O");
        assertFalse(Dialogs.open);
        assertEquals(1, Records.getBestTime(0));
    }

    @Test
    public void b2PauseMenu() {
        race();
        finish(false);
        keys("BDDF");
        until(() -> GameMain.getState() == 3);
        keys("BDDDF");
        assertEquals(0, GameMain.getState());
        keys("FFF");
        keys("BDDDDDF");
        assertEquals(-1, GameMain.getState());
    }

    @Test
    public void b3TestDrive() {
        mainMenu();
        keys("FFFDDF");
        assertEquals(1, GameMain.getCurrentState());
        assertEquals(1, bt.getTotalRacers());
        keys("B");
        assertEquals(2, GameMain.getState());
        assertEquals(2, GameMain.getCurrentState());
    }

    @Test
    public void b4DropOutOrderAndPlaces() {
        mainMenu();
        // Holding the class lock keeps the game thread's updates out. The lock is reentrant, so
        // this thread's own calls still run.
        synchronized (bt.class) {
            bt.clear();
            for (int i = 0; i < 3; i++)
                bt.addRacer(Resources.createRacer(0, 0));
            // Racer 0 is local; humans -1 makes racers 1 and 2 computer driven.
            bt.configure(0, 0, -1);
            bt.start();
            // With dt 0 nothing moves, but the 50 unit gap is expected to exceed the camera's
            // maxDistance, so racer 2 drops.
            bt.getRacer(2).params[0] = -50;
            bt.update(0);
            assertEquals(1, bt.getFinishedCount());
            bt.finishAll();
            // finishAll then drops racer 1 at -3, leaving racer 0 as the winner.
            assertArrayEquals(new int[] {2, 1}, java.util.Arrays.copyOf(bt.getFinishOrder(), 2));
            assertEquals(0, bt.getLastFinisher());
            assertEquals(3, bt.getRacer(2).position);
            assertEquals(2, bt.getRacer(1).position);
            assertEquals(1, bt.getRacer(0).position);
        }
    }

    // a career race on the player's next stage; won with the throttle held, lost without it
    static void careerRace(boolean win) {
        mainMenu();
        keys("DFDFFO");
        until(() -> GameMain.getState() == 3);
        if (win)
            GameMain.engine.keyPressed(-1);
        // Without the throttle, the longer wait lets the player fall behind and lose.
        sleep(win ? 300 : 1500);
        finish(true);
        keys("O");
    }

    @Test
    public void c1NewCareerIntroAndHelp() {
        mainMenu();
        // Clearing the flag makes the menu show the new career intro.
        Career.started = false;
        keys("DFF");
        assertEquals(MenuManager.texts[43], Dialogs.text);
        assertTrue(Career.isStarted());
        keys("ODF");
        assertFalse(Dialogs.open);
        mainMenu();
        keys("DFDDF");
        assertEquals(MenuManager.texts[61], Dialogs.text);
    }

    @Test
    public void c2WinUnlocksRewardAndContinueKeepsStage() {
        Career.start();
        careerRace(true);
        assertEquals(1, Career.getStage());
        assertTrue(Career.hasVariants(1));
        assertEquals(MenuManager.texts[40], Dialogs.title);
        keys("O");
        assertTrue(Dialogs.text.startsWith("2: "));
        assertEquals(1, GameMain.levelIndex);
        keys("BDFDFDF");
        assertEquals(1, Career.character);
        assertEquals(1, Career.variant);
        // Clobbers the stage; the reload must restore stage 1 from the store.
        Career.stage = 0;
        Storage.init();
        mainMenu();
        keys("DFDF");
        assertEquals(1, GameMain.levelIndex);
    }

    @Test
    public void c3LosingRetryOutcomeAndBuyPrompt() {
        Career.start();
        careerRace(false);
        // One loss uses up one of the races left.
        assertEquals(2, Career.getRacesLeft());
        // With one race left, a loss shows texts[45], and O then restores three races.
        Career.left = 1;
        careerRace(false);
        assertEquals(MenuManager.texts[45], Dialogs.text);
        keys("O");
        assertEquals(3, Career.getRacesLeft());
        // The same last loss on stage 1 shows texts[46] instead.
        Career.stage = 1;
        Career.left = 1;
        careerRace(false);
        assertEquals(MenuManager.texts[46], Dialogs.text);
    }

    @Test
    public void d1LocalScoresAndReset() {
        race();
        finish(false);
        keys("O");
        mainMenu();
        keys("DDDFF");
        assertTrue(Dialogs.text.startsWith(Resources.getTrack(0).name));
        keys("ODDF");
        assertTrue(Dialogs.text.startsWith("1. "));
        keys("ODDF");
        assertEquals(MenuManager.texts[56] + "\n", Dialogs.text);
        Records.times[0][0] = 1;
        Storage.init();
        // After the menu reset, the reloaded best time is -1, meaning empty.
        assertEquals(-1, Records.getBestTime(0));
    }

    @Test
    public void d2OnlineScoresInPages() throws Exception {
        // Runs the score server as a single Java source file on port 18090.
        Process server = new ProcessBuilder("java", "stubs/ScoreServer.java", "18090").start();
        GameMain.serverUrl = "http://localhost:18090/";
        // Retries until the server answers, posting six bot scores. Bot0's 1000 ms shows as 1.00
        // at the top.
        until(() -> {
            try {
                for (int i = 0; i < 6; i++)
                    new java.net.URL(GameMain.serverUrl + "?t=0&s=100" + i + ",-1,-1,-1&n=Bot" + i).openStream().close();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // 5000 ms is expected as 5.00 on the next page.
        Records.times[0][0] = 5000;
        mainMenu();
        GameMain.showOnlineScores();
        assertTrue(Dialogs.text.startsWith("1 Bot0 1.00\n"));
        keys("O");
        assertEquals("1 " + Settings.getPlayerName() + " 5.00\n", Dialogs.text);
        // With the server gone, the track scores show texts[55].
        server.destroy();
        server.waitFor();
        GameMain.showOnlineTrackScores();
        assertEquals(MenuManager.texts[55] + "\n", Dialogs.text);
    }

    @Test
    public void e1NoGameFound() {
        mainMenu();
        GameMain.startMultiplayer(false);
        assertEquals(MenuManager.texts[57], Dialogs.text);
    }

    static String line(BufferedReader in, String start) throws Exception {
        // Reads the guest's output until a line with the prefix; returns null at end of stream.
        for (String line; (line = in.readLine()) != null; )
            if (line.startsWith(start))
                return line;
        return null;
    }

    @Test
    public void e2HostAndGuestRace() throws Exception {
        mainMenu();
        Settings.bots = 2;
        keys("DDFFFFF");
        // The guest runs in its own JVM on the same classpath, and its output is read for progress
        // lines.
        Process guest = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Guest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(guest.getInputStream()));
        until(() -> MenuManager.texts[53].equals(Dialogs.text));
        keys("O");
        until(() -> GameMain.getState() == 3);
        // Host, guest and two bots.
        assertEquals(4, bt.getTotalRacers());
        assertEquals("racing 1 2", line(out, "racing"));
        // Waits for the guest's throttle to reach racer 1.
        until(() -> bt.getRacer(1).params[4] == 1);
        GameMain.onNameChanged(-1, "Bea");
        assertEquals("renamed", line(out, "renamed"));
        bt.finishAll();
        assertEquals("results 4", line(out, "results"));
        keys("BDDF");
        assertEquals("again", line(out, "again"));
        // After the rematch request, the guest is expected to disconnect.
        until(() -> bt.getRacer(1).disconnected && MenuManager.texts[59].equals(Dialogs.text));
    }

    @Test
    public void zLinkOpensAndQuits() {
        mainMenu();
        keys("UUUF");
        // The link path ends the game thread.
        until(() -> !GameMain.gameThread.isAlive());
        // Passes once the emulator's message about the opened link has reached info.
        until(() -> info.contains("http://wap.partner.example/partner/PARTNER_ID/game/"));
    }
}
