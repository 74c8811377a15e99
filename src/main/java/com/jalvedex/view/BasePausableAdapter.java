/*
 * Adapter that holds back data-change notifications while paused and sends one catch-up
 * notification when resumed, so list updates batch during pauses.
 */
package com.jalvedex.view;

import android.widget.BaseAdapter;

public abstract class BasePausableAdapter extends BaseAdapter implements PausableAdapter {
    private boolean paused;

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void notifyDataSetChanged() {
        if (!paused) {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            notifyDataSetChanged();
        }
    }
}
