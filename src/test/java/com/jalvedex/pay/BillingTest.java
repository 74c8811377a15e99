/*
 * Drives in-app billing through static switches on BillingService that set support and the
 * purchase response, then hands in signed purchase data itself through deliverPurchase. A
 * delivered purchase is stored in the app's billing database and sent for verification. It is
 * removed once the server credits the order, and the payment's delegate hears the result. Other
 * tests cover refusal of an unknown or reused nonce, the signature check against another key, a
 * purchase started from a page and reported back by script, and a cancelled purchase.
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
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.TestSupport;
import com.jalvedex.billing.BillingService;
import com.jalvedex.billing.Consts.ResponseCode;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.billing.Security;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.PaymentPurchaseDialog;
import com.jalvedex.core.Session;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.stub.SdkServer;
import com.jalvedex.web.WebActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** In-app billing: only a purchase the test itself delivers, signed and with a known nonce, pays. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    /**
     * Resets the static billing switches so the next test starts with billing unsupported;
     * setDown(false) clears any outage a failed test left behind.
     */
    @After
    public void quit() {
        BillingService.supported = false;
        BillingService.purchaseResponse = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
        PPYBillingManager.getBilling();
        PPYBillingManager.destroy();
        server.setDown(false);
        TestSupport.quit();
    }

    /** Billing supported by the test, the item chosen for the payment, and "yes" pressed. */
    static PaymentTest.Recorder buyThroughBilling(ResponseCode response) {
        // A balance of 10 is below the item's price of 60, so the top-up dialog appears rather
        // than the direct payment dialog.
        Activity activity = PaymentTest.loggedIn(10);
        BillingService.supported = true;
        BillingService.purchaseResponse = response;
        // a billing object kept from an earlier test's application holds that application's database
        PPYBillingManager.destroy();
        // The purchase database is opened for the session's app id, and billing readiness is then
        // polled rather than assumed.
        PPYBillingManager.getBilling().initPurchaseDB(Session.getInstance().getAppID());
        TestSupport.await("billing ready", () -> PPYBillingManager.getBilling().billingSupported());
        PaymentTest.Recorder recorder = new PaymentTest.Recorder();
        PPYSocial.addPayment(activity, new PPYPayment("Sword", "a sword", 60, null, recorder));
        // The tests press BUTTON_NEGATIVE as "yes" on this dialog.
        PaymentTest.click(PaymentTest.awaitDialog(PaymentPurchaseDialog.class), DialogInterface.BUTTON_NEGATIVE);
        TestSupport.idle();
        return recorder;
    }

    /** The store's signed data for one purchased order of the item. */
    static String signedData(long nonce, String orderId) throws Exception {
        // The order names product papayas_100 and this app's package with purchaseState 0, and the
        // nonce sits at the top level beside the orders array.
        JSONObject order = new JSONObject().put("notificationId", "n-" + orderId).put("orderId", orderId)
                .put("packageName", AppFacade.getApplicationContext().getPackageName()).put("productId", "papayas_100")
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
        return new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(order)).toString();
    }

    static String sign(KeyPair keys, String data) throws Exception {
        // SHA1withRSA over the platform-default bytes of the data, Base64-encoded with the app's
        // own encoder; this is the form deliverPurchase and Security.verify take here.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes());
        return com.jalvedex.core.Base64.encode(s.sign());
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair on every call; a second call gives a signature from a key
        // other than the one checked.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Counts rows in the history table of the first database named inappbilling.*.db, or returns
     * -1 when no such database exists. The database is closed in finally even though the return
     * sits inside try.
     */
    static long storedPurchases() {
        for (String name : AppFacade.getApplicationContext().databaseList()) {
            if (name.startsWith("inappbilling.") && name.endsWith(".db")) {
                SQLiteDatabase db = AppFacade.getApplicationContext().openOrCreateDatabase(name, 0, null);
                try {
                    return DatabaseUtils.queryNumEntries(db, "papaya_inappbilling_history");
                } finally {
                    db.close();
                }
            }
        }
        return -1;
    }

    /**
     * The number of verify requests the server has seen so far, taken as a baseline before a
     * delivery.
     */
    static int verifyRequests() {
        return TestSupport.count("/json_iab_verify");
    }

    @Test
    public void aDeliveredPurchaseIsKeptUntilVerifiedAndFinishesThePayment() throws Exception {
        PaymentTest.Recorder recorder = buyThroughBilling(ResponseCode.RESULT_OK);
        assertTrue(recorder.results.isEmpty());
        int uid = Session.getInstance().getUID();
        String data = signedData(Security.generateNonce(), "order-1");

        // the verify request fails: the purchase stays stored and the payment open
        server.setDown(true);
        // deliverPurchase returns a collection with one entry here, matching the single order.
        assertEquals(1, BillingService.deliverPurchase(data, sign(keys(), data)).size());
        assertEquals(1, storedPurchases());
        // The verify failure shows up only as the log message with the server's 503 status; the
        // delegate stays silent.
        TestSupport.await("verify failed", () -> PaymentTest.logged("http connection failed: 503"));
        server.setDown(false);
        assertTrue(recorder.results.isEmpty());

        // the stored request is sent again: the server credits the order and the payment finishes
        PPYBillingManager.getBilling().initPurchaseDB(Session.getInstance().getAppID());
        TestSupport.await("payment ended", () -> !recorder.results.isEmpty());
        TestSupport.await("stored purchase removed", () -> storedPurchases() == 0);
        assertEquals(1, recorder.results.size());
        assertTrue(recorder.results.get(0).matches("finished T\\d+"));
        // The starting balance of 10 plus the 100 from papayas_100 gives 110.
        assertEquals(110, server.papayas(uid));
        // The verify request's x parameter is JSON whose data field holds the signed data string,
        // itself JSON, so it is parsed twice to reach the product id.
        assertEquals("papayas_100", new JSONObject(new JSONObject(server.last("/json_iab_verify").param("x"))
                .getString("data")).getJSONArray("orders").getJSONObject(0).getString("productId"));
    }

    @Test
    public void refusesAnUnknownOrReusedNonceAndAForeignSignature() throws Exception {
        PaymentTest.loggedIn(0);
        KeyPair keys = keys();
        int verifies = verifyRequests();
        String data = signedData(4242L, "order-2");
        // Nonce 4242 did not come from Security.generateNonce, so the delivery is refused with
        // null.
        assertNull(BillingService.deliverPurchase(data, sign(keys, data)));

        String known = signedData(Security.generateNonce(), "order-3");
        assertNotNull(BillingService.deliverPurchase(known, sign(keys, known)));
        TestSupport.await("verify sent", () -> verifyRequests() > verifies);
        // Exactly one verify request was added, for order-3, which also shows the refused delivery
        // above sent none.
        assertEquals(verifies + 1, verifyRequests());
        assertTrue(server.last("/json_iab_verify").param("x").contains("order-3"));
        // Delivering the same data again reuses a nonce the first delivery already consumed, so it
        // is refused.
        assertNull(BillingService.deliverPurchase(known, sign(keys, known)));

        // the signature check against the caller's public key, handed as Base64 X.509
        PublicKey key = Security.generatePublicKey(com.jalvedex.core.Base64.encode(keys.getPublic().getEncoded()));
        assertTrue(Security.verify(key, known, sign(keys, known)));
        // A signature from a freshly generated pair fails against the first pair's public key.
        assertFalse(Security.verify(key, known, sign(keys(), known)));
    }

    @Test
    public void aPageBuysAPackAndHearsTheDeliveredPurchase() throws Exception {
        PaymentTest.loggedIn(0);
        Intent intent = new Intent(AppFacade.getApplicationContext(), WebActivity.class)
                .putExtra(WebActivity.EXTRA_INIT_URL, "static_getpapayas");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The page's web view is not there at once, so the test waits for the top view before
        // using its script bridge.
        TestSupport.await("page", () -> activity.getWebViewController().getTopWebView() != null);
        PapayaWebView page = activity.getWebViewController().getTopWebView();

        // unsupported billing: the page's call is refused
        page.getPapayaScript().purchase("papayas_100");
        TestSupport.idle();
        // BillingService.supported is still false from the reset, so the page's purchase is
        // refused with this toast.
        assertEquals("You are not allowed to make payments!", ShadowToast.getTextOfLatestToast());

        BillingService.supported = true;
        BillingService.purchaseResponse = ResponseCode.RESULT_OK;
        // As in buyThroughBilling, any earlier manager is dropped and re-created for this
        // session's app id before support is awaited.
        PPYBillingManager.destroy();
        PPYBillingManager.getBilling().initPurchaseDB(Session.getInstance().getAppID());
        TestSupport.await("billing ready", () -> PPYBillingManager.getBilling().billingSupported());
        page.getPapayaScript().purchase("papayas_100");
        TestSupport.idle();
        String data = signedData(Security.generateNonce(), "order-page");
        BillingService.deliverPurchase(data, sign(keys(), data));
        // The page learns of the order through a javascript: URL that calls transactionFinished
        // with the order id, the product id and 1.
        TestSupport.await("page told", () -> String.valueOf(shadowOf(page).getLastLoadedUrl())
                .startsWith("javascript:transactionFinished('order-page', 'papayas_100', 1)"));
    }

    @Test
    public void aCancelledPurchaseClosesThePayment() {
        // A cancel response ends the payment with "closed" and nothing else.
        PaymentTest.Recorder recorder = buyThroughBilling(ResponseCode.RESULT_USER_CANCELED);
        TestSupport.await("payment ended", () -> !recorder.results.isEmpty());
        assertEquals(Collections.singletonList("closed"), recorder.results);
    }
}
