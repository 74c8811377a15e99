/*
 * Checks that each host call a script makes comes back to the script's named function with its
 * request id. The test puts files on the stub server, waits for login, loads a script of request,
 * cache, newsfeed, payment and video calls, and awaits each callback in the script log. It answers
 * the newsfeed and payment dialogs, then feeds a notification's saved tap intent to
 * `ResumeGameService`, once with the game running and once after it is destroyed. A second script
 * checks resource expiry, sound loading and a delayed notification. `payment` looks for the
 * payment dialog among the window manager's views.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.NewsfeedDialog;
import com.jalvedex.core.PaymentPurchaseDialog;
import com.jalvedex.core.VideoView;
import com.jalvedex.stub.SdkServer;

import java.nio.charset.Charset;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The script's host calls: each answer comes back to the script's function. */
@RunWith(RobolectricTestRunner.class)
public class ScriptHostTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    private static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Test
    public void hostCallsAnswerTheScript() throws Exception {
        Charset utf8 = Charset.forName("UTF-8");
        // The table file is three bytes, which is why the log below expects "3 bytes".
        server.putGameFile("data/hello.json", "{\"hi\":1}".getBytes(utf8));
        server.putGameFile("img/host-old.png", new byte[] { 1, 2 });
        server.putGameFile("sfx/host.wav", new byte[] { 3 });
        server.putGameFile("tables/levels.tbl", new byte[] { 4, 5, 6 });
        // The script starts only after the session reports a login.
        TestSupport.await("login", () -> AppFacade.getSession().isLoggedIn());
        Scripts.use("requestManager.add \"data/hello.json\" 1 @onGet 7",
                "requestManager.addPost \"saves/slot1\" 1 @onPost \"state=3\" 0 null",
                "requestManager.addQuery \"w_set_score\" {\"board\" \"daily\" \"score\" 7} @onQuery null",
                "requestManager.listAchievements @onList null",
                "requestManager.unlockAchievements 1 @onUnlock null",
                "requestManager.addNotification \"Bonus\" \"Come back\" 0 1 @onNotify 5",
                "newsfeedManager.add \"Level up\" \"I reached level 3\" 0 @onFeed null",
                "paymentManager.add \"Gold\" \"100 gold\" null 99 @onPay null",
                "cache.requestResource \"img/host-old.png\"",
                "cache.requestResource \"sfx/host.wav\"",
                "cache.requestResource \"img/host-missing.png\"",
                "cache.addResTableRequest \"tables/levels.tbl\"",
                "cache.getFullPath \"img/icon.png\"",
                "cache.data \"img/icon.png\"",
                "cache.resourceImage \"img/icon.png\"",
                "playVideo \"sfx/click.wav\"");
        ActivityController<CanvasActivity> controller = Robolectric.buildActivity(CanvasActivity.class).setup();
        CanvasActivity activity = controller.get();

        // The `requestManager` calls get ids 1 to 5 in script order, and a trailing value is
        // passed back as the callback's last argument (7 here). In @onPost, size 7 is the length
        // of "state=3".
        Scripts.awaitLog("callfunc @onGet(1, 1, {\"hi\"=1}, 7)");
        Scripts.awaitLog("callfunc @onPost(2, 1, {\"path\"=\"saves/slot1\", \"size\"=7, \"status\"=1}, null)");
        Scripts.awaitLog("callfunc @onQuery(3, 1, {\"api\"=\"w_set_score\", \"board\"=\"daily\", \"score\"=7, \"status\"=1}, null)");
        // Only a prefix is matched, since the achievement items are not fixed here.
        Scripts.awaitLog("callfunc @onList(4, 1, {\"items\"=[");
        Scripts.awaitLog("callfunc @onUnlock(5, 1, {\"ret\"=1}, null)");
        // 1 for files the server holds, 0 for host-missing.png, which was never put.
        Scripts.awaitLog("requestResponsed img/host-old.png 1");
        Scripts.awaitLog("requestResponsed sfx/host.wav 1");
        Scripts.awaitLog("requestResponsed img/host-missing.png 0");
        Scripts.awaitLog("addResTable tables/levels.tbl 3 bytes");
        assertTrue(Scripts.logged("cache.getFullPath \"img/icon.png\" -> \"game-resources/img/icon.png\""));
        assertTrue(Scripts.logged("cache.data \"img/icon.png\" -> \"\ufffdPNG"));
        assertTrue(Scripts.logged("cache.resourceImage \"img/icon.png\" -> android.graphics.Bitmap"));
        // `playVideo` adds a `VideoView` as the layout's second child.
        assertTrue(activity.layout.getChildAt(1) instanceof VideoView);

        // newsfeed: the player shares; payment: the player says no
        TestSupport.await("newsfeed dialog", () -> ShadowDialog.getLatestDialog() instanceof NewsfeedDialog);
        ((NewsfeedDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // The newsfeed answer comes back with id 10001 and status 1 after button -1
        // (`BUTTON_POSITIVE`).
        Scripts.awaitLog("callfunc @onFeed(10001, 1, null)");
        final WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // `payment` returns null until the view is attached, so the await repeats the scan.
        TestSupport.await("payment dialog", () -> payment(windows) != null);
        // Button -1 on this dialog yields status 0 and three nulls in @onPay.
        payment(windows).getButton(-1).performClick();
        Scripts.awaitLog("callfunc @onPay(10001, 0, null, null, null)");

        // the notification's tap: back into the running game, else a new start
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // `addNotification` was the sixth request call, so the notification has id 6, and the tap
        // reports (6, 5), 5 being the value the script passed.
        Notification notification = shadowOf(notifications).getNotification(6);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(ResumeGameService.class, tap).create().startCommand(0, 1);
        assertTrue(Scripts.logged("callfunc @onNotify(6, 5)"));
        // The game is destroyed and earlier starts are cleared, so the next started activity can
        // only come from the service.
        controller.pause().stop().destroy();
        shadowOf(AppFacade.getApplicationContext()).clearNextStartedActivities();
        Robolectric.buildService(ResumeGameService.class, tap).create().startCommand(0, 2);
        // With no running game, the tap starts `CanvasActivity` instead of calling the script.
        assertEquals(CanvasActivity.class.getName(), shadowOf(AppFacade.getApplicationContext()).getNextStartedActivity().getComponent().getClassName());

        // downloaded resources: there, gone once expired; a downloaded sound loads from its file
        Scripts.use("cache.existResource \"img/host-old.png\"", "cache.expireResource \"img/host-old.png\"",
                "cache.existResource \"img/host-old.png\"", "loadSound \"sfx/host.wav\"", "playSound 1 80 0",
                "requestManager.addNotification \"Later\" \"Come back\" 0 1 0 @onLater 8");
        Robolectric.buildActivity(CanvasActivity.class).setup();
        assertTrue(Scripts.logged("cache.existResource \"img/host-old.png\" -> true"));
        assertTrue(Scripts.logged("cache.expireResource \"img/host-old.png\" -> true"));
        // `existResource` is true, expiry succeeds, and then the same path no longer exists.
        assertTrue(Scripts.logged("cache.existResource \"img/host-old.png\" -> false"));
        assertTrue(Scripts.logged("loadSound \"sfx/host.wav\" -> 1"));
        assertTrue(Scripts.logged("playSound 1 80 0 -> 1"));

        // a delayed notification's tap reaches its callback too
        TestSupport.await("delayed notification", () -> shadowOf(notifications).getNotification(1) != null);
        tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        // Each `startCommand` uses a new start id: 1, 2, 3.
        Robolectric.buildService(ResumeGameService.class, tap).create().startCommand(0, 3);
        assertTrue(Scripts.logged("callfunc @onLater(1, 8)"));
    }

    /**
     * Returns null when no view is a `PaymentPurchaseDialog`, so it can serve as an await
     * condition.
     */
    private static PaymentPurchaseDialog payment(WindowManager windows) {
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            if (view instanceof PaymentPurchaseDialog) {
                return (PaymentPurchaseDialog) view;
            }
        }
        return null;
    }
}
