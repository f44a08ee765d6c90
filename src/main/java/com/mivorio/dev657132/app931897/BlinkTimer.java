/*
 * Repeats a tick on the main looper every 500 ms from start() until stop(). The loop reposts
 * itself after each run, so the Handler holds at most one pending loop.
 */
package com.mivorio.dev657132.app931897;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(); the screens blink the
 * elapsed time with it while playback is paused.
 */
final class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Reposts only after the tick returns, so ticks never overlap.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** A second start replaces the pending tick. */
    void start() {
        handler.removeCallbacks(loop);
        // The first tick comes after a full interval, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
