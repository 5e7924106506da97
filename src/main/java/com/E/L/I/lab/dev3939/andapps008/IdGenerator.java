/*
 * Hands out ints from one process-wide atomic counter, 1, 2, 3 and so on, and no two threads ever
 * get the same value.
 */
package com.E.L.I.lab.dev3939.andapps008;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes, so PendingIntents that differ only in their extras are not merged. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
