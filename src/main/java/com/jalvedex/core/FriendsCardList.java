package com.jalvedex.core;

/**
 * A section of user cards.
 */
public class FriendsCardList extends CardList<UserCard> {
}
