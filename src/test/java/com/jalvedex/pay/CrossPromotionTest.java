/*
 * Walks the cross-promotion flow against three promo apps registered on the test server. A token
 * request with a wrong secret leaves no token and clears the requesting flag. With the right
 * secret a token arrives, and the panel manager loads two panel entries and their images, passing
 * each index to the listener. A banner created beforehand becomes visible and hides once banners
 * are stopped. The promotion page then opens with the token in its query, and a back press
 * finishes it before a late load completion and page error reach its clients.
 */
package com.jalvedex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvedex.TestSupport;
import com.jalvedex.cross.activity.CPWebViewActivity;
import com.jalvedex.cross.ads.AdManager;
import com.jalvedex.cross.ads.PanelManager;
import com.jalvedex.cross.internal.ServerConfig;
import com.jalvedex.cross.panel.PanelListener;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.stub.SdkServer;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Cross-promotion: token, panel data and images, a banner, and the promotion web page. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @After
    public void quit() {
        TestSupport.quit();
    }

    /**
     * Assumes the content root's first child is a container whose first child is the web view;
     * another layout makes the casts fail.
     */
    static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void getsATokenLoadsThePanelsShowsAndStopsABannerAndOpensThePage() throws Exception {
        server.addPromoApp("app-a", "secret-a");
        server.addPromoApp("app-b", "secret-b");
        server.addPromoApp("app-c", "secret-c");
        // A synchronized set lets the listener and the polling await touch it from different
        // threads; a repeated index counts once.
        final Set<Integer> loaded = Collections.synchronizedSet(new TreeSet<Integer>());
        PanelManager panels = PanelManager.getInstance();
        panels.setListener(new PanelListener() {
            public void onImageLoaded(int index) {
                loaded.add(index);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(activity);

        // a wrong secret gets no token, and does not block the next request
        AdManager.requestToken("app-a", "wrong");
        assertNull(ServerConfig.token);
        // requesting is false again after the failed attempt, so the next requestToken is not
        // skipped.
        assertFalse(AdManager.requesting);

        AdManager.requestToken("app-a", "secret-a");
        // The token is set by the time requestToken returns, so no wait is needed, unlike for the
        // images.
        assertNotNull(ServerConfig.token);
        TestSupport.await("panel images", () -> loaded.size() == 2);
        assertEquals(1, AdManager.loadState);
        assertEquals(2, panels.getArray().length);
        // The first panel entry's image URL ends in /app-b.png.
        assertTrue(panels.getArray()[0].getString("url").endsWith("/app-b.png"));
        // Slots 5 and 6 of the bitmap array are awaited on their own after the panel images; slot
        // 1 is expected to be filled by then.
        TestSupport.await("button images", () -> panels.getBitmaps()[5] != null && panels.getBitmaps()[6] != null);
        assertNotNull(panels.getBitmaps()[1]);

        TestSupport.await("banner shown", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(2, banner.getArray().length);
        AdManager.stopBanners();
        TestSupport.idle();
        assertEquals(View.GONE, banner.getVisibility());

        // The page URL is the panel URL with the token as its query, and the web view's loaded URL
        // is compared to it exactly.
        String page = ServerConfig.panelUrl + "?token=" + ServerConfig.token;
        CPWebViewActivity web = Robolectric.buildActivity(CPWebViewActivity.class,
                new Intent(activity, CPWebViewActivity.class).putExtra("url", page)).setup().get();
        WebView webView = webViewOf(web);
        TestSupport.await("page loaded", () -> page.equals(shadowOf(webView).getLastLoadedUrl()));

        // after back, the finished load queued before it and a late page error are ignored
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
        // The error arrives after the activity is finishing; idle runs any queued work so that a
        // failure from it would surface in this test.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "lost", page);
        TestSupport.idle();
    }
}
