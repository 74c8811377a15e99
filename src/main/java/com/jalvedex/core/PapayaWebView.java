/*
 * Shows pages in a WebView by loading their HTML through PageLoader instead of handing URLs to the
 * WebView directly. loadPapayaURL resets per-page flags, passes the URL's query to the WebScript
 * bridge as JSON and starts a loader; onPageContentLoaded rewrites the HTML through WebCache and
 * loads it against papayaURL as base. Page events from PageViewClient and the fire methods go to a
 * weakly held WebViewDelegate. Scripts run through callJS, which moves them to the main thread and
 * drops them once the view is closed, and the WebScript is exposed to pages as the "Papaya"
 * object.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvedex.web.WebScript;
import com.jalvedex.web.WebViewController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class PapayaWebView extends WebView implements
		PageLoaderListener {

	/**
	 * Host used by enableRemoteDebug; when empty, a toast is shown instead.
	 */
	public static String debugServer;

	final class ConsoleChromeClient extends WebChromeClient {

		/**
		 * Gives the console log line access to the view's current pageName.
		 */
		private PapayaWebView webView = PapayaWebView.this;

		@Override
		public void onConsoleMessage(String message, int lineNumber,
				String sourceId) {
			Logger.w(StringUtils.format("%s, JS error:%s, line %s; %s", webView.pageName,
					sourceId, lineNumber, message));
		}
	}

	/**
	 * Receives the page lifecycle events that PageViewClient and the fire methods forward.
	 */
	public interface WebViewDelegate {
		public void onPageFinished(PapayaWebView webView, String url);

		public void onPageStarted(final PapayaWebView webView,
				String url, Bitmap favicon);

		public void onReceivedError(final PapayaWebView webView, int errorCode,
				final String description, final String failingUrl);

		public void onWebLoaded(PapayaWebView webView);

		/**
		 * Called when a new url is about to be loaded in the web view.
		 * 
		 * @return true if the host handles the url itself, false if the web
		 *         view should load it.
		 */
		public boolean shouldOverrideUrlLoading(PapayaWebView webView,
				String url);
	}
	
	/**
	 * Static, so it reaches the PapayaWebView by casting the view argument; it must only be
	 * attached to a PapayaWebView.
	 */
	final static class PageViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, final String url) {
			PapayaWebView webView = (PapayaWebView) view;
			final WebViewDelegate delegate = webView.getDelegate();
			if (delegate != null) {
				// onPageFinished reaches the delegate 200 ms after the WebView reports it.
				UiUtils.postDelayed(new Runnable() {

					public void run() {
						delegate.onPageFinished((PapayaWebView) view,
								url);
					}
				}, 200L);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			final PapayaWebView webView = (PapayaWebView) view;
			final WebViewDelegate delegate = webView.getDelegate();
			if (delegate != null) {
				delegate.onPageStarted((PapayaWebView) webView, url,
						favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, final int errorCode,
				final String description, final String failingUrl) {
			final PapayaWebView webView = (PapayaWebView) view;
			final WebViewDelegate delegate = webView.getDelegate();
			if (delegate != null) {
				delegate.onReceivedError(webView, errorCode, description,
						failingUrl);
			}
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// These schemes return true, so the WebView does not load them and the delegate is not
			// asked.
			if (url != null  && (url.startsWith("tel:") || url.startsWith("geo:0,0?q=") || url.startsWith("mailto:")) ) {
				return true;
			}

			PapayaWebView webView = (PapayaWebView) view;
			WebViewDelegate delegate = webView.getDelegate();
			if (delegate != null) {
				return delegate.shouldOverrideUrlLoading((PapayaWebView) webView, url);
			} else {
				Logger.w("webview shouldOverrideUrlLoading: delegate is null?");
				// With no delegate, navigation is blocked rather than left to the WebView.
				return true;
			}
		}
	};

	/**
	 * Compiled once and reused to split query strings in loadPapayaURL.
	 */
	private static final Pattern ampersandPattern = Pattern.compile("&");
	private static int instanceCount;
	/**
	 * Weak, so this view does not keep its delegate alive; getDelegate returns null once it is
	 * collected.
	 */
	private WeakReference<WebViewDelegate> delegate;
	private WebViewController controller;
	/**
	 * Keeps the last non-null controller; setController(null) leaves it unchanged.
	 */
	private WebViewController lastController;
	/**
	 * Base URL of the shown content, set to the loader's redirect URL when it has one.
	 */
	private URL papayaURL;
	private PageHistory history;
	/**
	 * The load in progress, null when idle; onPageContentLoadFailed compares against it to ignore
	 * results from replaced loaders.
	 */
	private PageLoader pageLoader = null;
	private WebScript papayaScript;
	private String pageName = null;
	private boolean loadFromString = false;
	private String defaultTitle;
	private boolean requireSid = true;
	/**
	 * Once true, callJS drops scripts and onPageContentLoaded returns without loading.
	 */
	private boolean closed = false;
	private boolean reusable = true;
	private boolean recylable = true;
	private boolean globalReusable = false;
	private boolean menuEnabled = true;
	private long startTime;
	private boolean remoteDebugSent = false;

	public PapayaWebView(Context context) {
		super(context);
		setupHooks();
		instanceCount++;
	}

	public PapayaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupHooks();
	}

	public PapayaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupHooks();
	}

	/**
	 * Runs the script by loading a javascript: URL, so it must be called on the main thread.
	 */
	private void callJSOMT(String script) {
		if (!closed) {
			loadUrl("javascript:" + script);
		}
	}

	/**
	 * Shared setup for all constructors: settings, clients, the script bridge and the touch
	 * listener.
	 */
	private void setupHooks() {
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		defaultTitle = getContext().getString(
				ResourceIds.stringID("web_default_title"));
		WebSettings settings = getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setJavaScriptEnabled(true);
		settings.setLightTouchEnabled(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setLoadsImagesAutomatically(true);

		setWebChromeClient(new ConsoleChromeClient());
		setWebViewClient(new PageViewClient());

		papayaScript = new WebScript(this);
		// Makes the WebScript reachable from page JavaScript as window.Papaya, which
		// updateTitleFromHTML relies on.
		addJavascriptInterface(papayaScript, "Papaya");

		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				try {
					// 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP; either one gives the view
					// focus, and returning false leaves the event to normal WebView handling.
					switch (motionevent.getAction()) {
					default:
						break;

					case 0:
					case 1:
						if (!view.hasFocus()) {
							view.requestFocus();
						}
						break;
					}
				} catch (Exception exception) {
					Logger.e(exception, "Failed in PPYWebView.onTouch");
				}
				return false;
			}
		};
		setOnTouchListener(touchListener);
	}

	public void callJS(final String script) {
		if (!closed) {
			if (UiUtils.isMainThread()) {
				callJSOMT(script);
			} else {
				UiUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the view may close between posting and running.
						if (!closed) {
							callJSOMT(script);
						}
					}
				});
			}
		}
	}

	public void callJSFunc(String format, Object... args) {
		callJS(StringUtils.format(format, args));
	}
	
	
	public void changeOrientation(int orientation) {
		noWarnCallJS("changeorientation", "changeorientation(" + orientation + ")");
	}
	
	/**
	 * closed is set first so queued scripts stop; the first block may fail partway, and destroy
	 * has its own try so it still runs.
	 */
	public void close() {
		instanceCount--;
		closed = true;
		try {
			papayaScript.close();
			setDelegate(null);
			stopLoading();
		} catch (Exception exception) {
			Logger.e(exception, "Failed to close webview");
		}
		controller = null;
		lastController = null;
		try {
			destroy();
		} catch (Exception exception1) {
			Logger.e(exception1, "Failed to destroy webview");
		}
	}

	/**
	 * Runs only when loadFromString is false, and at most once per load because loadPapayaURL
	 * resets remoteDebugSent; it appends a script element whose src host is debugServer.
	 */
	public void enableRemoteDebug() {
		if (!isLoadFromString()) {
			if (StringUtils.isEmpty(debugServer)) {
				UiUtils.showToast("REMOTE_DEBUG_SERVER is missing", Toast.LENGTH_LONG);
			} else if (!remoteDebugSent) {
				callJSFunc("(function(e){e.setAttribute('src','http://%s/target/target-script-min.js#anonymous');document.getElementsByTagName('body')[0].appendChild(e);})(document.createElement('script'));", debugServer);
				remoteDebugSent = true;
			}
		}
	}
	
	/**
	 * url must be non-null since its string form is passed on.
	 */
	public void fireLoadError(URL url, int statusCode, String statusText) {
		WebViewDelegate delegate = getDelegate();
		if (delegate != null) {
			delegate.onReceivedError(this, statusCode, statusText,
					url.toString());
		}
	}

	public void fireStartLoad(URL url) {
		WebViewDelegate delegate = getDelegate();
		if (delegate != null) {
			delegate.onPageStarted(this, url.toString(), null);
		}
	}

	public WebViewController getController() {
		return controller;
	}

	public String getDefaultTitle() {
		return defaultTitle;
	}

	public WebViewDelegate getDelegate() {
		if (delegate != null) {
			return delegate.get();
		} else {
			return null;
		}
	}

	public PageHistory getHistory() {
		return history;
	}

	public WebViewController getLastController() {
		return lastController;
	}

	public int getOrientation() {
		return UiUtils.getOrientation(getOwnerActivity());
	}

	/**
	 * Prefers the controller's activity, then the context when it is an Activity, else null.
	 */
	public Activity getOwnerActivity() {
		if (controller != null) {
			return controller.getOwnerActivity();
		}
		if (getContext() instanceof Activity) {
			return (Activity) getContext();
		}
		return null;
	}

	public String getPageName() {
		return pageName;
	}

	public WebScript getPapayaScript() {
		return papayaScript;
	}

	public URL getPapayaURL() {
		return papayaURL;
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isGlobalReusable() {
		return globalReusable;
	}

	public boolean isLoadFromString() {
		return loadFromString;
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public boolean isRecylable() {
		return recylable;
	}

	public boolean isRequireSid() {
		return requireSid;
	}

	public boolean isReusable() {
		return reusable;
	}

	public void loadPapayaURL(URL url) {
		if (url == null) {
			return;
		}
		// The old loader loses its delegate so a late result from it is not delivered here.
		if (pageLoader != null) {
			pageLoader.cancel();
			pageLoader.setDelegate(null);
			pageLoader = null;
		}
		if (StringUtils.isNotEmpty(pageName)) {
			// Tells the outgoing page it is being replaced, only when a page was loaded.
			noWarnCallJS("webdestroyed", "webdestroyed();");
		}
		// Per-page state returns to defaults; the request JSON stays null when the path is empty.
		papayaScript.setRequestJson(null);
		reusable = true;
		globalReusable = false;
		recylable = true;
		menuEnabled = true;
		remoteDebugSent = false;

		// Hand the URL's query parameters to the page script as JSON
		final String path = url.getPath();
		try {
			if (!StringUtils.isEmpty(path)) {
				String query = url.getQuery();
				JSONObject params = new JSONObject();
				if (!StringUtils.isEmpty(query)) {
					// Example: query "id=5&amp;tab=x" becomes "id=5&tab=x", giving
					// {"id":"5","tab":"x","__current__":path+"?id=5&tab=x","__page__":path}.
					String currentUrl = query.replaceAll("&amp;", "&");
					String kvs[] = ampersandPattern.split(currentUrl);
					for (int i = 0; i < kvs.length; i++) {
						String kv = kvs[i];
						int equalIdx = kv.indexOf(Character.valueOf('='));
						int markIdx = kv.indexOf(Character.valueOf('#'));
						// For a piece like "tab=x#sec", "sec" is stored as __anchor__ and "x" as
						// the value.
						if (markIdx != -1) {
							params.put("__anchor__", kv
									.substring(markIdx + 1));
						}
						if (equalIdx != -1) {
							String key = kv.substring(0, equalIdx);
							String value = markIdx == -1 ? kv
									.substring(equalIdx + 1) : kv.substring(
									equalIdx + 1, markIdx);
							// Pieces with an empty key or value, or no '=', add no parameter;
							// values are URL-decoded.
							if (!StringUtils.isEmpty(key)
									&& !StringUtils.isEmpty(value)) {
								params.put(key, Uri.decode(value));
							}
						}
					}
					params.put("__current__", path + "?" + currentUrl);
				} else {
					params.put("__current__", path);
				}
				params.put("__page__", path);
				papayaScript.setRequestJson(params.toString());
			}
		} catch (JSONException e) {
			Logger.w("Failed to parse page url: " + e);
		}
		// Stays false until onPageContentLoaded loads the fetched HTML as a string.
		loadFromString = false;
		fireStartLoad(url);
		pageLoader = new PageLoader(url, requireSid);
		pageLoader.setDelegate(this);
		pageLoader.start();
	}

	/**
	 * Resolution order: empty gives null; otherwise relative to papayaURL when set; then absolute
	 * when it contains "://"; else appended to defaultWebUrlString.
	 */
	public URL newURI(final String url) {
		if (StringUtils.isEmpty(url)) {
			return null;
		} else if (papayaURL != null) {
			return JsonApi.createURL(url, papayaURL);
		} else if (url.contains("://")) {
			return JsonApi.createURL(url, null);
		} else {
			return JsonApi.createURL(PapayaConfig.defaultWebUrlString + url, null);
		}
	}

	/**
	 * The typeof guard skips the call when the page lacks the function, e.g. "if (typeof
	 * webdestroyed != 'undefined') webdestroyed();;".
	 */
	public void noWarnCallJS(final String funcName, final String script) {
		callJS(StringUtils.format("if (typeof %s != 'undefined') %s;", funcName, script));
	}

	@Override
	public void onPageContentLoadFailed(PageLoader loader) {
		// Results from a loader that has been replaced are ignored.
		if (loader == pageLoader) {
			pageLoader = null;
			fireLoadError(loader.getUrl(), -1, null);
		}
	}

	@Override
	public void onPageContentLoaded(PageLoader loader) {
		if (closed) {
			return;
		}
		pageName = pageLoader.getPageName();
		WebCache webCache = AppContext.getWebCache();
		String pageContent = loader.getPageContent();
		pageLoader = null;
		loadFromString = true;
		URL redirectUrl = loader.getRedirectUrl();
		// The redirect target, when present, becomes the base URL so relative references resolve
		// against the final address.
		if (redirectUrl != null) {
			papayaURL = redirectUrl;
		} else {
			papayaURL = loader.getUrl();
		}
		startTime = System.currentTimeMillis();
		// The HTML passes through WebCache.createLocalRefHtml before it is loaded, and loading
		// must happen on the main thread.
		pageContent = webCache.createLocalRefHtml(pageContent, papayaURL, true, requireSid);
		UiUtils.assertMainThread();
		loadDataWithBaseURL(papayaURL.toString(), pageContent, "text/html",
				"UTF-8", null);
	}

	public void openUriString(String uri) {
		this.loadUrl(uri);
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setController(WebViewController controller) {
		this.controller = controller;
		if (controller != null) {
			lastController = controller;
		}
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

	/**
	 * Passing null still wraps it, so getDelegate then returns null.
	 */
	public void setDelegate(WebViewDelegate delegate) {
		this.delegate = new WeakReference<WebViewDelegate>(delegate);
	}

	public void setGlobalReusable(boolean globalReusable) {
		this.globalReusable = globalReusable;
	}

	public void setHistory(PageHistory history) {
		this.history = history;
	}

	public void setLastController(WebViewController lastController) {
		this.lastController = lastController;
	}

	public void setLoadFromString(boolean loadFromString) {
		this.loadFromString = loadFromString;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	public void setPapayaScript(WebScript papayaScript) {
		this.papayaScript = papayaScript;
	}

	/**
	 * The page history is kept pointing at the same URL.
	 */
	public void setPapayaURL(URL papayaURL) {
		this.papayaURL = papayaURL;
		if (history != null) {
			history.setURL(papayaURL);
		}
	}

	public void setRecylable(boolean recylable) {
		this.recylable = recylable;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	public void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * When shown, the view takes focus and, if its parent is not the controller's content view, is
	 * logged and added there.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		papayaScript.updateViewsVisibility(visibility);
		if (visibility == View.VISIBLE) {
			requestFocus(View.FOCUS_DOWN);
			WebViewController controller = this.controller;
			if (controller == null) {
				Logger.w("controller is null, parent %s", getParent());
			} else if (getParent() != controller.getWebContentView()) {
				Logger.w("inconsistent parent views, %s, %s", getParent(), controller
						.getWebContentView());
				UiUtils.addView(controller.getWebContentView(), this, true);
			}
		}
	}

	@Override
	public String toString() {
		return "PPYWebView [controller=" + controller + ", lastController="
				+ lastController + ", papayaURL=" + papayaURL
				+ ", loadFromString=" + loadFromString + ", closed=" + closed
				+ ", reusable=" + reusable + ", recylable=" + recylable
				+ ", globalReusable=" + globalReusable + "]";
	}

	/**
	 * Passes the page's document.title to the bridge's updateTitle_ method.
	 */
	public void updateTitleFromHTML() {
		callJS("window.Papaya.updateTitle_(document.title)");
	}

}
