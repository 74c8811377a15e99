/*
 * Dispatches the chat screen's menu: each selection reads the activity's current chat anew and, by
 * action id, closes it, opens a user's home page, shows one of the activity's numbered dialogs,
 * toggles private chat or sets and clears a group's block bit, then refreshes the screen with the
 * same card after a local change.
 */
package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;

/**
 * Runs the chat screen's actions menu on the current chat. The server messages for the private
 * chat and block switches are not known here, so those only change the local state.
 */
public final class ActionsDelegate implements ActionsImageButton.Delegate {
    private ChatActivity activity;

    public ActionsDelegate(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionSelected(ActionsImageButton v, Action action) {
        Card chat = activity.currentChat;
        switch (action.id) {
            case 0:
                activity.closeActiveChat();
                break;
            case 1:
                // Action 1 expects the current chat to be a UserCard; the cast is how the user id
                // for the home page is obtained.
                ActivityLauncher.openHome(activity, ((UserCard) chat).getUserID());
                break;
            case 3:
                activity.showDialog(5);
                break;
            case 5:
                activity.showDialog(2);
                break;
            case 6:
            case 7:
                // 6 disallows, 7 allows private chat
                if (chat instanceof PrivateChat) {
                    Integer userId = Integer.valueOf(((PrivateChat) chat).userId);
                    if (action.id == 6) {
                        AppFacade.getSession().getPrivateChatWhiteList().remove(userId);
                    } else {
                        AppFacade.getSession().getPrivateChatWhiteList().add(userId);
                    }
                } else if (chat instanceof ChatRoom) {
                    ((ChatRoom) chat).allowsPrivateChat = action.id == 7;
                }
                // Both branches end here, so session listeners redraw before the chat screen
                // repaints the card; a chat that is neither type still gets the refresh.
                AppFacade.getSession().fireDataStateChanged();
                activity.refreshWithCard(chat, false);
                break;
            case 8:
                activity.showDialog(4);
                break;
            case 10:
                activity.showDialog(3);
                break;
            // Bit 1 of blockFlags is the block switch and other bits stay as they are, e.g. flags
            // 2 become 3 here and action 12 turns 3 back into 2.
            case 11:
                ((ChatGroup) chat).blockFlags |= 1;
                activity.refreshWithCard(chat, false);
                break;
            case 12:
                ((ChatGroup) chat).blockFlags &= ~1;
                activity.refreshWithCard(chat, false);
                break;
            default:
                // 9 (manage group) has no page to open here
                Logger.e("unknown action id: " + action.id);
        }
    }
}
