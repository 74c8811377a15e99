package com.jalvedex.core;

/**
 * A one-to-one chat with a chat room user who is not a friend.
 */
public class PrivateChat extends Card {
    public int userId;
    public String name;

    public PrivateChat(int userId, String name) {
        this.userId = userId;
        this.name = name;
        this.state = 1;
    }

    @Override
    public String getTitle() {
        return name;
    }
}
