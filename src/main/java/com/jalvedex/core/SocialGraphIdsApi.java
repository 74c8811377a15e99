/*
 * Declares follower and friend id fetches by user id, with or without a cursor, or by screen name
 * with a cursor.
 */
package com.jalvedex.core;

public interface SocialGraphIdsApi {
	void getFollowersIDs(long userId);
	void getFollowersIDs(String screenName, long cursor);
	void getFollowersIDs(long userId, long cursor);
	void getFriendsIDs(long userId);
	void getFriendsIDs(String screenName, long cursor);
	void getFriendsIDs(long userId, long cursor);
}
