final class Records
{
    // per track: best time in ms, its model, then the five best race times in ms; -1 is empty
    static int times[][] = new int[4][7];

    static void init() {
        reset();
    }

    static void reset() {
        for (int t = 0; t < times.length; t++)
            for (int k = 0; k < times[t].length; k++)
                times[t][k] = -1;
    }

    static void saveTime(int track, int ms) {
        int row[] = times[track];
        for (int k = 2; k < row.length && ms >= 0; k++)
            if (row[k] < 0 || ms < row[k]) {
                int old = row[k];
                row[k] = ms;
                ms = old;
            }
    }

    static void saveRecord(int track, int model, float seconds) {
        times[track][0] = (int) (seconds * 1000F);
        times[track][1] = model;
    }

    static int getBestTime(int track) {
        return times[track][0];
    }
}
