/*
 * Hands out increasing ints from a process-wide atomic counter, starting at 1, so concurrent
 * callers get distinct values.
 */
package com.mivorio.dev657132.app931897;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes, each one new in this process.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        return lastId.incrementAndGet();
    }
}
