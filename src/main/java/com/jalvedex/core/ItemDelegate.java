package com.jalvedex.core;

/**
 * Told how posting a newsfeed item ended.
 */
public interface ItemDelegate {
    void onNewsfeedFailed(OfferItem item, int errorCode, String details);

    void onNewsfeedFinished(OfferItem item);
}
