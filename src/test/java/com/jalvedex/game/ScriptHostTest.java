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
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.NewsfeedDialog;
import com.jalvedex.core.PaymentPurchaseDialog;
import com.jalvedex.core.VideoView;
import com.jalvedex.stub.SdkServer;

import java.nio.charset.Charset;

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
    private static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Test
    public void hostCallsAnswerTheScript() throws Exception {
        Charset utf8 = Charset.forName("UTF-8");
        server.putGameFile("data/hello.json", "{\"hi\":1}".getBytes(utf8));
        server.putGameFile("img/host-old.png", new byte[] { 1, 2 });
        server.putGameFile("img/host-new.png", new byte[] { 3 });
        server.putGameFile("tables/levels.tbl", new byte[] { 4, 5, 6 });
        TestSupport.await("login", () -> AppFacade.getSession().isLoggedIn());
        AppContext.getGameCache().requestResource("img/host-old.png");
        TestSupport.await("download", () -> AppContext.getGameCache().existResource("img/host-old.png"));
        Scripts.use("requestManager.add \"data/hello.json\" 1 @onGet 7",
                "requestManager.addPost \"saves/slot1\" 1 @onPost \"state=3\" 0 null",
                "requestManager.addQuery \"w_set_score\" {\"board\" \"daily\" \"score\" 7} @onQuery null",
                "requestManager.listAchievements @onList null",
                "requestManager.unlockAchievements 1 @onUnlock null",
                "requestManager.addNotification \"Bonus\" \"Come back\" 0 1 @onNotify 5",
                "newsfeedManager.add \"Level up\" \"I reached level 3\" 0 @onFeed null",
                "paymentManager.add \"Gold\" \"100 gold\" null 99 @onPay null",
                "cache.existResource \"img/host-old.png\"",
                "cache.expireResource \"img/host-old.png\"",
                "cache.existResource \"img/host-old.png\"",
                "cache.requestResource \"img/host-new.png\"",
                "cache.requestResource \"img/host-missing.png\"",
                "cache.addResTableRequest \"tables/levels.tbl\"",
                "cache.getFullPath \"img/icon.png\"",
                "cache.data \"img/icon.png\"",
                "cache.resourceImage \"img/icon.png\"",
                "loadSound \"sfx/click.wav\"",
                "playSound 1 80 0",
                "playVideo \"sfx/click.wav\"");
        Thread dog = new Thread(() -> { try { Thread.sleep(6000); } catch (Exception e) { } for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) { StringBuilder b = new StringBuilder("DBGT " + en.getKey().getName() + "\n"); for (StackTraceElement el : en.getValue()) b.append("DBGT    ").append(el).append("\n"); System.out.println(b); } });
        dog.setDaemon(true); dog.start();
        ActivityController<CanvasActivity> controller = Robolectric.buildActivity(CanvasActivity.class).setup();
        CanvasActivity activity = controller.get();

        Scripts.awaitLog("callfunc @onGet(1, 1, {\"hi\"=1}, 7)");
        Scripts.awaitLog("callfunc @onPost(2, 1, {\"path\"=\"saves/slot1\", \"size\"=7, \"status\"=1}, null)");
        Scripts.awaitLog("callfunc @onQuery(3, 1, {\"api\"=\"w_set_score\", \"board\"=\"daily\", \"score\"=7, \"status\"=1}, null)");
        Scripts.awaitLog("callfunc @onList(4, 1, {\"items\"=[");
        Scripts.awaitLog("callfunc @onUnlock(5, 1, {\"ret\"=1}, null)");
        Scripts.awaitLog("requestResponsed img/host-new.png 1");
        Scripts.awaitLog("requestResponsed img/host-missing.png 0");
        Scripts.awaitLog("addResTable tables/levels.tbl 3 bytes");
        for (org.robolectric.shadows.ShadowLog.LogItem it : org.robolectric.shadows.ShadowLog.getLogs()) System.out.println("DBGL " + it.timeString + " " + it.tag + " " + it.msg);
        assertTrue(Scripts.logged("cache.existResource \"img/host-old.png\" -> true"));
        assertTrue(Scripts.logged("cache.expireResource \"img/host-old.png\" -> true"));
        assertTrue(Scripts.logged("cache.existResource \"img/host-old.png\" -> false"));
        assertTrue(Scripts.logged("cache.getFullPath \"img/icon.png\" -> \"game-resources/img/icon.png\""));
        assertTrue(Scripts.logged("cache.data \"img/icon.png\" -> \"\ufffdPNG"));
        assertTrue(Scripts.logged("cache.resourceImage \"img/icon.png\" -> android.graphics.Bitmap"));
        assertTrue(Scripts.logged("playSound 1 80 0 -> 1"));
        assertTrue(activity.layout.getChildAt(1) instanceof VideoView);

        // newsfeed: the player shares; payment: the player says no
        TestSupport.await("newsfeed dialog", () -> ShadowDialog.getLatestDialog() instanceof NewsfeedDialog);
        ((NewsfeedDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        Scripts.awaitLog("callfunc @onFeed(10001, 1, null)");
        final WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        TestSupport.await("payment dialog", () -> payment(windows) != null);
        payment(windows).getButton(-1).performClick();
        Scripts.awaitLog("callfunc @onPay(10001, 0, null, null, null)");

        // the notification's tap: back into the running game, else a new start
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(6);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(ResumeGameService.class, tap).create().startCommand(0, 1);
        assertTrue(Scripts.logged("callfunc @onNotify(6, 5)"));
        controller.pause().stop().destroy();
        shadowOf(AppFacade.getApplicationContext()).clearNextStartedActivities();
        Robolectric.buildService(ResumeGameService.class, tap).create().startCommand(0, 2);
        assertEquals(CanvasActivity.class.getName(), shadowOf(AppFacade.getApplicationContext()).getNextStartedActivity().getComponent().getClassName());
    }

    private static PaymentPurchaseDialog payment(WindowManager windows) {
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            if (view instanceof PaymentPurchaseDialog) {
                return (PaymentPurchaseDialog) view;
            }
        }
        return null;
    }
}
