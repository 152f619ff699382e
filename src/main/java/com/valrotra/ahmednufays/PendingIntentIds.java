/*
 * Hands out rising request codes from an atomic counter starting at 1001, so concurrent callers
 * never get the same one.
 */
package com.valrotra.ahmednufays;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other PendingIntent of the process uses.
 */
public class PendingIntentIds {
    private static final AtomicInteger last = new AtomicInteger(1000);

    static int next() {
        return last.incrementAndGet();
    }
}
