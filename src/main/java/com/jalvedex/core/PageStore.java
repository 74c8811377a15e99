package com.jalvedex.core;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * Static pages and include fragments by name, kept in a directory under the app's files. A page
 * saved since the last update request is fresh; older copies serve only as a fallback.
 */
public final class PageStore {
    private static final PageStore instance = new PageStore();
    private File dir;
    private final HashMap<String, String> fresh = new HashMap<String, String>();

    private PageStore() {
    }

    public static PageStore getInstance() {
        return instance;
    }

    public synchronized void initialize(Context ctx) {
        dir = new File(ctx.getFilesDir(), "pages");
        dir.mkdirs();
    }

    private File file(String name) {
        return dir == null ? null : new File(dir, name.replace('/', '_'));
    }

    /** With fresh set only a copy saved since the last update request, else any stored copy. */
    public synchronized String newPageContent(String name, boolean fresh) {
        String html = this.fresh.get(name);
        if (html == null && !fresh) {
            File f = file(name);
            if (f != null && f.exists()) {
                html = StringUtils.utf8String(ImageUtils.dataFromFile(f), null);
            }
        }
        return html;
    }

    public synchronized void savePage(String name, String html) {
        if (name == null || html == null) {
            return;
        }
        fresh.put(name, html);
        File f = file(name);
        if (f != null) {
            ImageUtils.writeBytesToFile(f, StringUtils.getBytes(html));
        }
    }

    /** The time of the newest stored page in seconds; 0 when the store is empty. */
    public synchronized int getVersion() {
        long newest = 0;
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                newest = Math.max(newest, f.lastModified());
            }
        }
        return (int) (newest / 1000);
    }

    /** Marks every stored page stale, so each is fetched again once. */
    public synchronized void sendUpdateRequest() {
        fresh.clear();
    }

    public synchronized void clear() {
        fresh.clear();
        dir = null;
    }
}
