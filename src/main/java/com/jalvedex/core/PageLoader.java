package com.jalvedex.core;

import android.net.Uri;

import java.net.URL;
import java.util.ArrayList;

public final class PageLoader extends AsyncLoader<PageLoaderListener> {

	static final class IncludeRequest extends ConnectionRequest {

		String name;

		public IncludeRequest(String name) {
			this.name = name;
			URL url = JsonApi.createURL(StringUtils.format("misc/include?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s",
					new Object[] { Uri.encode(name), PapayaConfig.packageName, Integer.valueOf(178), "social_170", Integer.valueOf(0),
							PapayaConfig.language }));
			if (url == null) {
				Logger.e((new StringBuilder()).append("invalid include URL: ").append(name).toString());
			}
			setUrl(url);
			setCacheable(false);
		}
	}

	final class IncludeFetchCallback implements UrlConnection.UrlConnectionListener {
	
		private PageLoader loader = PageLoader.this;

		@Override
		public void connectionFailed(UrlConnection urlconnection, int i) {
			synchronized (loader.pendingIncludes) {
				if (urlconnection != null) {
					IncludeRequest request = (IncludeRequest) urlconnection.getRequest();
					loader.pendingIncludes.remove(request);
					int idx = loader.segments.indexOf(request);
					if (idx != -1) {
						String s1 = PageStore.getInstance().newPageContent(
								request.name, false);
						if (StringUtils.isEmpty(s1)) {
							loader.segments.remove(request);
						} else {
							loader.segments.set(idx, s1);
						}
					} else {
						Logger.w((new StringBuilder()).append("Can't find segment: ").append(
								request).toString());
					}
					Logger.w((new StringBuilder()).append(
							"Failed to load include segment: ").append(
							request.getUrl()).toString());
				}
				if (loader.pendingIncludes.isEmpty()) {
					loader.combineSegments();
				}
			}
		}

		@Override
		public void connectionFinished(UrlConnection urlconnection) {
			synchronized (loader.pendingIncludes) {
				if (urlconnection != null) {
					IncludeRequest request = (IncludeRequest) urlconnection
							.getRequest();
					loader.pendingIncludes.remove(request);
					int idx = loader.segments.indexOf(request);
					if (idx != -1) {
						String s1 = StringUtils.utf8String(urlconnection
								.getData(), "");
						if (!StringUtils.isEmpty(s1)) {
							PageStore.getInstance().savePage(request.name, s1);
						}
						loader.segments.set(idx, s1);
					} else {
						Logger.w((new StringBuilder())
								.append("Can't find segment: ").append(request)
								.toString());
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
		public void connectionFailed(UrlConnection urlconnection, int i) {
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
		public void connectionFinished(UrlConnection urlconnection) {
			loader.pageRequest = null;
			loader.pageCallback = null;
			loader.pageContent = StringUtils.utf8String(urlconnection
					.getData(), null);
			if (loader.pageName != null
					&& loader.pageName.startsWith("static_")
					&& !StringUtils.isEmpty(loader.pageContent)) {
				PageStore.getInstance().savePage(loader.pageName, loader.pageContent);
			}
			loader.redirectUrl = urlconnection.getRedirectUrl();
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
	private ArrayList segments;
	private ArrayList<ConnectionRequest> pendingIncludes;
	private IncludeFetchCallback includeCallback;

	public static String appendLang(String pageName) {
		if ("zh_CN".equals(PapayaConfig.language)) {
			return (new StringBuilder()).append(pageName).append(".zh_CN").toString();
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
			segments = new ArrayList();
			pendingIncludes = new ArrayList();
			includeCallback = new IncludeFetchCallback();
			boolean failed = false;
			PageStore pageStore = PageStore.getInstance();
			String s1;
			int startPos;

			do {

				s1 = "<!---include(\"";
				startPos = pageContent.indexOf(s1, searchPos);
				if (startPos != -1) {
					String s2 = "\")-->";
					int endPos = pageContent.indexOf(s2, startPos);
					if (endPos != -1) {
						String prefixContent = pageContent.substring(
								searchPos, startPos);
						segments.add(prefixContent);
						searchPos = endPos + s2.length();
						String includeName = pageContent.substring(startPos
								+ s1.length(), endPos);
						String cachedSection = pageStore.newPageContent(
								appendLang(includeName), true);
						if (cachedSection != null) {
							segments.add(cachedSection);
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

					s2 = "-->";
					endPos = pageContent.indexOf(s2, startPos);
					if (endPos != -1) {
						segments.add(pageContent.substring(searchPos, startPos));
						searchPos = endPos + s2.length();
						continue;
					}
					failed = true;
				}
			} while (startPos != -1 && !failed);

			if (failed) {
				Logger.e((new StringBuilder()).append(
						"Failed to parse include syntax: ").append(url)
						.toString());
			}
			if (searchPos == 0) {
				segments.add(pageContent);
			} else if (searchPos < pageContent.length()) {
				s1 = pageContent.substring(searchPos, pageContent.length());
				segments.add(s1);
			}
			if (pendingIncludes.isEmpty()) {
				combineSegments();
			} else {
				AppContext.insertRequests(pendingIncludes);
			}
		}
	}

	public void cancel() {
		
	}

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
					String s1 = (String) segments.get(i);
					builder.append(s1);
				}

				pageContent = StringUtils.releaseStringBuilder(builder);
			}
			if (UiUtils.isMainThread()) {
				PageLoaderListener delegate = getDelegate();
				if (delegate != null) {
					delegate.onPageContentLoaded(this);
				}
			} else {
				UiUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						PageLoaderListener listener = (PageLoaderListener) getDelegate();
						if (listener != null) {
							listener.onPageContentLoaded(PageLoader.this);
						}
					}
				});
			}
		} else {
			Logger.w((new StringBuilder()).append("segment requests are not empty: ").append(
					pendingIncludes).toString());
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
				URL urlu = JsonApi.createURL(StringUtils.format("misc/page?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s",
						new Object[] { Uri.encode(pageName),
								PapayaConfig.packageName, Integer.valueOf(178), "social_170", Integer.valueOf(0), PapayaConfig.language }));
				if (urlu != null) {
					pageRequest = new ConnectionRequest(urlu, false);
				} else {
					Logger.e("page url is null "+pageName);
				}
			}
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
