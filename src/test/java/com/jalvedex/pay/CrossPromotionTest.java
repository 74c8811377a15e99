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
import com.jalvedex.core.AppFacade;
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
        AppFacade.quit();
        TestSupport.idle();
    }

    @org.junit.Before
    public void debugLog() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void getsATokenLoadsThePanelsShowsAndStopsABannerAndOpensThePage() throws Exception {
        server.addPromoApp("app-a", "secret-a");
        System.out.println("T " + System.currentTimeMillis() + " 63");
        server.addPromoApp("app-b", "secret-b");
        System.out.println("T " + System.currentTimeMillis() + " 65");
        server.addPromoApp("app-c", "secret-c");
        System.out.println("T " + System.currentTimeMillis() + " 67");
        final Set<Integer> loaded = Collections.synchronizedSet(new TreeSet<Integer>());
        System.out.println("T " + System.currentTimeMillis() + " 69");
        PanelManager panels = PanelManager.getInstance();
        System.out.println("T " + System.currentTimeMillis() + " 71");
        panels.setListener(new PanelListener() {
            public void onImageLoaded(int index) {
                loaded.add(index);
            }
        });
        System.out.println("T " + System.currentTimeMillis() + " 77");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("T " + System.currentTimeMillis() + " 79");
        BannerAdView banner = new BannerAdView(activity);
        System.out.println("T " + System.currentTimeMillis() + " 81");

        // a wrong secret gets no token, and does not block the next request
        AdManager.requestToken("app-a", "wrong");
        System.out.println("T " + System.currentTimeMillis() + " 85");
        assertNull(ServerConfig.token);
        System.out.println("T " + System.currentTimeMillis() + " 87");
        assertFalse(AdManager.requesting);
        System.out.println("T " + System.currentTimeMillis() + " 89");

        AdManager.requestToken("app-a", "secret-a");
        System.out.println("T " + System.currentTimeMillis() + " 92");
        assertNotNull(ServerConfig.token);
        System.out.println("T " + System.currentTimeMillis() + " 94");
        TestSupport.await("panel images", () -> loaded.size() == 2);
        System.out.println("T " + System.currentTimeMillis() + " 96");
        assertEquals(1, AdManager.loadState);
        System.out.println("T " + System.currentTimeMillis() + " 98");
        assertEquals(2, panels.getArray().length);
        System.out.println("T " + System.currentTimeMillis() + " 100");
        assertTrue(panels.getArray()[0].getString("url").endsWith("/app-b.png"));
        System.out.println("T " + System.currentTimeMillis() + " 102");
        TestSupport.await("button images", () -> panels.getBitmaps()[5] != null && panels.getBitmaps()[6] != null);
        System.out.println("T " + System.currentTimeMillis() + " 104");
        assertNotNull(panels.getBitmaps()[1]);
        System.out.println("T " + System.currentTimeMillis() + " 106");

        TestSupport.await("banner shown", () -> banner.getVisibility() == View.VISIBLE);
        System.out.println("T " + System.currentTimeMillis() + " 109");
        assertEquals(2, banner.getArray().length);
        System.out.println("T " + System.currentTimeMillis() + " 111");
        AdManager.stopBanners();
        System.out.println("T " + System.currentTimeMillis() + " 113");
        TestSupport.idle();
        System.out.println("T " + System.currentTimeMillis() + " 115");
        assertEquals(View.GONE, banner.getVisibility());
        System.out.println("T " + System.currentTimeMillis() + " 117");

        String page = ServerConfig.panelUrl + "?token=" + ServerConfig.token;
        System.out.println("T " + System.currentTimeMillis() + " 120");
        CPWebViewActivity web = Robolectric.buildActivity(CPWebViewActivity.class,
                new Intent(activity, CPWebViewActivity.class).putExtra("url", page)).setup().get();
        WebView webView = webViewOf(web);
        System.out.println("T " + System.currentTimeMillis() + " 124");
        TestSupport.await("page loaded", () -> page.equals(shadowOf(webView).getLastLoadedUrl()));
        System.out.println("T " + System.currentTimeMillis() + " 126");

        // after back, a late page error is ignored
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("T " + System.currentTimeMillis() + " 130");
        assertTrue(web.isFinishing());
        System.out.println("T " + System.currentTimeMillis() + " 132");
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "lost", page);
        System.out.println("T " + System.currentTimeMillis() + " 134");
        TestSupport.idle();
        System.out.println("T " + System.currentTimeMillis() + " 136");
    }
}
