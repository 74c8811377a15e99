/*
 * Sends a request by passing its URL as a string to AppFacade.messenger.send, together with the
 * value 400 and a null third argument. cancel does nothing.
 */
package com.jalvedex.core;

public final class SendConnection extends UrlConnection {
    public SendConnection(ConnectionRequest request) {
        super(request);
    }

    public SendConnection(ConnectionRequest request, UrlConnectionListener listener) {
        super(request, listener);
    }

    @Override
    public void cancel() {
    }

    public void sendRequest() {
        AppFacade.messenger.send(400, getRequest().getUrl().toString(), null);
    }
}
