/*
 * Caches nicknames by user id and fetches unknown ones asynchronously: get sends a request message
 * and returns null, and put stores the answer. pendingIds keeps each uid to one outstanding
 * request.
 */
package com.jalvedex.core;

import java.util.HashMap;
import java.util.HashSet;

public final class UserNameCache implements DataState {
	private HashMap<Integer, String> names;
    private HashSet<Integer> pendingIds;
	private DataStateNotifier monitors = new DataStateNotifier(this);

    public UserNameCache() {
        this.names = new HashMap<Integer, String>(20);
        this.pendingIds = new HashSet<Integer>(10);
    }

	/**
	 * This also starts a fetch for an unknown uid, so a false result means a request has been sent
	 * now or was already pending.
	 */
	public final boolean contains(int uid) {
		if (names.containsKey(uid))
			return true;
		get(uid);
		return false;
	}

	@Override
	public final void fireDataStateChanged() {
		monitors.fireDataStateChanged();
	}

	public final String get(int uid) {
		// A pending uid returns null without sending again, so repeated lookups before put send
		// only one message.
		if (names.containsKey(uid) || pendingIds.contains(uid))
			return names.get(uid);
		// ask for the nickname once; the answer arrives through put()
		AppFacade.messenger.send(602, Integer.valueOf(uid));
		pendingIds.add(uid);
		return null;
	}

	/**
	 * Only stores the name and clears the pending mark; listeners hear nothing until
	 * fireDataStateChanged is called.
	 */
	public final void put(int uid, String nickname) {
		names.put(uid, nickname);
		pendingIds.remove(uid);
	}

	@Override
	public final void registerMonitor(DataStateListener listener) {
		monitors.registerMonitor(listener);
	}

	@Override
	public final void unregisterMonitor(DataStateListener listener) {
		monitors.unregisterMonitor(listener);
	}
}
