/*
 * Serves files from the web cache directory through a content provider that can only open files
 * read-only; queries, inserts, updates and deletes do nothing and return null or 0. Every failure
 * in openFile is logged and returns null instead of throwing.
 */
package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.CacheScheme;
import com.jalvedex.core.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class PapayaWebContentProvider extends ContentProvider {
	public boolean onCreate() {
		return false;
	}

	public Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection,
			String[] selectionArgs) {
		return 0;
	}

	public int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		return 0;
	}

	// Only files inside the web cache are served; asset URIs yield null
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		boolean isAsset = false;
		String name = null;

		try {
			String uriText = uri.toString();
			// The prefix is removed to leave a path relative to the cache directory.
			if (uriText.startsWith("file:///android_asset/")) {
				name = uriText.substring("file:///android_asset/".length());
				isAsset = true;
			} else if (uriText.startsWith(CacheScheme.PREFIX)) {
				name = uriText.substring(CacheScheme.PREFIX.length());
				isAsset = false;
			}
			if ((name != null) && (!isAsset)) {
				File file = new File(AppContext.getWebCache()
						.getCacheDir(), name);
				// The base is made canonical and given a trailing separator, so a sibling
				// directory whose name only starts with the cache directory's name does not pass
				// the prefix test.
				String basePath = new File(AppContext.getWebCache()
						.getCacheDir(), ".").getCanonicalPath();
				if (!basePath.endsWith(File.separator))
					basePath = basePath + File.separator;
				// A name such as "../x" resolves outside the cache directory and is rejected; the
				// exception is caught below, so the caller gets null.
				if (!file.getCanonicalPath().startsWith(basePath))
					throw new FileNotFoundException(uriText);
				// A missing file is only logged here; the open below then fails, and the caller
				// also gets null.
				if (!file.exists())
					Logger.w("cache file doesn't exist %s",
							file);
				return ParcelFileDescriptor
						.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (Exception e) {
			Logger.w(e, "openFile failed %s",
					uri);
		}

		return null;
	}
}
