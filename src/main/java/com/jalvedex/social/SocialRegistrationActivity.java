/*
 * Web activity that opens on the static_welcome page with back navigation, the menu and the SID
 * requirement all turned off, leaving everything else to WebActivity.
 */
package com.jalvedex.social;

import android.os.Bundle;

import com.jalvedex.web.WebActivity;

/**
 * 社交登记活动
 */
public class SocialRegistrationActivity extends WebActivity {

	/**
	 * 获取默认的初始url
	 * WebActivity.getDefaultInitUrl
	 */
	@Override
	protected String getDefaultInitUrl() {
		return "static_welcome";
	}

	/**
	 * 是否可回退
	 * WebActivity.loadBackable
	 */
	@Override
	protected boolean loadBackable() {
		return false;
	}

	/**
	 * 是否需要SID
	 * WebActivity.loadRequireSid
	 */
	@Override
	protected boolean loadRequireSid() {
		return false;
	}

	/**
	 * 是否支持菜单
	 * WebActivity.loadSupportMenu
	 */
	@Override
	protected boolean loadSupportMenu() {
		return false;
	}

	/**
	 * 创建活动
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
