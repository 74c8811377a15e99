/*
 * A user reduced to a numeric id and a nickname.
 */
package com.jalvedex.social;

/**
 * 用户
 */
public interface PPYUser {
	int getUserID();

	String getNickname();
}
