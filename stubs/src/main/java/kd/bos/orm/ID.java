/* Stand-in for the host's id generator: increasing long ids. */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    /**
     * This counter starts over at 1,000,001 in each JVM, so ids repeat between runs, while the
     * host's ids stay unique across restarts, as stored keys need.
     */
    private static final AtomicLong NEXT = new AtomicLong(1_000_000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
