package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;

/**
 * Redraws the input area and lines of the chat on screen when its card changes.
 */
public final class ChatCardMonitor implements DataStateListener<Card> {
    private ChatActivity activity;

    public ChatCardMonitor(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDataStateChanged(Card card) {
        activity.refreshWithCard(card, true);
        return false;
    }
}
