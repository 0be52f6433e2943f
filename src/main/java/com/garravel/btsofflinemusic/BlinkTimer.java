package com.garravel.btsofflinemusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper every intervalMillis while running is set. The owner starts it
 * by posting runnable to handler with intervalMillis as delay and setting running; stop() ends it.
 */
public final class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the tick, then posts itself again after intervalMillis. It does nothing once running is
     * cleared, so a pass already queued when stop() runs does not tick.
     */
    public final Runnable runnable;

    public int intervalMillis = 500;

    public boolean running;

    public BlinkTimer(final Runnable tick) {
        if (tick == null) {
            throw new IllegalArgumentException("tick is null");
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }

                tick.run();

                // The tick may have stopped the timer.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /**
     * Removes the pending pass and clears running.
     */
    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
