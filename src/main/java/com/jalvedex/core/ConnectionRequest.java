package com.jalvedex.core;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request for the web cache's queue: the URL, how to send it (session id, multipart parts,
 * timeouts), where the body goes (save file) and who hears the result. Requests are compared by
 * identity, so equals and hashCode are not overridden.
 */
public class ConnectionRequest {
    protected URL url;
    protected File targetFile;
    protected boolean useCache = true;
    protected boolean requireSession = true;
    protected boolean jsonResponse = false;
    protected boolean longTimeout = false;
    private boolean dispatchable = true;
    private int connectionType = 0;
    /** In ms; 0 keeps HttpConnection's defaults. */
    public int connectTimeout = 0;
    public int readTimeout = 0;
    /** Multipart parts in the order added: name -> (0 string, 1 content-URL file, 2 bytes; value). */
    protected Map<String, Pair<Integer, Object>> parts;
    // Held strongly: some delegates are referenced by nothing else.
    private UrlConnection.UrlConnectionListener delegate;

    public ConnectionRequest() {
    }

    public ConnectionRequest(URL url, boolean cacheable) {
        this.url = url;
        this.useCache = cacheable;
    }

    /** Queues this request on the web cache: first at the front, else at the back. */
    public void start(boolean first) {
        if (first) {
            AppContext.getWebCache().insertRequest(this);
        } else {
            AppContext.getWebCache().appendRequest(this);
        }
    }

    /** Drops the request from the queue and stops its running connection, if any. */
    public void cancel() {
        WebCache webCache = AppContext.getWebCache();
        if (webCache != null) {
            webCache.removeRequest(this);
        }
    }

    public void addPostParam(String name, String value) {
        addPostParam(name, value, 0);
    }

    public void addPostParam(String name, Object value, int type) {
        if (parts == null) {
            parts = new LinkedHashMap<String, Pair<Integer, Object>>();
        }
        parts.put(name, new Pair<Integer, Object>(type, value));
    }

    public boolean isExpired() {
        return false;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public UrlConnection.UrlConnectionListener getDelegate() {
        return delegate;
    }

    public void setDelegate(UrlConnection.UrlConnectionListener delegate) {
        this.delegate = delegate;
    }

    public boolean isRequireSid() {
        return requireSession;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSession = requireSid;
    }

    public boolean isDispatchable() {
        return dispatchable;
    }

    public void setDispatchable(boolean dispatchable) {
        this.dispatchable = dispatchable;
    }

    public boolean isCacheable() {
        return useCache;
    }

    public void setCacheable(boolean cacheable) {
        this.useCache = cacheable;
    }

    public File getSaveFile() {
        return targetFile;
    }

    public void setSaveFile(File file) {
        this.targetFile = file;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }
}
