/*
 * Covers the photo calls of the page script: uploadPhoto, takePhoto, the photo slot of the mixed
 * input dialog, savePhoto and uploadToPicasa. Before each test, openPage waits for login and opens
 * static_home in a WebActivity with true as the third start argument. takePicture answers each
 * camera request: it checks the request code of the next activity started for a result and returns
 * a 400x300 bitmap in the data extra. Results are read from the server's last request of a kind
 * and from the last script sent to the page.
 */
package com.jalvedex.web;

import static com.jalvedex.web.WebActivityTest.awaitPage;
import static com.jalvedex.web.WebActivityTest.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.stub.SdkServer;
import com.jalvedex.view.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Photos a page asks for: taken, uploaded to the server stand-in, handed back to the page. */
@RunWith(RobolectricTestRunner.class)
public class PagePhotoTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    /**
     * Shared by the class to read uploads and to place files the page fetches.
     */
    static SdkServer server;
    WebActivity activity;
    PapayaWebView page;
    WebScript script;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void openPage() {
        TestSupport.await("logged in", () -> AppFacade.getSession().isLoggedIn());
        activity = WebActivityTest.start(WebActivity.class, "static_home", true);
        page = awaitPage(activity.getWebViewController(), "static_home");
        script = page.getPapayaScript();
    }

    @After
    public void closePages() {
        WebActivityTest.destroyStarted();
    }

    /** Answers the camera the page started with a photo. */
    ShadowActivity.IntentForResult takePicture(int requestCode) {
        // Idles first so the pending start request is recorded before it is read.
        TestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // receiveResult delivers the photo to the activity as the result for that started intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, photo);
        return started;
    }

    @Test
    public void anUploadedPhotoIsReportedToThePage() {
        script.uploadPhoto(0);
        takePicture(3);
        TestSupport.await("uploaded", () -> server.last("json_uploadpic") != null);
        SdkServer.Received upload = server.last("json_uploadpic");
        // The id joins the activity's hashCode and a fixed number with a hyphen.
        assertEquals(activity.hashCode() + "-1193046", upload.param("id"));
        assertTrue(upload.parts.get("photo").length > 0);
        // String.valueOf keeps the wait from failing on a null last script before anything has
        // been sent.
        TestSupport.await("page told", () -> String.valueOf(lastScript(page)).startsWith("javascript:photouploaded("));

        // the welcome page of the registration screen, a WebActivity subclass, hears its upload too
        activity = WebActivityTest.start(SocialRegistrationActivity.class, null, false);
        // SocialRegistrationActivity opens static_welcome with no url extra, and its upload
        // answers the same request code.
        page = awaitPage(activity.getWebViewController(), "static_welcome");
        page.getPapayaScript().uploadPhoto(0);
        takePicture(3);
        TestSupport.await("welcome page told", () -> String.valueOf(lastScript(page)).startsWith("javascript:photouploaded("));
    }

    @Test
    public void takenPhotosGoToTheCacheAndBackToThePage() {
        script.takePhoto("{\"source\":0,\"callback\":\"got\",\"id\":\"a\",\"width\":64,\"height\":64}");
        takePicture(11);
        // The callback got receives the id a, then 1, then a cache content URI whose file name
        // ends with that id.
        assertEquals("javascript:got('a', 1, 'content://com.jalvedex.gamesdk.cache/__pria_take_a')", lastScript(page));

        // a photo attached to the mixed input dialog
        script.showMixedInput("note", "{\"callback\":\"posted\",\"max_photos\":1}");
        CustomDialog input = PageBridgeTest.latestDialog();
        // photo_upload opens a source chooser, and item 0 leads to the camera request checked by
        // takePicture.
        input.findViewById(ResourceIds.id("photo_upload")).performClick();
        CustomDialog source = PageBridgeTest.latestDialog();
        ((ListView) source.getListView()).performItemClick(null, 0, 0);
        takePicture(13);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String posted = lastScript(page);
        // The photo URI sits inside the JSON array, so the check looks only for a content: entry,
        // not a fixed name.
        assertTrue(posted, posted.startsWith("javascript:posted('note', 2, '', '', '[") && posted.contains("content:"));
    }

    @Test
    public void pageImagesAreSavedOnceFetchedAndPicasaNeedsItsApp() {
        final String image = "appicon?id=" + System.nanoTime();
        // savePhoto gives 0 while the image is not in the web cache. Once contentUriFromPapayaUri
        // finds it there, the same call gives 1.
        assertEquals(0, script.savePhoto(image, "icon"));
        TestSupport.await("fetched", () -> AppContext.getWebCache().contentUriFromPapayaUri(image, page.getPapayaURL(), null) != null);
        assertEquals(1, script.savePhoto(image, "icon"));
        // An empty URL gives -1 straight away.
        assertEquals(-1, script.savePhoto("", "none"));
        // a fetched file that is no picture is not reported as saved
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        server.putGameFile("notes.txt", "no picture".getBytes());
        assertEquals(0, script.savePhoto("../game/notes.txt", "notes"));
        TestSupport.await("fetched", () -> AppContext.getWebCache().contentUriFromPapayaUri("../game/notes.txt", page.getPapayaURL(), null) != null);
        assertEquals(-1, script.savePhoto("../game/notes.txt", "notes"));
        // uploadToPicasa gives -1 here, and after idling the unsupported-device toast shows.
        assertEquals(-1, script.uploadToPicasa(image, "icon"));
        TestSupport.idle();
        assertEquals("Google Picasa is not supported on your device.", ShadowToast.getTextOfLatestToast());
    }
}
