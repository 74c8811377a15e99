/*
 * Hosts a WebView for pages opened by URL, with a title bar and a loading mask that shows while a
 * page loads. Every navigation goes through loadUrl, which exposes the JsBridge object to pages
 * only on the host the first URL came from. The bridge lets those pages read session and device
 * values, send tracking events and query friends on the handler thread, start a payment request,
 * or close the activity with a result for the caller.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvedex.base.TitleActivity;
import com.jalvedex.core.AmazonPayConfig;
import com.jalvedex.core.AmazonPayRequest;
import com.jalvedex.core.AmazonPayTask;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Logger;
import com.jalvedex.core.NetworkUtil;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;
import com.jalvedex.view.MaskLoadingView;

import java.net.MalformedURLException;
import java.net.URL;

public class ExternalWebActivity extends TitleActivity {
    private WebView webView;
    private MaskLoadingView loadingView;
    private JsBridge bridge;
    private String bridgeHost;

    public static Boolean isExternalUrl(String url) {
        if (url == null) {
            return false;
        }
        return url.indexOf("://") > 0 && url.indexOf(PapayaConfig.baseUrl) < 0;
    }

    public void loadUrl(String url) {
        if (url != null) {
            // The bridge serves the site the app opened; a page on another host gets none.
            String host = Uri.parse(url).getHost();
            // The first non-null host becomes the only host allowed to use the bridge for this
            // activity's life.
            if (bridgeHost == null) {
                bridgeHost = host;
            }
            if (bridgeHost != null && bridgeHost.equals(host)) {
                // The interface is added or removed on each load, so leaving the first host
                // removes the bridge and coming back adds it again.
                webView.addJavascriptInterface(bridge, "_papaya_script");
            } else {
                webView.removeJavascriptInterface("_papaya_script");
            }
            webView.loadUrl(url);
        }
    }


    @Override
    protected String title() {
    	return "what is this";
    }


    @Override
    protected int myLayout() {
        return ResourceIds.layoutID("external_url");
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = (WebView) findViewById(ResourceIds.id("webview"));
        this.loadingView = new MaskLoadingView(this, 1, 0);
        this.loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout) findViewById(ResourceIds.id("webbase"))).addView(loadingView, layoutParams);
        WebSettings settings = webView.getSettings();
        // Form data is not saved, and scripts cannot open windows on their own.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(true);
        settings.setSaveFormData(false);
        settings.setLoadsImagesAutomatically(true);
        WebViewClient client = new WebViewClient() {
            public final void onPageFinished(WebView view, String url) {
                ExternalWebActivity.this.loadingView.setVisibility(View.GONE);
            }

            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                ExternalWebActivity.this.loadingView.setVisibility(View.VISIBLE);
            }

            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // Returning true cancels the WebView's own navigation; loadUrl reloads the URL itself,
            // so link clicks also pass the host check.
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                ExternalWebActivity.this.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(client);
        bridge = new JsBridge(this);
        // Added before the first load; loadUrl then keeps it or removes it according to that URL's
        // host.
        webView.addJavascriptInterface(bridge, "_papaya_script");
        if (getIntent().getExtras() != null)
            loadUrl(getIntent().getExtras().getString("url"));
    }

    @Override
    public void onDestroy() {
        // A failing destroy is only logged, so super.onDestroy always runs.
        try {
            webView.destroy();
        } catch (Exception e) {
            Logger.w("Failed to destroy webView: " + e);
        }
        super.onDestroy();
    }

    /**
     * Back closes the activity rather than going back in the page history; other keys return false
     * as unhandled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            handled = true;
        }
        return handled;
    }

    /**
     * Methods annotated for JavaScript run on a thread other than the UI thread, so any work on
     * views or the session is handed to UiUtils helpers.
     */
    public static final class JsBridge {
        private MaskLoadingView loadingView;
        ExternalWebActivity activity;

        public JsBridge(ExternalWebActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public final String DUID() {
            return NetworkUtil.duid;
        }

        @JavascriptInterface
        public final String androidID() {
            return NetworkUtil.ANDROID_ID;
        }

        /**
         * Returns the page's script to the caller under the "script" extra with RESULT_OK;
         * closeAndRedirect does the same with a "url" extra.
         */
        @JavascriptInterface
        public final void closeAndCallback(final String script) {
            UiUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    Intent data = new Intent();
                    data.putExtra("script", script);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            });
        }

        @JavascriptInterface
        public final void closeAndRedirect(final String url) {
            UiUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    Intent data = new Intent();
                    data.putExtra("url", url);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            });
        }

        @JavascriptInterface
        public final void ga_track_event(String category, String action, String label, int value) {
            UiUtils.runInHandlerThread(new TrackEventTask(category, action, label, value));
        }

        @JavascriptInterface
        public final void ga_track_page(String pageName) {
            UiUtils.runInHandlerThread(new TrackPageTask(pageName));
        }

        @JavascriptInterface
        public final String identifier() {
            return PapayaConfig.packageName;
        }

        /**
         * Runs the lookup through callInHandlerThread with 0 passed in along with the task, and
         * returns 1 or 0 to the page.
         */
        @JavascriptInterface
        public final int isFriend_(int userId) {
            return UiUtils.callInHandlerThread(new IsFriendTask(userId), Integer.valueOf(0)).intValue();
        }

        @JavascriptInterface
        public final String language() {
            return PapayaConfig.language;
        }

        /**
         * Passes "[]" to callInHandlerThread along with the task; see ListFriendsTask for the
         * array format.
         */
        @JavascriptInterface
        public final String listFriends_(int onlineOnly) {
            return UiUtils.callInHandlerThread(new ListFriendsTask(onlineOnly), "[]");
        }

        @JavascriptInterface
        public final int model() {
            return 6;
        }

        @JavascriptInterface
        public final void setAmazonToken(String token) {
            AmazonPayRequest request = null;
            // Copies the activity's loading view into a field so the runnable below can show it
            // from the handler thread.
            loadingView = activity.loadingView;
            UiUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
            request = new AmazonPayRequest();
            // If the configured endpoint is not a valid URL, the stack trace is printed and the
            // request is still sent without its other fields.
            try {
                request.setUrl(new URL(AmazonPayConfig.endpointUrl));
                request.setCallerReference(AmazonPayConfig.callerReference);
                request.setSenderTokenId(token);
                request.setTransactionAmount(AmazonPayConfig.transactionAmount);
                request.setCurrencyCode("USD");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // The task runs on the calling JavaScript thread, not through the handler thread.
            new AmazonPayTask(request, this.loadingView, this.activity).run();
        }

        @JavascriptInterface
        public final int supportPaypal() {
            return 1;
        }

        @JavascriptInterface
        public final int supportZong() {
            return 1;
        }

        @JavascriptInterface
        public final int userId() {
            return AppFacade.getSession().getUserID();
        }

        @JavascriptInterface
        public final String userNickname() {
            return AppFacade.getSession().getDispname();
        }

        @JavascriptInterface
        public final int version() {
            return PapayaConfig.defaultSize;
        }
    }
}
