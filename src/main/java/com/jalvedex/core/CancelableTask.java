package com.jalvedex.core;

/**
 * A Runnable that does nothing once cancelled. Cancelling only sets the flag; the task stays in
 * whatever queue it was posted to.
 */
public abstract class CancelableTask implements Runnable {
    public volatile boolean cancelled = false;

    protected abstract void runTask();

    public final void run() {
        if (!cancelled) {
            runTask();
        }
    }

    public static void cancelTask(CancelableTask t) {
        if (t != null) {
            t.cancelled = true;
        }
    }
}
