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
    static String info = "";

    static void boot() {
        if (GameMain.midlet == null) {
            org.microemu.app.ui.Message.addListener((level, title, text, e) -> info += text);
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "racer.jad", "GameMIDlet"});
            until(() -> ScreenManager.display.getCurrent() instanceof IntroScreen);
            ((IntroScreen) ScreenManager.display.getCurrent()).keyPressed(-5);
        }
        until(() -> GameMain.getState() != -2);
    }

    static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.yield())
            assertTrue(System.currentTimeMillis() < end);
    }

    // U D L R F: up, down, left, right, fire; O: left soft key, B: right soft key
    static void keys(String s) {
        for (char c : s.toCharArray()) {
            int key = -1 - "UDLRFOB".indexOf(c);
            GameMain.engine.keyPressed(key);
            GameMain.engine.keyReleased(key);
        }
    }

    static void sleep(int ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.yield());
    }

    static void mainMenu() {
        boot();
        GameMain.abortGame();
        Dialogs.open = false;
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
        MenuManager.reloadTexts();
    }

    @Test
    public void a3OptionsKept() {
        mainMenu();
        keys("DDDDFF");
        until(() -> ScreenManager.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) ScreenManager.display.getCurrent();
        box.setString("Ann");
        new MenuManager().commandAction(null, box);
        keys("DF");
        int bots = Settings.getBotCount();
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
        GameMain.showTopList();
        GameMain.onKeyPressed(0);
        GameMain.unlockLevel(0);
        GameMain.onFire();
        GameMain.pauseGame();
        int time = bt.getRaceTime();
        sleep(300);
        assertEquals(time, bt.getRaceTime());
        GameMain.resumeGame();
        assertFalse(GameMain.engine.active);
        keys("F");
        until(() -> bt.getRaceTime() > time);
    }

    @Test
    public void zLinkOpensAndQuits() {
        mainMenu();
        keys("UUUF");
        until(() -> !GameMain.gameThread.isAlive());
        until(() -> info.contains("http://wap.partner.example/partner/PARTNER_ID/game/"));
    }
}
