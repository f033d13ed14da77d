package com.lannotra.murottal.mohamed.refaat.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set. The caller starts
 * it by posting runnable through handler and setting running, and stops it by removing runnable
 * and clearing running.
 */
final class ProgressBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    volatile boolean running;
    final Runnable runnable;

    ProgressBlinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
