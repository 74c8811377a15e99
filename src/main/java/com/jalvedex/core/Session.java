/*
 * A process-wide singleton that holds the current session: keys and secret, user id, nickname, app
 * id, dev flag, expiry and scores by name. The scores map uses scoreKey as its default key. Friend
 * queries and setUID go to AppFacade.getSession(). Nickname changes are sent as a social query.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.PPYUser;

import java.util.ArrayList;
import java.util.HashMap;

public final class Session {
    private String nickname;
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way in.
     */
    private static Session instance = new Session();
    private String sessionKey;
    private String sessionReceipt;
    private int uid;
    private String apiKey;
    private String sessionSecret;
    private int appID;
    private HashMap<String, Integer> scores;
    public String scoreKey;
    private boolean dev;
    private long expirationDate = 0L;

    private Session() {
        this.uid = 0;
        this.scores = new HashMap(4);
        this.dev = false;
    }

    /**
     * Keeps apiKey, sessionSecret, sessionReceipt and dev; with sessionKey null, isConnected
     * returns false afterwards.
     */
    public final void clear() {
        this.sessionKey = null;
        this.expirationDate = 0L;
        this.uid = 0;
        this.nickname = null;
        this.scores.clear();
        this.appID = 0;
        this.scoreKey = null;
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    public final int getAppID() {
        return this.appID;
    }

    public static Session getInstance() {
        return instance;
    }

    public final long getExpirationDate() {
        return this.expirationDate;
    }

    public final String getNickname() {
        return this.nickname;
    }

    public final int getScore() {
        return this.getScore(this.scoreKey);
    }

    public final int getScore(String key) {
        // A missing key gives 0, so an absent score and a stored 0 look the same to callers.
        Integer stored = this.scores.get(key);
        int score = 0;
        if(stored != null) {
            score = stored;
        }

        return score;
    }

    public final HashMap<String, Integer> getScores() {
        // Returns a copy, so changes to it leave the stored scores alone.
        return new HashMap(this.scores);
    }

    public final String getSessionKey() {
        return this.sessionKey;
    }

    public final String getSessionReceipt() {
        return this.sessionReceipt;
    }

    public final String getSessionSecret() {
        return this.sessionSecret;
    }

    public final int getUID() {
        return this.uid;
    }

    /**
     * This lookup and the other friend lookups use AppFacade.getSession(), not the fields of this
     * object.
     */
    public final boolean isAppFriend(int uid) {
        return AppFacade.getSession().getAppFriends().isFriend(uid);
    }

    public final boolean isConnected() {
        // Only the session key counts; expirationDate is not checked.
        if(this.sessionKey != null) {
            return true;
        }

        return false;
    }

    public final boolean isDev() {
        return this.dev;
    }

    public final boolean isFriend(int uid) {
        return AppFacade.getSession().getFriends().isFriend(uid);
    }

    public final boolean isNonappFriend(int uid) {
        return AppFacade.getSession().getNonappFriends().isFriend(uid);
    }

    public final ArrayList<PPYUser> listFriends() {
        return AppFacade.getSession().getFriends().listUsers();
    }

    public final void save() {
    }

    public final void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public final void setAppID(int appID) {
        this.appID = appID;
    }

    public final void setDev(boolean dev) {
        this.dev = dev;
    }

    public final void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final void setScore(int score) {
        this.setScore(this.scoreKey, score);
    }

    public final void setScore(String key, int score) {
        // A null key falls back to scoreKey: with scoreKey "level1", setScore(null, 5) stores
        // level1=5. If scoreKey is also null, the score goes under the null key, which HashMap
        // allows.
        if(key == null) {
            key = this.scoreKey;
        }

        this.scores.put(key, Integer.valueOf(score));
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final void setSessionReceipt(String sessionReceipt) {
        this.sessionReceipt = sessionReceipt;
    }

    public final void setSessionSecret(String sessionSecret) {
        this.sessionSecret = sessionSecret;
    }

    public final void setUID(int uid) {
        // Setting the uid also pushes it to AppFacade.getSession(). Go through this setter to keep the
        // two in step.
        this.uid = uid;
        AppFacade.getSession().setUserID(uid);
    }

    public final String toString() {
        // Shows only the UID, nickname and scores.
        return "PPYSession: [UID=" + this.uid + ", nickname=" + this.nickname + ", scores=" + this.scores + "]";
    }

    public final PPYSocialQuery updateNickname(String nickname, PPYSocialQuery.QueryDelegate queryDelegate) {
        // When StringUtils.isEmpty holds, no query is sent and null is returned. A successful
        // query does not change the local nickname here.
        if(StringUtils.isEmpty(nickname)) {
            return null;
        }

        PPYSocialQuery query = new PPYSocialQuery("w_update_nickname", queryDelegate);
        query.put("name", nickname);
        SocialManager.getInstance().submitQuery(query);
        return query;
    }
}
