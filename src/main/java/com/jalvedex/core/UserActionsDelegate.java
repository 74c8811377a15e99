package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;

/**
 * Runs the per-user menu of a chat room on the user stored in the button's tag.
 */
public final class UserActionsDelegate implements ActionsImageButton.Delegate {
    private ChatActivity activity;

    public UserActionsDelegate(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionSelected(ActionsImageButton v, Action action) {
        PrivateChatAllowCard target = (PrivateChatAllowCard) v.tag;
        if (target == null) {
            return;
        }
        switch (action.id) {
            case 1:
                ActivityLauncher.openHome(activity, target.userId);
                break;
            case 2:
                // The chat opens locally, as a card in the chatting list.
                PrivateChat chat = new PrivateChat(target.userId, target.userName);
                AppFacade.getSession().getChattings().add(chat);
                AppFacade.getSession().getChattings().fireDataStateChanged();
                activity.refreshWithCard(chat, false);
                break;
            default:
                // 4 (kick) has no known server message
                Logger.e("unknown action id: " + action.id);
        }
    }
}
