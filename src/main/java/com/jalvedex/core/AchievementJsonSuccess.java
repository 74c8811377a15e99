/*
 * Delivers a successful achievement result: the byte[] payload is decoded as UTF-8, parsed from
 * JSON into script values and passed to the request's func with status 1, under the same
 * engine-then-host locks as the failure path.
 */
package com.jalvedex.core;

public final class AchievementJsonSuccess implements Runnable {

	public AchievementJsonSuccess(AchievementCallbacks callbacks, GameAchievementRequest request, Object data) {
		this.callbacks = callbacks;
		this.request = request;
		payload = data;
	}

	@Override
	public final void run() {
		synchronized (callbacks.host.engine) {
			synchronized (callbacks.host) {
				if (callbacks.host.achievements.contains(request)) {
					if (request.func != null) {
						// Parsing happens only when a func will receive it; a body that fails to
						// parse arrives as null while the status stays 1.
						Object json = RequestManager.jsonString2java(ImageUtils.decodeData((byte[])payload, "UTF-8"));
						callbacks.host.engine.callfunc(request.func, new Object[] { request.id, 1, json,request.param });
					}
					callbacks.host.achievements.remove(request);
				}
			}
		}
	}

	private AchievementCallbacks callbacks;
	private GameAchievementRequest request;
	private Object payload;
}
