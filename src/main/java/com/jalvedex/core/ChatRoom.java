package com.jalvedex.core;

/**
 * A chat room. state 0 = not joined; the server's user list (message 21) marks it joined.
 */
public class ChatRoom extends Card {
    public int roomID;
    public String name;
    /** Shown for acceptance before the first join; null when the room has none. */
    public String roomRule;
    public boolean allowsPrivateChat;
    public boolean canKick;
    public CardList<PrivateChatAllowCard> users = new CardList<PrivateChatAllowCard>();

    public ChatRoom(int roomID, String name, String roomRule) {
        this.roomID = roomID;
        this.name = name;
        this.roomRule = roomRule;
    }

    /** Back to not joined, so the next add to the chattings list joins again. */
    public void logout() {
        state = 0;
        users.clear();
    }

    @Override
    public String getTitle() {
        return name;
    }
}
