/*
 * Shows one open chat at a time from the session's list of chattings, with a bar of previous,
 * current and next cards that the arrows step through. refreshWithCard is the central switch: it
 * moves the chat monitor and the active flag from the old card to the new one, redraws the bar and
 * the action menus, and points the message adapter at the card. Text from the input box and photos
 * from the camera or gallery go to the session for the current card. Numbered dialogs are built
 * once in onCreateDialog and filled with the current chat's data in onPrepareDialog before each
 * showing.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.PotpActivity;
import com.jalvedex.core.ActionsDelegate;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppState;
import com.jalvedex.core.Card;
import com.jalvedex.core.ChatCardMonitor;
import com.jalvedex.core.ChatEmoticonDelegate;
import com.jalvedex.core.ChatGroup;
import com.jalvedex.core.ChatRoom;
import com.jalvedex.core.ChattingCardList;
import com.jalvedex.core.ChattingsMonitor;
import com.jalvedex.core.DataStateListener;
import com.jalvedex.core.InvitationCard;
import com.jalvedex.core.Logger;
import com.jalvedex.core.MessageAdapter;
import com.jalvedex.core.PrivateChat;
import com.jalvedex.core.PrivateChatAllowCard;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UserActionsDelegate;
import com.jalvedex.core.UserCard;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;
import com.jalvedex.view.CardImageView;
import com.jalvedex.view.ChatGroupUserListView;
import com.jalvedex.view.ChatRoomUserListView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;

/**
 * Implements the chat-room user list delegate so that picking a user in dialog 2 opens the
 * per-user action menu.
 */
public class ChatActivity extends PotpActivity implements ChatRoomUserListView.Delegate {
	private ImageView previousArrow;
	private ImageView nextArrow;
	private CardImageView leftImage;
	private CardImageView middleImage;
	private CardImageView rightImage;
	private TextView nameText;
	private ListView messagesList;
	private MessageAdapter messageAdapter;
	/**
	 * Card whose messages are shown; stays null if the starting index from the intent was out of
	 * range, so the photo and send handlers check it first.
	 */
	public Card currentChat;
	private ImageButton photoButton;
	private ImageButton emoticonButton;
	public EditText inputText;
	private View previousContent;
	private View nextContent;
	private ActionsImageButton actionsButton;
	private ActionsImageButton userActionsButton;
	
	/**
	 * Helpers that receive this activity and handle emoticon picks, list and card changes, and
	 * menu choices; as field initializers they exist before onCreate runs, so they can be
	 * registered there.
	 */
	private EmoticonPanelView.Delegate emoticonDelegate = new ChatEmoticonDelegate(this);
	private DataStateListener<ChattingCardList> chattingsMonitor = new ChattingsMonitor(this);
	private DataStateListener<Card> chatMonitor = new ChatCardMonitor(this);
	private ActionsImageButton.Delegate actionsDelegate = new ActionsDelegate(this);
	private ActionsImageButton.Delegate userActionsDelegate = new UserActionsDelegate(this);
	
	@Override
	protected int myLayout() {
		return ResourceIds.layoutID("chats");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		previousArrow = (ImageView) UiUtils.find(this, "previous");
		nextArrow = (ImageView) UiUtils.find(this, "next");
		previousContent = (View) UiUtils.find(this, "previous_content");
		nextContent = (View) UiUtils.find(this, "next_content");
		// Final local so the anonymous listeners below can call back into the activity.
		final ChatActivity activity = this;
		previousContent.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				activity.goPrevious();
			}
		});
		nextContent.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				activity.goNext();
			}
		});
		
		actionsButton = (ActionsImageButton) UiUtils.find(this, "actions");
		
		actionsButton.setActionDelegate(actionsDelegate);
		actionsButton.setCombinedDrawable(AppFacade.getDrawable("chat_icon_dropdown"));
		
		leftImage = (CardImageView) UiUtils.find(this, "left_image");
		middleImage = (CardImageView) UiUtils.find(this, "middle_image");
		rightImage = (CardImageView) UiUtils.find(this, "right_image");
		nameText = (TextView) UiUtils.find(this, "name");

		messagesList = (ListView) UiUtils.find(this, "messages");
		messageAdapter = new MessageAdapter(this);
		messagesList.setAdapter(messageAdapter);
		messagesList.setOnItemClickListener(messageAdapter);
		photoButton = (ImageButton) UiUtils.find(this, "photo");
		emoticonButton = (ImageButton) UiUtils.find(this, "emoticon");
		inputText = (EditText) UiUtils.find(this, "input");

		photoButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The photo dialog opens only for a chat whose state is nonzero, the same
				// condition sendText needs before it sends.
				if (activity.currentChat != null && activity.currentChat.getState() != 0) {
					activity.showDialog(1);
				}
			}
		});
		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true for every editor action, so non-send actions are consumed as well.
				if (actionId == EditorInfo.IME_ACTION_SEND) activity.sendText();
				return true;
			}
		});
		inputText.setOnKeyListener(new OnKeyListener() {
			@Override
			public final boolean onKey(View v, int keyCode, KeyEvent event) {
				// onKey runs for both key-down and key-up; after a successful send the box is
				// cleared, so the repeat call for the same key finds no text. Returning false lets
				// the key reach the EditText as usual.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					activity.sendText();
				}
				return false;
			}
		});
		emoticonButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				activity.showDialog(0);
			}
		});
		
		// Built in code rather than found in the layout; it is opened from onChatroomUserSelected
		// with the picked user stored as its tag.
		userActionsButton = new ActionsImageButton(this);
		userActionsButton.setActionDelegate(userActionsDelegate);
		
		// The monitor keeps the bar in step with later list changes, and is removed in onDestroy.
		ChattingCardList chattings = AppFacade.getSession().getChattings();
		chattings.registerMonitor(chattingsMonitor);
		// The "active" extra defaults to 0; with three chattings, a value of 3 or -1 shows no chat
		// and leaves currentChat null.
		int active = getIntent().getIntExtra("active", 0);
		if (active >= 0 && active < chattings.size()) {
			refreshWithCard(chattings.get(active), false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes what refreshWithCard set up: clears the active flag and detaches the monitor so
		// the card stops calling into this destroyed activity.
		if (currentChat != null) {
			currentChat.setChatActive(false);
			currentChat.unregisterMonitor(chatMonitor);
		}
		AppFacade.getSession().getChattings().unregisterMonitor(chattingsMonitor);
	}

	@Override protected void onResume() {
		super.onResume();
		// Resumes the adapter that onPause paused while the screen was hidden.
		messageAdapter.setPaused(false);
	}

	@Override protected void onPause() {
		super.onPause();
		messageAdapter.setPaused(true);
	}

	private void refreshInputArea() {
		// Chat rooms and private chats never get the photo button; instanceof is false for null,
		// so getState is not reached without a card.
		photoButton.setVisibility(
				(currentChat instanceof UserCard || currentChat instanceof InvitationCard
						|| currentChat instanceof ChatGroup) && currentChat.getState() != 0
				? View.VISIBLE : View.GONE);
	}

	/**
	 * Switches the screen to card. The monitor moves only when the card actually changes, so
	 * calling it again with the same card does not register twice. Passing true skips the bar
	 * redraw and refreshes only the input area and messages. A null card throws inside the try,
	 * leaving currentChat null, and the error is only logged.
	 */
	public final void refreshWithCard(Card card, boolean refreshScroll) {
		try {
			if (currentChat != card) {
				if (currentChat != null) {
					currentChat.setChatActive(false);
					currentChat.unregisterMonitor(chatMonitor);
				}
				currentChat = card;
				currentChat.registerMonitor(chatMonitor);
			}
			currentChat.setChatActive(true);
			if (!refreshScroll) {
				refreshChattingBar(AppFacade.getSession().getChattings());
			}
			refreshInputArea();
			messageAdapter.refreshWithCard(currentChat);
		} catch (Exception e) {
			Logger.e(e, "failed to refresh card");
		}
	}
	
	/**
	 * Rebuilds both menus from scratch for the current card; the integer in each Action is the id
	 * the delegates act on. Close (0) is always present, so invitation cards get only that.
	 */
	private void refreshActionsButton() {
		actionsButton.clearActions();
		actionsButton.addAction(new Action<Integer>(0, AppFacade.getDrawable("chat_icon_close"), AppFacade.getString("close")));
		if (currentChat instanceof UserCard) {
			UserCard userCard = (UserCard)currentChat;
			// Visiting home and removing a friend are offered only for a real user id that is not
			// the signed-in user.
			if (userCard.getUserID() > 0 && userCard.getUserID() != AppFacade.getSession().getUserID()) {
				actionsButton.addAction(new Action<Integer>(1, null, AppFacade.getString("action_visit_home")));
				actionsButton.addAction(new Action<Integer>(3, null, AppFacade.getString("action_remove_friend")));				
			}
		} else if (currentChat instanceof ChatRoom) {
			ChatRoom chatRoom = (ChatRoom)currentChat;
			actionsButton.addAction(new Action<Integer>(5, null, AppFacade.getString("action_chatroom_users")));
			if (chatRoom.allowsPrivateChat) {
				actionsButton.addAction(new Action<Integer>(6, null, AppFacade.getString("action_disallow_private_chat")));
			} else {
				actionsButton.addAction(new Action<Integer>(7, null, AppFacade.getString("action_allow_private_chat")));
			}
		} else if (currentChat instanceof PrivateChat) {
			// Ids 6 and 7 toggle; which one appears depends on whether the other user is on the
			// session's white list.
			if (AppFacade.getSession().getPrivateChatWhiteList().contains(((PrivateChat)currentChat).userId)) {
				actionsButton.addAction(new Action<Integer>(6, null, AppFacade.getString("action_disallow_private_chat")));
			} else {
				actionsButton.addAction(new Action<Integer>(7, null, AppFacade.getString("action_allow_private_chat")));
			}
		} else if (currentChat instanceof ChatGroup) {
			ChatGroup chatGroup = (ChatGroup)currentChat;
			if (chatGroup.isAdmin) {
				actionsButton.addAction(new Action<Integer>(9, null, AppFacade.getString("action_chatgroup_manage")));
			}
			actionsButton.addAction(new Action<Integer>(10, null, AppFacade.getString("action_chatgroup_users")));			
			// bit 0 of the flags marks the group as blocked
			if (StringUtils.bitTest(chatGroup.blockFlags, 0)) {
				actionsButton.addAction(new Action<Integer>(12, null, AppFacade.getString("action_chatgroup_unblock")));				
			} else {
				actionsButton.addAction(new Action<Integer>(11, null, AppFacade.getString("action_chatgroup_block")));				
			}
			// Both branches use id 8; only the label differs, and dialog 4 later picks its message
			// and server code from isAdmin.
			if (!chatGroup.isAdmin) {
				actionsButton.addAction(new Action<Integer>(8, null, AppFacade.getString("action_chatgroup_leave")));			
			} else {
				actionsButton.addAction(new Action<Integer>(8, null, AppFacade.getString("action_chatgroup_admin_leave")));						
			}
		}
		// The per-user menu is filled only for chat rooms; for any other chat it stays empty.
		userActionsButton.clearActions();
		if (currentChat instanceof ChatRoom) {
			ChatRoom chatRoom = (ChatRoom)currentChat;
			userActionsButton.addAction(new Action<Integer>(1, null, AppFacade.getString("action_visit_home")));
			userActionsButton.addAction(new Action<Integer>(2, null, AppFacade.getString("action_private_chat")));
			if (chatRoom.canKick) {
				userActionsButton.addAction(new Action<Integer>(4, null, AppFacade.getString("action_kick")));
			}
		}
	}
	
	/**
	 * Draws the neighbours of the current card. If currentChat is null or missing from the list,
	 * indexOf gives -1 and the bar is drawn as if at index 0. Example: list A, B, C with B current
	 * gives index 1, A on the left, C on the right and both arrows visible; with C current the
	 * right image and next arrow are hidden.
	 */
	public final void refreshChattingBar(ChattingCardList chattings) {
		int active = chattings.indexOf(currentChat);
		if (active == -1) active = 0;
		previousArrow.setVisibility(active == 0 ? View.INVISIBLE : View.VISIBLE);
		leftImage.setVisibility(active == 0 ? View.INVISIBLE : View.VISIBLE);
		if (active - 1 >= 0 && active - 1 < chattings.size()) {
			leftImage.refreshWithCard(chattings.get(active - 1));
		} else {
			leftImage.refreshWithCard(null);
		}
		refreshActionsButton();
		if (currentChat != null) {
			middleImage.refreshWithCard(currentChat);
			nameText.setText(currentChat.getTitle());
			setTitle(currentChat.getTitle());
		} else {
			middleImage.refreshWithCard(null);
			nameText.setText(null);
			setTitle(getHintedTitle());
		}
		nextArrow.setVisibility(active + 1 < chattings.size() ? View.VISIBLE : View.INVISIBLE);
		rightImage.setVisibility(active + 1 < chattings.size() ? View.VISIBLE : View.INVISIBLE);
		if (active + 1 < chattings.size()) {
			rightImage.refreshWithCard(chattings.get(active + 1));
		} else {
			rightImage.refreshWithCard(null);
		}
	}

	private void goPrevious() {
		// If currentChat is not in the list, indexOf gives -1, which decrements to -2 and is
		// clamped to 0, so the first chat is shown; at index 0 the same chat is refreshed again.
		// An empty list fails the size check and nothing happens.
		ChattingCardList chattings = AppFacade.getSession().getChattings();
		int active = chattings.indexOf(currentChat);
		active--;
		if (active < 0) active = 0;
		if (active < chattings.size()) refreshWithCard(chattings.get(active), false);
	}

	private void goNext() {
		// A card missing from the list gives -1, so this moves to index 0, the first chat.
		ChattingCardList chattings = AppFacade.getSession().getChattings();
		int active = chattings.indexOf(currentChat);
		active++;
		if (active < chattings.size()) {
			refreshWithCard(chattings.get(active), false);
		}
	}

	/**
	 * Expects currentChat to be non-null. The index is read before removal; if the removed card
	 * was last, the next chat is the one before it. Example: A, B, C with C closed: index 2, size
	 * becomes 2, so index 1 and B is shown. Closing the only chat gives -1, nothing is refreshed,
	 * and currentChat stays the removed card.
	 */
	public final void closeActiveChat() {
		ChattingCardList chattings = AppFacade.getSession().getChattings();
		int active = chattings.indexOf(currentChat);
		chattings.remove(currentChat);
		if (active >= chattings.size()) active--;
		// Fired before refreshWithCard switches away, while chatMonitor is still registered on the
		// closed card.
		currentChat.fireDataStateChanged();
		if (active >= 0 && active < chattings.size()) {
			refreshWithCard(chattings.get(active), false);
		}
		chattings.fireDataStateChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id is created once and then reused; anything depending on the current chat is set
		// in onPrepareDialog.
		CustomDialog dialog = null;
		switch (id) {
		case 0:
			EmoticonPanelView panel = new EmoticonPanelView(this);
			panel.setDelegate(emoticonDelegate);
			dialog = new CustomDialog.Builder(this).setView(panel).create();
			break;
		case 1:
			final ChatActivity activity = this;
			dialog = new CustomDialog.Builder(this)
				.setItems(new CharSequence[] { AppFacade.getString("web_up_photo_camera"), AppFacade.getString("web_up_photo_pictures") }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// Request codes 1 (camera) and 2 (gallery) are the ones
							// onActivityResult tells apart.
							UiUtils.startCameraActivity(activity, 1);
						} else {
							UiUtils.startGalleryActivity(activity, 2);
						}
					}
				}).create();
			break;
		case 2:
			ChatRoomUserListView chatRoomUsers = new ChatRoomUserListView(this);
			chatRoomUsers.setDelegate(this);
			dialog = new CustomDialog.Builder(this).setView(chatRoomUsers).create();			
			break;
		case 3:
			ChatGroupUserListView chatGroupUsers = new ChatGroupUserListView(this);
			dialog = new CustomDialog.Builder(this).setView(chatGroupUsers).create();
			break;
		case 4:
			final ChatActivity activity2 = this;
			dialog = new CustomDialog.Builder(this)
				.setPositiveButton(AppFacade.getString("btn_leave"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (activity2.currentChat instanceof ChatGroup) {
						// Captured before closeActiveChat, which moves currentChat to a
						// neighbouring chat.
						ChatGroup chatGroup = (ChatGroup)activity2.currentChat;
						activity2.closeActiveChat();
						AppFacade.getSession().getChatGroups().remove(chatGroup);
						AppFacade.getSession().fireDataStateChanged();
						// The server request code depends on whether the user is the group admin.
						if (chatGroup.isAdmin) {
							AppFacade.send(306, chatGroup.groupId);
						} else {
							AppFacade.send(303, chatGroup.groupId);
						}
					}
				}
			}).setNegativeButton(AppFacade.getString("btn_cancel"), null).create();
			break;
		case 5:
			final ChatActivity activity3 = this;
			dialog = new CustomDialog.Builder(this)
				.setPositiveButton(AppFacade.getString("btn_remove"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (activity3.currentChat instanceof UserCard) {
							UserCard userCard = (UserCard)activity3.currentChat;
							// The friend is removed from the session and the revision bumped
							// before the server is told and the chat is closed.
							AppFacade.getSession().removeUserCard(userCard);
							AppFacade.getSession().increaseRevision();
							AppFacade.send(601, userCard.getUserID());
							activity3.closeActiveChat();
						}
					}
				}).setNegativeButton(AppFacade.getString("btn_cancel"), null).create();
			break;
		default:
			// An unknown id returns null.
			Logger.e("unknown dialog id: " + id);
		}
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(true);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 5:
			if (currentChat instanceof UserCard) {
				CustomDialog customDialog = (CustomDialog)dialog;
				customDialog.setMessage(StringUtils.format(AppFacade.getString("alert_remove_friend"), ((UserCard)currentChat).getName()));
			}
			break;
		case 2:
			if (currentChat instanceof ChatRoom) {
				ChatRoomUserListView chatRoomUsers = (ChatRoomUserListView)((CustomDialog)dialog).getCustomView();
				chatRoomUsers.refreshWithCard((ChatRoom)currentChat);
			}
			break;
		case 3:
			if (currentChat instanceof ChatGroup) {
				ChatGroupUserListView chatGroupUsers = (ChatGroupUserListView)((CustomDialog)dialog).getCustomView();
				chatGroupUsers.refreshWithGroup((ChatGroup)currentChat);
			}
			break;
		case 4:
			if (currentChat instanceof ChatGroup) {
				ChatGroup chatGroup = (ChatGroup)currentChat;
				if (chatGroup.isAdmin) {
					((CustomDialog)dialog).setMessage(StringUtils.format(
							AppFacade.getString("alert_chatgroup_admin_leave_confirm"), chatGroup.name));
				} else {
					((CustomDialog)dialog).setMessage(StringUtils.format(
							AppFacade.getString("alert_chatgroup_leave_confirm"), chatGroup.name));
				}
			}
			break;
		}
	}

	private void sendText() {
		// Null or empty text and a missing chat are ignored. With a nonzero state the message is
		// added locally, sent, announced and the box cleared. A user card with state 0 instead
		// gets a system line of its name plus the offline text, and the typed text stays in the
		// box; other cards with state 0 get nothing.
		Editable editable = inputText.getText();
		String text = (editable == null ? null : editable.toString());
		if (!StringUtils.isEmpty(text) && currentChat != null) {
			if (currentChat.state != 0) {
				currentChat.addSelfMessage(text);
				AppFacade.getSession().sendChatMessage(currentChat, text);
				currentChat.fireDataStateChanged();
				inputText.setText(null);
			} else if (currentChat instanceof UserCard) {
				currentChat.addSystemMessage(((UserCard) currentChat).getName() +
						AppFacade.getString("base_status_offline"));
				currentChat.fireDataStateChanged();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode != RESULT_OK) return;
			Bitmap bitmap = null;
			if (requestCode == 1) {
				bitmap = UiUtils.getCameraBitmap(this, data, 240, 240, true);
			} else if (requestCode == 2) {
				bitmap = UiUtils.createScaledBitmap(getContentResolver(), data.getData(), 240, 240, true);
			}
			if (bitmap != null) {
				byte[] raw = UiUtils.compressBitmap(bitmap, CompressFormat.JPEG, 35);
				if (raw != null && raw.length > 0) {
					AppFacade.getSession().sendPhoto(currentChat, raw, "jpg");
				}
				bitmap.recycle();
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to send photo");
		}
	}

	@Override
	public void onChatroomUserSelected(ChatRoomUserListView chatRoomUserListView, PrivateChatAllowCard card) {
		// Tapping the signed-in user does nothing; for others the chosen card becomes the menu's
		// tag so the user-actions delegate knows the target, then the menu is opened.
		if (card.userId != AppFacade.getSession().getUserID()) {
			userActionsButton.tag = card;
			userActionsButton.onClick(userActionsButton);
		}
	}
	
}
