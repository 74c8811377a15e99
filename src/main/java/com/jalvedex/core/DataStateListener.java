package com.jalvedex.core;

/**
 * Told when a watched DataState fires. Returning true drops the listener.
 */
public interface DataStateListener<T extends DataState> {
    boolean onDataStateChanged(T state);
}
