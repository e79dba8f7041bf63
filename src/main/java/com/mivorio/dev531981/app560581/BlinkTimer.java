package com.mivorio.dev531981.app560581;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped. The screens use it to blink
 * the time display while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick is posted, so it runs once the main thread is free. Starting a running timer
     * does nothing.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(loop);
    }

    /**
     * No tick runs after this; the caller restores the view it toggled.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
