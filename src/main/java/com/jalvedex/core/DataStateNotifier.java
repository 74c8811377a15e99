package com.jalvedex.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The listener list of one DataState. Listeners are held weakly, so a screen that never
 * unregisters is not kept alive by the data it watched.
 */
public final class DataStateNotifier {
    private DataState source;
    private ArrayList<WeakReference<DataStateListener>> listeners = new ArrayList<WeakReference<DataStateListener>>(4);

    public DataStateNotifier(DataState source) {
        this.source = source;
    }

    /**
     * Calls every listener on the caller's thread. Works on a copy, since listeners may
     * register or unregister while being told.
     */
    public void fireDataStateChanged() {
        ArrayList<WeakReference<DataStateListener>> copy;
        synchronized (this) {
            copy = new ArrayList<WeakReference<DataStateListener>>(listeners);
        }
        for (WeakReference<DataStateListener> ref : copy) {
            DataStateListener listener = ref.get();
            if (listener == null || listener.onDataStateChanged(source)) {
                synchronized (this) {
                    listeners.remove(ref);
                }
            }
        }
    }

    public synchronized void registerMonitor(DataStateListener listener) {
        if (listener != null && indexOf(listener) < 0) {
            listeners.add(new WeakReference<DataStateListener>(listener));
        }
    }

    public synchronized void unregisterMonitor(DataStateListener listener) {
        int i = indexOf(listener);
        if (i >= 0) {
            listeners.remove(i);
        }
    }

    private int indexOf(DataStateListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() == listener) {
                return i;
            }
        }
        return -1;
    }
}
