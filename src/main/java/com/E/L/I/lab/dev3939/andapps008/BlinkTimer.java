/*
 * Repeats a given Runnable on the main looper: start schedules a loop that reposts itself, and
 * stop removes it, so ticks run only between those two calls.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the UI thread every half second between start and stop (the paused-time blink). */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick means the next tick comes 500 ms after this one finished,
            // and stop removes this pending post.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while running restarts the period instead of adding a second loop. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
