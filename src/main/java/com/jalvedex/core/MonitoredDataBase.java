/*
 * Base for data that notifies listeners of state changes. Its DataStateNotifier is created lazily
 * on the first registerMonitor; until then, firing and unregistering do nothing.
 */
package com.jalvedex.core;

public abstract class MonitoredDataBase implements DataState {
    private DataStateNotifier monitors;

    @Override
    public void fireDataStateChanged() {
        if (monitors != null)
            monitors.fireDataStateChanged();
    }

    @Override
    public void registerMonitor(DataStateListener listener) {
        if (monitors == null)
            monitors = new DataStateNotifier(this);
        monitors.registerMonitor(listener);
    }

    @Override
    public void unregisterMonitor(DataStateListener listener) {
        if (monitors != null)
            monitors.unregisterMonitor(listener);
    }
}
