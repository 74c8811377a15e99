package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;

/**
 * Redraws the chat screen's bar of open chats when that list changes.
 */
public final class ChattingsMonitor implements DataStateListener<ChattingCardList> {
    private ChatActivity activity;

    public ChattingsMonitor(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDataStateChanged(ChattingCardList chattings) {
        activity.refreshChattingBar(chattings);
        return false;
    }
}
