package com.jalvedex.core;

import android.view.View;

import com.jalvedex.web.WebViewController;

import java.net.URL;

/**
 * One entry in a controller's history: the page URL and the web view showing it, or null once the
 * view has gone back to the pool.
 */
public final class PageHistory {
    private URL url;
    private PapayaWebView webView;

    public PageHistory(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public PapayaWebView getWebView() {
        return webView;
    }

    /**
     * With allowReuse the pool may hand back a free view still showing url, which is then not
     * loaded again.
     */
    public PapayaWebView openWebView(WebViewController controller, URL url, boolean allowReuse) {
        Ref<Boolean> reused = new Ref<Boolean>();
        webView = WebViewPool.getInstance().getWebView(controller, allowReuse ? url : null, reused);
        this.url = url;
        webView.setHistory(this);
        if (!Boolean.TRUE.equals(reused.value)) {
            webView.loadPapayaURL(url);
        }
        webView.setVisibility(View.VISIBLE);
        return webView;
    }

    public void freeWebView() {
        if (webView != null) {
            webView.setHistory(null);
            WebViewPool.getInstance().freeWebView(webView);
            webView = null;
        }
    }
}
