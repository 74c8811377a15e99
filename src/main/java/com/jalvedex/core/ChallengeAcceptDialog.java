/*
 * Shows a non-cancelable spinner while a challenge-accept query runs, and acts as that query's
 * delegate. acceptChallenge shows the dialog and submits the query, and whichever callback arrives
 * dismisses it. On success the JSON reply becomes a PPYSocialChallengeRecord, the hosting activity
 * is finished and ChallengeManager is told the challenge was accepted.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;

import org.json.JSONObject;

public final class ChallengeAcceptDialog extends ProgressDialog implements
		PPYSocialQuery.QueryDelegate {
	private Activity activity;

	public ChallengeAcceptDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		setMessage(AppFacade.getString("accepting_challenge"));
		setCancelable(false);
	}

	public final void acceptChallenge(int challengeRecordID) {
		show();
		setIndeterminate(true);

		PPYSocialQuery query = new PPYSocialQuery("w_challenge_accept", this);
		query.put("rid", challengeRecordID);
		SocialManager.getInstance().submitQuery(query);
	}

	@Override
	public final void onQueryFailed(PPYSocialQuery query, String reason) {
		dismiss();

		UiUtils.showToast(AppFacade.getString("fail_accept_challenge"), Toast.LENGTH_SHORT);
	}

	@Override
	public final void onQueryResponse(PPYSocialQuery query, JSONObject response) {
		dismiss();

		// A null response only dismisses the dialog: no record is built and ChallengeManager is
		// not called.
		if (response != null) {
			PPYSocialChallengeRecord record = new PPYSocialChallengeRecord();

			record.setRecordID(response.optInt("id", 0));
			record.setChallengeDefinitionID(response.optInt("cid", 0));
			record.setSenderUserID(response.optInt("sender_id", 0));
			record.setReceiverUserID(response.optInt("receiver_id", 0));
			record.setMessage(response.optString("message", null));

			int payloadType = response.optInt("payload_type", 0);
			String payload = response.optString("payload", null);
			// payload_type 0 keeps the payload as text. Any other value Base64-decodes it into
			// bytes, and a missing payload gives a null byte array.
			if (payloadType == 0)
				record.setPayload(payload);
			else {
				byte[] data = payload != null ? ImageUtils.Base64Codec.decode(payload)
						: null;
				record.setPayloadBinary(data);
			}

			try {
				// Any exception from finishing the activity is swallowed, so the accepted event
				// below still fires.
				activity.finish();
			} catch (Exception e) {
			}
			ChallengeManager.instance().fireChallengeAccepted(record);
		}
	}
}
