/**
 * Buffers racer, throttle and steer triples, at most 32, from any thread; process replays them in
 * order to GameMain.handleInput and empties the buffer.
 */
final class InputQueue
{
    private static final int queue[] = new int[96];
    private static int count;

    static synchronized void add(int racer, int throttle, int steer) {
        if (count < queue.length) {
            queue[count++] = racer;
            queue[count++] = throttle;
            queue[count++] = steer;
        }
    }

    static synchronized void process() {
        for (int i = 0; i < count; i += 3)
            GameMain.handleInput(queue[i], queue[i + 1], queue[i + 2], 0);
        count = 0;
    }
}
