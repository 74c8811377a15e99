/*
 * Receives a PageLoader's result: content loaded, or loading failed.
 */
package com.jalvedex.core;

public interface PageLoaderListener {
	public void onPageContentLoadFailed(PageLoader pageloader);

	public void onPageContentLoaded(PageLoader pageloader);
}
