/*
 * Holds one process-wide object that runs the SDK. initialize stores the config, and on a fresh
 * start it clears the Session and the local databases, passes the region's API key to the Session,
 * starts AppFacade and asks the web cache to log in. When the login reply arrives, onLoggedIn
 * connects the messenger and, on the UI thread, starts the web view controllers, registers the
 * billing handler and notifies a copy of the registered delegates. Score calls update the Session,
 * a cached per-board ScoreDatabase and the server, and every local database shares one lazily
 * opened SQLite file. The remaining methods build queries, requests, dialogs or intents and pass
 * them to connection and launcher helpers.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.chat.FriendsActivity;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.web.WebActivity;

import org.json.JSONArray;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The SDK's central object behind PPYSocial: start-up and first login, the app's delegates,
 * queries, scores, achievements, newsfeed and the SDK screens.
 */
public final class SocialManager {
    /**
     * Built eagerly and reached only through getInstance, because the constructor is private.
     */
    private static final SocialManager instance = new SocialManager();
    /**
     * Stays null until the first initialize and is never cleared here, so isInitialized also
     * checks AppFacade.
     */
    private PPYSocial.Config config;
    /**
     * Guarded by this object's monitor; callbacks iterate over the copy that delegates() returns.
     */
    private final ArrayList<PPYSocial.Delegate> delegates = new ArrayList<PPYSocial.Delegate>();
    /**
     * Opened by db() on first use and closed only by closeDatabases; both methods are
     * synchronized.
     */
    private SQLiteDatabase db;
    private AchievementDatabase achievementDatabase;
    /**
     * Keyed by board id, with the default board filed under Session.scoreKey, or "" when that is
     * null; it is cleared together with db so that no cached ScoreDatabase keeps a closed handle.
     */
    private final HashMap<String, ScoreDatabase> scoreDatabases = new HashMap<String, ScoreDatabase>();

    /**
     * Receives the server's data for command 502 and hands it to the billing manager as its item
     * list; onLoggedIn registers it.
     */
    private final CommandHandler billingItems = new CommandHandler() {
        public void handleServerResponse(Vector<Object> data) {
            PPYBillingManager.getBilling().setItems(data);
        }
    };

    private SocialManager() {
    }

    public static SocialManager getInstance() {
        return instance;
    }

    /**
     * Keeps the config, then starts the SDK. A new start (the first, or one after AppFacade.quit)
     * begins logged out and sends the login; a second call while running only replaces the config.
     */
    public void initialize(Context ctx, PPYSocial.Config config) {
        this.config = config;
        // Read before AppFacade.initialize runs, so it reflects the state from before this call.
        boolean fresh = !AppFacade.isInitialized();
        if (fresh) {
            // A new start drops the previous session and the databases opened for it; scores and
            // achievements then reopen lazily.
            Session.getInstance().clear();
            closeDatabases();
        }
        // Runs on every call, so a replaced config with a different region also changes the
        // Session's key.
        Session.getInstance().setApiKey(getApiKey());
        AppFacade.initialize(ctx);
        if (fresh) {
            // Only a fresh start sends the login, and its reply comes back through onLoggedIn.
            AppContext.getWebCache().tryLogin();
        }
    }

    public boolean isInitialized() {
        return config != null && AppFacade.isInitialized();
    }

    public PPYSocial.Config getSocialConfig() {
        return config;
    }

    public String getApiKey() {
        if (config == null) {
            return null;
        }
        // The China region takes the China key, and every other region takes the regular key.
        return config.getSNSRegion() == PPYSNSRegion.CHINA ? config.getChinaApiKey() : config.getApiKey();
    }

    public synchronized void addDelegate(PPYSocial.Delegate delegate, boolean flag) {
        // A null delegate or one already present is ignored, and delegates are notified in the
        // order they were added.
        if (delegate != null && !delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    public synchronized void removeDelegate(PPYSocial.Delegate delegate) {
        delegates.remove(delegate);
    }

    private synchronized ArrayList<PPYSocial.Delegate> delegates() {
        // Callers iterate over this copy, so a delegate can add or remove delegates during a
        // callback, and no lock is held while calling out.
        return new ArrayList<PPYSocial.Delegate>(delegates);
    }

    /** Called by the web cache after a login reply filled the Session. */
    void onLoggedIn(final int previousUid, final int uid) {
        // The connect call runs on the calling thread, and everything below is posted to the UI
        // thread.
        AppFacade.messenger.connect();
        UiUtils.post(new Runnable() {
            public void run() {
                WebViewPool.getInstance().startAllControllers();
                // the billing item list (reply to 502) and the resend of stored purchase checks
                AppFacade.messenger.registerCmds(billingItems, 502);
                PPYBillingManager.getBilling().initPurchaseDB(Session.getInstance().getAppID());
                for (PPYSocial.Delegate d : delegates()) {
                    // For example, previousUid 0 and uid 42 give onAccountChanged(0, 42) and then
                    // onSessionUpdated; a re-login of the same uid gives only onSessionUpdated.
                    if (previousUid != uid) {
                        d.onAccountChanged(previousUid, uid);
                    }
                    d.onSessionUpdated();
                }
            }
        });
    }

    public void submitQuery(PPYSocialQuery query) {
        // A null or cancelled query is dropped without any callback.
        if (query != null && !query.isCanceled()) {
            new QueryConnection(query).start(false);
        }
    }

    public PPYSocialQuery sendChallenge(PPYSocialChallengeRecord record, PPYSocialQuery.QueryDelegate delegate) {
        PPYSocialQuery query = new PPYSocialQuery("w_challenge_send", delegate);
        query.put("cid", record.getChallengeDefinitionID()).put("receiver_id", record.getReceiverUserID())
                .put("message", record.getMessage()).put("payload_type", record.getPayloadType());
        // A binary payload goes in as its byte array, and any other type goes in as its payload
        // value.
        if (record.getPayloadType() == PPYSocialChallengeRecord.PAYLOAD_BINARY) {
            query.put("payload", record.getPayloadBinary());
        } else {
            query.put("payload", record.getPayload());
        }
        submitQuery(query);
        return query;
    }

    public PPYSocialQuery updateChallengeStatus(int recordId, int status, PPYSocialQuery.QueryDelegate delegate) {
        PPYSocialQuery query = new PPYSocialQuery("w_challenge_status", delegate);
        query.put("rid", recordId).put("status", status);
        submitQuery(query);
        return query;
    }

    /** Sets the board's score (null: the default board), here and on the server. */
    public void setScore(int score, String boardId) {
        // The value is stored unconditionally, so it can replace a higher score.
        Session.getInstance().setScore(boardId, score);
        sendScore("w_set_score", score, boardId);
    }

    /** Like setScore, but a board keeps its better score. */
    public void updateScore(int score, String boardId) {
        Session session = Session.getInstance();
        // A null board is compared under Session.scoreKey, but the server query still receives the
        // null boardId.
        String board = boardId != null ? boardId : session.scoreKey;
        // For example, with 120 stored, 100 leaves 120 in the Session, yet 100 is still recorded
        // locally and sent; a board with no entry takes any value.
        if (score > session.getScore(board) || !session.getScores().containsKey(board)) {
            session.setScore(board, score);
        }
        sendScore("w_update_score", score, boardId);
    }

    private void sendScore(String api, int score, String boardId) {
        // Every score sent is appended to the board's local history with the current time, whether
        // or not it is a best.
        getScoreDatabase(boardId).addScore(score, System.currentTimeMillis());
        submitQuery(new PPYSocialQuery(api).put("board", boardId).put("score", score));
        // Delegates are told on the UI thread right after the query is submitted, without waiting
        // for the server's reply.
        UiUtils.post(new Runnable() {
            public void run() {
                for (PPYSocial.Delegate d : delegates()) {
                    d.onScoreUpdated();
                }
            }
        });
    }

    private synchronized SQLiteDatabase db() {
        if (db == null) {
            // Mode 0 is Context.MODE_PRIVATE, and the file lives in the application context's
            // database directory.
            db = AppFacade.getApplicationContext().openOrCreateDatabase("ppysocial.db", 0, null);
        }
        return db;
    }

    private synchronized void closeDatabases() {
        if (db != null) {
            db.close();
            db = null;
        }
        achievementDatabase = null;
        scoreDatabases.clear();
    }

    /** The local scores of a board; null means the default board. */
    public synchronized ScoreDatabase getScoreDatabase(String boardId) {
        // The cache key follows the same default-board rule as scoreDatabases.
        String board = boardId != null ? boardId : StringUtils.nullAsEmpty(Session.getInstance().scoreKey);
        ScoreDatabase scores = scoreDatabases.get(board);
        if (scores == null) {
            // Created once per board and reused until closeDatabases clears the cache.
            scores = new ScoreDatabase(db(), board);
            scoreDatabases.put(board, scores);
        }
        return scores;
    }

    public synchronized AchievementDatabase getAchievementDatabase() {
        if (achievementDatabase == null) {
            // Shares the same SQLite handle as the score databases.
            achievementDatabase = new AchievementDatabase(db());
        }
        return achievementDatabase;
    }

    public void getAchievementList(PPYAchievementDelegate delegate) {
        new UrlAchievementRequest(delegate).getAchievementList();
    }

    public void loadAchievement(int aid, PPYAchievementDelegate delegate) {
        new UrlAchievementRequest(delegate).loadAchievement(aid);
    }

    public String getAvatarUrlString(int uid) {
        URL url = JsonApi.createURL("getavatarhead?uid=" + uid);
        // Null when JsonApi cannot build the URL.
        return url != null ? url.toString() : null;
    }

    /** Asks before posting; without an activity to show the dialog in, posts at once. */
    public void postNewsfeed(final Context ctx, final OfferItem item) {
        // A context that is not an Activity, such as the application context, cannot host the
        // confirmation dialog, so the post is sent unasked.
        if (!(ctx instanceof Activity)) {
            new NewsfeedRequest(item, null).start(true);
            return;
        }
        UiUtils.runInHandlerThread(new Runnable() {
            public void run() {
                // The dialog is built inside the handler-thread runnable, not on the caller's
                // thread.
                new NewsfeedDialog(ctx, item).show();
            }
        });
    }

    public void postNewsfeed(String message, String uri, byte[] image) {
        postNewsfeed(message, uri, 0, image);
    }

    /** source: 1 the default recommendation text, 2 a custom one. */
    public void postNewsfeed(String message, String uri, int source, byte[] image) {
        NewsfeedRequest request = new NewsfeedRequest(new OfferItem(message, uri, source, null), null);
        if (image != null) {
            // The image is attached as the "photo" post parameter; the 2 is passed to addPostParam
            // as is.
            request.addPostParam("photo", image, 2);
        }
        request.start(true);
    }

    public void recommendMyApp(final String message) {
        UiUtils.runInHandlerThread(new Runnable() {
            public void run() {
                new RecommendDialog(AppFacade.getApplicationContext(), message).show();
            }
        });
    }

    public void addPayment(Context ctx, PPYPayment payment) {
        // Constructing the flow is enough to start it, and no reference is kept.
        new PurchaseFlow(ctx, payment, false);
    }

    public void showWelcome(Context ctx) {
        ActivityLauncher.startActivity(ctx, new Intent(AppFacade.getApplicationContext(), SocialRegistrationActivity.class));
    }

    public void showURL(Context ctx, String url) {
        ActivityLauncher.openPRIALink(ctx, url);
    }

    public void showWebActivity(Context ctx, String url, String title, boolean backable) {
        Intent intent = new Intent(AppFacade.getApplicationContext(), WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_INIT_URL, url);
        intent.putExtra("hinted_title", title);
        intent.putExtra(WebActivity.EXTRA_BACKABLE, backable);
        ActivityLauncher.startActivity(ctx, intent);
    }

    public void showChat(Context ctx) {
        ActivityLauncher.startActivity(ctx, new Intent(AppFacade.getApplicationContext(), FriendsActivity.class));
    }

    /** Opens the home page on the section of a PPYSocial.UI_* code. */
    public void show(Context ctx, int what) {
        // For example, UI_HOME opens "static_home", while a code of 3 opens "static_home?ui=3".
        ActivityLauncher.openPRIALink(ctx, what == PPYSocial.UI_HOME ? "static_home" : "static_home?ui=" + what);
    }

    public void showLBS(Context ctx) {
        show(ctx, PPYSocial.UI_LOCATION);
    }

    public void showLeaderboard(Context ctx, String boardId, boolean flag) {
        // The board id is URI-encoded so that characters like & or spaces cannot break the query,
        // and a null board leaves the parameter out.
        ActivityLauncher.openPRIALink(ctx, "static_home?ui=" + PPYSocial.UI_LEADERBOARD
                + (boardId != null ? "&board=" + android.net.Uri.encode(boardId) : ""));
    }

    /**
     * A payload of a composite reply. A photo upload's reply carries its result:
     * ["uploaded", "<activity id>-<callback id>", imageID] or ["upload_failed", "<activity id>-<callback id>"].
     */
    public void handleResponse(JSONArray payload) {
        if (payload == null) {
            return;
        }
        // optString yields "" for a missing element, so a short or empty payload ends in the log
        // branch.
        String kind = payload.optString(0);
        String id = payload.optString(1);
        // The last dash separates the two ids, and dash > 0 requires a non-empty activity part;
        // for example, "17-3" gives activity 17 and callback 3, and a non-numeric part becomes 0.
        int dash = id.lastIndexOf('-');
        if (dash > 0 && (kind.equals("uploaded") || kind.equals("upload_failed"))) {
            int aid = StringUtils.intValue(id.substring(0, dash), 0);
            int callbackID = StringUtils.intValue(id.substring(dash + 1), 0);
            if (kind.equals("uploaded")) {
                // optInt gives 0 when the reply has no image ID.
                ImageUploadDispatcher.fireImageUploaded(aid, payload.optInt(2), callbackID);
            } else {
                ImageUploadDispatcher.fireImageUploadFailed(aid, callbackID);
            }
        } else {
            Logger.d("unhandled response payload: %s", payload);
        }
    }
}
