package com.jalvedex.view;

/**
 * An adapter that drops refreshes while paused and refreshes once when unpaused.
 */
public interface PausableAdapter {
    boolean isPaused();

    void setPaused(boolean paused);

    void notifyDataSetChanged();
}
