package com.jalvedex.core;

/**
 * Something observers can watch. Changes are announced by hand with fireDataStateChanged.
 */
public interface DataState {
    void fireDataStateChanged();

    void registerMonitor(DataStateListener listener);

    void unregisterMonitor(DataStateListener listener);
}
