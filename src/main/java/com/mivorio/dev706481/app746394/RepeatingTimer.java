/*
 * Repeats a task on the main looper: start posts a runnable that reposts itself after every run,
 * and stop removes it. The task therefore runs every INTERVAL_MILLIS between the two calls.
 */
package com.mivorio.dev706481.app746394;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from a start until a stop. */
public class RepeatingTimer
{
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public RepeatingTimer(final Runnable task)
    {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task runs means each interval is counted from the end of the
                // previous run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start()
    {
        // The flag stops a second start from posting a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
