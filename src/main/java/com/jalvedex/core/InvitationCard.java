package com.jalvedex.core;

/**
 * An invitation shown among the open chats.
 */
public class InvitationCard extends Card {
    public String title;

    @Override
    public String getTitle() {
        return title;
    }
}
