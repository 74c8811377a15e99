/*
 * Tests payments with the in-app currency through the SDK's addPayment and the game script's pay
 * call. It also holds helpers the billing tests reuse: a delegate that records outcomes, a
 * logged-in activity with a set balance, a wait for an overlay dialog, a button click and a log
 * search. With enough balance the payment dialog appears, and with too little the top-up dialog.
 * With the server down, the balance request fails the payment and shows a toast.
 */
package com.jalvedex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.PapayaPaymentDialog;
import com.jalvedex.core.PaymentPurchaseDialog;
import com.jalvedex.core.Session;
import com.jalvedex.game.GameEngine;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.stub.SdkServer;
import com.jalvedex.web.OverlayTest;
import com.jalvedex.web.WebActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Paying with papayas: PPYSocial.addPayment and the script's pay call, through the shop's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @After
    public void quit() {
        server.setDown(false);
        TestSupport.quit();
    }

    /** Records what a payment's delegate hears. */
    static final class Recorder implements PPYPaymentDelegate {
        /**
         * Synchronized because the tests poll it while the delegate adds to it. Entries are
         * "closed", "failed" or "finished " followed by the transaction id.
         */
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());

        public void onPaymentClosed(PPYPayment payment) {
            results.add("closed");
        }

        public void onPaymentFailed(PPYPayment payment, int errorCode, String message) {
            results.add("failed");
        }

        public void onPaymentFinished(PPYPayment payment) {
            results.add("finished " + payment.getTransactionID());
        }
    }

    /** An activity of the started app, logged in, with the given papaya balance. */
    static Activity loggedIn(int papayas) {
        // After the activity is set up, the helper waits for the session to connect, so the UID is
        // known before the balance is set on the server.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.await("logged in", () -> PPYSession.getInstance().isConnected());
        TestSupport.server().setPapayas(Session.getInstance().getUID(), papayas);
        return activity;
    }

    /** Waits until an overlay dialog of the type is on screen. */
    static <T extends View> T awaitDialog(final Class<T> type) {
        // Overlay dialogs are Views added to the window manager, so the shadow's view list is
        // searched for an instance of the type.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        final ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        // A list lets the lambda hand its match out; the first matching view in the window
        // manager's list is returned.
        final List<T> found = new ArrayList<T>();
        TestSupport.await(type.getSimpleName() + " shown", () -> {
            for (View v : shadow.getViews()) {
                if (type.isInstance(v)) {
                    found.add(type.cast(v));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /**
     * The view must be an OverlayCustomDialog or the cast throws; which is a DialogInterface
     * button constant.
     */
    static void click(View dialog, int which) {
        ((com.jalvedex.view.OverlayCustomDialog) dialog).getButton(which).performClick();
    }

    static boolean logged(String text) {
        // Searches only messages logged under the jalvedex tag, by substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalvedex")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void paysWithEnoughOrTooFewPapayas() {
        Activity activity = loggedIn(100);

        // the script's pay call: enough papayas, "yes" spends nothing and fails the payment
        GameEngine engine = new GameEngine(activity);
        try {
            // Checked exceptions from initialize are rethrown as AssertionError, since the test
            // method declares none.
            engine.initialize("paymentManager.add \"Sword\" \"a sharp sword\" null 60 @paid null".getBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        click(awaitDialog(PapayaPaymentDialog.class), DialogInterface.BUTTON_POSITIVE);
        // The script's outcome is read from its callfunc log line, matched as a substring.
        TestSupport.await("script told", () -> logged("script: callfunc @paid(10001, -1, null, null, null)"));

        // the SDK call: "no" closes it
        Recorder no = new Recorder();
        PPYSocial.addPayment(activity, new PPYPayment("Shield", "a shield", 60, null, no));
        click(awaitDialog(PapayaPaymentDialog.class), DialogInterface.BUTTON_NEGATIVE);
        TestSupport.idle();
        // Only "closed" is heard; no failure or finish follows the declined dialog.
        assertEquals(Collections.singletonList("closed"), no.results);

        // too few papayas: the top-up dialog; billing is unsupported, so "yes" closes and opens the shop
        server.setPapayas(Session.getInstance().getUID(), 10);
        Recorder few = new Recorder();
        PPYSocial.addPayment(activity, new PPYPayment("Armour", "an armour", 60, null, few));
        PaymentPurchaseDialog topUp = awaitDialog(PaymentPurchaseDialog.class);
        assertTrue(OverlayTest.containsText(topUp, "Buy 100 papayas for Armour?"));
        click(topUp, DialogInterface.BUTTON_NEGATIVE);
        TestSupport.idle();
        assertEquals(Collections.singletonList("closed"), few.results);
        // The shop opens as a WebActivity on the static_getpapayas page, read from the
        // application's record of started activities.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("static_getpapayas", page.getStringExtra(WebActivity.EXTRA_INIT_URL));
    }

    @Test
    public void aFailedBalanceRequestFailsThePayment() {
        Activity activity = loggedIn(100);
        Recorder recorder = new Recorder();
        // The balance fetch made by addPayment fails while the server is down; the finally block
        // restores the server even if the wait times out.
        server.setDown(true);
        try {
            PPYSocial.addPayment(activity, new PPYPayment("Sword", "a sword", 60, null, recorder));
            TestSupport.await("payment ended", () -> !recorder.results.isEmpty());
        } finally {
            server.setDown(false);
        }
        TestSupport.idle();
        // The single result is "failed", and the latest toast is the app's toast_failpay string.
        assertEquals(Collections.singletonList("failed"), recorder.results);
        assertEquals(AppFacade.getString("toast_failpay"), ShadowToast.getTextOfLatestToast());
    }
}
