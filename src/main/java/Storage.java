/*
 * Keeps the player's name, the bot count, career progress and every record time in record 1 of the
 * "racer" record store. A single routine, fields, both reads and writes: init sets the input
 * stream, save sets the output stream, and each value passes through value. Because of this,
 * reading and writing always run in the same order. Any failure is swallowed, and values keep
 * whatever was read before the failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

final class Storage
{
    private static DataInputStream in;
    private static DataOutputStream out;

    static void init() {
        try {
            RecordStore store = RecordStore.openRecordStore("racer", true);
            // An empty store means nothing has been saved yet, so the defaults stay.
            if (store.getNumRecords() > 0) {
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                fields();
            }
            store.closeRecordStore();
        } catch (Exception _ex) {}
        in = null;
    }

    static void save(boolean flag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            fields();
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("racer", true);
            // The first save adds the record, which is id 1 in a fresh store; later saves
            // overwrite that record.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception _ex) {}
        out = null;
    }

    // reads every kept value when loading, writes it when saving
    private static void fields() throws IOException {
        if (out != null)
            out.writeUTF(Settings.playerName);
        if (in != null)
            Settings.playerName = in.readUTF();
        Settings.bots = value(Settings.bots);
        Career.stage = value(Career.stage);
        Career.left = value(Career.left);
        Career.won = value(Career.won);
        Career.unlocked = value(Career.unlocked);
        Career.character = value(Career.character);
        Career.variant = value(Career.variant);
        // Stored as 1 or 0, and read back as true only for 1.
        Career.started = value(Career.started ? 1 : 0) == 1;
        for (int t = 0; t < Records.times.length; t++)
            for (int k = 0; k < Records.times[t].length; k++)
                Records.times[t][k] = value(Records.times[t][k]);
    }

    private static int value(int v) throws IOException {
        if (out != null)
            out.writeInt(v);
        // While writing, in is null, so the value comes back unchanged.
        return in != null ? in.readInt() : v;
    }
}
