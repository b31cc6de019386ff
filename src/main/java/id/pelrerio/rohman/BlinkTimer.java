/*
 * Repeats a task on the main thread every 500 ms. start() runs it at once, and each run posts the
 * next one.
 */
package id.pelrerio.rohman;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class BlinkTimer implements Runnable {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removes any queued run first, so calling start twice never runs two chains side by side.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        // The next run is posted after the task returns, so the 500 ms gap comes on top of the
        // task's own time.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
