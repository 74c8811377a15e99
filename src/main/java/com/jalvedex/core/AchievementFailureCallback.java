/*
 * Reports a failed achievement request to the script: when run, it locks the engine and then the
 * host, and if the request is still pending it calls the request's func with status 0 and no data,
 * then drops the request.
 */
package com.jalvedex.core;

public final class AchievementFailureCallback implements Runnable {

	public AchievementFailureCallback(AchievementCallbacks callbacks, GameAchievementRequest request) {
		this.callbacks = callbacks;
		this.request = request;
	}

	@Override
	public final void run() {
		synchronized (callbacks.host.engine) {
			synchronized (callbacks.host) {
				if (callbacks.host.achievements.contains(request)) {
					if (request.func != null) {
						callbacks.host.engine.callfunc(request.func, new Object[] { request.id, 0, null,request.param });
					}
					callbacks.host.achievements.remove(request);
				}
			}
		}
	}

	private AchievementCallbacks callbacks;
	private GameAchievementRequest request;
}
