/*
 * Declares direct message calls to list received or sent messages, optionally paged, and to send
 * one by screen name or user id, show one or delete one.
 */
package com.jalvedex.core;

import twitter4j.Paging;

public interface DirectMessageApi {
	void getDirectMessages();
	void getDirectMessages(Paging paging);
	void getSentDirectMessages();
	void getSentDirectMessages(Paging paging);
	void destroyDirectMessage(long directMessageId);
	void sendDirectMessage(String screenName, String text);
	void sendDirectMessage(long userId, String text);
	void showDirectMessage(long id);
}
