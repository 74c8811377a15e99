package com.jalvedex.core;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One row of the friends screen and one partner of a chat: a user, a room, a group...
 * state 0 means the card can't chat (offline user, room not joined).
 */
public abstract class Card extends MonitoredDataBase {
    public int state;
    /** The chat history; null until the first line. */
    public ChatSession chatSession;
    private boolean chatActive;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** While the chat is on screen, new lines are not counted as unread. */
    public void setChatActive(boolean active) {
        this.chatActive = active;
        if (active && chatSession != null) {
            chatSession.unread = 0;
        }
    }

    public void addSelfMessage(String text) {
        addMessage(AppFacade.getSession(), 0, text);
    }

    public void addSystemMessage(String text) {
        addMessage(null, 0, text);
    }

    /** Adds a line from sender (null for a notice) playing app appId. Caller fires. */
    public void addMessage(Card sender, int appId, CharSequence text) {
        if (chatSession == null) {
            chatSession = new ChatSession();
        }
        chatSession.messages.add(new Message(sender, appId, text));
        if (!chatActive && sender != null && sender != AppFacade.getSession()) {
            chatSession.unread++;
        }
    }

    public abstract String getTitle();

    public CharSequence getSubtitle() {
        return null;
    }

    public String getTimeLabel() {
        return null;
    }

    public Drawable getDefaultDrawable() {
        return AppFacade.getBitmapDrawable("avatar_default");
    }

    public boolean isGrayScaled() {
        return state == 0;
    }

    public String getImageUrl() {
        return null;
    }

    public static String getStateString(int state) {
        switch (state) {
        case 1:
            return AppFacade.getString("state_online");
        case 2:
            return AppFacade.getString("state_idle");
        case 3:
            return AppFacade.getString("state_busy");
        default:
            return AppFacade.getString("state_offline");
        }
    }

    /** The lines of one chat and how many arrived while it was not on screen. */
    public static final class ChatSession {
        public ArrayList<Message> messages = new ArrayList<Message>();
        int unread;

        public int getUnread() {
            return unread;
        }
    }

    public static final class Message {
        public Card sender;
        public int appId;
        public CharSequence text;

        Message(Card sender, int appId, CharSequence text) {
            this.sender = sender;
            this.appId = appId;
            this.text = text;
        }
    }
}
