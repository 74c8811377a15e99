package com.jalvedex.core;

/**
 * One member in a chat group's member list.
 */
public class GroupUserCard extends Card {
    public int userId;
    public String name;

    @Override
    public String getTitle() {
        return name;
    }
}
