/*
 * Read-only facade over the core Session singleton. Every getter forwards to Session.getInstance()
 * on each call, so results follow the current session instead of a value captured earlier. One
 * instance is created eagerly in a static field, and the private constructor keeps other code from
 * making more.
 */
package com.jalvedex.social;

import com.jalvedex.core.Session;

import java.util.HashMap;
import java.util.List;

/** 
 * 当前会话信息的访问入口（用户编号、昵称、分数等），单例
 */
public final class PPYSession {
	private static PPYSession instance = new PPYSession();

	private PPYSession() {
	}

	public static PPYSession getInstance() {
		return instance;
	}

	/**
	 * 获取应用编号
	 * @return
	 */
	public final int getAppID() {
		return Session.getInstance().getAppID();
	}

	/**
	 * 获取默认的排行榜ID
	 * @return
	 */
	public final String getDefaultBoardID() {
		// Reads Session's scoreKey field directly rather than through a getter.
		return Session.getInstance().scoreKey;
	}

	/**
	 * 获取昵称
	 * @return
	 */
	public final String getNickname() {
		return Session.getInstance().getNickname();
	}

	/**
	 * 获取当前分数
	 * @return
	 */
	public final int getScore() {
		return Session.getInstance().getScore();
	}

	/**
	 * 获取指定排行榜的分数
	 * @param boardId (排行榜ID)
	 * @return
	 */
	public final int getScore(String boardId) {
		return Session.getInstance().getScore(boardId);
	}

	/**
	 * 获取当前用户的所有排行榜ID和分数
	 * @return
	 */
	public final HashMap<String, Integer> getScores() {
		return Session.getInstance().getScores();
	}

	/**
	 * 获取会话凭据
	 * @return
	 */
	public final String getSessionReceipt() {
		return Session.getInstance().getSessionReceipt();
	}

	/**
	 * 获取会话密钥
	 * @return
	 */
	public final String getSessionSecret() {
		return Session.getInstance().getSessionSecret();
	}

	/**
	 * 获取当前用户编号
	 * @return
	 */
	public final int getUID() {
		return Session.getInstance().getUID();
	}

	/**
	 * 是否已经连接
	 * @return
	 */
	public final boolean isConnected() {
		return Session.getInstance().isConnected();
	}

	/**
	 * 是否是开发环境
	 * @return
	 */
	public final boolean isDev() {
		return Session.getInstance().isDev();
	}

	/**
	 * 列出自己的朋友
	 * @return
	 */
	public final List<PPYUser> listFriends() {
		return Session.getInstance().listFriends();
	}

	/**
	 * 重写toString()方法
	 */
	@Override
	public final String toString() {
		// Built from three live getter calls; for example UID 42, nickname abc and scores
		// {main=100} give "PPYSession, UID:42, nickname:abc, scores:{main=100}".
		return "PPYSession, UID:" + getUID() + ", nickname:" + getNickname()
				+ ", scores:" + getScores();
	}

}
