package com.lannotra.murottal.mohamed.refaat.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call, so that intents differing only in
 * their extras do not replace each other.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
