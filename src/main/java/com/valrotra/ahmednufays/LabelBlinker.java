/*
 * Runs the tick on the main looper. The loop reposts itself after each tick, so ticks repeat every
 * 500 ms until stop removes the pending post.
 */
package com.valrotra.ahmednufays;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick twice a second between start and stop.
 */
public class LabelBlinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    LabelBlinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    void start() {
        // Calling stop first keeps repeated starts from posting two loops. The first tick comes
        // 500 ms after start.
        stop();
        handler.postDelayed(loop, 500);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
