/*
 * Sends the game achievement list and unlock requests and passes their results to an
 * AchievementCallbacks host. getAchievementList or unlock sets the URL and starts the request. The
 * connection then calls connectionFinished or connectionFailed, which update the local achievement
 * database and call the host. The type of reply is told apart by a substring of the request URL.
 */
package com.jalvedex.core;

import com.jalvedex.game.ObjNative;

public final class GameAchievementRequest extends UrlAchievementRequest {
    private AchievementCallbacks host;
    private int unlockedId;
    public Object param;
    public ObjNative func;
    public int id;

    public GameAchievementRequest(final AchievementCallbacks achievementCallbacks) {
        // The base delegate is null, so results go out only through host; the base constructor
        // registers this object as its own listener, so the overrides below receive the connection
        // results.
        super(null);
        this.unlockedId = 0;
        this.host = achievementCallbacks;
    }

    public final void connectionFailed(UrlConnection connection, int errorCode) {
        if (host != null) {
            host.onListFailed(this);
        }
    }

    public final void connectionFinished(UrlConnection connection) {
        try {
            if (host != null) {
                String url = connection.getRequest().getUrl().toString();
                // A list reply clears the local store before the raw data goes to the host. A URL
                // that matches neither substring gets no callback.
                if (url.contains("json_game_achievementlist")) {
                    SocialManager.getInstance().getAchievementDatabase().clearAchievements();
                    host.onListSuccess(this, connection.getData());
                } else if (url.contains("json_game_unlock")) {
                    // Deletes the id that unlock stored before sending. On failure the id stays
                    // stored and is sent again in the next list request's unlock parameter.
                    SocialManager.getInstance().getAchievementDatabase().deleteAchievement(this.unlockedId);
                    host.onUnlockSuccess(this, connection.getData());
                }
            }
        } catch (Exception e) {
            // Errors, including ones thrown by host callbacks, are logged and reported as a
            // failure.
            Logger.e(e, "Failed in PPYGameAchievementRequest");
            connectionFailed(connection, 0);
        }
    }

    public final void getAchievementList() {
        url = JsonApi.createURL("json_game_achievementlist?unlock=" + SocialManager.getInstance().getAchievementDatabase().stringList());
        super.start(true);
    }

    public final void unlock(int unlockedId) {
        // Kept so connectionFinished deletes the same id that is added to the database on the next
        // line.
        this.unlockedId = unlockedId;
        SocialManager.getInstance().getAchievementDatabase().addAchievement(unlockedId);
        url = JsonApi.createURL("json_game_unlock?aid=" + unlockedId);
        super.start(true);
    }
}
