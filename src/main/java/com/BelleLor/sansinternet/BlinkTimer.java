package com.BelleLor.sansinternet;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the UI thread now and every 500 ms until stopped. */
final class BlinkTimer {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    /** Restarts the ticks; calling it again while running does not add a second loop. */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
