/*
 * Loads a static page into a web view and checks what the server and the page store saw. After
 * login and a store update request, the page comes from misc/page. Its include marker is replaced
 * by the header fetched from misc/include, and the session's nickname appears in the result, while
 * the store keeps the raw page with its marker. A second load with the server down must give
 * identical HTML from the stored copy.
 */
package com.jalvedex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.PageStore;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.Session;
import com.jalvedex.stub.SdkServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A static page comes from misc/page with its includes, is stored, and is served from the store when the server fails. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    private static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    /**
     * Polls the shadow web view until loadDataWithBaseURL has been called, checks that the base
     * URL ends in /social/ plus the page name, and returns the loaded HTML.
     */
    private static String load(String page) {
        final PapayaWebView view = new PapayaWebView(AppFacade.getApplicationContext());
        view.loadPapayaURL(view.newURI(page));
        TestSupport.await("page " + page, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(view).getLastLoadDataWithBaseURL() != null;
            }
        });
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
        assertTrue(loaded.baseUrl, loaded.baseUrl.endsWith("/social/" + page));
        return loaded.data;
    }

    @Test
    public void pageLoadsWithItsIncludesAndFallsBackToTheStoredCopy() {
        Net.loggedIn(server);
        PageStore.getInstance().sendUpdateRequest();
        String html = load("static_newsroom");
        assertEquals("static_newsroom", server.last("misc/page").param("name"));
        assertEquals("header", server.last("misc/include").param("name"));
        assertFalse(html.contains("<!---include"));
        assertTrue(html.contains("<div id=\"header\">"));
        assertTrue(html.contains(Session.getInstance().getNickname()));
        // The stored copy still holds the unexpanded include marker; the marker is replaced only
        // in the HTML handed to the view.
        assertTrue(PageStore.getInstance().newPageContent("static_newsroom", true).contains("<!---include(\"header\")-->"));
        assertTrue(html.contains(PageStore.getInstance().newPageContent("header", true)));

        // A further update request precedes the second load, and with the server down the same
        // HTML must then come from the stored pages.
        PageStore.getInstance().sendUpdateRequest();
        server.setDown(true);
        try {
            assertEquals(html, load("static_newsroom"));
        } finally {
            // The finally block brings the server back even when the assertion fails, so later
            // tests do not start with it down.
            server.setDown(false);
        }
    }
}
