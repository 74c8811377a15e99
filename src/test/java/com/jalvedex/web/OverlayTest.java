/*
 * Checks two kinds of overlay: OverlayMessage and OverlayCustomDialog, which appear in the window
 * manager's view list, and the MaskLoadingView laid over web content while a page loads. windows
 * idles the main looper and returns the views the shadow window manager holds. later moves the
 * main looper clock forward so timed steps fire. containsText searches a view tree for an exact
 * TextView text. Pages started through WebActivityTest are destroyed after each test.
 */
package com.jalvedex.web;

import static com.jalvedex.web.WebActivityTest.awaitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.view.DynamicTextView;
import com.jalvedex.view.MaskLoadingView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.OverlayMessage;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Overlays over any screen, and the loading mask over a page on its way. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @After
    public void closePages() {
        WebActivityTest.destroyStarted();
    }

    static List<View> windows() {
        // Idles first so that window adds and removals posted to the main looper show up in the
        // list.
        TestSupport.idle();
        ShadowWindowManagerImpl wm = Shadow.extract(AppFacade.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Searches depth-first. A TextView matches only on its exact text and is not searched further.
     * Any other view counts only if it is a ViewGroup with a matching child, so a plain view or an
     * empty group gives false.
     */
    public static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void overlaysShowTimeOutAndHide() {
        // Shown with a 1000 ms time. The newest window is taken as the message, and after
        // advancing the clock by 1000 ms it is gone.
        OverlayMessage.showTitleMessage("News", null, "You won", null, 1000, Gravity.TOP, 80);
        View message = windows().get(windows().size() - 1);
        assertTrue(message instanceof OverlayMessage);
        assertTrue("its own title", containsText(message, "News"));
        assertTrue(containsText(message, "You won"));
        later(1000);
        assertFalse(windows().contains(message));

        OverlayCustomDialog dialog = new OverlayCustomDialog.Builder(AppFacade.getApplicationContext())
                .setMessage("Sure?").setPositiveButton("OK", null).show();
        assertTrue(windows().contains(dialog));
        // its message rotates through texts; a new set starts again from its first text
        DynamicTextView texts = dialog.getMessageView();
        texts.setTexts(100, "a", "b", "c");
        later(100);
        texts.setTexts(100, "x", "y", "z");
        later(100);
        // Trace: the first set shows a, then b after 100 ms. The new set starts again at x, and
        // after another 100 ms it shows y. Getting y proves the count restarted rather than
        // carrying on from the first set's position.
        assertEquals("y", texts.getText().toString());
        // The positive button dismisses the dialog even with a null listener, which takes it out
        // of the window manager.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(windows().contains(dialog));
    }

    @Test
    public void theMaskCoversAPageWhileItLoads() {
        WebActivity activity = WebActivityTest.start(WebActivity.class, "static_home", false);
        WebViewController controller = activity.getWebViewController();
        awaitPage(controller, "static_home");
        // Opening another URL puts a MaskLoadingView as the last, topmost child of the web content
        // view.
        controller.openUrl("static_more");
        ViewGroup content = controller.getWebContentView();
        MaskLoadingView mask = PageBridgeTest.find(content, MaskLoadingView.class);
        assertSame("over the page", mask, content.getChildAt(content.getChildCount() - 1));
        PapayaWebView more = awaitPage(controller, "static_more");
        // After 10000 ms with no onPageFinished, the mask's text changes to web_loading_timeout,
        // but the mask stays in place.
        later(10000);
        assertEquals(AppFacade.getString("web_loading_timeout"), mask.getLoadingView().getTextView().getText().toString());
        // Calling onPageFinished by hand with the page's own URL, then waiting 200 ms more,
        // detaches the mask.
        shadowOf(more).getWebViewClient().onPageFinished(more, more.getPapayaURL().toString());
        later(200);
        assertNull(mask.getParent());
    }
}
