package com.jalvedex.core;

/**
 * A chat group the user belongs to. Bit 0 of blockFlags marks it blocked.
 */
public class ChatGroup extends Card {
    public int groupId;
    public String name;
    public boolean isAdmin;
    public int blockFlags;

    public ChatGroup(int groupId, String name) {
        this.groupId = groupId;
        this.name = name;
        this.state = 1;
    }

    @Override
    public String getTitle() {
        return name;
    }
}
