/*
 * Static facade through which a host app drives the social SDK. initWithConfig hands a Config to
 * SocialManager, and most other calls first check that SocialManager reports itself initialized,
 * then forward to SocialManager, Session or the Tapjoy connector. Guarded calls log and return
 * quietly instead of throwing when the SDK is not initialized or the forwarded call throws, so
 * callers get no error signal beyond a null or empty result. Config and Delegate are the two types
 * a host implements: Config supplies keys and options at start-up, and Delegate receives account,
 * score and session change callbacks.
 */
package com.jalvedex.social;

import android.content.Context;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.offer.PPYOffers;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.Logger;
import com.jalvedex.core.OfferItem;
import com.jalvedex.core.Session;
import com.jalvedex.core.TapjoyConnector;
import com.jalvedex.core.UiUtils;
import com.jalvedex.view.AdWrapperView;

import java.util.Collections;
import java.util.List;

/**
 * SDK的主要API入口
 */
public class PPYSocial {

	/**
	 * 头像
	 */
	public static final int UI_AVATAR = 0x04;
	/**
	 * 挑战
	 */
	public static final int UI_CHALLENGE = 0x0B;
	/**
	 * 圈子
	 */
	public static final int UI_CIRCLE = 0x09;
	/**
	 * 默认屏幕
	 */
	public static final int UI_HOME = 0;
	/**
	 * 邀请
	 */
	public static final int UI_INVITE = 0x07;
	/**
	 * 成就
	 */
	public static final int UI_ACHIEVEMENT = 0x08;
	/**
	 * 排行榜
	 */
	public static final int UI_LEADERBOARD = 0x05;
	/**
	 * 朋友
	 */
	public static final int UI_FRIENDS = 0x01;
	/**
	 * 离线排行榜
	 */
	public static final int UI_OFFLINE_LEADERBOARD = 0x06;
	/**
	 * 照片
	 */
	public static final int UI_PHOTO = 0x02;
	/**
	 * 地理
	 */
	public static final int UI_LOCATION = 0x0A;
	/**
	 * 站内邮件
	 */
	public static final int UI_PMAIL = 0x03;
	/**
	 * 应用
	 */
	public static final int UI_APPS = 0x0C;

	/**
	 * Language codes; LANG_AUTO is the same value Config.getPreferredLanguage returns by default.
	 */
	public static final String LANG_AUTO = "auto";
	public static final String LANG_EN = "en";
	public static final String LANG_ZH_CN = "zh_CN";

	/**
	 * 添加回调
	 * @param delegate
	 */
	public static void addDelegate(Delegate delegate) {
		// This call neither checks initialization nor catches exceptions; the true flag is passed
		// through to SocialManager unchanged.
		SocialManager.getInstance().addDelegate(delegate, true);
	}

	/**
	 * 添加支付
	 * @param context
	 * @param payment
	 */
	public static void addPayment(Context context, PPYPayment payment) {
		// Pattern shared by the guarded wrappers below: return early when not initialized,
		// otherwise forward, and turn any Exception from the forwarded call into a warning log
		// rather than letting it reach the caller.
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().addPayment(context, payment);
		} catch (Exception e) {
			Logger.w(e, "Failed to addPayment");
		}
	}

	/**
	 * 检查是否初始化
	 * @return
	 */
	private static boolean checkInitialized() {
		// Logs an error on each failed check, so every guarded call made before initialization
		// leaves its own log line.
		if (SocialManager.getInstance().isInitialized())
			return true;
		Logger.e("Social SDK is not initialized");
		return false;
	}

	public static void dispose() {

	}

	/**
	 * 获取用户的头像网址
	 * @param uid
	 * @return
	 */
	public static String getAvatarUrlString(int uid) {
		// Unlike the guarded methods, this forwards without an initialization check or exception
		// handling, so anything SocialManager throws reaches the caller.
		return SocialManager.getInstance().getAvatarUrlString(uid);
	}

	/**
	 * 使用配置初始化
	 * @param context
	 * @param config
	 */
	public static void initWithConfig(Context context, Config config) {
		// Must run before the guarded methods do anything; it neither checks state nor catches
		// exceptions, so any exception from SocialManager.initialize reaches the caller.
		SocialManager.getInstance().initialize(context, config);
	}

	/**
	 * 获取成就列表
	 * @param delegate
	 */
	public static void listAchievements(PPYAchievementDelegate delegate) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().getAchievementList(delegate);
		} catch (Exception e) {
			Logger.w(e, "Failed to getAchievementList( %s)", delegate
					.toString());
		}
	}

	/**
	 * 获取本地得分的列表，如果未初始化，则返回空列表。
	 * 
	 * @param limit 列表条数
	 * @param boardID 排行榜ID
	 */
	public static List<PPYLocalScore> listLocalScores(int limit, String boardID) {
		try {
			// Both the uninitialized case and a thrown exception yield Collections.emptyList(), an
			// immutable list, so callers must not add to the result and cannot tell these cases
			// from a board with no stored scores.
			if (!checkInitialized())
				return Collections.emptyList();
			return SocialManager.getInstance().getScoreDatabase(boardID)
					.listScores(limit);
		} catch (Exception e) {
			Logger.w(e, "Failed to listLocalScores(%d, %s)", limit, boardID);
		}
		return Collections.emptyList();
	}

	/**
	 * 获取指定的成就
	 * @param achievementID
	 * @param delegate
	 */
	public static void loadAchievement(int achievementID,
			PPYAchievementDelegate delegate) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().loadAchievement(achievementID, delegate);
		} catch (Exception e) {
			Logger.w(e, "Failed to loadAchievement(%s,%s)", achievementID,
					delegate.toString());
		}
	}

	/**
	 * 发布Newsfeed
	 * @param context [上下文]
	 * @param offerItem [分享对象]
	 */
	public static void postNewsfeed(Context context, OfferItem offerItem) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().postNewsfeed(context, offerItem);
		} catch (Exception e) {
			Logger.w(e, "Failed to postNewsfeed");
		}
	}

	/**
	 * 提交查询
	 * @param query
	 */
	public static void query(PPYSocialQuery query) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().submitQuery(query);
		} catch (Exception e) {
			Logger.w(e, "Failed to query(%s)", query);
		}
	}

	/**
	 * 推荐本应用
	 * @param message
	 */
	public static void recommendMyApp(String message) {
		// Unguarded like addDelegate: no initialization check and no exception handling.
		SocialManager.getInstance().recommendMyApp(message);
	}

	/**
	 * 移除回调
	 * @param delegate
	 */
	public static void removeDelegate(Delegate delegate) {
		SocialManager.getInstance().removeDelegate(delegate);
	}

	/**
	 * 设置默认排行榜的分数
	 */
	public static void setScore(int score) {
		try {
			if (!checkInitialized())
				return;
			// Reuses the two-argument overload with a null boardId. That overload repeats the
			// initialization check, but an uninitialized call has already returned above, so the
			// error is logged once.
			setScore(score, null);
		} catch (Exception e) {
			Logger.w(e, "Failed to setScore(%d)", score);
		}
	}

	/**
	 * 设置指定排行榜的分数
	 * @param score
	 * @param boardId
	 */
	public static void setScore(int score, String boardId) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().setScore(score, boardId);
		} catch (Exception e) {
			Logger.w(e, "Failed to setScore(%d, %s)", score, boardId);
		}
	}

	/** 
	 * 显示聊天
	 * 交由AppManager显示
	 * @param context [上下文]
	 */
	public static void showChat(Context context) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().showChat(context);
		} catch (Exception e) {
			Logger.w(e, "Failed to showChat");
		}
	}

	/**
	 * 显示基于位置的服务
	 * @param context [上下文]
	 */
	public static void showLBS(Context context) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().showLBS(context);
		} catch (Exception e) {
			Logger.w(e, "Failed to showLBS");
		}
	}

	/**
	 * 显示排行榜
	 * @param context [上下文]
	 * @param boardId
	 * @param flag
	 */
	public static void showLeaderboard(Context context, String boardId,
			boolean flag) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().showLeaderboard(context, boardId,
					flag);
		} catch (Exception e) {
			Logger.w(e, "Failed to showLeaderboard");
		}
	}

	/**
	 * 显示优惠列表，详细信息参考PPYOffers 类
	 * @param context [上下文]
	 * @param offerKey
	 */
	public static void showOffers(Context context, String offerKey) {
		// Delegates straight to PPYOffers.show with no initialization check or exception handling.
		PPYOffers.show(context, offerKey);
	}

	/**
	 * 显示社交界面
	 * @param context [上下文]
	 * @param toUid
	 */
	public static void showSocial(Context context, int toUid) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().show(context, toUid);
		} catch (Exception e) {
			Logger.w(e, "Failed to showSocial");
		}
	}

	/**
	 * Tapjoy优惠
	 * @param userId
	 */
	public static void showTapjoyOffers(final String userId) {
		// The work is posted through UiUtils.runInHandlerThread, so this method returns before the
		// offers are shown, and any failure is only logged inside the Runnable, never thrown to
		// the caller.
		UiUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// Nothing happens when AdWrapperView.runTapjoyInstance is false; otherwise
				// setUserID runs before showOffers on the same connector instance.
				if (AdWrapperView.runTapjoyInstance) {
					try {
						TapjoyConnector.getTapjoyConnectInstance().setUserID(
								userId);
						TapjoyConnector.getTapjoyConnectInstance()
								.showOffers();
					} catch (Exception e) {
						Logger.e("Failed to show tapjoy offer: %s", e
								.toString());
					}
				}
			}
		});
	}

	/**
	 * 更新昵称
	 * @param nickname
	 * @param delegate
	 * @return
	 */
	public static PPYSocialQuery updateNickname(String nickname,
			PPYSocialQuery.QueryDelegate delegate) {
		try {
			// Returns null both when uninitialized and when the call throws, so callers must
			// null-check the returned query before cancelling or reusing it.
			if (!checkInitialized())
				return null;
			return Session.getInstance().updateNickname(nickname, delegate);
		} catch (Exception e) {
			Logger.w(e, "Failed to updateNickname(%s, %s)", nickname, delegate);
		}
		return null;
	}

	/**
	 * 更新默认排行榜的分数
	 */
	public static void updateScore(int score) {
		try {
			if (!checkInitialized())
				return;
			updateScore(score, null);
		} catch (Exception e) {
			Logger.w(e, "Failed to upteScore(%d)", score);
		}
	}

	/**
	 * 更新指定排行榜的分数
	 */
	public static void updateScore(int score, String boardId) {
		try {
			if (!checkInitialized())
				return;
			SocialManager.getInstance().updateScore(score, boardId);
		} catch (Exception e) {
			Logger.w(e, "Failed to updateScore(%d, %s)", score, boardId);
		}
	}

	/**
	 * SDK初始化配置
	 */
	public static abstract class Config {
		/**
		 * AndroidMaps APIKey
		 * @return
		 */
		public String getAndroidMapsAPIKey() {
			return null;
		}

		/**
		 * 获取APIKey
		 * @return
		 */
		public abstract String getApiKey();

		/**
		 * 获取账单渠道
		 * @return
		 */
		public int getBillingChannels() {
			return Integer.MAX_VALUE;
		}

		/**
		 * 获取CHINA's APIKey
		 * @return
		 */
		public abstract String getChinaApiKey();

		/**
		 * 获取 Preferred Language
		 * @return
		 */
		public String getPreferredLanguage() {
			return "auto";
		}

		/**
		 * 获取SNS地区
		 * @return
		 * @see com.jalvedex.social.PPYSNSRegion
		 */
		public abstract PPYSNSRegion getSNSRegion();

		/**
		 * 排行榜是否可见
		 * @return
		 */
		public boolean isLeaderboardVisible() {
			return true;
		}

		/**
		 * 是否支持在注册跳过
		 * @return
		 */
		public boolean isSkipEnabledInRegistration() {
			return true;
		}

		/**
		 * 显示注册界面的时机
		 * @return
		 */
		public int timeToShowRegistration() {
			return 0;
		}
	}

	/**
	 * 账号、分数和会话变化的回调接口，通过PPYSocial.addDelegate注册
	 */
	public static abstract interface Delegate {
		/**
		 * Callbacks registered through addDelegate; onAccountChanged receives both the previous
		 * and the current user ID.
		 */
		public abstract void onAccountChanged(int previousID, int currentID);

		public abstract void onScoreUpdated();

		public abstract void onSessionUpdated();
	}

}
