package com.jalvedex.cross.cache;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ImageUtils;

import java.io.File;

/**
 * Cross-promotion images on disk, one file per key (the image URL or path) in the app's cache dir.
 */
public final class FileCache {
    private static FileCache instance;
    private final File dir;

    private FileCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache(new File(AppFacade.getApplicationContext().getCacheDir(), "xpromt"));
        }
        return instance;
    }

    public synchronized boolean contains(String key) {
        return getFile(key).exists();
    }

    public synchronized File getFile(String key) {
        return new File(dir, ImageUtils.md5(key));
    }

    /** The stored bytes, or null when there are none. */
    public synchronized byte[] read(String key) {
        File f = getFile(key);
        return f.exists() ? ImageUtils.dataFromFile(f) : null;
    }
}
