package com.jalvedex.core;

import android.content.Context;

import java.io.File;

/**
 * A cache kept in one directory under the app's cache dir. Subclasses open and close their own
 * state in doInitCache/doClose and name their files with keyToStoreName.
 */
public abstract class BaseCache {
    protected String cacheDirName;
    protected File cacheDir;
    protected Context context;

    public BaseCache(String cacheDirName, Context context) {
        this.cacheDirName = cacheDirName;
        this.context = context;
        if (context != null) {
            cacheDir = new File(context.getCacheDir(), cacheDirName);
        }
    }

    protected abstract boolean doInitCache();

    protected abstract void doClose();

    public void initialize(Context context) {
        this.context = context;
        cacheDir = new File(context.getCacheDir(), cacheDirName);
        cacheDir.mkdirs();
        doInitCache();
    }

    public void clear() {
        doClose();
    }

    /** Deletes every file in the cache directory; false when one could not be deleted. */
    public boolean clearCache() {
        boolean ok = true;
        File[] files = cacheDir != null ? cacheDir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                ok &= f.delete();
            }
        }
        return ok;
    }

    protected String keyToStoreName(String key) {
        return key;
    }

    public File getCacheDir() {
        return cacheDir;
    }
}
