package com.garravel.btsofflinemusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so two PendingIntents made in one process never
 * share a code and replace each other.
 */
public final class RequestCodes {

    static final int FIRST = 1000;

    private static final AtomicInteger NEXT = new AtomicInteger(FIRST);

    private RequestCodes() {
    }

    /**
     * 1000, then 1001, and so on. After Integer.MAX_VALUE it starts again at 1000.
     */
    public static synchronized int next() {
        int code = NEXT.getAndIncrement();

        if (code == Integer.MAX_VALUE) {
            NEXT.set(FIRST);
        }

        return code;
    }
}
