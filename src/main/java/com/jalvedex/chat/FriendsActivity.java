/*
 * Shows the friend list in an expandable list together with the user's avatar and a status
 * spinner. A session monitor registered in onCreate is also called once directly, so the screen is
 * filled without waiting for a change, and is removed again in onDestroy. Tapping the spinner
 * opens dialog 0, where a choice sets the local state, sends a matching code and fires a session
 * change that reaches the monitor.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvedex.base.PotpActivity;
import com.jalvedex.core.ActivityCallback;
import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppState;
import com.jalvedex.core.DataStateListener;
import com.jalvedex.core.FriendsExpandableAdapter;
import com.jalvedex.core.FriendsStateListener;
import com.jalvedex.core.Logger;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UserCard;
import com.jalvedex.view.CardImageView;
import com.jalvedex.view.CustomDialog;

public class FriendsActivity extends PotpActivity implements ActivityCallback {
	public CardImageView userImage;
	private View spinnerView;
	public TextView spinnerText;
	private ImageButton addImButton;
	private ExpandableListView friendsList;
	private FriendsExpandableAdapter friendsAdapter;
	private DataStateListener<UserCard> friendsMonitor = new FriendsStateListener(this);
	
	@Override
	protected int myLayout() {
		return ResourceIds.layoutID("friends");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppFacade.getSession().registerMonitor(friendsMonitor);

		userImage = (CardImageView) UiUtils.find(this, "user_image");
		userImage.setDefaultDrawable(AppFacade.getDrawable("avatar_default"));
		spinnerView = (View) UiUtils.find(this, "spinner");
		spinnerText = (TextView) UiUtils.find(spinnerView, "text");
		final FriendsActivity friendsActivity = this;
		spinnerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				friendsActivity.showDialog(0);
			}
		});
		
		UiUtils.find(this, "search_button");
		addImButton = (ImageButton) UiUtils.find(this, "add_im_button");
		addImButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				ActivityLauncher.openPRIALink(friendsActivity, "static_addim");
			}
		});
		friendsList = (ExpandableListView)UiUtils.find(this, "friends_list");
		friendsList.setDivider(null);
		friendsAdapter = new FriendsExpandableAdapter(this);
		friendsList.setAdapter(friendsAdapter);
		// Removes the default expand arrow on group rows.
		friendsList.setGroupIndicator(null);
		friendsList.setOnChildClickListener(friendsAdapter);
		// Group dividers are transparent; child rows get a one-pixel grey line.
		friendsList.setDivider(new ColorDrawable(Color.TRANSPARENT));
		friendsList.setChildDivider(new ColorDrawable(Color.parseColor("#D4D4D4")));
		friendsList.setDividerHeight(1);
		
		// Direct first call fills the avatar, spinner and list from the current session state.
		friendsMonitor.onDataStateChanged(AppFacade.getSession());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is paused in onPause and resumed here, tracking whether the screen is
		// visible.
		friendsAdapter.setPaused(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		friendsAdapter.setPaused(true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog dialog = null;
		// Only id 0 is built; any other id returns null.
		switch (id) {
		case 0:
			dialog = new CustomDialog.Builder(this).setItems(new CharSequence[] {
					AppFacade.getString("state_online"),
					AppFacade.getString("state_busy"),
					AppFacade.getString("state_idle")
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// each choice sets the local state and sends the matching code to the server
						switch (which) {
						case 0:
							// The local state numbers do not follow the list order: online is 1,
							// busy 3 and idle 2.
							AppFacade.getSession().setState(1);
							AppFacade.send(24, Integer.valueOf(29));
							break;
						case 1:
							AppFacade.getSession().setState(3);
							AppFacade.send(24, Integer.valueOf(72));
							break;
						case 2:
							AppFacade.getSession().setState(2);
							AppFacade.send(24, Integer.valueOf(28));
							break;
						default:
							Logger.e("unknown state: " + which);
							break;
						}
						// Fires even for an unknown choice, when nothing was changed.
						AppFacade.getSession().fireDataStateChanged();
					}
				}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate so the session no longer calls into this destroyed
		// activity.
		AppFacade.getSession().unregisterMonitor(friendsMonitor);
	}
}
