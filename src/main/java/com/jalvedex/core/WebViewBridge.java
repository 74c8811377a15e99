/*
 * Holds an optional WebViewController and forwards JavaScript strings to it; clear drops the
 * controller. handleServerResponse reposts data to the handler thread and calls
 * handlerServerResponseInUIThread there. handlePapayaUrl always returns false, and hooks such as
 * startGame, openUrl and startScript have empty bodies.
 */
package com.jalvedex.core;

import com.jalvedex.web.WebViewController;

import java.net.URL;
import java.util.Vector;

public final class WebViewBridge implements CommandHandler {
    private WebViewController controller;

    /**
     * Calls made while no controller is set are silently dropped.
     */
    public void callJS(String js) {
        if (controller != null) {
            controller.callJS(js);
        }
    }

    private void hideLoading() {

    }

    public void clear() {
        controller = null;
    }

    public final WebViewController getController() {
        return controller;
    }

    public boolean handlePapayaUrl(WebViewController controller,
            PapayaWebView webView, String urlString, String scheme,
            String callbackID, URL url) {
        return false;

    }

    public void handlerServerResponseInUIThread(Vector<Object> data) {
    }

    @Override
    public void handleServerResponse(final Vector<Object> data) {
        // The same Vector reference is handed to the posted task, so changes made to it before the
        // task runs are visible there.
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                handlerServerResponseInUIThread(data);
            }
        });
    }

    public void onGameClosed() {
    }

    public void openUrl(String urlString) {
    }

    public final void setController(WebViewController controller) {
        this.controller = controller;
    }

    public void setWebView(PapayaWebView webView) {
    }

    public void startGame(int gameID, int offset, String[] gameClasses,
            String[] gameUrls, byte[] jar, int width, int height, int callbackID) {
    }

    public void startScript(byte[] data) {
    }

}
