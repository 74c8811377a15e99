/*
 * Polls a UrlLoader once a second on a background thread. Then, on the main thread, it either
 * loads the obtained URL in AmazonActivity or shows an error dialog.
 */
package com.jalvedex.payment;

import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UrlLoader;

final class UrlLoadThread extends Thread {
    final AmazonActivity activity;
    private UrlLoader urlLoader;

    UrlLoadThread(AmazonActivity activity, UrlLoader urlLoader) {
        this.activity = activity;
        this.urlLoader = urlLoader;
    }

    public final void run() {
        try {
            // wait up to ten seconds for the loader to finish
            while (!urlLoader.isInitFinish() && activity.LOAD_CALL_COUNT < 10) {
                activity.LOAD_CALL_COUNT += 1;
                sleep(1000);
            }
            // Checked again because the loop also ends after ten sleeps; a still unfinished loader
            // then gets the ErrorDialogRunnable.
            if (urlLoader.isInitFinish()) {
                activity.url = urlLoader.getUrl();
                // the web view is driven from the main thread only
                UiUtils.runInHandlerThread(new Runnable() {
                    public final void run() {
                        activity.loadUrl(activity.url);
                    }
                });
            } else {
                UiUtils.runInHandlerThread(new ErrorDialogRunnable(this));
            }
        } catch (InterruptedException e) {
            // An interrupt ends the thread with neither a page load nor the error dialog.
            e.printStackTrace();
        }
    }
}
