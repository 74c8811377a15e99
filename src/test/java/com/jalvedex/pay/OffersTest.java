/*
 * Checks that the offer entry points reach their offer objects. The SDK's wall call changes the
 * connector's shown count only after the static switch on AdWrapperView is turned on, and it
 * records the given user id. A web page's bridge call then opens the wall for the session's UID.
 * The offers call records its argument in PPYOffers.lastShown.
 */
package com.jalvedex.pay;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.Session;
import com.jalvedex.core.TapjoyConnector;
import com.jalvedex.offer.PPYOffers;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.view.AdWrapperView;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The offer calls of the SDK and of the page bridge reach the offer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @After
    public void quit() {
        // The switch is static, so it is turned off after each test so the next one starts with it
        // off.
        AdWrapperView.runTapjoyInstance = false;
        TestSupport.quit();
    }

    @Test
    public void offersReachTheirStandInsTheTapjoyWallOnlyWhenEnabled() {
        TapjoyConnector tapjoy = TapjoyConnector.getTapjoyConnectInstance();
        // The connector comes from a static getter, so counts are compared against this baseline
        // rather than zero.
        int shown = tapjoy.offersShown;
        PPYSocial.showTapjoyOffers("player-1");
        TestSupport.idle();
        // With the switch off, the call leaves the count at the baseline.
        assertEquals(shown, tapjoy.offersShown);

        AdWrapperView.runTapjoyInstance = true;
        PPYSocial.showTapjoyOffers("player-1");
        TestSupport.idle();
        assertEquals(shown + 1, tapjoy.offersShown);
        assertEquals("player-1", tapjoy.userID);

        // a page asks for the wall: it opens for the session's user
        PaymentTest.loggedIn(0);
        Intent intent = new Intent(AppFacade.getApplicationContext(), WebActivity.class)
                .putExtra(WebActivity.EXTRA_INIT_URL, "static_home");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        PapayaWebView page = activity.getWebViewController().getTopWebView();
        page.getPapayaScript().showTapjoyOffers();
        TestSupport.idle();
        assertEquals(shown + 2, tapjoy.offersShown);
        // The page's call passes no id, and the connector gets the session's UID as a string.
        assertEquals(String.valueOf(Session.getInstance().getUID()), tapjoy.userID);

        PPYSocial.showOffers(activity, "gamesdk-demo-offers");
        assertEquals("gamesdk-demo-offers", PPYOffers.lastShown);
    }
}
