package com.jalvedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;

import com.jalvedex.TestSupport;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.chat.FriendsActivity;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.ChallengeAcceptDialog;
import com.jalvedex.core.ItemDelegate;
import com.jalvedex.core.NewsfeedDialog;
import com.jalvedex.core.OfferItem;
import com.jalvedex.core.RecommendDialog;
import com.jalvedex.core.Session;
import com.jalvedex.social.PPYPostNewsfeedDialog;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialChallengeService;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.stub.SdkServer;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.web.WebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The SDK's public API (PPYSocial, PPYSession, PPYSocialChallengeService) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {
    static SdkServer server;
    /**
     * Shared by every delegate in a test and matched by exact string: a query success adds its API
     * name, a failure adds "failed " plus the error.
     */
    final List<String> events = new ArrayList<String>();
    Activity activity;
    /**
     * Holds the most recent successful query response, read after awaiting that query's API name.
     */
    JSONObject last;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void loggedIn() {
        // The SDK starts with the test Application, so each test first waits for its login rather
        // than logging in itself.
        TestSupport.await("login", StartLoginTest.loggedIn());
        activity = Robolectric.buildActivity(CountryCodeActivity.class).setup().get();
    }

    @After
    public void quit() {
        TestSupport.quit();
    }

    private void awaitEvent(final String event) {
        TestSupport.await(event, new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /**
     * Builds a new delegate on each call. Success records query.getAPI(), which is what
     * awaitEvent("w_update_nickname") and similar calls look for.
     */
    private PPYSocialQuery.QueryDelegate queries() {
        return new PPYSocialQuery.QueryDelegate() {
            public void onQueryFailed(PPYSocialQuery query, String error) {
                events.add("failed " + error);
            }

            public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
                last = response;
                events.add(query.getAPI());
            }
        };
    }

    private static int uid() {
        return PPYSession.getInstance().getUID();
    }

    @Test
    public void delegatesHearLoginsAndScoresAreKeptPerBoard() {
        PPYSocial.Delegate delegate = new PPYSocial.Delegate() {
            public void onAccountChanged(int previousID, int currentID) {
                events.add("account " + previousID + ">" + currentID);
            }

            public void onScoreUpdated() {
                events.add("score");
            }

            public void onSessionUpdated() {
                events.add("session");
            }
        };
        PPYSocial.addDelegate(delegate);
        // Clearing the session before logging in again makes the delegate hear the account change
        // from 0 to the new uid, and that change comes before "session".
        Session.getInstance().clear();
        AppContext.getWebCache().tryLogin();
        awaitEvent("session");
        assertEquals("account 0>" + uid(), events.get(0));

        PPYSocial.setScore(7, "stars");
        PPYSocial.updateScore(5, "stars"); // lower: the board keeps 7
        assertEquals(7, PPYSession.getInstance().getScore("stars"));
        PPYSocial.updateScore(9, "stars");
        // Without a board name, the score goes to the default board, read back by getScore().
        PPYSocial.setScore(3);
        TestSupport.idle();
        assertEquals(9, PPYSession.getInstance().getScore("stars"));
        assertEquals(3, PPYSession.getInstance().getScore());
        // Four calls (set 7, update 5, update 9, set 3) give four score events, so the lower
        // update that kept 7 still notifies.
        assertEquals(4, scoreEvents());
        // At most two entries come back, 9 then 5, so the 7 set first is not among them.
        List<com.jalvedex.social.PPYLocalScore> stars = PPYSocial.listLocalScores(2, "stars");
        assertEquals(2, stars.size());
        assertEquals(9, stars.get(0).score);
        assertEquals(5, stars.get(1).score);
        // A null board lists the default board, whose first entry is the 3.
        assertEquals(3, PPYSocial.listLocalScores(10, null).get(0).score);

        PPYSocial.removeDelegate(delegate);
        PPYSocial.setScore(1, "stars");
        TestSupport.idle();
        // After removeDelegate, the setScore above adds no event.
        assertEquals(4, scoreEvents());
    }

    private int scoreEvents() {
        int n = 0;
        for (String e : events) {
            n += e.equals("score") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void achievementsAreListedWithPendingUnlocksAndLoaded() {
        final List<PPYAchievement> got = new ArrayList<PPYAchievement>();
        PPYAchievementDelegate delegate = new PPYAchievementDelegate() {
            public void onListSuccess(List<PPYAchievement> list) {
                got.addAll(list);
                events.add("list");
            }

            public void onListFailed() {
                events.add("failed");
            }

            public void onLoadSuccess(PPYAchievement a) {
                got.add(a);
                events.add("load");
            }

            public void onUnlockSuccess(boolean unlocked) {
            }

            public void onDownloadIconSuccess(Bitmap icon) {
            }
        };
        // an unlock the server has not confirmed goes out with the next list request
        SocialManager.getInstance().getAchievementDatabase().addAchievement(1);
        PPYSocial.listAchievements(delegate);
        awaitEvent("list");
        // The pending unlock of id 1 is sent as unlock=1, and the local list is empty once the
        // reply arrives.
        assertEquals("1", server.last("/json_achievementlist").param("unlock"));
        assertEquals("", SocialManager.getInstance().getAchievementDatabase().stringList());
        assertEquals(2, got.size());
        // The server lists two achievements, and only the first is unlocked.
        assertTrue(got.get(0).isUnlocked());
        assertFalse(got.get(1).isUnlocked());

        PPYSocial.loadAchievement(2, delegate);
        awaitEvent("load");
        // Index 2, because the list call already added two items to got.
        assertEquals("Hidden", got.get(2).getTitle());
        assertTrue(got.get(2).isSecret());

        // an item the client cannot read, here one without its description, is a failure
        server.addAchievement(3, "Untold", null, false);
        PPYSocial.loadAchievement(3, delegate);
        awaitEvent("failed");
        // Resets the server so the added achievement does not reach later tests.
        server.reset();
    }

    @Test
    public void queriesAndNicknameGoToTheServer() {
        assertNotNull(PPYSocial.updateNickname("Neo", queries()));
        awaitEvent("w_update_nickname");
        assertEquals("Neo", server.nickname(uid()));
        PPYSocial.query(new PPYSocialQuery("w_no_such_api", queries()));
        // The failure text is the server's error for an unknown API, matched whole.
        awaitEvent("failed unknown api: w_no_such_api");
    }

    @Test
    public void challengesAreSentAcceptedAndRated() {
        PPYSocialChallengeRecord record = new PPYSocialChallengeRecord();
        record.setChallengeDefinitionID(5);
        // The receiver is the player's own uid, which is why the accepted record's sender is also
        // uid().
        record.setReceiverUserID(uid());
        record.setMessage("beat me");
        record.setPayloadBinary(new byte[] { 1, 2, 3 });
        PPYSocialChallengeService service = PPYSocialChallengeService.getInstance();
        service.sendChallenge(record, queries());
        awaitEvent("w_challenge_send");
        // The challenge id comes from the send response's "id" field.
        int id = last.optInt("id");

        final List<PPYSocialChallengeRecord> accepted = new ArrayList<PPYSocialChallengeRecord>();
        PPYSocialChallengeService.Delegate delegate = new PPYSocialChallengeService.Delegate() {
            public void onChallengeAccepted(PPYSocialChallengeRecord challenge) {
                accepted.add(challenge);
                events.add("accepted");
            }
        };
        service.addDelegate(delegate);
        // Accepting through the dialog both notifies the delegate with the record as sent and
        // finishes the host activity.
        new ChallengeAcceptDialog(activity).acceptChallenge(id);
        awaitEvent("accepted");
        service.removedelegate(delegate);
        assertTrue(activity.isFinishing());
        PPYSocialChallengeRecord got = accepted.get(0);
        assertEquals(5, got.getChallengeDefinitionID());
        assertEquals(uid(), got.getSenderUserID());
        assertEquals("beat me", got.getMessage());
        assertArrayEquals(new byte[] { 1, 2, 3 }, got.getPayloadBinary());

        // STATUS_SUCCESS comes back in the response as challenge_status 2.
        service.updateChallengeStatus(id, PPYSocialChallengeService.STATUS_SUCCESS, queries());
        awaitEvent("w_challenge_status");
        assertEquals(2, last.optInt("challenge_status"));
    }

    @Test
    public void newsfeedIsPostedThroughItsDialogs() {
        PPYSocial.postNewsfeed(activity, new OfferItem("I won", "http://example.com/game", 3, new ItemDelegate() {
            public void onNewsfeedFailed(OfferItem item, int errorCode, String details) {
                events.add("feed failed");
            }

            public void onNewsfeedFinished(OfferItem item) {
                events.add("feed");
            }
        }));
        TestSupport.idle();
        // The newsfeed dialog is a Dialog, so ShadowDialog finds it. The recommend dialog below is
        // found among the window manager's views instead.
        NewsfeedDialog dialog = (NewsfeedDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitEvent("feed");
        SdkServer.Received post = server.last("/json_postnewsfeed");
        // pid and uri are the OfferItem's 3 and its URL.
        assertEquals("3", post.param("pid"));
        assertEquals("http://example.com/game", post.param("uri"));

        PPYPostNewsfeedDialog direct = new PPYPostNewsfeedDialog(activity, "hello");
        direct.show();
        direct.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPost("hello");

        PPYSocial.recommendMyApp("try it");
        TestSupport.idle();
        RecommendDialog recommend = null;
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Keeps the last RecommendDialog among the window views, and stays null if there is
            // none.
            recommend = v instanceof RecommendDialog ? (RecommendDialog) v : recommend;
        }
        recommend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPost("try it");
        assertEquals("2", server.last("/json_postnewsfeed").param("pid")); // a custom recommendation
    }

    private static void awaitPost(final String message) {
        TestSupport.await("post " + message, new Callable<Boolean>() {
            public Boolean call() {
                SdkServer.Received r = server.last("/json_postnewsfeed");
                // All three posts use the same endpoint, so the wait matches on the message of the
                // most recent one.
                return r != null && message.equals(r.param("message"));
            }
        });
    }

    @Test
    public void screensOpenTheirPages() {
        PPYSocial.showSocial(activity, PPYSocial.UI_FRIENDS);
        Intent social = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), social.getComponent().getClassName());
        // The init URL is a page name, not a full URL. UI_FRIENDS maps to ui=1, showLBS to ui=10
        // and a leaderboard to ui=5 with its board.
        assertEquals("static_home?ui=1", social.getStringExtra(WebActivity.EXTRA_INIT_URL));
        PPYSocial.showLBS(activity);
        assertEquals("static_home?ui=10", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_INIT_URL));
        PPYSocial.showLeaderboard(activity, "stars", true);
        assertEquals("static_home?ui=5&board=stars",
                shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_INIT_URL));
        PPYSocial.showChat(activity);
        assertEquals(FriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://connect.sdkhost.example:8080/social/getavatarhead?uid=7", PPYSocial.getAvatarUrlString(7));

        // Opening WebActivity with the social intent makes the server receive /misc/page with the
        // page name as the name parameter.
        Robolectric.buildActivity(WebActivity.class, social).setup();
        TestSupport.await("home page", new Callable<Boolean>() {
            public Boolean call() {
                SdkServer.Received r = server.last("/misc/page");
                return r != null && "static_home".equals(r.param("name"));
            }
        });
    }

    @Test
    public void quitTearsDownAndANewStartWorks() {
        // A WebActivity is open during quit so the test can check that quit finishes it.
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The old session key is kept to show that the restart logs in with a new one.
        String key = Session.getInstance().getSessionKey();
        TestSupport.quit();
        assertTrue(web.isFinishing());
        assertNull(AppContext.getWebCache());
        assertFalse(SocialManager.getInstance().isInitialized());
        // guarded calls log and return while the SDK is down
        PPYSocial.setScore(1, "stars");
        assertTrue(PPYSocial.listLocalScores(5, "stars").isEmpty());

        // Reinitializes with the config object the SDK held before quitting, which is still
        // readable through SocialManager.
        PPYSocial.initWithConfig(RuntimeEnvironment.getApplication(), SocialManager.getInstance().getSocialConfig());
        assertTrue(SocialManager.getInstance().isInitialized());
        TestSupport.await("login again", StartLoginTest.loggedIn());
        assertFalse(key.equals(Session.getInstance().getSessionKey()));
    }
}
