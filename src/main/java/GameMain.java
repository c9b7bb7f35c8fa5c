/*
 * Runs the game's top-level flow as static state shared between the MIDlet's event callbacks and
 * one game thread. init sets up the subsystems and starts that thread; runLoop then steps each
 * frame at a floor of 40 ms, while menu and network callbacks change two values: state (the screen
 * phase) and currentState (the game mode, with previousState keeping the mode before it). Mode
 * handlers call a scene builder that resets and refills the racers on bt while holding the lock of
 * bt's Class object. During a race, updateTimers checks every 3 s whether the race is over and
 * calls endRace, which moves state to 6. onResultsClosed then saves records, moves the career on,
 * or reopens the network flow.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMain
{
    /**
     * Stays null until init reads it from an application property whose name is stored encoded.
     */
    public static String serverUrl = null;
    /**
     * Countdown in milliseconds to the next finish check in updateTimers; reset to 3000 after each
     * check and by processPending, and set to 0 when a finish is forced.
     */
    private static int pollDelay = 3000;
    /**
     * Number of finish-order entries processPending has already reported, so a later call starts
     * after them; resetScene sets it back to 0 and pauseRace shows results only when it is above
     * 0.
     */
    private static int processedCount = 0;
    public static boolean running = false;
    public static Thread gameThread = null;
    public static MIDlet midlet;
    public static GameView engine;
    /**
     * Inside this class previousState and currentState are touched only through the synchronized
     * accessors, so a mode change and the save of the old mode happen under one lock. currentState
     * is set to 0 for the menu, 1 for practice, 2 for time trial, 3 for career and 4 for
     * multiplayer.
     */
    public static int previousState;
    public static int currentState;
    /**
     * Phase values set here: -2 at startup, -1 from exitToMenu, 0 on the mode menu, 1 on character
     * select, 2 on variant select, 3 while racing, 4 in the lobby, 5 while joining a network race
     * and 6 on the results screen. It is volatile because the game thread and event callbacks both
     * read it.
     */
    public static volatile int state = -2;
    /**
     * While true, runLoop skips input and updates but keeps its frame timing.
     */
    public static volatile boolean paused = false;
    public static int selectedVariant = 0;
    public static int selectedModel = 0;
    public static int levelIndex = 0;
    /**
     * Scratch list of the four opponent entries that fillSelection and fillRemaining draw; each
     * new race overwrites it.
     */
    private static String drawnNames[] = new String[4];
    /**
     * Scratch buffer for filterByDigit; its length of 4 caps how many matches one filter pass can
     * keep.
     */
    private static String pageItems[] = new String[4];
    /**
     * Race time saved by endRace, so it can still be read after the scene has been rebuilt for the
     * results screen.
     */
    private static int raceTime;
    public static int winner;
    private static float winnerTime;
    /**
     * Finish order copied from bt by updateTimers; its five slots set the limit on racers per
     * race.
     */
    public static int finishOrder[] = new int[5];
    /**
     * Set by menu handlers on the event thread and read by updateTimers on the game thread, so it
     * is volatile; only resetScene clears it.
     */
    private static volatile boolean finishRequested;
    /**
     * Makes sure updateTimers calls pauseRace only once per race after bt.raceFinished; resetScene
     * clears it.
     */
    private static boolean warned;
    /**
     * Starting value of retryCount when a multiplayer session begins.
     */
    private static int defaultMode = 3;
    /**
     * Counted down by shouldSkip.
     */
    private static int retryCount;

    /**
     * Class object for bt, loaded on first use by the scene builders and cached here for use as
     * their lock.
     */
    public static Class btClass;

    /**
     * Runs once from the MIDlet. The display and menu subsystems are set up first, then settings
     * and stored data, and startThread runs last so the game thread never sees a subsystem that is
     * not ready.
     */
    public static void init(MIDlet midlet) {
        GameMain.midlet = midlet;
        Display display = Display.getDisplay(GameMain.midlet);
        ScreenManager.init(display, 176, 208, -6, -7, -8);
        MenuManager.init();
        Dialogs.init();
        String locale = GameMain.midlet.getAppProperty("MobiLeap-Locale");
        // A missing locale property falls back to the system locale; if that lookup throws, locale
        // stays null and is passed on as null.
        if (locale == null) {
            try {
                locale = System.getProperty("microedition.locale");
            } catch (Exception _ex) {}
        }
        String str = "|xs=6E\\y2C\\&#{";
        // The property name is run through TextDecoder.decode before the lookup.
        serverUrl = GameMain.midlet.getAppProperty(TextDecoder.decode(str));
        Settings.setLocale(locale);
        Career.init();
        Leaderboard.init();
        Records.init();
        SystemEvents.init(display);
        Storage.init();
        // Starting the thread last means runLoop begins only after storage and events are ready.
        startThread();
    }

    public static void refreshDisplay() {
        ScreenManager.repaint();
    }

    /**
     * Clearing running ends runLoop's while loop after its current frame; join then waits for the
     * thread to exit, so the two shutdown calls run only once the loop has stopped touching shared
     * state.
     */
    public static void stopGame() {
        running = false;
        try {
            gameThread.join();
        } catch (InterruptedException _ex) {}
        SystemEvents.shutdown();
        ScreenManager.shutdown();
    }

    /**
     * Sets the paused flag before telling SystemEvents, so the next runLoop frame already skips
     * updates.
     */
    public static void pauseGame() {
        setPaused(true);
        SystemEvents.onPause();
    }

    /**
     * After a resume, a race that is running (state 3) in any mode but multiplayer goes to the
     * pause menu instead of continuing straight away; multiplayer races keep going.
     */
    public static void resumeGame() {
        setPaused(false);
        SystemEvents.onResume();
        if (getState() == 3 && getCurrentState() != 4) {
            pauseRace();
        }
    }

    public static int getState() {
        return state;
    }

    private static void setState(int state) {
        GameMain.state = state;
    }

    public static synchronized int getCurrentState() {
        return currentState;
    }

    private static synchronized int getPreviousState() {
        return previousState;
    }

    /**
     * previousState takes the old value under the same lock. endRace and pauseRace use it to
     * return from practice (state 1) to the state before it.
     */
    private static synchronized void setCurrentState(int currentState) {
        previousState = GameMain.currentState;
        GameMain.currentState = currentState;
    }

    private static boolean isPaused() {
        return paused;
    }

    private static void setPaused(boolean flag1) {
        paused = flag1;
    }

    public static void startWorker() {
        new QuitThread().start();
    }

    /**
     * running must be true before start, or the new thread could check it in runLoop, see false
     * and exit at once.
     */
    private static synchronized void startThread() {
        gameThread = new GameThread();
        running = true;
        gameThread.start();
    }

    /**
     * Loads every resource on the calling thread while the intro screen shows progress; the intro
     * callbacks begin, onResourcesLoaded, onDataReady and finish are called in that order. Images
     * and sprites have to be loaded before they are handed to GameView, ScreenManager and
     * TextRenderer.
     */
    public static void loadIntroData() {
        IntroScreen introStream = new IntroScreen(Resources.open("intro.dat"));
        ScreenManager.show(introStream);
        ScreenManager.repaint();
        introStream.begin();
        Resources.loadModels();
        Resources.loadImages();
        Resources.loadTables();
        introStream.onResourcesLoaded();
        GameView.backgroundImage = Resources.getImage(0);
        GameView.logoImage = Resources.getImage(1);
        ScreenManager.setImage(2, Resources.getImage(1));
        ScreenManager.setImage(1, Resources.getImage(3));
        Audio.init();
        Effects.init();
        TextRenderer.setFont(Resources.getSprite(4));
        GameView.mainSprites = Resources.getSprite(0);
        GameView.hudSprites = Resources.getSprite(1);
        GameView.digitSprites = Resources.getSprite(2);
        GameView.markerSprites = Resources.getSprite(3);
        // A language chosen but not yet applied is applied here, with menu texts reloaded first,
        // before the menus are shown.
        if (Settings.getPendingLanguage() != 0) {
            MenuManager.reloadTexts();
            Settings.applyLanguage();
        }
        Audio.stop();
        introStream.onDataReady();
        bt.setBackground(Resources.getImage(2));
        engine = new GameView();
        engine.init();
        introStream.finish();
        // exitToMenu moves state from -2 to -1, which ends checkState's skip calls, and builds the
        // menu scene before the main menu and the engine view appear.
        exitToMenu();
        MenuManager.showMainMenu();
        ScreenManager.show(engine);
    }

    /**
     * Frame loop of the game thread. frameTime is the real length of the previous frame, so the
     * first frame passes 0 to bt.update.
     */
    public static void runLoop() {
        int frameTime = 0;
        // wait needs the monitor of gameThread; it is released while the thread waits, so other
        // code can lock the same object between frames.
        synchronized (gameThread) {
            while (running) {
                long currentTime = System.currentTimeMillis();
                // Input and updates run only while bt reports an active count above 0 and the game
                // is not paused; the frame-length step below runs either way.
                if (bt.getActiveCount() > 0 && !isPaused()) {
                    InputQueue.process();
                    bt.update(frameTime);
                    if (state == 3) {
                        updateTimers(frameTime);
                        int i;
                        // During a race the sync mode picks whether state is sent (mode 1) or
                        // received (mode 2) over the network each frame.
                        if ((i = bt.getSyncMode()) == 1)
                            Network.sendState();
                        else if (i == 2)
                            Network.receiveState();
                    }
                }
                // keep a frame at 40 ms at least
                int delta;
                if ((delta = (int) (System.currentTimeMillis() - currentTime)) < 40) {
                    try {
                        gameThread.wait(40 - delta);
                    } catch (InterruptedException _ex) {}
                } else if (bt.getSyncMode() == 2) {
                    try {
                        gameThread.wait(40L);
                    } catch (InterruptedException _ex) {}
                } else
                    Thread.yield();
                // Measured after the wait, so a frame of 15 ms of work plus a 25 ms wait gives
                // frameTime of about 40.
                frameTime = (int) (System.currentTimeMillis() - currentTime);
            }
        }
    }

    /**
     * Called each racing frame with the last frame's length. Every 3000 ms, or on every frame once
     * finishRequested is set, it checks whether the race has ended and, if so, records the final
     * result and calls endRace.
     */
    private static void updateTimers(int deltaMs) {
        if (finishRequested) {
            // A forced finish sets pollDelay to 0 so the check below runs in this same frame.
            bt.finishAll();
            pollDelay = 0;
        }
        // With 40 ms frames, about 75 frames pass between checks.
        if ((pollDelay -= deltaMs) <= 0) {
            if (bt.raceFinished && !warned) {
                pauseRace();
                warned = true;
            }
            int n, total;
            // The race counts as over once all racers but one have finished. With 5 racers and 4
            // finished, the four entries are copied, the last racer's result is added and stored
            // at finishOrder[4]; with all 5 finished, only the copy and endRace run.
            if ((n = bt.getFinishedCount()) >= (total = bt.getTotalRacers()) - 1) {
                // finishOrder holds 5 entries, so this copy and the later write at
                // finishOrder[n] keep the racer count at 5 or fewer.
                System.arraycopy(bt.getFinishOrder(), 0, finishOrder, 0, n);
                if (n == total - 1) {
                    Racer level;
                    winner = bt.getLastFinisher();
                    // finishOrder[n - 1] needs n of at least 1, so this branch relies on at least
                    // two racers.
                    Racer locked = bt.getRacer(finishOrder[n - 1]);
                    // winnerTime is taken from the racer at finishOrder[n - 1], while the result
                    // added below is for the racer in winner.
                    winnerTime = locked.time;
                    Dialogs.addResult((level = bt.getRacer(winner)).name, level.position,
                            level.time, winner == bt.getLocalIndex(),
                            getCurrentState() == 3);
                    finishOrder[n] = winner;
                }
                endRace();
            }
            // Resets the countdown whether or not the race ended, so the next check is 3 s away.
            pollDelay = 3000;
        }
    }

    /**
     * Reports finishers that arrived since the last call: entries from processedCount up to total
     * - 1 are added to the results and the local racer is told when it is among them. It does
     * nothing outside state 3.
     */
    public static void processPending(int total, int items[]) {
        if (state == 3) {
            int activeId = bt.getLocalIndex();
            for (int i = processedCount; i < total; i++) {
                int id = items[i];
                Racer entry;
                Dialogs.addResult((entry = bt.getRacer(id)).name, entry.position, entry.time,
                        id == activeId, getCurrentState() == 3);
                if (id == activeId)
                    bt.onLocalFinished();
            }
            // Putting off the next updateTimers check gives the rest of the field 3 s before the
            // race is checked again.
            pollDelay = 3000;
            processedCount = total;
        }
    }

    /**
     * Stops the race. From practice (mode 1) it restores the previous mode and goes back to
     * variant select; in any other mode it switches to the results phase (state 6) and shows the
     * pause menu with the results.
     */
    private static void endRace() {
        engine.active = false;
        bt.stop();
        int current;
        if ((current = getCurrentState()) == 1) {
            setCurrentState(getPreviousState());
            startPlay();
            Audio.resumeMusic();
        } else {
            setState(6);
            // Read before startLoadingScene calls bt.clear, so the time is kept for onNextAction
            // and onResultsClosed.
            raceTime = bt.getRaceTime();
            startLoadingScene();
            setPaused(false);
            MenuManager.setItemEnabled(8, true);
            // Menu item 9 is enabled only when the mode is multiplayer.
            MenuManager.setItemEnabled(9, current == 4);
            MenuManager.setInRace(false);
            MenuManager.showPauseMenu();
            Dialogs.showResults();
        }
    }

    /**
     * While the intro is still running (state -2), each call skips ahead in it.
     */
    public static void checkState() {
        if ( getState() == -2 )
            IntroScreen.skip();
    }

    public static void handleInput(int idx, int row, int col, int level) {
        bt.handleInput(idx, row, col, level);
    }

    /**
     * Stops the race and, outside practice, opens the in-race pause menu. Multiplayer (mode 4) is
     * not paused, so the race keeps running for the other players.
     */
    public static void pauseRace() {
        bt.stop();
        engine.active = false;
        int current;
        if ((current = getCurrentState()) == 1) {
            setCurrentState(getPreviousState());
            startPlay();
            Audio.resumeMusic();
        } else {
            if (current != 4)
                setPaused(true);
            // Item 8 is enabled outside multiplayer only once bt reports the race finished; item 9
            // stays enabled in multiplayer, or while neither results state 6 nor a finished race
            // applies.
            MenuManager.setItemEnabled(8, current != 4 && bt.raceFinished);
            MenuManager.setItemEnabled(9, current == 4 || getState() != 6 && !bt.raceFinished);
            MenuManager.setInRace(true);
            MenuManager.showPauseMenu();
            // Results appear only if processPending has already reported at least one finisher.
            if (processedCount > 0)
                Dialogs.showResults();
        }
    }

    /**
     * Turns count entries into opponent racers. Each entry's model index comes from Resources, and
     * col changes between 1 and 0 across a run of entries with the same model. For models [2, 2,
     * 5, 5], col is 1, 0, 1, 0; a model equal to selectedModel is overridden as below.
     */
    private static void buildSelection(int count, String cells[]) {
        int mode = -1;
        int col = 1;
        for (int level = 0; level < count; level++) {
            String cell;
            int row = Resources.getModelIndex(cell = cells[level]);
            // Short-circuit: a new model resets col to 1 without decrementing, and a repeat
            // decrements, wrapping back to 1 once it drops below 0.
            if (mode != row || --col < 0)
                col = 1;
            // Racers sharing the player's model take the value 1 - selectedVariant: variant 0 gives 1.
            if (row == selectedModel)
                col = 1 - selectedVariant;
            Racer slot;
            (slot = Resources.createRacer(row, col)).name = Resources.getDisplayName(cell);
            bt.addRacer(slot);
            mode = row;
        }
    }

    /**
     * Draws remaining entries without repeats from the first count entries of source into target
     * starting at targetStart, and returns the next free target index. Each pick is removed by
     * shifting the tail left, so source is changed and its live length shrinks by one. For [A, B,
     * C] with picks 1 then 0, target gets B then A and source ends as [A, C, C].
     */
    private static int shuffleInto(String source[], int count, String target[], int targetStart, int remaining) {
        Random rng = new Random(System.currentTimeMillis());
        // count must stay above 0 while picks remain, since Random.nextInt throws
        // IllegalArgumentException for a bound of 0.
        while (remaining-- > 0) {
            int picked;
            target[targetStart++] = source[picked = rng.nextInt(count)];
            if (picked < count - 1)
                System.arraycopy(source, picked + 1, source, picked, count - picked - 1);
            count--;
        }
        return targetStart;
    }

    // copies the entries whose digit after the '/' lies in [minKey, maxKey]
    static int filterByDigit(String source[], String target[], int targetStart, int minKey, int maxKey) {
        int i, targetIdx = targetStart;
        // Scanning stops at the end of source or when target is full, and the return value is one
        // past the last written index.
        for (i = 0; i < source.length && targetIdx < target.length; i++) {
            String entry;
            int digit;
            int slashPos = (entry = source[i]).indexOf('/');
            // The digit is the character right after the first '/' minus '0', so "Name/2" gives 2.
            if ((digit = entry.charAt(slashPos + 1) - '0') >= minKey &&
                    digit <= maxKey)
                target[targetIdx++] = source[i];
        }
        return targetIdx;
    }

    /**
     * Fills target with four opponent entries picked by their digit tier, with tiers chosen by
     * bucketHint. For bucketHint 0 that is one entry of tier 0, two of tier 1 and one of tier 2;
     * higher hints move the mix to higher tiers. Any other bucketHint leaves target unchanged.
     */
    public static void fillSelection(String source[], int count, String target[],
                                     int bucketHint) {
        switch (bucketHint) {
            case 0: {
                // pageItems is reused for each tier: every filter overwrites it from index 0 and
                // the shuffle that follows uses only the matches just found.
                int found = filterByDigit(source, pageItems, 0, 0, 0);
                int filled = shuffleInto(pageItems, found, target, 0, 1);
                found = filterByDigit(source, pageItems, 0, 1, 1);
                filled = shuffleInto(pageItems, found, target, filled, 2);
                found = filterByDigit(source, pageItems, 0, 2, 2);
                shuffleInto(pageItems, found, target, filled, 1);
                return;
            }
            case 1: {
                int found = filterByDigit(source, pageItems, 0, 0, 0);
                int filled = shuffleInto(pageItems, found, target, 0, 1);
                found = filterByDigit(source, pageItems, 0, 1, 1);
                filled = shuffleInto(pageItems, found, target, filled, 1);
                found = filterByDigit(source, pageItems, 0, 2, 2);
                shuffleInto(pageItems, found, target, filled, 2);
                return;
            }
            case 2: {
                int found = filterByDigit(source, pageItems, 0, 1, 1);
                int filled = shuffleInto(pageItems, found, target, 0, 1);
                found = filterByDigit(source, pageItems, 0, 2, 2);
                filled = shuffleInto(pageItems, found, target, filled, 1);
                found = filterByDigit(source, pageItems, 0, 3, 3);
                shuffleInto(pageItems, found, target, filled, 2);
                return;
            }
            case 3: {
                int found = filterByDigit(source, pageItems, 0, 1, 1);
                int filled = shuffleInto(pageItems, found, target, 0, 1);
                found = filterByDigit(source, pageItems, 0, 2, 2);
                filled = shuffleInto(pageItems, found, target, filled, 1);
                found = filterByDigit(source, pageItems, 0, 3, 3);
                filled = shuffleInto(pageItems, found, target, filled, 1);
                // The fourth pick comes from tier 4 when Career.isOpen(3) is true, and otherwise
                // is a second pick from tier 3.
                if (Career.isOpen(bucketHint))
                    found = filterByDigit(source, pageItems, 0, 4, 4);
                else
                    found = filterByDigit(source, pageItems, 0, 3, 3);
                shuffleInto(pageItems, found, target, filled, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the menu backdrop scene: the player's racer plus four drawn opponents on the current
     * track.
     */
    private static void startMenuScene() {
        Class cls;
        // The first scene builder to run loads bt's Class object and caches it; all scene builders
        // then lock that same object, so two scene setups never interleave.
        if (btClass == null)
            cls = btClass = loadClass("bt");
        else cls = btClass;
        synchronized (cls) {
            bt.clear();
            bt.setTrack(Resources.getTrack(levelIndex));
            Racer active;
            // A negative model or variant falls back to 0 so a preview racer can always be built.
            bt.addRacer(active = Resources.createRacer(selectedModel >= 0 ? selectedModel : 0,
                            selectedVariant >= 0 ? selectedVariant : 0));
            fillSelection(Resources.getOpponentNames(), Resources.getOpponentCount(), drawnNames, levelIndex);
            // With the player's racer already added at index 0, this adds four opponents, for five
            // racers in total.
            buildSelection(4, drawnNames);
            bt.configure(-1, 0, -1);
            bt.setCameraRange(10F, bt.getCamera().maxDistance);
            bt.setRotationSpeed(0.05235988F);
        }
    }

    /**
     * Practice scene: one racer, the player's, which the camera follows, and the engine is
     * switched on.
     */
    private static void startPlayScene() {
        Class cls;
        if (btClass == null)
            cls = btClass = loadClass("bt");
        else cls = btClass;
        synchronized (cls) {
            bt.clear();
            bt.setTrack(Resources.getTrack(levelIndex));
            bt.addRacer(Resources.createRacer(selectedModel, selectedVariant));
            bt.configure(0, 0, -1);
            bt.start();
            bt.follow(0);
            engine.active = true;
        }
    }

    /**
     * Track-only scene, with no racers added, used behind the mode menu and the results screen.
     */
    private static void startLoadingScene() {
        Class cls;
        if (btClass == null)
            cls = btClass = loadClass("bt");
        else cls = btClass;
        synchronized (cls) {
            bt.clear();
            bt.setTrack(Resources.getTrack(levelIndex));
            bt.configure(-1, 0, -1);
            bt.setCameraRange(1.0F, 15F);
            bt.setRotationSpeed(0.10471976F);
        }
    }

    /**
     * Time-trial scene: the player at index 0, named from Settings, plus four drawn opponents;
     * onResultsClosed relies on the player being index 0.
     */
    private static void startTimeTrialScene() {
        Class cls;
        if (btClass == null)
            cls = btClass = loadClass("bt");
        else cls = btClass;
        synchronized (cls) {
            // resetScene clears the per-race counters, such as processedCount, winner and
            // finishRequested, before the new race is built.
            resetScene();
            bt.setTrack(Resources.getTrack(levelIndex));
            Racer cached;
            (cached = Resources.createRacer(selectedModel, selectedVariant)).name = Settings.getPlayerName();
            bt.addRacer(cached);
            fillSelection(Resources.getOpponentNames(), Resources.getOpponentCount(), drawnNames, levelIndex);
            buildSelection(4, drawnNames);
            bt.configure(0, 0, -1);
            bt.start();
            bt.follow(0);
            engine.active = true;
        }
        Dialogs.setRacers(5, false);
    }

    /**
     * Network race scene with one racer per entry of items, in list order, so the racer index
     * matches the player index used by onPlayerDisconnected and onNameChanged.
     */
    private static void startNetworkScene(boolean host, PlayerInfo items[], int total,
                                 int active) {
        Class cls;
        if (btClass == null)
            cls = btClass = loadClass("bt");
        else cls = btClass;
        synchronized (cls) {
            resetScene();
            bt.setTrack(Resources.getTrack(levelIndex));
            int activeIdx = 0;
            for (int i = 0; i < total; i++) {
                Racer slot;
                PlayerInfo item;
                (slot = Resources.createRacer((item = items[i]).model,
                                item.variant)).name = item.name;
                bt.addRacer(slot);
                // Counts entry 0 plus every entry whose slot is not negative; for slots [-1, 2,
                // -1, 3] the result is 3.
                if (i == 0 || item.slot >= 0)
                    activeIdx++;
            }
            // The host passes mode 1 and a client mode 2 as the second argument; active is both
            // the configured and the followed racer.
            bt.configure(active, host ? 1 : 2, activeIdx);
            bt.start();
            bt.follow(active);
            engine.active = true;
        }
        Dialogs.setRacers(total, false);
    }

    /**
     * Career race: levelIndex follows the career stage, and five racers (indices 0 to 4) come from
     * Career's opponent list for that stage. The camera follows the index returned by
     * Career.getStartPosition.
     */
    private static void startCareerScene() {
        Class cls;
        if (btClass == null)
            cls = btClass = loadClass("bt");
        else cls = btClass;
        synchronized (cls) {
            resetScene();
            int chosenLevel;
            levelIndex = chosenLevel = Career.getStage();
            int last;
            last = Career.getStartPosition(chosenLevel);
            bt.setTrack(Resources.getTrack(chosenLevel));
            for (int i = 0; i <= 4; i++) {
                Opponent choice;
                Racer slot;
                (slot = Resources.createRacer((choice = Career.getOpponent(chosenLevel, i)).model,
                                choice.variant)).name = choice.getName();
                bt.addRacer(slot);
            }
            bt.configure(last, 0, -1);
            bt.start();
            bt.follow(last);
            engine.active = true;
        }
        Dialogs.setRacers(5, true);
    }

    /**
     * Per-race reset used by every scene that starts a real race; practice and menu scenes do not
     * call it.
     */
    private static void resetScene() {
        processedCount = 0;
        winner = -1;
        finishRequested = false;
        warned = false;
        bt.stop();
        bt.clear();
    }

    /**
     * Switches to menu mode (currentState 0); setCurrentState saves the old mode first.
     */
    private static void returnToMenu() {
        SystemEvents.reset();
        setPaused(false);
        setCurrentState(0);
        startMenuScene();
    }

    private static void startCareer(boolean newCareer) {
        setPaused(false);
        setCurrentState(3);
        // A new career starts from level 0; continuing uses the saved career stage.
        levelIndex = newCareer ? 0 : Career.getStage();
        startIdle();
    }

    public static void openTimeTrial() {
        setPaused(false);
        setCurrentState(2);
        startIdle();
    }

    /**
     * Resets the multiplayer retry countdown. The host moves on to the mode menu to pick a track,
     * while a client goes straight to the lobby.
     */
    public static void startMultiplayer(boolean host) {
        retryCount = defaultMode;
        SystemEvents.reset();
        setPaused(false);
        setCurrentState(4);
        Network.setHost(host);
        if (host)
            startIdle();
        else
            openLobby();
    }

    private static void exitToMenu() {
        setState(-1);
        returnToMenu();
        SystemEvents.onMenu();
    }

    /**
     * Mode menu phase (state 0) shown over the track-only scene.
     */
    private static void startIdle() {
        setState(0);
        startLoadingScene();
        MenuManager.showModeMenu();
    }

    /**
     * Character select phase. resetScene true rebuilds the track-only scene first; false keeps the
     * scene already on screen.
     */
    public static void showCharacterSelect(boolean resetScene) {
        setState(1);
        if (resetScene)
            startLoadingScene();
        // Models without variants are previewed with variant -1.
        bt.setPreview(Resources.createRacer(selectedModel, Career.hasVariants(selectedModel) ? selectedVariant : -1), 0);
        bt.setCameraRange(2.0F, 6F);
        bt.setRotationSpeed(0.20943952F);
        MenuManager.showCharacterMenu();
    }

    /**
     * Variant select phase (state 2), previewing the selected model and variant.
     */
    private static void startPlay() {
        bt.setPreview(Resources.createRacer(selectedModel, selectedVariant), 0);
        bt.setCameraRange(2.0F, 6F);
        bt.setRotationSpeed(0.20943952F);
        setState(2);
        MenuManager.showVariantMenu();
    }

    /**
     * Lobby phase (state 4); a client also starts searching for a host.
     */
    private static void openLobby() {
        setState(4);
        bt.clear();
        MenuManager.showLobbyMenu();
        if (!Network.isHost()) {
            Dialogs.showSearching();
            Network.startSearch();
        }
    }

    /**
     * Host: registers itself, refreshes the player list and, if anyone else has joined, fills
     * empty slots with computer players, opens the session and sends the track. A host left alone
     * aborts with the "_srchf" message. A client shows the host info and lobby and asks to join.
     */
    private static void joinNetworkRace() {
        setState(5);
        bt.clear();
        if (Network.isHost()) {
            Network.setLocalPlayer(selectedModel, selectedVariant, Settings.getPlayerName());
            Network.refreshPlayers();
            if (Network.getPlayerCount() > 1) {
                fillRemaining();
                Dialogs.showWaiting();
                Network.beginSession();
                Dialogs.hideWaiting();
                Network.sendTrack(levelIndex, Settings.getPlayerName());
            } else {
                abortWithMessage("_srchf");
            }
        } else {
            Dialogs.showHostInfo();
            Dialogs.showLobby();
            Network.join(selectedModel, selectedVariant);
        }
    }

    /**
     * Track menu action. In career mode, a track with status 2 or with races left is replayed if
     * open; status 1 opens character select if open, or offers the purchase prompt when it is the
     * current stage and hasLives is true. Other non-menu modes open character select for an open
     * track; menu mode shows the track menu.
     */
    public static void selectTrack(int col) {
        int current;
        if ((current = getCurrentState()) == 3) {
            int remaining;
            if ((remaining = Career.getStatus(col)) == 2 ||
                    Career.getRacesLeft() > 0) {
                if (Career.isOpen(col)) {
                    Audio.play(5);
                    replayLevel();
                }
            } else if (remaining == 1)
                if (Career.isOpen(col)) {
                    Audio.play(5);
                    showCharacterSelect(false);
                } else if (getCurrentState() == 3 && hasLives() &&
                           col == Career.getStage())
                    Dialogs.showBuyPrompt();
        } else if (getCurrentState() != 0) {
            if (Career.isOpen(col)) {
                Audio.play(5);
                showCharacterSelect(false);
            }
        } else MenuManager.showTrackMenu();
    }

    /**
     * Also stores the track in levelIndex, so later scenes use the previewed track.
     */
    public static void previewTrack(int track) {
        bt.showTrack(Resources.getTrack(levelIndex = track));
    }

    /**
     * A multiplayer host has to confirm leaving; career goes back to the main menu with the career
     * menu on top; any other mode returns to the menu.
     */
    public static void onBack() {
        int current;
        if ((current = getCurrentState()) == 4 && Network.isHost())
            MenuManager.showLeaveConfirm();
        else if (current == 3) {
            Audio.stop();
            exitToMenu();
            MenuManager.showMainMenu();
            MenuManager.showCareerMenu();
        } else {
            Audio.play(5);
            exitToMenu();
        }
    }

    private static void replayLevel() {
        loadLevel(levelIndex);
    }

    /**
     * Does nothing when the level's career status is 0. Status 1 also shows the unlock menu with
     * Career's reward, and the info dialog gets true for any status but 1.
     */
    private static void loadLevel(int lvl) {
        int remaining;
        if ((remaining = Career.getStatus(lvl)) != 0) {
            Audio.stop();
            levelIndex = lvl;
            startLoadingScene();
            Dialogs.setCareerInfo(lvl, remaining != 1);
            Dialogs.showCareerInfo();
            if (remaining == 1) {
                MenuManager.setUnlockedItem(Career.getReward());
                MenuManager.showUnlockMenu();
            }
        }
    }

    public static void nextLevel() {
        Audio.stop();
        Effects.stop();
        levelIndex = Career.getStage();
        startIdle();
    }

    /**
     * Career.advance runs before the stage is read, so the level loaded is the stage as it stands
     * after advance.
     */
    public static void retryLevel() {
        Audio.stop();
        Effects.stop();
        Career.advance();
        loadLevel(Career.getStage());
    }

    public static void showHelp() {
        Audio.play(24);
        Effects.start(6);
        Dialogs.setHelpTopic(Career.getStage());
        Dialogs.showHelp();
    }

    public static void reloadLevel() {
        loadLevel(Career.getStage());
    }

    /**
     * Picking a model resets the variant to 0; models without variants are previewed with -1.
     */
    public static void previewCharacter(int model) {
        selectedModel = model;
        selectedVariant = 0;
        Racer slot;
        (slot = Resources.createRacer(model, Career.hasVariants(model) ? 0 : -1)).params[6] = -0.5F;
        slot.params[7] = 0.1F;
        bt.setPreview(slot, 0);
    }

    /**
     * Only models Career reports as having variants move on to variant select; in career mode the
     * choice is also stored in Career.
     */
    public static void selectCharacter(int model) {
        if (Career.hasVariants(model)) {
            if (getCurrentState() == 3)
                Career.setCharacter(model);
            Audio.play(6);
            startPlay();
        }
    }

    /**
     * A multiplayer client that is not the server has to confirm leaving instead of going back to
     * the mode menu.
     */
    public static void onRestart() {
        if (getCurrentState() == 4 && !Network.server)
            MenuManager.showLeaveConfirm();
        else {
            Audio.play(6);
            startIdle();
        }
    }

    /**
     * The career intro shows only when no career had been started before; Career.start runs for
     * every new career.
     */
    public static void openCareer(boolean newCareer) {
        startCareer(newCareer);
        if (newCareer) {
            if (!Career.isStarted()) {
                Dialogs.showCareerIntro();
            }
            Career.start();
        }
    }

    /**
     * Mode 1 saves the previous mode, which endRace and pauseRace restore when practice ends.
     */
    public static void startPractice() {
        Audio.playRaceMusic();
        setCurrentState(1);
        startPlayScene();
    }

    /**
     * Confirm action: multiplayer continues the network flow, career saves the variant and reloads
     * the level, and every other mode starts a time trial.
     */
    public static void onFire() {
        Audio.play(9);
        if (getCurrentState() == 4)
            continueGame();
        else if (getCurrentState() == 3) {
            Career.setVariant(selectedVariant, true);
            replayLevel();
        } else
            startTimeTrial();
    }

    private static void startTimeTrial() {
        Audio.stop();
        MenuManager.setItemEnabled(26, true);
        SystemEvents.reset();
        setState(3);
        startTimeTrialScene();
    }

    /**
     * Connected: go to the network race join. Not connected: item 26 is disabled, a session is
     * opened and a join is requested with the chosen racer.
     */
    private static void continueGame() {
        if (Network.isConnected()) {
            MenuManager.setItemEnabled(26, true);
            joinNetworkRace();
        } else {
            MenuManager.setItemEnabled(26, false);
            Dialogs.showWaiting();
            Network.beginSession();
            Dialogs.hideWaiting();
            bt.clear();
            Network.requestJoin(selectedModel, selectedVariant);
        }
    }

    public static void startCareerRace() {
        Audio.stop();
        MenuManager.setItemEnabled(26, true);
        SystemEvents.reset();
        setState(3);
        startCareerScene();
    }

    /**
     * Leave action from the results or pause menu. In multiplayer a connected player either gets
     * the purchase prompt or leaves and goes back to the mode menu if others remain. A career race
     * is forced to finish through finishRequested on the next updateTimers frame.
     */
    public static void onMenuAction() {
        Audio.stop();
        Effects.stop();
        if (getCurrentState() == 4) {
            if (Network.isConnected()) {
                if (shouldSkip())
                    showAdAndRestart();
                else {
                    Network.leaveRace();
                    Network.refreshPlayers();
                    if (Network.getPlayerCount() > 1) {
                        Network.reset(false);
                        startIdle();
                    } else {
                        abortWithMessage("_srchf");
                    }
                }
            } else {
                abortGame();
            }
        } else if (getCurrentState() == 3) {
            finishRequested = true;
            resumeRace();
        } else {
            exitToMenu();
            MenuManager.showMainMenu();
        }
    }

    /**
     * Next-race action. Multiplayer restarts the race with the current players, topped up with
     * computer players. Other modes go back to racing: career builds a fresh career scene, and
     * time trial saves the time first and starts again.
     */
    public static void onNextAction() {
        Audio.stop();
        Effects.stop();
        if (getCurrentState() == 4) {
            if (shouldSkip()) {
                showAdAndRestart();
                return;
            }
            if (Network.isConnected()) {
                setState(5);
                Network.restartRace();
                Network.refreshPlayers();
                if (Network.getPlayerCount() > 1) {
                    fillRemaining();
                    Network.syncPlayers();
                    startNetworkRace(Network.getPlayers(), Network.getPlayerCount(), 0);
                    bt.start();
                } else {
                    abortWithMessage("_srchf");
                }
            } else {
                abortGame();
            }
        } else {
            // The phase is read before setState(3) replaces it, so the test for 6 below still sees
            // the results phase.
            int current = getState();
            setState(3);
            if (getCurrentState() == 3) {
                startCareerScene();
            } else {
                // In state 6 the time saved in endRace is used; otherwise the live race time is
                // read.
                Records.saveTime(levelIndex,
                        current == 6 ? raceTime : bt.getRaceTime());
                startTimeTrialScene();
            }
            setPaused(false);
        }
    }

    /**
     * Does nothing on the results screen (state 6), so the engine is not restarted there.
     */
    public static void resumeRace() {
        if (getState() != 6) {
            Effects.start(4);
            setPaused(false);
            engine.active = true;
        }
    }

    /**
     * Stores the variant and updates the preview in one step.
     */
    public static void selectVariant(int row) {
        bt.setPreview(Resources.createRacer(selectedModel, selectedVariant = row), 0);
    }

    public static void restartGame() {
        abortGame();
    }

    public static void abortGame() {
        engine.active = false;
        Effects.stop();
        Audio.stop();
        Network.disconnect();
        exitToMenu();
        MenuManager.showMainMenu();
    }

    public static void abortWithMessage(String key) {
        abortGame();
        if (key != null) {
            Dialogs.setMessage(key);
            Dialogs.showMessage();
        }
    }

    /**
     * Closing the results. Time trial saves the time and checks for a new record, career records
     * the race outcome and reloads the level, and multiplayer leaves or restarts the network flow.
     * If the race was not over yet (state other than 6), the race is forced to finish instead.
     */
    public static void onResultsClosed() {
        Audio.stop();
        Effects.stop();
        switch (getCurrentState()) {
            case 2:
                if (getState() == 6) {
                    boolean improved = false;
                    Records.saveTime(levelIndex, raceTime);
                    int record;
                    // winner 0 is racer index 0, which startTimeTrialScene adds as the player. A
                    // negative best time means none is stored. The stored record is divided by 10
                    // and compared with winnerTime in hundredths: 12350 becomes 1235, which beats
                    // 12.345 (1234), so 12.345 counts as an improvement.
                    if (winner == 0 &&
                        ((record = Records.getBestTime(levelIndex)) < 0 ||
                         record / 10 >
                         (int) (winnerTime * 100F))) {
                        Records.saveRecord(levelIndex, selectedModel, winnerTime);
                        improved = true;
                    }
                    Storage.save(false);
                    exitToMenu();
                    if (improved) {
                        Dialogs.setRecord(winnerTime);
                        Dialogs.showRecord();
                    } else {
                        MenuManager.showMainMenu();
                    }
                } else {
                    finishRequested = true;
                    resumeRace();
                }
                break;

            case 3:
                if (getState() == 6) {
                    // Read before Career.finishRace runs, so the outcome dialog gets the value
                    // from before that call.
                    boolean flag1 = Career.isWon();
                    Career.finishRace();
                    replayLevel();
                    // The purchase prompt replaces the outcome dialog whenever hasLives is true.
                    if (Career.getRacesLeft() == 0 || Career.isComplete()) {
                        if (hasLives()) Dialogs.showBuyPrompt();
                        else {
                            Dialogs.setCareerOutcome( flag1 );
                            Dialogs.showCareerOutcome();
                        }
                    }
                } else {
                    finishRequested = true;
                    resumeRace();
                }
                break;

            case 4:
                if (shouldSkip())
                    showAdAndRestart();
                else if (Network.isConnected()) {
                    Network.leaveRace();
                    Network.refreshPlayers();
                    if (Network.getPlayerCount() > 1) {
                        Network.reset(false);
                        startIdle();
                    } else {
                        abortWithMessage("_srchf");
                    }
                } else leaveNetworkGame();
                break;
        }
    }

    /**
     * Returns true only when hasLives is true and the decremented retryCount reaches 0 or less.
     * Starting from 3, the first two calls return false and the third returns true; later calls
     * stay true. No decrement happens while hasLives is false.
     */
    private static boolean shouldSkip() {
        if (!hasLives()) {
            return false;
        } else if (--retryCount <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void showAdAndRestart() {
        abortGame();
        Dialogs.showBuyPrompt();
    }

    /**
     * keepScreen true leaves the current screen in place after the sound and effect.
     */
    public static void onNetworkError(boolean keepScreen) {
        Audio.play(14);
        Effects.start(18);
        if (!keepScreen)
            exitToMenu();
    }

    public static void onConnectionClosed() {
        abortWithMessage("_cl");
    }

    public static void showNotice(String url) {
        Dialogs.showNotice(url);
    }

    public static void showNetworkMenu(int level) {
        if (level == 0)
            Dialogs.showHostMenu();
        else
            Dialogs.showJoinMenu();
    }

    public static void startNetworkSession() {
        Dialogs.showWaiting();
        Network.beginSession();
        Dialogs.hideWaiting();
    }

    // adds computer players until the lobby holds four
    private static void fillRemaining() {
        // Number of computer players is the bot setting capped by the free places out of four;
        // with 2 bots and 3 players, one is added. shuffleInto needs at least that many collected
        // names.
        int slots;
        if ((slots = Math.min(Settings.getBotCount(), 4 - Network.getPlayerCount())) > 0) {
            int filled = Resources.collectNames(pageItems, 0, 0, 4);
            shuffleInto(pageItems, filled, drawnNames, 0, slots);
            for (int idx = 0; idx < slots; idx++) {
                String cell;
                // Entries are "name/digit": the text before '/' becomes the name and the digit
                // becomes the model.
                int nameEnd = (cell = drawnNames[idx]).indexOf('/');
                int level = cell.charAt(nameEnd + 1) - '0';
                int dir = 1;
                // A computer player on the same model as an existing player takes the opposite
                // variant (1 - variant) of the first such player; with no match it keeps 1.
                for (int i = 0; i < Network.getPlayerCount(); i++) {
                    PlayerInfo record;
                    if ((record = Network.getPlayer(i)).model == level) {
                        dir = 1 - record.variant;
                        break;
                    }
                }

                PlayerInfo newEntry;
                (newEntry = new PlayerInfo()).set(level, dir, cell.substring(0, nameEnd));
                Network.addPlayer(newEntry);
            }
        }
    }

    public static void onPlayersFound(int level) {
        if (level > 0) {
            fillRemaining();
            Network.beginSession();
            Network.sendTrack(levelIndex, Settings.getPlayerName());
        } else {
            Effects.start(2);
            exitToMenu();
        }
    }

    /**
     * The network player index is used as the racer index too, which matches the order
     * startNetworkScene adds racers in.
     */
    public static void onPlayerDisconnected(int item) {
        (new StringBuffer()).append("Disconnected: ").append(Network.getPlayer(item).name).toString();
        bt.getRacer(item).disconnected = true;
    }

    public static void chooseTrack(int row) {
        levelIndex = row;
        showCharacterSelect(true);
    }

    /**
     * Network race start: racing phase, with the scene built as host or client according to
     * Network.server and the camera following focus.
     */
    public static void startNetworkRace(PlayerInfo items[], int count, int focus) {
        Audio.stop();
        Effects.start(2);
        setState(3);
        startNetworkScene(Network.server, items, count, focus);
    }

    public static void showPlayers(PlayerInfo items[], int count) {
        Dialogs.showPlayers(items, count);
    }

    public static void onRaceStart(PlayerInfo items[], int count, int focus) {
        startNetworkRace(items, count, focus);
    }

    /**
     * A negative row means the local player's own name: it is saved in Settings and set on the
     * local racer. Other rows are set on their racer unless the row is the local index. In
     * multiplayer the name is also sent when it is the local name or the link is up.
     */
    public static void onNameChanged(int row, String cell) {
        boolean mark;
        if (mark = row < 0) Settings.setPlayerName(cell);
        if (getState() == 3) {
            int focus = bt.getLocalIndex();
            if (mark) bt.setRacerName(focus, cell);
            else if (row != focus) bt.setRacerName(row, cell);
            if (getCurrentState() == 4 && (mark || Network.isConnected()))
                Network.sendName(row, cell);
        }
    }

    /**
     * Once every player is ready the race starts with the full list; until then the lobby shows
     * the update.
     */
    public static void onPlayerUpdate(int slot, PlayerInfo player) {
        Network.syncPlayers();
        if (Network.allReady())
            startNetworkRace(Network.getPlayers(), Network.getPlayerCount(), 0);
        else Dialogs.showPlayerUpdate(slot, player);
    }

    /**
     * Switches the engine off, resets the network state and goes back to the lobby.
     */
    public static void leaveNetworkGame() {
        engine.active = false;
        Audio.stop();
        Effects.stop();
        Network.reset(false);
        openLobby();
    }

    public static void onHostLeft() {
        leaveNetworkGame();
    }

    public static void returnToModeMenu() {
        startIdle();
    }

    public static void resetRecords() {
        Records.reset();
        Storage.save(false);
        Effects.start(7);
        Dialogs.refreshRecords();
        Dialogs.showRecords();
    }

    public static void showLocalScores() {
        Leaderboard.show(false, -1);
    }

    public static void showOnlineScores() {
        Leaderboard.show(true, -1);
    }

    public static void showLocalTrackScores() {
        Leaderboard.show(false, levelIndex);
    }

    public static void showOnlineTrackScores() {
        Leaderboard.show(true, levelIndex);
    }

    public static void showScorePage(int idx) {
        Leaderboard.showPage(idx);
    }

    /**
     * platformRequest returns true when the MIDlet has to exit before the request can be handled;
     * in that case, or when flag is true, startWorker runs. Any exception makes the method return
     * false.
     */
    private static boolean platformOpen(String url, boolean flag) {
        try {
            if (midlet.platformRequest(url) || flag)
                startWorker();
            return true;
        }
        catch (Exception _ex) {
            return false;
        }
    }

    /**
     * Chooses between two suffixes by whether the code of the selected language equals "ru".
     */
    private static String getDomainSuffix() {
        return Resources.getLanguages()[Settings.getLanguageIndex()].equals("ru") ? ".ru.example" : ".com.example";
    }

    /**
     * Uses the MIDlet-Version attribute, or "UNKNOWN" when it is missing.
     */
    public static String getVersion() {
        String v;
        if ((v = midlet.getAppProperty("MIDlet-Version")) == null)
            v = "UNKNOWN";
        return v;
    }

    /**
     * True only when the career stage is above 0 and Resources is not restricted.
     */
    public static boolean hasLives() {
        if (Career.getStage() > 0 && !Resources.isRestricted()) {
            return true;
        } else {
            return false;
        }
    }

    public static void openWapDefault() {
        String url;
        // The "wap" property overrides the built-in address.
        if ((url = midlet.getAppProperty("wap")) == null) {
            url = (new StringBuffer()).append("http://wap.vendor").append(getDomainSuffix()).toString();
        }
        platformOpen(url, true);
    }

    public static void openWapLink() {
        String link = null;
        String key;
        // "WapLinkName" holds the name of a second property that holds the link; a missing link at
        // either step falls back to the built-in address.
        if ((key = midlet.getAppProperty("WapLinkName")) != null)
            link = midlet.getAppProperty(key);
        if (link == null) link = "http://wap.partner.example/partner/PARTNER_ID/game/";
        platformOpen(link, true);
    }

    public static void openPartnerPage() {
        String link = "http://wap.partner.example/pr/PARTNER_ID/game/,desc,GAME_ID";
        platformOpen(link, true);
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the scene builders that call it
     * need no throws clause.
     */
    private static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
