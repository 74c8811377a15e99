/*
 * Requests achievement data and reports the results to a PPYAchievementDelegate.
 * getAchievementList, loadAchievement, downloadicon or unlock sets the URL and starts the request,
 * which acts as its own listener. connectionFinished chooses how to parse the reply by a substring
 * of the URL. Unlock stores the id in the local achievement database before sending and deletes it
 * when the server answers. The list request sends the stored ids and clears the database on a
 * reply.
 */
package com.jalvedex.core;

import android.graphics.Bitmap;

import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlAchievementRequest extends ConnectionRequest implements UrlConnection.UrlConnectionListener, ActivityCallback {
    private PPYAchievement achievement;
    private PPYAchievementDelegate delegate;

    public UrlAchievementRequest(PPYAchievement inAchievement, PPYAchievementDelegate target){
        // Only objects built here carry an achievement, which downloadicon and unlock need.
        super();
        this.achievement = inAchievement;
        this.delegate = target;
        this.setCacheable(false);
        this.setDispatchable(true);
        this.setRequireSid(true);
        this.setDelegate(this);
    }

    /**
     * Leaves achievement null, so downloadicon and unlock return at once and icon and unlock
     * replies get no callback.
     */
    public UrlAchievementRequest(PPYAchievementDelegate delegate) {
        this.delegate = delegate;
        this.setCacheable(false);
        this.setDispatchable(true);
        this.setRequireSid(true);
        this.setDelegate(this);
    }

    /**
     * Every failure, whatever the request was, is reported through onListFailed.
     */
    public void connectionFailed(UrlConnection connection, int status) {
        if(this.delegate != null) {
            this.delegate.onListFailed();
        }
    }

    public void connectionFinished(UrlConnection connection) {
        try {
            // With no delegate the reply is dropped, and so are the database updates below.
            if(this.delegate == null) {
                return;
            }

            String url = connection.getRequest().getUrl().toString();
            if(url.contains("json_achievementlist")) {
                // The store is cleared before parsing, so a reply that can't be read still leaves
                // it empty.
                SocialManager.getInstance().getAchievementDatabase().clearAchievements();
                JSONArray items = JsonApi.parseJsonObject(StringUtils.utf8String(connection.getData(), null)).getJSONArray("items");
                int index = 0;
                ArrayList<PPYAchievement> adata = new ArrayList<PPYAchievement>();
                while(index < items.length()) {
                    JSONObject jobject = items.getJSONObject(index);
                    // secret and unlock are ints, and any nonzero value is true: "secret":0 with
                    // "unlock":1 gives a visible, unlocked achievement.
                    adata.add(new PPYAchievement(jobject.getInt("aid"), jobject.getString("title"), jobject.getString("desc"), jobject.getInt("secret") != 0, jobject.getInt("unlock") != 0));
                    ++index;
                }

                this.delegate.onListSuccess(adata);
            }
            else if(url.contains("json_loadachievement")) {
                JSONObject jobject = JsonApi.parseJsonObject(StringUtils.utf8String(connection.getData(), null));
                this.delegate.onLoadSuccess(new PPYAchievement(jobject.getInt("aid"), jobject.getString("title"), jobject.getString("desc"), jobject.getInt("secret") != 0, jobject.getInt("unlock") != 0));
            }
            else if(this.achievement != null) {
                if(url.contains("achievementicon")) {
                    Bitmap bitmap = connection.getBitmap();
                    this.delegate.onDownloadIconSuccess(bitmap);
                    // The raw bytes are cached under the same path as the request, for example
                    // achievementicon?id=7.
                    AppContext.getWebCache().saveCacheWebFile("achievementicon?id=" + this.achievement.getId(), connection.getData());
                }
                else if(url.contains("json_unlock")) {
                    // The stored id is deleted before the reply is parsed; a nonzero ret reports
                    // true.
                    SocialManager.getInstance().getAchievementDatabase().deleteAchievement(this.achievement.getId());
                    JSONObject jobject = JsonApi.parseJsonObject(StringUtils.utf8String(connection.getData(), null));
                    this.delegate.onUnlockSuccess(jobject.getInt("ret") != 0 ? true : false);
                }
            }
        }

        catch(Exception e) {
            Logger.e(e, "Failed in PPYUrlAchievementRequest");
            // A reply that can't be read is a failure, so the delegate is not left waiting.
            connectionFailed(connection, 0);
        }
    }

    public void downloadicon() {
        if(this.achievement == null) {
            return;
        }

        this.url = JsonApi.createURL("achievementicon?id=" + this.achievement.getId());
        this.start(true);
    }

    public void getAchievementList() {
        // all=1 is sent with the ids held in the local store.
        this.url = JsonApi.createURL("json_achievementlist?all=1&unlock=" + SocialManager.getInstance().getAchievementDatabase().stringList());
        this.start(true);
    }

    public void loadAchievement(int aid) {
        this.url = JsonApi.createURL("json_loadachievement?aid=" + aid);
        this.start(true);
    }

    public void unlock() {
        if(this.achievement == null) {
            return;
        }

        // Stored first so the id survives a failed request; only a successful json_unlock reply
        // deletes it.
        SocialManager.getInstance().getAchievementDatabase().addAchievement(this.achievement.getId());
        this.url = JsonApi.createURL("json_unlock?aid=" + this.achievement.getId());
        this.start(true);
    }
}
