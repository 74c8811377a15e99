package com.jalvedex.cross.activity;

import android.webkit.WebView;

/**
 * Shows the activity's spinner (handler code 0), then loads the page on the main thread; the
 * page's full progress hides the spinner again.
 */
final class PageLoadThread extends Thread {
    private final CPWebViewActivity activity;
    private final WebView webView;
    private final String url;

    PageLoadThread(CPWebViewActivity activity, WebView webView, String url) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public void run() {
        if (activity.handler == null || url == null) {
            return;
        }
        activity.handler.sendEmptyMessage(0);
        activity.handler.post(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
}
