package com.jalvedex.core;

/**
 * UI-thread success handler for an achievement request. payload must be a byte[] of UTF-8 JSON.
 * Locks engine, then host, matching RequestManager.
 */
public final class AchievementJsonSuccess implements Runnable {

	public AchievementJsonSuccess(AchievementCallbacks callbacks, GameAchievementRequest request, Object data) {
		manager = callbacks;
		achievement = request;
		payload = data;
	}

	@Override
	public final void run() {
		synchronized (manager.host.engine) {
			synchronized (manager.host) {
				if (manager.host.achievements.contains(achievement)) {
					if (achievement.func != null) {
						Object json = RequestManager.jsonString2java(ImageUtils.decodeData((byte[])payload, "UTF-8"));
						manager.host.engine.callfunc(achievement.func, new Object[] { achievement.id, 1, json,achievement.param });
					}
					manager.host.achievements.remove(achievement);
				}
			}
		}
	}

	private AchievementCallbacks manager;
	private GameAchievementRequest achievement;
	private Object payload;
}
