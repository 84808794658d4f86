package com.evlazo.yosi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every blinkInterval on the main thread while blinking is set. The owner posts
 * blinkRunnable to start and removes it to stop.
 */
public class BlinkScheduler {

    /**
     * Read after each run. Clearing it lets the current tick finish and stops the rescheduling.
     */
    boolean blinking;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;
    /**
     * Milliseconds between runs. It is read on every tick, so a change applies from the next post.
     */
    long blinkInterval = 500;

    public BlinkScheduler(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // The task runs before the flag is checked, so each post runs it at least once.
                task.run();
                if (blinking) {
                    handler.postDelayed(this, blinkInterval);
                }
            }
        };
    }
}
