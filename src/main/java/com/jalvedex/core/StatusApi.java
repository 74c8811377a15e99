/*
 * Declares status calls to show, update by text or StatusUpdate, delete and retweet, plus listings
 * of retweets and of retweeting users or their ids, optionally paged.
 */
package com.jalvedex.core;

import twitter4j.Paging;
import twitter4j.StatusUpdate;

public interface StatusApi {
	void showStatus(long id);
	void updateStatus(StatusUpdate latestStatus);
	void updateStatus(String text);
	void destroyStatus(long statusId);
	void getRetweets(long statusId);
	void retweetStatus(long statusId);
	void getRetweetedBy(long id);
	void getRetweetedBy(long id, Paging paging);
	void getRetweetedByIDs(long id);
	void getRetweetedByIDs(long id, Paging paging);
}
