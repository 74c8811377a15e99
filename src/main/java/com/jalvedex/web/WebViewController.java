/*
 * Keeps a stack of PageHistory entries over one AbsoluteLayout, opening each new URL as a new
 * entry whose web view is laid over the layout while the previous top is hidden. openUrl pushes,
 * onBackClicked pops and re-shows the entry below through showTop, and close frees every entry and
 * unregisters from WebViewPool. If forceFreeWebViews has taken away the top entry's view, showTop
 * opens it again. The controller is also the delegate of each view it configures, so page
 * callbacks drive the shared loading mask, but only for the top view. Call initialize first, then
 * set the owner and requireSid before onResume opens the first page.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PageHistory;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.WebViewPool;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

import java.net.URL;
import java.util.LinkedList;

/**
 * Hosts a stack of pages, newest last, each shown by a pooled PapayaWebView laid over one
 * AbsoluteLayout that also holds the widgets the pages create. It is the delegate of its views.
 */
public class WebViewController implements PapayaWebView.WebViewDelegate {
    private Activity ownerActivity;
    private CustomDialog dialog;
    private String initUrl;
    /**
     * Defaults to true. It gates openInitUrlIfPossible and is copied into each view by
     * configWebView, so changing it later only affects views configured afterwards.
     */
    private boolean requireSid = true;
    private AbsoluteLayout contentLayout;
    private MaskLoadingView loadingView;
    /**
     * The newest entry is last, and getTopWebView reads it from there. An entry stays in the list
     * after freeWebView, so its web view may be gone.
     */
    private LinkedList<PageHistory> histories = new LinkedList<PageHistory>();

    public WebViewController() {
    }

    public WebViewController(Context context, String initUrl) {
        this();
        initialize(context, initUrl);
    }

    /**
     * Builds the views only. The first page opens on onResume (or startAllControllers), after the
     * owner and requireSid are set.
     */
    public void initialize(Context context, String initUrl) {
        this.initUrl = initUrl;
        contentLayout = new AbsoluteLayout(context);
        loadingView = new MaskLoadingView(context);
        // Pairs with onControllerClosed in close.
        WebViewPool.getInstance().onControllerCreated(this);
    }

    public Activity getOwnerActivity() {
        return ownerActivity;
    }

    public void setOwnerActivity(Activity ownerActivity) {
        this.ownerActivity = ownerActivity;
    }

    public void setDialog(CustomDialog dialog) {
        this.dialog = dialog;
    }

    public boolean isRequireSid() {
        return requireSid;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    public View getContentLayout() {
        return contentLayout;
    }

    public ViewGroup getWebContentView() {
        return contentLayout;
    }

    public LinkedList<PageHistory> getHistories() {
        return histories;
    }

    public PapayaWebView getTopWebView() {
        // Returns null on an empty stack; callJS, onOrientationChanged and openUrl all check for
        // that before using the view.
        return histories.isEmpty() ? null : histories.getLast().getWebView();
    }

    public void showLoading() {
        loadingView.showInView(contentLayout, false);
        // over a page added since it was first shown
        loadingView.bringToFront();
    }

    public void hideLoading() {
        loadingView.hide(true);
    }

    public void callJS(String script) {
        PapayaWebView webView = getTopWebView();
        if (webView != null) {
            webView.callJS(script);
        }
    }

    /**
     * Page names resolve against the social URL, relative URLs against the top page.
     */
    public void openUrl(String urlString) {
        PapayaWebView top = getTopWebView();
        URL url;
        if (top != null) {
            // With a page on screen, even a page name or relative URL is resolved by that page's
            // own newURI.
            url = top.newURI(urlString);
        } else if (StringUtils.isEmpty(urlString)) {
            url = null;
        } else {
            // A string without "://" is appended to PapayaConfig.defaultWebUrlString, so
            // "static_home?ui=1" becomes defaultWebUrlString followed by "static_home?ui=1".
            url = JsonApi.createURL(urlString.contains("://") ? urlString : PapayaConfig.defaultWebUrlString + urlString, null);
        }
        // An empty string or a failed resolution leaves the stack and the visible page untouched.
        if (url == null) {
            Logger.w("invalid url %s", urlString);
            return;
        }
        if (top != null) {
            // The old top is hidden, not freed, so onBackClicked can show it again through showTop
            // without reloading it.
            top.setVisibility(View.INVISIBLE);
        }
        PageHistory history = new PageHistory(url);
        histories.add(history);
        // The entry is added before openWebView, so the new entry is already the top while its
        // view starts loading.
        history.openWebView(this, url, true);
    }

    /**
     * A page that needs the session waits until the login is done.
     */
    public void openInitUrlIfPossible() {
        // The empty-stack check keeps repeated onResume calls from pushing initUrl again. For
        // example, with requireSid true and no login yet nothing opens, and a later onResume after
        // login opens it.
        if (histories.isEmpty() && !StringUtils.isEmpty(initUrl)
                && (!requireSid || AppFacade.getSession().isLoggedIn())) {
            openUrl(initUrl);
        }
    }

    private void showTop() {
        // Precondition: histories is not empty, because getLast throws on an empty list.
        PageHistory top = histories.getLast();
        if (top.getWebView() == null) {
            // Reopens from the stored URL when the entry's view was freed.
            top.openWebView(this, top.getURL(), true);
        } else {
            top.getWebView().setVisibility(View.VISIBLE);
            top.getWebView().updateTitleFromHTML();
        }
    }

    public void onResume() {
        openInitUrlIfPossible();
        // The pool may have taken the top view back while in the background.
        if (!histories.isEmpty()) {
            showTop();
        }
    }

    public void onPause() {
    }

    public void onOrientationChanged(int orientation) {
        PapayaWebView webView = getTopWebView();
        if (webView != null) {
            webView.changeOrientation(orientation);
        }
    }

    public boolean onBackClicked() {
        // The last page is never popped. False tells the caller that back was not consumed.
        if (histories.size() > 1) {
            // The popped entry's view is freed before the entry below is shown.
            histories.removeLast().freeWebView();
            showTop();
            return true;
        }
        return false;
    }

    /**
     * Afterwards the stack is empty and the activity and dialog are dropped. A later
     * openInitUrlIfPossible would open initUrl again.
     */
    public void close() {
        for (PageHistory history : histories) {
            history.freeWebView();
        }
        histories.clear();
        hideLoading();
        WebViewPool.getInstance().onControllerClosed(this);
        ownerActivity = null;
        dialog = null;
    }

    /**
     * Frees up to count views, oldest first; keepTop spares the view on screen.
     */
    public int forceFreeWebViews(int count, boolean keepTop) {
        int freed = 0;
        // keepTop drops the last index. With 4 entries, count 2 and keepTop, indices 0 to 2 are
        // scanned. With an empty stack and keepTop, end is -1 and 0 is returned.
        int end = keepTop ? histories.size() - 1 : histories.size();
        for (int i = 0; i < end && freed < count; i++) {
            PageHistory history = histories.get(i);
            PapayaWebView webView = history.getWebView();
            // Entries already freed or not recyclable are skipped and not counted, so fewer than
            // count may be returned.
            if (webView != null && webView.isRecylable()) {
                history.freeWebView();
                freed++;
            }
        }
        return freed;
    }

    public void configWebView(PapayaWebView webView) {
        webView.setController(this);
        webView.setDelegate(this);
        webView.setRequireSid(requireSid);
        // Every view fills the layout from its origin, so stacked pages overlap exactly and only
        // visibility decides which one shows.
        webView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,
                AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));
        UiUtils.addView(contentLayout, webView, true);
    }

    @Override
    public void onPageStarted(PapayaWebView webView, String url, Bitmap favicon) {
        // Pages loading below the top do not raise the mask.
        if (webView == getTopWebView()) {
            showLoading();
        }
    }

    @Override
    public void onPageFinished(PapayaWebView webView, String url) {
        if (webView == getTopWebView()) {
            hideLoading();
        }
        // The title is refreshed for every view, not only for the top one.
        webView.updateTitleFromHTML();
    }

    @Override
    public void onReceivedError(PapayaWebView webView, int errorCode, String description, String failingUrl) {
        // Unlike start and finish, an error from any view hides the mask.
        hideLoading();
        Logger.w("failed to load %s: %d %s", failingUrl, errorCode, description);
    }

    @Override
    public void onWebLoaded(PapayaWebView webView) {
    }

    /**
     * Outside pages open in ExternalWebActivity (request 10), the rest as new history entries.
     */
    @Override
    public boolean shouldOverrideUrlLoading(PapayaWebView webView, String url) {
        if (ExternalWebActivity.isExternalUrl(url)) {
            if (ownerActivity != null) {
                // With no owner activity, the external URL is dropped.
                ownerActivity.startActivityForResult(new Intent(ownerActivity, ExternalWebActivity.class).putExtra("url", url), 10);
            }
        } else {
            // Internal links push a new entry instead of navigating inside the current view, so
            // back pops them one at a time.
            openUrl(url);
        }
        // True in both branches, so the view never loads the URL itself.
        return true;
    }
}
