/*
 * Declares user calls to look up users by screen names or ids, show one user, search users by
 * page, list suggestion categories and their users or members, fetch friends' and followers'
 * statuses by cursor for a screen name, a user id or neither, and fetch a profile image at a given
 * size.
 */
package com.jalvedex.core;

import twitter4j.ProfileImage;

public interface UserApi {
 	void lookupUsers(String[] screenNames);
 	void lookupUsers(long[] ids);
 	void showUser(String screenName);
 	void showUser(long userId);
 	void searchUsers(String query, int page);
 	void getSuggestedUserCategories();
 	void  getUserSuggestions(String categorySlug);
 	void getMemberSuggestions(String categorySlug);
 	void getFriendsStatuses(String screenName, long cursor);
 	void getFriendsStatuses(long userId, long cursor);
 	void getFriendsStatuses(long cursor);
 	void getFollowersStatuses(String screenName, long cursor);
 	void getFollowersStatuses(long userId, long cursor);
 	void getFollowersStatuses(long cursor);
 	void getProfileImage(String screenName, ProfileImage.ImageSize size);
 }
