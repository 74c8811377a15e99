package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.EmoticonPanelView;

/**
 * Puts the chosen emoticon's code into the chat input at the cursor and closes the panel.
 */
public final class ChatEmoticonDelegate implements EmoticonPanelView.Delegate {
    private ChatActivity activity;

    public ChatEmoticonDelegate(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEmoticonSelected(EmoticonPanelView panel, int idx, String text) {
        int start = Math.max(activity.inputText.getSelectionStart(), 0);
        int end = Math.max(activity.inputText.getSelectionEnd(), 0);
        activity.inputText.getText().replace(Math.min(start, end), Math.max(start, end), text);
        activity.dismissDialog(0);
    }
}
