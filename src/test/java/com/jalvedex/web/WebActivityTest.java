/*
 * Robolectric tests that start WebActivity or one of two subclasses with an intent naming a first
 * page and whether a session is needed. They wait until the controller's top web view has loaded
 * that page from the shared SdkServer, then drive the views' clients, script bridge, back key,
 * menu items and activity results. start records each activity controller in a static list, and
 * after every test closePages destroys them and quitApp quits the app, so no activity is carried
 * into the next test. pageRequest searches the server's request log from the newest entry back, so
 * it sees the latest request for a page.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.GameConfig;
import com.jalvedex.core.PageStore;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.Session;
import com.jalvedex.gamesdk.wallpaper.PPYWallpaperSettingsActivity;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.stub.SdkServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** WebActivity and its subclasses hosting pages from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    /**
     * Set once for the whole class in startServer and shared by every test.
     */
    static SdkServer server;
    /**
     * Static, so it spans tests; destroyStarted empties it after each one.
     */
    static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    static <T extends WebActivity> T start(Class<T> type, String page, boolean requireSid) {
        // EXTRA_REQUIRE_SID is always put, true or false.
        Intent intent = new Intent(AppFacade.getApplicationContext(), type).putExtra(WebActivity.EXTRA_REQUIRE_SID, requireSid);
        // A null page leaves the first page to the activity: the tests expect static_welcome for
        // SocialRegistrationActivity and GameConfig.wallpaperSettingsUrl for the wallpaper
        // settings.
        if (page != null) {
            intent.putExtra(WebActivity.EXTRA_INIT_URL, page);
        }
        // setup() takes the activity through create, start and resume before the test touches it.
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        started.add(activity);
        return activity.get();
    }

    /** Closes the pages of every activity started, as leaving them would. */
    static void destroyStarted() {
        for (ActivityController<?> activity : started) {
            // Lifecycle order matters: pause, then stop, then destroy.
            activity.pause().stop().destroy();
        }
        started.clear();
    }

    @After
    public void closePages() {
        destroyStarted();
    }

    /** Waits until the controller's top view shows the page whose URL ends with the given text. */
    static PapayaWebView awaitPage(final WebViewController controller, final String urlEnd) {
        // A null top view, or one with no loadDataWithBaseURL yet, counts as not ready; only a
        // base URL ending with urlEnd ends the wait.
        TestSupport.await(urlEnd, () -> {
            PapayaWebView top = controller.getTopWebView();
            ShadowWebView.LoadDataWithBaseURL data = top == null ? null : shadowOf(top).getLastLoadDataWithBaseURL();
            return data != null && data.baseUrl.endsWith(urlEnd);
        });
        // Read again after the wait, so the caller gets the view that passed the check.
        return controller.getTopWebView();
    }

    static SdkServer.Received pageRequest(String name) {
        List<SdkServer.Received> requests = server.requests();
        // Newest first, so when a page was requested several times the latest request is the one
        // checked, e.g. its sid.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (name.equals(requests.get(i).param("name"))) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no request for " + name);
    }

    static String lastScript(PapayaWebView webView) {
        // Idling the main looper first lets a posted callJS reach the view before its last loaded
        // URL, the javascript: URL, is read.
        TestSupport.idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void opensItsPageShowsTheTitleGoesBackAndRefreshes() {
        WebActivity activity = start(WebActivity.class, "static_home", false);
        WebViewController controller = activity.getWebViewController();
        PapayaWebView home = awaitPage(controller, "/social/static_home");
        assertTrue(shadowOf(home).getLastLoadDataWithBaseURL().data.contains("<h1>home</h1>"));
        // the finished page is asked for its title, and the page answers through the bridge
        shadowOf(home).getWebViewClient().onPageFinished(home, home.getPapayaURL().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("javascript:window.Papaya.updateTitle_(document.title)", lastScript(home));
        // Calling updateTitle_ directly plays the page's answer through the bridge.
        home.getPapayaScript().updateTitle_("Home page");
        TestSupport.idle();
        assertEquals("Home page", activity.getTitle().toString());

        controller.openUrl("static_more");
        PapayaWebView more = awaitPage(controller, "/social/static_more");
        // Opening a second page hides the first instead of removing it, which lets back show it
        // again.
        assertEquals(View.INVISIBLE, home.getVisibility());
        home.callJS("shown()");
        assertEquals("javascript:shown()", lastScript(home));
        // Back with two pages pops the top one and is consumed: home is top and visible again, and
        // more is detached or hidden.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertSame(home, controller.getTopWebView());
        assertEquals(View.VISIBLE, home.getVisibility());
        assertTrue(more.getParent() == null || more.getVisibility() != View.VISIBLE);
        // the page shown again is asked for its title
        assertEquals("javascript:window.Papaya.updateTitle_(document.title)", lastScript(home));

        // Menu item 0 reloads: a new view replaces home and the history holds one entry.
        activity.onMenuItemSelected(0, new RoboMenuItem(0));
        PapayaWebView reloaded = awaitPage(controller, "/social/static_home");
        assertNotSame(home, reloaded);
        assertEquals(1, controller.getHistories().size());

        // Menu item 6 starts another WebActivity on static_feedback.
        activity.onMenuItemSelected(0, new RoboMenuItem(6));
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("static_feedback", feedback.getStringExtra(WebActivity.EXTRA_INIT_URL));
    }

    @Test
    public void registrationOpensWelcomeWithoutSessionAndFinishLoginClosesIt() {
        PageStore.getInstance().sendUpdateRequest();
        SocialRegistrationActivity activity = start(SocialRegistrationActivity.class, null, true);
        PapayaWebView welcome = awaitPage(activity.getWebViewController(), "/social/static_welcome");
        // Although a session is required here, the welcome page's request carries no sid.
        assertNull(pageRequest("static_welcome").sid);
        // finishLogin from the page closes the registration activity.
        welcome.getPapayaScript().finishLogin();
        TestSupport.idle();
        assertTrue(activity.isFinishing());

        GameConfig.wallpaperSettingsUrl = "static_wallpaper";
        PPYWallpaperSettingsActivity settings = start(PPYWallpaperSettingsActivity.class, null, false);
        awaitPage(settings.getWebViewController(), "/social/static_wallpaper");
    }

    @Test
    public void aPageNeedingTheSessionOpensOnceLoggedIn() {
        // Waiting for login makes a session key exist, which the page request must then carry as
        // its sid.
        TestSupport.await("logged in", () -> AppFacade.getSession().isLoggedIn());
        PageStore.getInstance().sendUpdateRequest();
        WebActivity activity = start(WebActivity.class, "static_home", true);
        PapayaWebView home = awaitPage(activity.getWebViewController(), "/social/static_home");
        assertEquals(Session.getInstance().getSessionKey(), pageRequest("static_home").sid);
        assertTrue(home.isRequireSid());
    }

    @Test
    public void backOnTheFirstPageIsLeftToTheActivity() {
        SocialRegistrationActivity welcome = start(SocialRegistrationActivity.class, null, false);
        awaitPage(welcome.getWebViewController(), "static_welcome");
        // On the welcome page back is consumed yet the activity keeps running; a plain WebActivity
        // on its first page finishes instead.
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse("not backable", welcome.isFinishing());

        WebActivity activity = start(WebActivity.class, "static_home", false);
        awaitPage(activity.getWebViewController(), "static_home");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outsideLinksOpenExternallyAndTheirAnswerComesBack() {
        WebActivity activity = start(WebActivity.class, "static_home", false);
        WebViewController controller = activity.getWebViewController();
        PapayaWebView home = awaitPage(controller, "static_home");
        // A URL outside the server is not loaded in the view: shouldOverrideUrlLoading returns
        // true and an activity is started for result with request code 10 and the URL in its "url"
        // extra.
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "https://example.org/pay"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        assertEquals("https://example.org/pay", started.intent.getStringExtra("url"));

        // A result with a "url" extra opens that page in the same controller, giving two
        // histories.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("url", "static_more"));
        awaitPage(controller, "/social/static_more");
        assertEquals(2, controller.getHistories().size());
        // A result with a "script" extra is run as a javascript: URL on the top view.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("script", "done()"));
        assertEquals("javascript:done()", lastScript(controller.getTopWebView()));
    }
}
