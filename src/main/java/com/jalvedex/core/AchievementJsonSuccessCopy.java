package com.jalvedex.core;

/**
 * Same behavior as AchievementJsonSuccess: payload must be UTF-8 JSON bytes, and the script
 * receives status 1.
 */
public final class AchievementJsonSuccessCopy implements Runnable {

	public AchievementJsonSuccessCopy(AchievementCallbacks callbacks, GameAchievementRequest request, Object data) {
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
						manager.host.engine.callfunc(achievement.func, new Object[] { achievement.id, 1, json, achievement.param });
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
