/*
 * Drives ExternalWebActivity and a payment subclass of it, both of which load a page in a WebView
 * that exposes a JsBridge named _papaya_script. start puts the url extra on the intent and runs
 * the activity through setup. bridge reads the interface back from the Robolectric WebView shadow,
 * which gives null once the interface has been removed. The test server starts once for the class,
 * and the app is quit after each test.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.Session;
import com.jalvedex.payment.AmazonActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Outside pages with the _papaya_script bridge, and the Amazon payment page on it. */
@RunWith(RobolectricTestRunner.class)
public class ExternalWebActivityTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    static <T extends ExternalWebActivity> T start(Class<T> type, String url) {
        Intent intent = new Intent(AppFacade.getApplicationContext(), type).putExtra("url", url);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the registered object itself, so tests can check by identity that the same JsBridge
     * is registered again.
     */
    static ExternalWebActivity.JsBridge bridge(Activity activity) {
        WebView webView = (WebView) activity.findViewById(ResourceIds.id("webview"));
        return (ExternalWebActivity.JsBridge) shadowOf(webView).getJavascriptInterface("_papaya_script");
    }

    @Test
    public void outsidePageSeesTheUserAndAnswersWithAUrl() throws Exception {
        // Waits for login so that userId and userNickname have a session to report.
        TestSupport.await("logged in", () -> AppFacade.getSession().isLoggedIn());
        // Adds uid 7 as a friend, so isFriend_(7) gives 1 and listFriends_(0) returns the same uid
        // and name pair.
        AppFacade.getSession().getFriends().addUserFromJSON(new JSONArray("[7,\"Ann\"]"), 0);
        ExternalWebActivity activity = start(ExternalWebActivity.class, "https://pay.example.org/start");
        WebView webView = (WebView) activity.findViewById(ResourceIds.id("webview"));
        assertEquals("https://pay.example.org/start", shadowOf(webView).getLastLoadedUrl());

        ExternalWebActivity.JsBridge bridge = bridge(activity);
        assertEquals(Session.getInstance().getUID(), bridge.userId());
        assertEquals(AppFacade.getSession().getDispname(), bridge.userNickname());
        assertEquals(1, bridge.isFriend_(7));
        assertEquals("[7,\"Ann\"]", bridge.listFriends_(0));

        // a link to another site leaves the bridge behind; back on the page's own site it is there again
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example.net/x");
        assertNull(bridge(activity));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://pay.example.org/done");
        assertSame(bridge, bridge(activity));

        // closeAndRedirect ends the activity with RESULT_OK and the given url as the url extra of
        // the result intent. idle runs pending main-thread work before the checks.
        bridge.closeAndRedirect("static_more");
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("static_more", shadowOf(activity).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void amazonPaymentStaysUnpaid() {
        // No url extra is passed. After setAmazonToken the toast_failpay text shows and the
        // activity does not finish, so an unpaid purchase leaves the screen up.
        AmazonActivity activity = start(AmazonActivity.class, null);
        bridge(activity).setAmazonToken("token");
        TestSupport.idle();
        assertEquals(AppFacade.getString("toast_failpay"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
