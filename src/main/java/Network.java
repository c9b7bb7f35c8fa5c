/*
 * Runs the multiplayer session over sockets: each Network object reads one link on its own thread,
 * or with link -1 accepts guests for the host, and turns messages into player-list changes, queued
 * input, track choices or stored race state, while static methods called by the game write
 * messages. The host sends the player list and race state to its guests; a guest sends hello,
 * join, keys and name to the host and copies the received state into the race in receiveState.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The phones' link is replaced by socket:// connections to the JAD's Net-Host and Net-Port. The host
 * keeps links 1..3, one a guest; a guest keeps link 0 to the host. Every message starts with a type,
 * two ints and a string; the player list and the race state follow theirs.
 */
final class Network implements Runnable
{
    static boolean server;
    static String hostName = "";
    private static ServerSocketConnection listener;
    /**
     * outs[k] is the write side of links[k]; close clears both, so a null entry marks a free slot.
     */
    private static final StreamConnection links[] = new StreamConnection[4];
    private static final DataOutputStream outs[] = new DataOutputStream[4];
    /**
     * players and ready are parallel arrays filled up to count; on the host, slot 0 marks its own
     * entry and a positive slot the link of that guest.
     */
    private static final PlayerInfo players[] = new PlayerInfo[4];
    private static final boolean ready[] = new boolean[4];
    private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static final DataOutputStream message = new DataOutputStream(buffer);
    // the host's last race state as a guest received it
    private static final float state[] = new float[10];
    private static final int order[] = new int[5];
    /**
     * finished, order and stateTime are written by reader threads under the state lock; throttle
     * and steer are the keys a guest sent last; self is this device's index in the host's list.
     */
    private static int count, self, phase, stateTime, finished, throttle, steer;
    /**
     * Link slot this object reads, or -1 for the listener thread.
     */
    private final int link;

    private Network(int link) {
        this.link = link;
    }

    private static String property(String key) {
        return GameMain.midlet.getAppProperty(key);
    }

    static void setHost(boolean host) {
        server = host;
    }

    static boolean isHost() {
        return server;
    }

    static boolean isConnected() {
        for (int k = 0; k < links.length; k++)
            if (links[k] != null)
                return true;
        return false;
    }

    static void startSearch() {
        try {
            // A guest reads and writes its host on link 0; an IOException aborts the game with the
            // "_srchf" message.
            open(0, (StreamConnection) Connector.open("socket://" + property("Net-Host") + ":" + property("Net-Port")));
            GameMain.showNetworkMenu(1);
        } catch (IOException _ex) {
            GameMain.abortWithMessage("_srchf");
        }
    }

    private static void open(int k, StreamConnection c) throws IOException {
        links[k] = c;
        outs[k] = c.openDataOutputStream();
        new Thread(new Network(k)).start();
    }

    // guest: says hello; host: opens the game, then closes it to newcomers, then starts new rounds
    static void beginSession() {
        if (!server)
            post(0, 'H', 0, 0, Settings.getPlayerName());
        else if (phase == 0)
            try {
                listener = (ServerSocketConnection) Connector.open("socket://:" + property("Net-Port"));
                // Phase 1 means guests may connect; phase 2 closes the listener, which ends the
                // accept loop in run and has it report the players found.
                phase = 1;
                new Thread(new Network(-1)).start();
            } catch (IOException _ex) {
                GameMain.onNetworkError(false);
                GameMain.showNotice("_err");
            }
        else if (phase == 1) {
            phase = 2;
            close(-1);
        } else
            reset(false);
    }

    static void requestJoin(int model, int variant) {
        setLocalPlayer(model, variant, Settings.getPlayerName());
        GameMain.showPlayers(players, count);
    }

    static void join(int model, int variant) {
        post(0, 'J', model, variant, "");
    }

    static void setLocalPlayer(int model, int variant, String name) {
        (players[0] = new PlayerInfo()).set(model, variant, name);
        players[0].slot = 0;
        ready[0] = true;
        count = Math.max(count, 1);
    }

    // the host keeps itself and the guests still linked; computer players are added again
    static void refreshPlayers() {
        if (!server)
            return;
        int n = 0;
        for (int i = 0; i < count; i++)
            if (players[i].slot == 0 || players[i].slot > 0 && links[players[i].slot] != null) {
                players[n] = players[i];
                ready[n++] = ready[i];
            }
        count = n;
    }

    static int getPlayerCount() {
        return count;
    }

    static PlayerInfo[] getPlayers() {
        return players;
    }

    static PlayerInfo getPlayer(int i) {
        return players[i];
    }

    static void addPlayer(PlayerInfo player) {
        players[count] = player;
        ready[count++] = true;
    }

    static boolean allReady() {
        for (int i = 0; i < count; i++)
            if (!ready[i])
                return false;
        return true;
    }

    static synchronized void syncPlayers() {
        // Only the host sends; each guest gets the whole list plus its own index in it, looked up
        // by its link.
        for (int k = 1; server && k < links.length; k++)
            if (outs[k] != null) {
                try {
                    header('L', count, indexOf(k), "");
                    for (int i = 0; i < count; i++) {
                        message.writeInt(players[i].model);
                        message.writeInt(players[i].variant);
                        message.writeInt(players[i].slot);
                        message.writeUTF(players[i].name);
                    }
                    // The trailing flag is allReady(); a guest starts the race when it reads true.
                    message.writeBoolean(allReady());
                } catch (IOException _ex) {}
                send(k);
            }
    }

    static void sendTrack(int track, String name) {
        post(-1, 'T', track, 0, name);
    }

    static synchronized void sendState() {
        // Race state is the race time, the finish order so far, and params 0 and 6 of each racer,
        // sent to every guest.
        int n = bt.getTotalRacers(), done = bt.getFinishedCount();
        try {
            header('S', bt.getRaceTime(), done, "");
            for (int i = 0; i < done; i++)
                message.writeInt(bt.getFinishOrder()[i]);
            message.writeInt(n);
            for (int i = 0; i < n; i++) {
                message.writeFloat(bt.getRacer(i).params[0]);
                message.writeFloat(bt.getRacer(i).params[6]);
            }
        } catch (IOException _ex) {}
        send(-1);
    }

    // guest: sends its own keys when they change, shows the host's state and hands on new finishers
    static void receiveState() {
        float p[] = bt.getRacer(bt.getLocalIndex()).params;
        // An 'I' message goes out only when the local params 4 or 5 differ from the keys last
        // sent.
        if (p[4] != throttle || p[5] != steer)
            post(0, 'I', throttle = (int) p[4], steer = (int) p[5], "");
        synchronized (state) {
            bt.time = stateTime;
            // Copies at most five racers, the ten floats that state holds, under the lock the
            // reader thread also takes.
            for (int i = 0; i < bt.getTotalRacers() && i < 5; i++) {
                bt.getRacer(i).params[0] = state[2 * i];
                bt.getRacer(i).params[6] = state[2 * i + 1];
            }
            // Finishers not yet applied locally are dropped in the host's order and passed on:
            // finished 3 with 1 finished locally drops order[1] and order[2].
            if (finished > bt.getFinishedCount()) {
                for (int j = bt.getFinishedCount(); j < finished; j++)
                    bt.drop(order[j]);
                GameMain.processPending(finished, order);
            }
        }
    }

    static void sendName(int row, String name) {
        // The host broadcasts any rename with its row; a guest sends only its own, row -1, which
        // travels as 0.
        if (server || row < 0)
            post(server ? -1 : 0, 'N', Math.max(row, 0), 0, name);
    }

    static void restartRace() {
        for (int i = 0; i < count; i++)
            ready[i] = true;
    }

    static void leaveRace() {
        ready[self] = false;
    }

    // a new round: the guests choose again
    static void reset(boolean flag) {
        for (int i = 0; i < count; i++)
            ready[i] = players[i].slot <= 0;
    }

    static void disconnect() {
        phase = 0;
        // Starting k at -1 closes the listener as well; each open link first gets a 'Q' so the
        // other side's reader ends normally.
        for (int k = -1; k < links.length; k++) {
            if (k >= 0 && links[k] != null)
                post(k, 'Q', 0, 0, "");
            close(k);
        }
        count = 0;
    }

    private static void close(int k) {
        try {
            if (k < 0)
                listener.close();
            else
                links[k].close();
        } catch (Exception _ex) {}
        if (k >= 0) {
            links[k] = null;
            outs[k] = null;
        }
    }

    private static int indexOf(int k) {
        for (int i = 0; i < count; i++)
            if (players[i].slot == k)
                return i;
        return -1;
    }

    /**
     * Header and send run under one lock so messages from different threads never interleave in
     * the buffer.
     */
    private static synchronized void post(int k, int type, int a, int b, String s) {
        try {
            header(type, a, b, s);
        } catch (IOException _ex) {}
        send(k);
    }

    private static void header(int type, int a, int b, String s) throws IOException {
        message.write(type);
        message.writeInt(a);
        message.writeInt(b);
        message.writeUTF(s);
    }

    // sends what was written since the last send to link k, or to every guest when k is -1
    private static void send(int k) {
        // The buffer is cleared before writing, so a failed write drops the message rather than
        // resending it later.
        byte data[] = buffer.toByteArray();
        buffer.reset();
        for (int i = Math.max(k, 0); i < (k < 0 ? links.length : k + 1); i++)
            try {
                outs[i].write(data);
                outs[i].flush();
            } catch (Exception _ex) {}
    }

    public void run() {
        if (link < 0) {
            try {
                for (;;) {
                    StreamConnection c = listener.acceptAndOpen();
                    // Each accepted connection takes the lowest free slot from 1; with slots 1 to
                    // 3 taken it is closed at once.
                    int k = 1;
                    while (k < links.length && links[k] != null)
                        k++;
                    if (k < links.length)
                        open(k, c);
                    else
                        c.close();
                }
            } catch (IOException _ex) {}
            // Reached when the listener closes; in phase 2 the players other than the host's own
            // entry are reported.
            if (phase == 2)
                GameMain.onPlayersFound(count - 1);
            return;
        }
        boolean orderly = false;
        int i = -1;
        try {
            DataInputStream in = links[link].openDataInputStream();
            // A 'Q' ends the loop normally; a stream error or end of stream exits through the
            // catch with orderly still false.
            for (int type; (type = in.read()) != 'Q'; ) {
                int a = in.readInt(), b = in.readInt();
                String s = in.readUTF();
                i = indexOf(link);
                if (type == 'H') {
                    players[count] = new PlayerInfo();
                    players[count].set(0, 0, s);
                    players[count].slot = link;
                    ready[count++] = false;
                    GameMain.showPlayers(players, count);
                    GameMain.showNetworkMenu(0);
                } else if (type == 'J') {
                    players[i].set(a, b, players[i].name);
                    ready[i] = true;
                    GameMain.onPlayerUpdate(i, players[i]);
                } else if (type == 'I')
                    InputQueue.add(i, a, b);
                else if (type == 'N')
                    GameMain.onNameChanged(server ? i : a, s);
                else if (type == 'T') {
                    hostName = s;
                    GameMain.chooseTrack(a);
                } else if (type == 'L') {
                    for (int j = 0; j < a; j++) {
                        (players[j] = new PlayerInfo()).set(in.readInt(), in.readInt(), null);
                        players[j].slot = in.readInt();
                        players[j].name = in.readUTF();
                    }
                    count = a;
                    self = b;
                    finished = 0;
                    GameMain.showPlayers(players, count);
                    if (in.readBoolean())
                        GameMain.onRaceStart(players, count, self);
                } else if (type == 'S')
                    synchronized (state) {
                        stateTime = a;
                        for (int j = 0; j < b; j++)
                            order[j] = in.readInt();
                        finished = b;
                        for (int j = 0, n = in.readInt() * 2; j < n; j++)
                            state[j] = in.readFloat();
                    }
            }
            orderly = true;
        } catch (IOException _ex) {}
        // A null link means this side closed the slot already, as disconnect does, so nothing is
        // reported.
        if (links[link] == null)
            return;
        close(link);
        // A guest tells a 'Q' from the host apart from a lost connection; the host drops a
        // departing player only in game state 3 and reports an error on a lost link.
        if (!server)
            if (orderly)
                GameMain.onHostLeft();
            else
                GameMain.onConnectionClosed();
        else {
            if (i >= 0 && GameMain.getState() == 3)
                GameMain.onPlayerDisconnected(i);
            if (!orderly) {
                GameMain.onNetworkError(true);
                GameMain.showNotice("_err");
            }
        }
    }
}
