/*
 * Counts up atomically from 1, so the first call gives 1; the count starts over with each process.
 */
package id.pelrerio.rohman;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so PendingIntents never replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
