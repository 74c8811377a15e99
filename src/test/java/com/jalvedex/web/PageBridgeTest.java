/*
 * Exercises the WebScript a page reaches as window.Papaya. Each test calls a bridge method
 * directly and checks either the dialog or view it raises or the javascript: URL sent back, which
 * lastScript reads. Before each test, openPage starts a WebActivity on static_home, waits for that
 * page and takes its script. closePages destroys the started pages, and the SdkServer is shared by
 * the whole class. latestDialog idles the main looper and then returns Robolectric's newest dialog
 * cast to the caller's type. find returns the first direct child of a class or fails the test.
 */
package com.jalvedex.web;

import static com.jalvedex.web.WebActivityTest.awaitPage;
import static com.jalvedex.web.WebActivityTest.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalvedex.TestSupport;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.core.AppFacade;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.stub.SdkServer;
import com.jalvedex.view.AvatarBar;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.HorizontalBar;
import com.jalvedex.view.TabBar;
import com.jalvedex.view.WebDialog;
import com.jalvedex.view.WebMenuView;
import com.jalvedex.view.WebMixedInputDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** window.Papaya as a page uses it: the test calls the bridge and reads the script sent back. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    /**
     * activity, page and script are set again by openPage before each test.
     */
    WebActivity activity;
    PapayaWebView page;
    WebScript script;

    /**
     * Kept for the class so tests can place files on the server for the page to fetch.
     */
    static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void openPage() {
        activity = WebActivityTest.start(WebActivity.class, "static_home", false);
        page = awaitPage(activity.getWebViewController(), "static_home");
        script = page.getPapayaScript();
    }

    @After
    public void closePages() {
        WebActivityTest.destroyStarted();
    }

    /**
     * The cast is unchecked, so a wrong expected type only fails as a ClassCastException at the
     * caller's assignment.
     */
    static <T> T latestDialog() {
        TestSupport.idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    @Test
    public void friendsAndTheChoiceOfASelectorReachThePage() throws Exception {
        // Cleared first so the list holds only these two friends. They are added as 9 then 7, yet
        // listFriends_ returns 7 first.
        AppFacade.getSession().getFriends().clear();
        AppFacade.getSession().getFriends().addUserFromJSON(new JSONArray("[9,\"Zed\",7,\"Ann\"]"), 0);
        assertEquals(1, script.isFriend_(7));
        assertEquals(0, script.isFriend_(8));
        assertEquals("[7,\"Ann\",9,\"Zed\"]", script.listFriends_());

        // One option has the string value a and the other the number 2. Clicking position 1 picks
        // B, and its numeric value goes into the call unquoted, as picked(2).
        script.showSelector("s1", "{\"action\":\"picked\",\"options\":[{\"text\":\"A\",\"value\":\"a\"},{\"text\":\"B\",\"value\":2}]}");
        CustomDialog selector = latestDialog();
        ((ListView) selector.getCustomView()).performItemClick(null, 1, 1);
        assertEquals("javascript:picked(2)", lastScript(page));
    }

    @Test
    public void startGameAndLaunchAppOpenTheirScreens() {
        ShadowApplication app = shadowOf(activity.getApplication());
        // Drains the activities started earlier, so the loop below collects only those from the
        // three calls.
        while (app.getNextStartedActivity() != null) {
        }
        script.startGame();
        script.launchApp(activity.getPackageName());
        // Together the three calls start exactly CanvasActivity and EntryActivity, so the unknown
        // package adds nothing. A set ignores order and repeats.
        script.launchApp("no.such.app");
        TestSupport.idle();
        Set<String> started = new HashSet<String>();
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            started.add(i.getComponent().getClassName());
        }
        assertEquals(new HashSet<String>(Arrays.asList(CanvasActivity.class.getName(), EntryActivity.class.getName())), started);
    }

    @Test
    public void loginRequestsReachTheServerAndTheLoginScreen() {
        TestSupport.await("logged in", () -> AppFacade.getSession().isLoggedIn());
        // Counts the json_login requests seen so far, so the wait below passes only on a new
        // request from tryLogin.
        final int logins = logins();
        script.tryLogin();
        TestSupport.await("login sent", () -> logins() > logins);
        // finishLogin should finish an open SocialRegistrationActivity, so one is started first.
        SocialRegistrationActivity welcome = WebActivityTest.start(SocialRegistrationActivity.class, null, false);
        script.finishLogin();
        TestSupport.idle();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void alertKeepsItsTitleAndReportsTheTappedButton() {
        script.showAlertView("a1", "{\"title\":\"Sure?\",\"icon\":1,\"buttons\":[{\"text\":\"Yes\"},{\"text\":\"No\",\"action\":\"no()\"}]}");
        CustomDialog alert = latestDialog();
        assertEquals("Sure?", shadowOf(alert).getTitle().toString());
        // Yes, the first button, sits on the negative slot. It has no action, so the tap is
        // reported through onAlertViewButtonTapped with index 0, guarded by a typeof check on the
        // page.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:if (typeof onAlertViewButtonTapped != 'undefined') onAlertViewButtonTapped('a1', 0);", lastScript(page));
        // Showing again under the same id a1 dismisses the earlier alert. The second button, No,
        // sits on the neutral slot, and its own action no() is sent instead of the generic
        // callback.
        script.showAlertView("a1", "{\"buttons\":[{\"text\":\"Yes\"},{\"text\":\"No\",\"action\":\"no()\"}]}");
        CustomDialog again = latestDialog();
        assertTrue("the old alert under that id goes", !alert.isShowing());
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("javascript:no()", lastScript(page));
    }

    @Test
    public void inputDialogsSendWhatWasEntered() throws Exception {
        // A list pick sends its string value quoted, as chosen('a'), and closes the list dialog.
        script.showList("{\"valueid\":\"v\",\"action\":\"chosen\",\"options\":[{\"text\":\"A\",\"value\":\"a\"}]}");
        CustomDialog list = latestDialog();
        ((ListView) list.getCustomView()).performItemClick(null, 0, 0);
        assertEquals("javascript:chosen('a')", lastScript(page));
        assertTrue(!list.isShowing());

        // The month comes back one higher than initMonth, 2 in and 3 out, while year and day pass
        // through unchanged.
        script.showDatePicker("{\"action\":\"dated\",\"initYear\":\"2020\",\"initMonth\":\"2\",\"initDay\":\"5\"}");
        DatePickerDialog date = latestDialog();
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:dated(2020, 3, 5)", lastScript(page));

        // Confirming with text hi and no photos sends the id note, then 2, an empty string, the
        // text and an empty photo array.
        script.showMixedInput("note", "{\"callback\":\"posted\",\"text\":\"hi\"}");
        CustomDialog mixed = latestDialog();
        mixed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:posted('note', 2, '', 'hi', '[]')", lastScript(page));
        // a config without the one-line field, then one with a capped field, shows the field again
        WebMixedInputDialog reused = (WebMixedInputDialog) mixed;
        reused.refreshWithCtx(new JSONObject("{\"single_max_length\":0}"));
        reused.refreshWithCtx(new JSONObject("{\"single_max_length\":5}"));
        assertEquals(View.VISIBLE, reused.findViewById(ResourceIds.id("singleedittext")).getVisibility());

        // The text typed into multitext is sent with the id c1 when the negative button is tapped.
        script.showMultipleInput("{\"callback\":\"said\",\"id\":\"c1\"}");
        CustomDialog multiple = latestDialog();
        ((EditText) multiple.findViewById(ResourceIds.id("multitext"))).setText("yes");
        multiple.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:said('c1','yes')", lastScript(page));
    }

    @Test
    public void picturesAreFetchedAndTheTappedOneIsReported() {
        // The wait ends once the adapter builds an ImageButton at both positions.
        script.showPictures("{\"action\":\"pic\",\"icons\":[\"appicon?id=3\",\"appicon?id=4\"]}");
        CustomDialog pictures = latestDialog();
        final GridView grid = (GridView) pictures.getCustomView();
        TestSupport.await("icons", () -> grid.getAdapter().getView(0, null, grid) instanceof ImageButton
                && grid.getAdapter().getView(1, null, grid) instanceof ImageButton);
        // the grid recycles the first icon's button for the second
        grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid).performClick();
        // Position 1 is reported with a content URI from the app's cache provider, and the picture
        // dialog closes.
        assertTrue(lastScript(page).startsWith("javascript:pic(1, 'content://com.jalvedex.gamesdk.cache/"));
        assertTrue(!pictures.isShowing());
    }

    @Test
    public void aPageInADialogClosesWithItsButton() {
        // The relative name static_more is awaited as /social/static_more in the dialog's own
        // controller.
        script.openDialog("static_more");
        WebDialog dialog = latestDialog();
        awaitPage(dialog.getController(), "/social/static_more");
        View close = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Checks that the close button is attached to the dialog's own window, not merely created.
        assertSame("on screen", dialog.getWindow().getDecorView(), close.getRootView());
        close.performClick();
        // Closing empties the dialog controller's page history.
        assertTrue(dialog.getController().getHistories().isEmpty());
    }

    @Test
    public void widgetsSitOverThePageFollowItAndReportTaps() {
        ViewGroup content = activity.getWebViewController().getWebContentView();
        // The menu asks for height 300 with rowHeight 20 and two items, and its layout height ends
        // below 300.
        script.showMenu("m", "{\"height\":300,\"rowHeight\":20,\"items\":[{\"text\":\"A\"},{\"text\":\"B\",\"action\":\"b()\"}]}");
        script.showHorizontalBar("hb", "{\"tabs\":[{\"text\":\"One\"},{\"text\":\"Two\",\"active\":1}]}");
        script.showTabBar("tb", "{\"action\":\"tab\",\"tabs\":[{\"text\":\"A\"},{\"text\":\"B\"}]}");
        TestSupport.idle();
        WebMenuView menu = find(content, WebMenuView.class);
        assertTrue("packed to its rows", menu.getLayoutParams().height < 300);
        menu.performItemClick(null, 0, 0);
        // The first item has no action, so the tap goes to menutapped with the menu id and the
        // index as a quoted string.
        assertEquals("javascript:menutapped('m', '0')", lastScript(page));

        HorizontalBar bar = find(content, HorizontalBar.class);
        // The buttons sit two levels down: the bar's first child, then that child's first child.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        assertEquals("javascript:if (typeof horizontalbartapped != 'undefined') horizontalbartapped('hb', 0);", lastScript(page));
        // The tapped tab becomes selected even though the config marked Two as active.
        assertTrue(buttons.getChildAt(0).isSelected());

        TabBar tabs = find(content, TabBar.class);
        tabs.getTabsView().getTabItem(1).performClick();
        assertEquals("javascript:tab(1)", lastScript(page));

        // A nanoTime suffix makes these icon URLs new, so nothing cached earlier answers them.
        String icon = PapayaConfig.defaultWebUrlString + "appicon?id=" + System.nanoTime();
        // The expected avatarbartapped(1, 0, 5, ...) call draws its numbers from this items array.
        server.putGameFile("avatars", ("{\"flag\":0,\"items\":[5,\"" + icon + "1\",\"" + icon + "2\",1,10,20,0]}").getBytes());
        // items_url points at the avatars file just put on the server.
        script.showAvatarBar("ab", "{\"height\":60,\"items_url\":\"../game/avatars\"}");
        TestSupport.idle();
        ViewGroup avatars = (ViewGroup) ((ViewGroup) find(content, AvatarBar.class).getChildAt(0)).getChildAt(0);
        // Waits for child 1 to exist and be enabled before tapping it.
        TestSupport.await("avatar", () -> avatars.getChildCount() > 1 && avatars.getChildAt(1).isEnabled());
        avatars.getChildAt(1).performClick();
        TestSupport.await("tapped", () -> lastScript(page).startsWith("javascript:avatarbartapped(1, 0, 5, 'content://"));

        // widgets hide with their page, and the page can take them away
        page.setVisibility(View.INVISIBLE);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        // After the main looper idles, removeView with the menu id m detaches the menu.
        script.removeView(3, "m");
        TestSupport.idle();
        assertNull(menu.getParent());
    }

    static int logins() {
        return TestSupport.count("json_login");
    }

    /**
     * Looks only at direct children and returns the first instance, subclasses included. A widget
     * nested deeper is not found.
     */
    static <T extends View> T find(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
