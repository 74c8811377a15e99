/*
 * Checks that the Twitter sign-in page finishes only when the callback address loads. The test
 * builds `TwitterWebviewActivity` with a "URL" extra, takes the `WebView` that is the content
 * view's first child, and calls its `WebViewClient.onLoadResource` directly. A resource on the
 * sign-in host leaves the activity open. Loading `CanvasActivity.TWITTER_CALLBACK` with an
 * oauth_verifier query finishes it with the verifier in its result.
 */
package com.jalvedex.game;

import com.jalvedex.TestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.core.AppFacade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Twitter sign-in page hands back the verifier once the callback address loads. */
@RunWith(RobolectricTestRunner.class)
public class TwitterPageTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @Test
    public void returnsTheVerifier() {
        Intent intent = new Intent(AppFacade.getApplicationContext(), TwitterWebviewActivity.class)
                .putExtra("URL", "http://connect.sdkhost.example:8080/oauth/authorize?oauth_token=t1");
        TwitterWebviewActivity activity = Robolectric.buildActivity(TwitterWebviewActivity.class, intent).setup().get();
        // Relies on the `WebView` being the first child of the content frame.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A stylesheet from the sign-in host must not end the page.
        client.onLoadResource(webView, "http://connect.sdkhost.example:8080/oauth/style.css");
        assertFalse(activity.isFinishing());
        client.onLoadResource(webView, CanvasActivity.TWITTER_CALLBACK + "?oauth_token=t1&oauth_verifier=v42");
        assertTrue(activity.isFinishing());
        // -1 is `Activity.RESULT_OK`, and the verifier v42 is taken from the callback's query.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals("v42", shadowOf(activity).getResultIntent().getStringExtra("oauth_verifier"));
    }
}
