/*
 * Posts achievement request results through UiUtils.post. Each synchronized method wraps this
 * object, the request and, on success, the reply data in a runnable. If posting throws, the error
 * is logged and not passed on.
 */
package com.jalvedex.core;

public final class AchievementCallbacks {
    public final RequestManager host;

    public AchievementCallbacks(RequestManager requestManager) {
        this.host = requestManager;
    }

    public final synchronized void onListFailed(GameAchievementRequest request) {
        try {
            UiUtils.post(new AchievementFailureCallback(this, request));
        } catch (Exception e) {
            Logger.w("Failed to invoke request failed callback: " + e);
        }
    }

    public final synchronized void onListSuccess(GameAchievementRequest request, Object obj) {
        try {
            UiUtils.post(new AchievementJsonSuccess(this, request, obj));
        } catch (Exception e) {
            Logger.w("Failed to invoke request failed callback: " + e);
        }
    }

    /**
     * Unlock replies are posted with the same AchievementJsonSuccess type as list replies; only
     * the request and data passed in differ.
     */
    public final synchronized void onUnlockSuccess(GameAchievementRequest request, Object obj) {
        try {
            UiUtils.post(new AchievementJsonSuccess(this, request, obj));
        } catch (Exception e) {
            Logger.w("Failed to invoke request failed callback: " + e);
        }
    }
}
