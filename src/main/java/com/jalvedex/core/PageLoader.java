/*
 * Loads a page's HTML and expands its include markers before handing the result to a
 * PageLoaderListener. start() takes the content from PageStore when the URL path holds "/static_"
 * and a stored copy exists; otherwise it fetches the page, and PageFetchCallback stores the body
 * and calls analyzePageContent. That method splits the HTML into a segments list of text pieces
 * and IncludeRequest placeholders, and queues a fetch for every include PageStore lacks.
 * IncludeFetchCallback swaps each placeholder for fetched or stored text, and whichever callback
 * empties pendingIncludes calls combineSegments, which joins the pieces and notifies the delegate
 * on the main thread.
 */
package com.jalvedex.core;

import android.net.Uri;

import java.net.URL;
import java.util.ArrayList;

public final class PageLoader extends AsyncLoader<PageLoaderListener> {

	/**
	 * The request object is also the placeholder kept in segments, so the callbacks find its slot
	 * with indexOf; its name is the PageStore key for the include's text.
	 */
	static final class IncludeRequest extends ConnectionRequest {

		String name;

		public IncludeRequest(String name) {
			this.name = name;
			URL url = JsonApi.createURL(StringUtils.format("misc/include?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s",
					Uri.encode(name), PapayaConfig.packageName, Integer.valueOf(178), "social_170", Integer.valueOf(0),
							PapayaConfig.language));
			// A null URL is only logged; the request is still built with it.
			if (url == null) {
				Logger.e("invalid include URL: " + name);
			}
			setUrl(url);
			// Caching goes through PageStore in the callbacks instead.
			setCacheable(false);
		}
	}

	/**
	 * Both methods lock pendingIncludes, so concurrent completions update segments one at a time
	 * and exactly one of them sees the list empty.
	 */
	final class IncludeFetchCallback implements UrlConnection.UrlConnectionListener {
	
		private PageLoader loader = PageLoader.this;

		@Override
		public void connectionFailed(UrlConnection connection, int errorCode) {
			synchronized (loader.pendingIncludes) {
				if (connection != null) {
					IncludeRequest request = (IncludeRequest) connection.getRequest();
					loader.pendingIncludes.remove(request);
					int idx = loader.segments.indexOf(request);
					if (idx != -1) {
						// On failure the include falls back to the copy in PageStore; with nothing
						// there its placeholder is dropped and the page is joined without it.
						String content = PageStore.getInstance().newPageContent(
								request.name, false);
						if (StringUtils.isEmpty(content)) {
							loader.segments.remove(request);
						} else {
							loader.segments.set(idx, content);
						}
					} else {
						Logger.w("Can't find segment: " + request);
					}
					Logger.w("Failed to load include segment: " + request.getUrl());
				}
				// This check also runs for a null connection, so combining still happens once
				// nothing is pending.
				if (loader.pendingIncludes.isEmpty()) {
					loader.combineSegments();
				}
			}
		}

		@Override
		public void connectionFinished(UrlConnection connection) {
			synchronized (loader.pendingIncludes) {
				if (connection != null) {
					IncludeRequest request = (IncludeRequest) connection
							.getRequest();
					loader.pendingIncludes.remove(request);
					int idx = loader.segments.indexOf(request);
					if (idx != -1) {
						// Missing data becomes "", which still replaces the placeholder so
						// combineSegments can cast every element to String; only non-empty text is
						// saved.
						String content = StringUtils.utf8String(connection
								.getData(), "");
						if (!StringUtils.isEmpty(content)) {
							PageStore.getInstance().savePage(request.name, content);
						}
						loader.segments.set(idx, content);
					} else {
						Logger.w("Can't find segment: " + request);
					}
				}
				if (loader.pendingIncludes.isEmpty()) {
					loader.combineSegments();
				}
			}
		}
	}

	final class PageFetchCallback implements UrlConnection.UrlConnectionListener {
		
		private PageLoader loader = PageLoader.this;

		@Override
		public void connectionFailed(UrlConnection connection, int errorCode) {
			// Clearing the request lets start() try again only while pageContent stays null.
			loader.pageRequest = null;
			loader.pageCallback = null;
			loader.pageContent = PageStore.getInstance().newPageContent(
					loader.pageName, false);
			if (StringUtils.isEmpty(loader.pageContent)) {
				PageLoaderListener listener = loader.getDelegate();
				if (listener != null) {
					listener.onPageContentLoadFailed(loader);
				}
			} else {
				loader.analyzePageContent();
			}
		}

		@Override
		public void connectionFinished(UrlConnection connection) {
			loader.pageRequest = null;
			loader.pageCallback = null;
			// A null body leaves pageContent null, which analyzePageContent skips.
			loader.pageContent = StringUtils.utf8String(connection
					.getData(), null);
			// Only pages named with the "static_" prefix are stored for later offline use.
			if (loader.pageName != null
					&& loader.pageName.startsWith("static_")
					&& !StringUtils.isEmpty(loader.pageContent)) {
				PageStore.getInstance().savePage(loader.pageName, loader.pageContent);
			}
			// Kept so the web view can use the redirected address as its base URL.
			loader.redirectUrl = connection.getRedirectUrl();
			loader.analyzePageContent();
		}
	}

	private URL url;
	private URL redirectUrl;
	private boolean requireSid;
	private String pageName;
	private String pageContent;
	private PageFetchCallback pageCallback;
	private ConnectionRequest pageRequest;
	/**
	 * Raw list holding String pieces and IncludeRequest placeholders in page order; once all
	 * includes settle, every element is a String.
	 */
	private ArrayList segments;
	/**
	 * Also the lock shared by the include callbacks.
	 */
	private ArrayList<ConnectionRequest> pendingIncludes;
	private IncludeFetchCallback includeCallback;

	/**
	 * For example "static_home" becomes "static_home.zh_CN" when the language is zh_CN, and stays
	 * "static_home" otherwise.
	 */
	public static String appendLang(String pageName) {
		if ("zh_CN".equals(PapayaConfig.language)) {
			return pageName + ".zh_CN";
		} else {
			return pageName;
		}
	}

	public PageLoader(URL url, boolean requireSid) {
		this.url = url;
		this.requireSid = requireSid;
	}

	// Splits the page at include markers; missing includes are fetched before the segments are joined
	protected void analyzePageContent() {
		if (pageContent != null) {
			int searchPos = 0;
			// Each run rebuilds the lists and the callback, discarding placeholders from an
			// earlier run.
			segments = new ArrayList();
			pendingIncludes = new ArrayList();
			includeCallback = new IncludeFetchCallback();
			boolean failed = false;
			PageStore pageStore = PageStore.getInstance();
			String marker;
			int startPos;

			// Trace for A<!---include("x")-->B: the marker is at 1, "A" is added, searchPos moves
			// past the end marker, and "x" (with appendLang applied) is looked up in PageStore; a
			// hit adds its text, a miss adds a placeholder and queues a request. The next pass
			// finds no marker, and the tail "B" is added below.
			do {

				marker = "<!---include(\"";
				startPos = pageContent.indexOf(marker, searchPos);
				if (startPos != -1) {
					String endMarker = "\")-->";
					int endPos = pageContent.indexOf(endMarker, startPos);
					if (endPos != -1) {
						String prefixContent = pageContent.substring(
								searchPos, startPos);
						segments.add(prefixContent);
						searchPos = endPos + endMarker.length();
						String includeName = pageContent.substring(startPos
								+ marker.length(), endPos);
						String cachedSection = pageStore.newPageContent(
								appendLang(includeName), true);
						if (cachedSection != null) {
							segments.add(cachedSection);
							// continue in a do-while goes to the loop test, which repeats because
							// startPos is not -1.
							continue;
						}
						IncludeRequest includeRequest = new IncludeRequest(
								appendLang(includeName));
						includeRequest.setDelegate(includeCallback);
						includeRequest.setRequireSid(requireSid);
						segments.add(includeRequest);
						pendingIncludes.add(includeRequest);
						continue;
					}

					// A marker closed only by "-->" is treated as a comment and removed with no
					// text in its place.
					endMarker = "-->";
					endPos = pageContent.indexOf(endMarker, startPos);
					if (endPos != -1) {
						segments.add(pageContent.substring(searchPos, startPos));
						searchPos = endPos + endMarker.length();
						continue;
					}
					// With no end marker at all, parsing stops and everything from searchPos on is
					// kept as plain text, unclosed marker included.
					failed = true;
				}
			} while (startPos != -1 && !failed);

			if (failed) {
				Logger.e("Failed to parse include syntax: " + url);
			}
			// searchPos 0 means no marker was consumed, so the whole page becomes one segment;
			// when searchPos equals the length there is no tail to add.
			if (searchPos == 0) {
				segments.add(pageContent);
			} else if (searchPos < pageContent.length()) {
				segments.add(pageContent.substring(searchPos, pageContent.length()));
			}
			// When PageStore supplied every include, the page is joined at once; otherwise
			// IncludeFetchCallback finishes after the queued requests complete.
			if (pendingIncludes.isEmpty()) {
				combineSegments();
			} else {
				AppContext.insertRequests(pendingIncludes);
			}
		}
	}

	public void cancel() {
		
	}

	/**
	 * Lengths are summed first so the builder is sized once; a single segment is used as is.
	 */
	protected void combineSegments() {
		if (pendingIncludes.isEmpty()) {
			if (segments.size() == 1) {
				pageContent = (String) segments.get(0);
			} else {
				int capacity = 0;
				for (int i = 0; i < segments.size(); i++) {
					String s = (String) segments.get(i);
					capacity += s.length();
				}

				StringBuilder builder = StringUtils
						.acquireStringBuilder(capacity);
				for (int i = 0; i < segments.size(); i++) {
					String segment = (String) segments.get(i);
					builder.append(segment);
				}

				pageContent = StringUtils.releaseStringBuilder(builder);
			}
			// Listeners are always called on the main thread; other threads post the call to the
			// handler thread.
			if (UiUtils.isMainThread()) {
				PageLoaderListener delegate = getDelegate();
				if (delegate != null) {
					delegate.onPageContentLoaded(this);
				}
			} else {
				UiUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						PageLoaderListener listener = getDelegate();
						if (listener != null) {
							listener.onPageContentLoaded(PageLoader.this);
						}
					}
				});
			}
		} else {
			Logger.w("segment requests are not empty: " + pendingIncludes);
		}
	}

	public String getPageContent() {
		return pageContent;
	}

	public String getPageName() {
		return pageName;
	}

	public URL getRedirectUrl() {
		return redirectUrl;
	}

	public URL getUrl() {
		return url;
	}

	protected void parseRequires() {
		
	}

	/**
	 * Returns at once if content is already held or a fetch is in flight. For a path such as
	 * "/web/static_home", i is 4 and the page name becomes "static_home" plus any language suffix.
	 */
	public void start() {
		if (pageContent != null || pageRequest != null) {
			return;
		}
		String path = url.getPath();
		int i = path.indexOf("/static_");
		if (i != -1) {
			pageName = appendLang(path.substring(i + 1));
			PageStore pageStore = PageStore.getInstance();
			pageContent = pageStore.newPageContent(pageName, true);
		}
		if (pageContent == null) {
			if (!StringUtils.isEmpty(pageName)) {
				URL pageUrl = JsonApi.createURL(StringUtils.format("misc/page?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s",
						Uri.encode(pageName),
								PapayaConfig.packageName, Integer.valueOf(178), "social_170", Integer.valueOf(0), PapayaConfig.language));
				if (pageUrl != null) {
					pageRequest = new ConnectionRequest(pageUrl, false);
				} else {
					Logger.e("page url is null "+pageName);
				}
			}
			// With no page name, or when the named-page URL could not be built, the original URL
			// is fetched.
			if (pageRequest == null) {
				pageRequest = new ConnectionRequest(url, false);
			}
			pageRequest.setRequireSid(requireSid);
			pageCallback = new PageFetchCallback();
			pageRequest.setDelegate(pageCallback);
			pageRequest.start(true);
		} else {
			analyzePageContent();
		}
	}
}
