/*
 * Repeats a fetch on the main thread. startAutoFetch schedules the first run one period later, and
 * each run posts itself again until stopAutoFetch clears the flag and drops any pending post.
 */
package com.calvofen.sdk.services.localstats;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a fetch on the main looper every period, from startAutoFetch until stopAutoFetch.
 */
public class LocalStatsHandler {

    private final Runnable fetch;
    private final int periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            fetch.run();
            // The flag is checked again after the fetch because the fetch may call stopAutoFetch.
            // Without this check, a stopped handler would still post one more tick.
            if (running) handler.postDelayed(this, periodMs);
        }
    };

    public LocalStatsHandler(Runnable fetch, int periodMs) {
        this.fetch = fetch;
        this.periodMs = periodMs;
    }

    public void startAutoFetch() {
        running = true;
        // Any pending tick is removed first, so calling start twice leaves one chain of ticks
        // rather than two.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, periodMs);
    }

    public void stopAutoFetch() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
