package com.BelleLor.sansinternet;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes and notification ids. Seeded from the clock so that codes stay apart from
 * PendingIntents an earlier process left behind.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
