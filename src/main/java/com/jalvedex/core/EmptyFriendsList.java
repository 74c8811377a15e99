/*
 * Friends card list named with the "noPapayafriends" string.
 */
package com.jalvedex.core;

public final class EmptyFriendsList extends FriendsCardList {
    public EmptyFriendsList() {
        setName(AppFacade.getString("noPapayafriends"));
    }
}
