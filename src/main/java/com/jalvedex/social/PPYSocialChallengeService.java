package com.jalvedex.social;

import com.jalvedex.core.SocialManager;
import com.jalvedex.core.ChallengeManager;

/**
 * 挑战服务
 */
public class PPYSocialChallengeService {
	/**
	 * Status codes for updateChallengeStatus. No other values are defined here.
	 */
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_SUCCESS = 2;
	/**
	 * Eager singleton. All state lives in ChallengeManager and SocialManager.
	 */
	private static PPYSocialChallengeService instance = new PPYSocialChallengeService();

	public static PPYSocialChallengeService getInstance() {
		return instance;
	}

	private PPYSocialChallengeService() {
	}

	/**
	 * 添加delegate
	 * @param delegate
	 */
	public void addDelegate(Delegate delegate) {
		ChallengeManager.instance().addDelegate(delegate);
	}

	/**
	 * 移出delegate
	 * @param delegate
	 */
	public void removedelegate(Delegate delegate) {
		ChallengeManager.instance().removedelegate(delegate);
	}

	/**
	 * 发送挑战
	 * @param record
	 * @param delegate
	 * @return
	 */
	public PPYSocialQuery sendChallenge(PPYSocialChallengeRecord record, PPYSocialQuery.QueryDelegate delegate) {
		// No init check here, unlike PPYSocial. The returned query comes straight from
		// SocialManager.
		return SocialManager.getInstance().sendChallenge(record, delegate);
	}
	
	/**
	 * 更新挑战记录的状态（STATUS_SUCCESS 或 STATUS_FAILED）
	 * @param recordId
	 * @param status
	 * @param delegate
	 * @return
	 */
	public PPYSocialQuery updateChallengeStatus(int recordId, int status, PPYSocialQuery.QueryDelegate delegate) {
		return SocialManager.getInstance().updateChallengeStatus(recordId, status, delegate);
	}

	/**
	 * 内部接口Delegate
	 */
	public static interface Delegate {
		/**
		 * 挑战被接受
		 * @param challenge
		 */
		void onChallengeAccepted(PPYSocialChallengeRecord challenge);
	}

}
