/*
 * Checks what the script's calls do to the game screen, seen through Robolectric shadows. The
 * first test runs a multi-line script and checks the shown dialogs and their button callbacks, the
 * options menu, the started view intent, the vibration length and the stored score. It then checks
 * a `WebActivity` menu item that leads back to the game, and finally a view animation. The second
 * test drains every activity start the application recorded, to check that the dashboard and
 * welcome calls open their screens and finish the game. Calls coming back into the script are
 * observed through `Scripts.logged`.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Vibrator;
import android.view.Menu;
import android.view.animation.AnimationSet;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Session;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.WebActivity;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The game screen runs its script, and what the script asks of the screen reaches the user and back. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void scriptDrivesTheGameScreen() throws Exception {
        Scripts.use("showAlert [1 \"Hello\" 0 \"OK\" \"Later\"]",
                "showAlertWithCallbacks [2 \"Buy?\" 0 \"Yes\" @onYes \"No\" @onNo]",
                "addMenuItem \"Play\" @onPlay \"img/icon.png\"",
                "addMenuItem \"More\" null null",
                "addSubMenuItem 1 \"Help\" @onHelp",
                "openOptionsMenu",
                "closeOptionsMenu",
                "openUrl \"http://example.com/news\"",
                "vibrate 30",
                "setScore 120 \"best\"",
                "updateScore 100 \"best\"");
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class).setup().get();
        // Runs posted work so the dialogs exist before the list of shown dialogs is read.
        TestSupport.idle();

        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The dialog with callbacks (id 2) sits at index 0 even though `showAlert` comes first in
        // the script; the @onNo log below confirms which one is clicked.
        CustomDialog withCallbacks = (CustomDialog) dialogs.get(0);
        // One stored entry each for @onYes and @onNo.
        assertEquals(2, activity.engine.dialog_callbacks.size());
        // -2 is `DialogInterface.BUTTON_NEGATIVE`, so the callback receives dialog id 2, button
        // index 1 and the label "No".
        withCallbacks.getButton(-2).performClick();
        assertTrue(Scripts.logged("callfunc @onNo(2, 1, \"No\")"));
        TestSupport.idle();
        // After idling, both entries are gone, so one click clears every callback of that dialog.
        assertTrue(activity.engine.dialog_callbacks.isEmpty());
        ((CustomDialog) dialogs.get(1)).getButton(-2).performClick();
        // The plain alert has no callbacks, so its click goes to `alertClicked` with id 1.
        assertTrue(Scripts.logged("call alertClicked(1, 1, \"Later\")"));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Play", menu.getItem(0).getTitle());
        assertTrue(menu.getItem(1).hasSubMenu());
        // Menu id 2 reaches the submenu item added under item 1, as the @onHelp log shows.
        shadowOf(activity).clickMenuItem(2);
        assertTrue(Scripts.logged("callfunc @onHelp()"));

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://example.com/news", view.getDataString());
        final Vibrator vibrator = (Vibrator) activity.getSystemService("vibrator");
        // `vibrate 30` must reach the shadow vibrator as 30 ms; the check runs off the main
        // thread's timing, so it is awaited.
        TestSupport.await("vibration", () -> shadowOf(vibrator).getMilliseconds() == 30);
        // `setScore 120` followed by `updateScore 100` still leaves 120 stored for "best".
        assertEquals(120, Session.getInstance().getScore("best"));

        // "back to game" on a web page
        Intent page = new Intent(AppFacade.getApplicationContext(), WebActivity.class).putExtra(WebActivity.EXTRA_INIT_URL, "static_home");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        // Menu id 7 on the web page produces the script's onback() call.
        shadowOf(web).clickMenuItem(7);
        assertTrue(Scripts.logged("call onback()"));

        // the view animation runs for ever, so no frames are run from here on
        ShadowChoreographer.setPaused(true);
        Scripts.use("animateView 100 50 200");
        CanvasActivity animated = Robolectric.buildActivity(CanvasActivity.class).setup().get();
        // Only the kind of animation is checked, since frames are paused.
        assertTrue(animated.layout.getAnimation() instanceof AnimationSet);
    }

    @Test
    public void dashboardAndWelcomeLeaveTheGame() throws Exception {
        Scripts.use("showDashboard", "showWelcome");
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class).setup().get();
        TestSupport.idle();
        Application app = AppFacade.getApplicationContext();
        String started = "";
        // Drains the recorded starts until null, appending "ShortClassName extra;"; a start
        // without the extra yields "null", as in "SocialRegistrationActivity null;".
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            started += intent.getComponent().getShortClassName() + " " + intent.getStringExtra(WebActivity.EXTRA_INIT_URL) + ";";
        }
        // The whole string is the message, so a failure lists every start seen.
        assertTrue(started, started.contains("WebActivity static_gamesdk_dashboard;"));
        assertTrue(started, started.contains("SocialRegistrationActivity null;"));
        assertTrue(activity.isFinishing());
        // No script log line may contain "failed".
        assertFalse(Scripts.logged("failed"));
    }
}
