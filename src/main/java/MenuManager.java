/*
 * Runs every text menu from one current-menu state: show picks a menu and selection and asks for a
 * repaint, paint draws the title and a scrolling window of items, and key moves the selection or
 * runs an item through act, which mostly calls into GameMain. Item ids also index texts, so
 * reloadTexts must run before any paint. A MenuManager instance serves only as the command
 * listener of the name entry box.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// A menu is a title and items, given as text ids; the tracks, characters and colours are listed by name.
final class MenuManager implements CommandListener
{
    /**
     * Lines of the current language file, indexed by text id across the game; reloading replaces
     * the array whole.
     */
    static String texts[];
    private static final int MAIN = 0, CAREER = 1, MULTI = 2, RECORDS = 3, OPTIONS = 4, TRACKS = 5,
            CHARACTERS = 6, VARIANTS = 7, PAUSE = 8, LOBBY = 9, UNLOCK = 10, LEAVE = 11;
    /**
     * Row m belongs to menu m: entry 0 is the title text id and the rest are item ids, which act
     * also uses as action codes; the TRACKS and CHARACTERS rows hold only a title because their
     * items come from Resources.
     */
    private static final int menus[][] = {
            {0, 1, 2, 3, 4, 5, 6, 23, 24, 7}, {2, 12, 13, 37}, {3, 14, 15}, {4, 16, 17, 18, 19, 20},
            {5, 21, 22}, {27}, {28}, {29, 29, 29, 30}, {25, 9, 10, 8, 26, 21, 11}, {3, 31, 11},
            {42, 35, 36, 37}, {32, 33, 34}};
    /**
     * Indexed by item id; ids from 27 upward are never disabled.
     */
    private static final boolean disabled[] = new boolean[27];
    /**
     * previous remembers the menu to return to from the leave confirmation.
     */
    private static int menu, previous, selected, unlockedItem;
    private static boolean inRace;

    static void init() {
        reloadTexts();
    }

    static void reloadTexts() {
        // Opens the file named after the pending language, so a language change shows only after
        // this reload.
        texts = Resources.lines(Resources.open(Resources.getLanguages()[Settings.getPendingLanguage()] + ".txt"));
    }

    static void setItemEnabled(int id, boolean on) {
        disabled[id] = !on;
    }

    static void setInRace(boolean on) {
        inRace = on;
    }

    static void setUnlockedItem(int model) {
        unlockedItem = model;
    }

    static void showMainMenu() {
        show(MAIN, 0);
    }

    static void showCareerMenu() {
        show(CAREER, 0);
    }

    static void showModeMenu() {
        show(TRACKS, GameMain.levelIndex);
    }

    static void showTrackMenu() {
        showModeMenu();
    }

    static void showCharacterMenu() {
        show(CHARACTERS, GameMain.selectedModel);
    }

    static void showVariantMenu() {
        show(VARIANTS, GameMain.selectedVariant);
    }

    static void showPauseMenu() {
        show(PAUSE, 0);
    }

    static void showLobbyMenu() {
        show(LOBBY, 0);
    }

    static void showUnlockMenu() {
        show(UNLOCK, 0);
    }

    static void showLeaveConfirm() {
        previous = menu;
        show(LEAVE, 1);
    }

    private static void show(int m, int item) {
        // Menu and selection change together under the class lock that paint holds, so a paint
        // never sees one without the other.
        synchronized (MenuManager.class) {
            menu = m;
            selected = item;
        }
        GameMain.refreshDisplay();
    }

    private static int size() {
        return menu == TRACKS ? Resources.getTrackCount() : menu == CHARACTERS ? Resources.models.length : menus[menu].length - 1;
    }

    private static String label(int i) {
        if (menu == TRACKS)
            return Resources.getTrack(i).name;
        if (menu == CHARACTERS)
            return Resources.field(Resources.models[i], 0) + (Career.hasVariants(i) ? "" : " " + texts[60]);
        int id = menus[menu][i + 1];
        // The first two variant items get the numbers 1 and 2, and the name and bot items show
        // their current values.
        return texts[id] + (menu == VARIANTS && i < 2 ? " " + (i + 1) : id == 21 ? ": " + Settings.getPlayerName() : id == 22 ? ": " + Settings.getBotCount() : "");
    }

    // pause menu items off as GameMain sets them; the host alone starts the next network race
    private static boolean enabled(int i) {
        // The clamp keeps the lookup inside the one-entry TRACKS and CHARACTERS rows, whose answer
        // comes from Career instead.
        int id = menus[menu][Math.min(i + 1, menus[menu].length - 1)];
        return menu == TRACKS ? Career.isOpen(i) : menu == CHARACTERS ? Career.hasVariants(i)
                : id >= disabled.length || !disabled[id] && (id != 8 || GameMain.getCurrentState() != 4 || Network.server);
    }

    static synchronized void paint(Graphics g, int w, int h) {
        // The selected item always falls within the twelve drawn rows: selection 15 starts the
        // window at item 4.
        int n = size(), top = Math.max(0, selected - 11);
        g.drawImage(ScreenManager.images[1], w / 2, 32, Graphics.TOP | Graphics.HCENTER);
        if (menu == MAIN)
            g.drawImage(GameView.logoImage, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        String title = menu == UNLOCK ? texts[42] + " " + Resources.field(Resources.models[unlockedItem], 0)
                : texts[menu == PAUSE && !inRace ? 38 : menus[menu][0]];
        TextRenderer.draw(g, title, 6, 38);
        for (int i = top; i < n && i < top + 12; i++) {
            int y = 54 + (i - top) * 12;
            if (i == selected) {
                g.setColor(0x3060C0);
                g.fillRect(2, y - 1, w - 4, 12);
            }
            TextRenderer.draw(g, label(i), 10, y);
            // Disabled items stay selectable but are struck through in grey.
            if (!enabled(i)) {
                g.setColor(0x808080);
                g.drawLine(8, y + 5, w - 8, y + 5);
            }
        }
        TextRenderer.draw(g, texts[65], 2, h - 12);
        if (menu != MAIN)
            TextRenderer.draw(g, texts[66], w - 2 - texts[66].length() * TextRenderer.WIDTH, h - 12);
    }

    static void key(int key, int action) {
        int n = size();
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // Wraps at both ends: adding n - 1 modulo n steps back, so UP from item 0 in a
            // five-item menu selects 4.
            selected = (selected + (action == Canvas.UP ? n - 1 : 1)) % n;
            if (menu == TRACKS)
                GameMain.previewTrack(selected);
            else if (menu == CHARACTERS)
                GameMain.previewCharacter(selected);
            else if (menu == VARIANTS && selected < 2)
                GameMain.selectVariant(selected);
            return;
        }
        if (key == ScreenManager.leftSoft || action == Canvas.FIRE) {
            Audio.play(1);
            // Tracks and characters skip the enabled check that every other item must pass.
            if (menu == TRACKS)
                GameMain.selectTrack(selected);
            else if (menu == CHARACTERS)
                GameMain.selectCharacter(selected);
            else if (enabled(selected))
                act(menus[menu][selected + 1]);
        } else if (key == ScreenManager.rightSoft || key == ScreenManager.clear)
            back();
        // Reached by every key except UP and DOWN, which return early.
        Storage.save(false);
    }

    private static void back() {
        // Back leads from each submenu to its parent; PAUSE does nothing while no race runs, and
        // MAIN has no back action.
        switch (menu) {
            case CAREER:
            case MULTI:
            case RECORDS:
            case OPTIONS:
                showMainMenu();
                break;
            case TRACKS:
                GameMain.onBack();
                break;
            case CHARACTERS:
            case UNLOCK:
                GameMain.returnToModeMenu();
                break;
            case VARIANTS:
                GameMain.showCharacterSelect(false);
                break;
            case PAUSE:
                if (inRace)
                    GameMain.resumeRace();
                break;
            case LOBBY:
                GameMain.abortGame();
                break;
            case LEAVE:
                show(previous, 0);
        }
    }

    private static void act(int id) {
        switch (id) {
            case 1: GameMain.openTimeTrial(); break;
            case 2: showCareerMenu(); break;
            case 3: show(MULTI, 0); break;
            case 4: show(RECORDS, 0); break;
            case 5: show(OPTIONS, 0); break;
            // Shows text 54 with GameMain's version string, titled by text 6.
            case 6: Dialogs.show(6, texts[54] + " " + GameMain.getVersion(), Dialogs.CLOSE, Dialogs.CLOSE); break;
            case 7: GameMain.startWorker(); break;
            case 8: GameMain.onNextAction(); break;
            case 9: GameMain.resumeRace(); break;
            case 10: GameMain.onMenuAction(); break;
            case 11: GameMain.restartGame(); break;
            case 12: GameMain.openCareer(true); break;
            case 13: GameMain.openCareer(false); break;
            case 14: GameMain.startMultiplayer(true); break;
            case 15: GameMain.startMultiplayer(false); break;
            case 16: GameMain.showLocalScores(); break;
            case 17: GameMain.showOnlineScores(); break;
            case 18: GameMain.showLocalTrackScores(); break;
            case 19: GameMain.showOnlineTrackScores(); break;
            case 20: GameMain.resetRecords(); break;
            case 21:
                // Name entry limited to 12 characters; commandAction passes the result on and
                // returns to the game canvas.
                TextBox box = new TextBox(texts[21], Settings.getPlayerName(), 12, TextField.ANY);
                box.addCommand(new Command(texts[65], Command.OK, 1));
                box.setCommandListener(new MenuManager());
                ScreenManager.show(box);
                break;
            // Cycles the bot count 0, 1, 2, 3 and back to 0.
            case 22: Settings.bots = (Settings.bots + 1) % 4; break;
            case 23: GameMain.openWapLink(); break;
            case 24: GameMain.openPartnerPage(); break;
            case 26: GameMain.onRestart(); break;
            case 29: GameMain.onFire(); break;
            case 30: GameMain.startPractice(); break;
            case 31: GameMain.leaveNetworkGame(); break;
            case 33: GameMain.abortGame(); break;
            case 34: back(); break;
            case 35: GameMain.nextLevel(); break;
            case 36: GameMain.showCharacterSelect(false); break;
            case 37: GameMain.showHelp(); break;
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Passes row -1 and the box's text on whatever command fired, then shows the game canvas
        // again.
        GameMain.onNameChanged(-1, ((TextBox) d).getString());
        Storage.save(false);
        ScreenManager.show(GameMain.engine);
    }
}
