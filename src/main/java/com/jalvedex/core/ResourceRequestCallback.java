/*
 * Handles the end of resource-table downloads started by addResTableRequest. The pending entry is
 * removed under the cache lock. The engine, when present, is then called outside the lock:
 * addResTable(key) on success or requestResponsed(key, 0) on failure. Unlike ResourceCache's own
 * callbacks, exceptions from the engine are not caught here.
 */
package com.jalvedex.core;

import com.jalvedex.game.CanvasActivity;

final class ResourceRequestCallback extends UrlConnection.UrlConnectionAdapter {
	private ResourceCache cache;

	ResourceRequestCallback(ResourceCache cache) {
		this.cache = cache;
	}

	public final void connectionFailed(UrlConnection connection, int errorCode) {
		FileResourceTask task = (FileResourceTask) connection.getRequest();
		synchronized (cache) {
			cache.pendingRequests.remove(task.cacheKey);
		}
		if ((CanvasActivity.instance == null)
				|| (CanvasActivity.instance.engine == null))
			return;
		CanvasActivity.instance.engine.requestResponsed(task.cacheKey, 0);
	}

	public final void connectionFinished(UrlConnection connection) {
		FileResourceTask task = (FileResourceTask) connection.getRequest();
		synchronized (cache) {
			cache.pendingRequests.remove(task.cacheKey);
		}
		if ((CanvasActivity.instance == null)
				|| (CanvasActivity.instance.engine == null))
			return;
		CanvasActivity.instance.engine.addResTable(task.cacheKey);
	}
}
