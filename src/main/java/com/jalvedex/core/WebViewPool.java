/*
 * Pools web views for controllers through one shared instance. getWebView hands out a free view
 * whose URL matches, recycles the oldest free view once eight views exist, or builds a new one.
 * freeWebView returns a view to the free list or closes it. The free and in-use lists are instance
 * fields used from the main thread, while the static controller list is guarded by the instance's
 * monitor and lets the pool ask other controllers to release views.
 */
package com.jalvedex.core;

import android.view.View;

import com.jalvedex.web.WebViewController;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public final class WebViewPool implements Clearable {

    private static WebViewPool instance = new WebViewPool();

	private static final ArrayList<WebViewController> controllers = new ArrayList<WebViewController>(8);

	private ArrayList<PapayaWebView> freeViews;

	private ArrayList<PapayaWebView> inUseViews;

	private WebViewPool() {
		freeViews = new ArrayList<PapayaWebView>(8);
		inUseViews = new ArrayList<PapayaWebView>(8);
	}

	/**
	 * Returns -1 for a null URL or no match. A view last used by this controller, or by none, must
	 * be isReusable; a view from another controller must be isGlobalReusable. Both need a URL
	 * whose string equals url and content not loaded from a string.
	 */
	public final int findReuseWebViewIndex(WebViewController controller, URL url) {
		int index = -1;
		if (url != null) {
			String urlString = url.toString();
			for (int i = 0; i < freeViews.size(); i++) {
				PapayaWebView view = freeViews.get(i);
				if (view.getLastController() == null || view.getLastController() == controller) {
					if (view.isReusable() && !view.isLoadFromString()) {
						if (view.getPapayaURL() != null && urlString.equals(view.getPapayaURL().toString())) {
							index = i;
							break;
						}
					}
				} else {
					if (view.isGlobalReusable() && !view.isLoadFromString()) {
						if (view.getPapayaURL() != null && urlString.equals(view.getPapayaURL().toString())) {
							index = i;
							break;
						}
					}
				}
			}
		}
		return index;
	}

	public final void freeWebView(PapayaWebView webView) {
		if (null != webView) {
			webView.setVisibility(View.INVISIBLE);
			webView.setController(null);
			webView.setDelegate(null);
			inUseViews.remove(webView);
			// A view that still has a parent goes back to the free list, with its session cleared
			// unless it is reusable; a detached view is closed instead.
			if (null != webView.getParent()) {
				freeViews.add(webView);
				if (!webView.isReusable()) {
					webView.getPapayaScript().clearSessionState();
				}
			} else {
				webView.close();
			}
		}
	}

	public final void freeWebViews() {
		for (int i = 0; i < freeViews.size(); i++) {
			PapayaWebView papayaWebView = freeViews.get(i);
			UiUtils.removeFromSuperView(papayaWebView);
			papayaWebView.noWarnCallJS("webdestroyed", "webdestroyed();");
			papayaWebView.close();
		}
		freeViews.clear();
	}

	public static int freeWebViews(int count, WebViewController controller) {
		int freeCount = 0;
		// A count of zero frees nothing, and a negative count means no limit. Other controllers
		// are asked in shuffled order until the count is reached, then the given controller is
		// asked last with true; only the other controllers' totals are returned.
		if (count == 0)
			return freeCount;
		if (count < 0)
			count = Integer.MAX_VALUE;
		synchronized (instance) {
			int controllerCount = controllers.size();
			if (controllerCount > 0) {
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				for (int i = 0; i < controllerCount; i++)
					indexes.add(i);
				Collections.shuffle(indexes);
				for (int i = 0; i < controllerCount && freeCount < count; i++) {
					WebViewController each = controllers.get(indexes.get(i));
					if (each != controller)
						freeCount += each.forceFreeWebViews(count - freeCount, false);
				}
				if (freeCount < count && controller != null)
					controller.forceFreeWebViews(count - freeCount, true);
			}
		}
		return freeCount;
	}

	public static WebViewPool getInstance() {
		return instance;
	}

    public final PapayaWebView getWebView(WebViewController controller) {
        return getWebView(controller, null, null);
    }

    public final PapayaWebView getWebView(WebViewController controller, URL url, Ref<Boolean> reused) {
        UiUtils.assertMainThread();
        if (reused != null) {
            reused.value = Boolean.FALSE;
        }
        // For example, with 9 views in use, other controllers are asked to free one before a view
        // is chosen.
        if (inUseViews.size() > 8) {
            freeWebViews(1, controller);
        }
        PapayaWebView papayaWebView = null;
        int index = findReuseWebViewIndex(controller, url);
        if (index >= 0) {
            papayaWebView = freeViews.remove(index);
            if (reused != null) {
                reused.value = Boolean.TRUE;
            }
        } else if (!freeViews.isEmpty()) {
            // A free view that does not match is recycled only once the pool holds eight: 3 free
            // plus 5 in use takes freeViews[0], while 2 free plus 4 in use builds a new view.
            if (freeViews.size() + inUseViews.size() >= 8) {
                papayaWebView = freeViews.remove(0);
            }
        }
        if (papayaWebView == null) {
            papayaWebView = new PapayaWebView(AppFacade.getApplicationContext());
        }
        inUseViews.add(papayaWebView);
        controller.configWebView(papayaWebView);
        return papayaWebView;
    }

	/**
	 * These synchronized methods lock the same singleton as the static freeWebViews, so the
	 * controller list cannot change during its loop.
	 */
	public final synchronized void onControllerCreated(WebViewController controller) {
		controllers.add(controller);
	}

	public final synchronized void onControllerClosed(WebViewController controller) {
		controllers.remove(controller);
	}
	
	public final synchronized void startAllControllers() {
		for(int i=0; i<controllers.size(); i++) {
			controllers.get(i).openInitUrlIfPossible();
		}
	}

	@Override
	public final void clear() {
		try {
			freeWebViews();
			// In-use views stop being tracked but are not closed.
			inUseViews.clear();
		} catch (Exception ignored) {
			Logger.w(ignored, "Failed to clear webviews");
		}
	}
}
