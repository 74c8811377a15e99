package com.jalvedex.core;

import java.lang.ref.WeakReference;

/**
 * A loader that works in the background and reports to a weakly held delegate.
 */
public abstract class AsyncLoader<L> {
    private WeakReference<L> delegateRef;

    public abstract void start();

    public abstract void cancel();

    public L getDelegate() {
        return delegateRef != null ? delegateRef.get() : null;
    }

    public void setDelegate(L delegate) {
        delegateRef = delegate != null ? new WeakReference<L>(delegate) : null;
    }
}
