package com.jalvedex.social;

/** 
 * 本地成绩
 */
public class PPYLocalScore {

	/**
	 * 分数
	 */
	public int score;
	/**
	 * 时间
	 */
	public long time;

	/** 
	 * @param score 分数
	 * @param time 时间
	 */
	public PPYLocalScore(int score, long time) {
		// Stored as given, with no range check on either value.
		this.score = score;
		this.time = time;
	}

	/** 
	 * 构造方法
	 */
	public PPYLocalScore() {
	}
	
}
