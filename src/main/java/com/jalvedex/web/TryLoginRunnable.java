/*
 * Runnable whose run asks the web cache held by AppContext to attempt a login.
 */
package com.jalvedex.web;

import com.jalvedex.core.AppContext;

final class TryLoginRunnable implements Runnable {
    TryLoginRunnable() {
    }

    @Override
    public final void run() {
        AppContext.getWebCache().tryLogin();
    }
}
