package com.jalvedex.social;

/** 
 * SNS 地区
 */
public enum PPYSNSRegion {
	/**
	 * 全球
	 */
	GLOBAL("Global"), 
	/**
	 * 中国
	 */
	CHINA("China");

	/**
	 * Readable name fixed per constant, e.g. CHINA gives "China".
	 */
	public final String label;

	/** 
	 * 构造方法
	 * @param label
	 */
	private PPYSNSRegion(String label) {
		this.label = label;
	}
}
