/*
 * Posts an offer's description to the newsfeed through the json_postnewsfeed API and reports the
 * result to an ItemDelegate. The constructor builds the URL and sets the request to be uncached
 * and dispatchable, to need a session id, and to act as its own listener. The reply is decrypted
 * and parsed as JSON, and its status picks success or failure. The request counts as expired 90
 * seconds after it is built.
 */
package com.jalvedex.core;

import android.net.Uri;

import org.json.JSONObject;

public final class NewsfeedRequest extends ConnectionRequest 
                                      implements UrlConnection.UrlConnectionListener, ActivityCallback {
	
	/* The newsfeed */
    private OfferItem newsfeed;
    
    private ItemDelegate delegate;
    private long startTime;
    
    
    public NewsfeedRequest(OfferItem newsfeed, ItemDelegate delegate) {
        this.startTime = System.currentTimeMillis();
        this.newsfeed = newsfeed;
        this.delegate = delegate;
        // Falls back to the offer's delegate; if both are null, every result below is dropped.
        if(this.delegate == null) {
            this.delegate = this.newsfeed.getDelegate();
        }

        this.setCacheable(false);
        this.setDispatchable(true);
        this.setRequireSid(true);
        this.setDelegate(this);
        // The description and link are percent-encoded with Uri.encode. type=0 and uri are added
        // only when the offer has a link, so a null link gives just message and pid.
        StringBuilder builder = new StringBuilder().append("json_postnewsfeed?").append("message=").append(Uri.encode(this.newsfeed.getDescription()));
        builder.append("&pid=").append(this.newsfeed.getPid());
        if(this.newsfeed.getLink() != null) {
            builder.append("&type=").append(0).append("&uri=").append(Uri.encode(this.newsfeed.getLink()));
        }

        this.url = JsonApi.createURL(builder.toString());
        this.startTime = System.currentTimeMillis();
    }

    public final void connectionFailed(UrlConnection connection, int errorCode) {
        if(this.delegate != null) {
            this.delegate.onNewsfeedFailed(this.newsfeed, 0, "Failed to finish payment");
        }
    }

    public final void connectionFinished(UrlConnection connection) {
        if(this.delegate != null) {
            try {
                String decryptedData = JsonApi.decrypt(StringUtils.utf8String(connection.getData(), null));
                JSONObject jobject = JsonApi.parseJsonObject(decryptedData);
                // A missing status defaults to 0, which counts as failure, and a missing error
                // text becomes "Invalid server response".
                int status = jobject.optInt("status", 0);
                if(status > 0) {
                    this.delegate.onNewsfeedFinished(this.newsfeed);
                }
                else {
                    this.delegate.onNewsfeedFailed(this.newsfeed, status, jobject.optString("error", "Invalid server response"));
                }
            }

            catch(Exception e) {
                Logger.w(e, "Failed to process");
                // Decrypt, decode and parse errors are reported with code 0 and the exception
                // text.
                this.delegate.onNewsfeedFailed(this.newsfeed, 0, "Internal error: " + e);
            }
        }
    }

    public final boolean isExpired() {
        // 90000 ms is 90 seconds from construction.
        if(System.currentTimeMillis() - this.startTime > 90000) {
            return true;
        }

        return false;
    }
}
