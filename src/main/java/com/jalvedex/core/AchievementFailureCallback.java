package com.jalvedex.core;

/**
 * Reports status 0 with null data, and drops the request so it cannot fire again.
 */
public final class AchievementFailureCallback implements Runnable {

	public AchievementFailureCallback(AchievementCallbacks callbacks, GameAchievementRequest request) {
		manager = callbacks;
		achievement = request;
	}

	@Override
	public final void run() {
		synchronized (manager.host.engine) {
			synchronized (manager.host) {
				if (manager.host.achievements.contains(achievement)) {
					if (achievement.func != null) {
						manager.host.engine.callfunc(achievement.func, new Object[] { achievement.id, 0, null,achievement.param });
					}
					manager.host.achievements.remove(achievement);
				}
			}
		}
	}

	private AchievementCallbacks manager;
	private GameAchievementRequest achievement;
}
