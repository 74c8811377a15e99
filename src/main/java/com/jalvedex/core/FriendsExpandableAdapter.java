/*
 * Feeds the session's card lists to an ExpandableListView. Each group is a card list whose section
 * header is visible, and each child is a card in that list. The adapter registers with the
 * session, so each data change calls notifyDataSetChanged, which rebuilds the visible groups
 * unless the adapter is paused. Unpausing catches up. Tapping a child adds its card to the
 * chattings list and opens ChatActivity at that card's index. A chat room whose rules are not yet
 * accepted shows a rules dialog first. Expanded group headers show the list's actions as buttons,
 * and their clicks go to ActionClickListener.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.Action;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.PausableAdapter;

import java.util.ArrayList;
import java.util.List;

public final class FriendsExpandableAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, DataStateListener, PausableAdapter {
    /**
     * Package-visible so ActionClickListener can open links and dialogs on it.
     */
    Activity activity;
    /**
     * Snapshot of the session's card lists that have a visible header. Group positions index this
     * list, not the session's own list.
     */
    private List<CardList> visibleCardLists = new ArrayList<CardList>();
    private LayoutInflater inflater;
    private boolean paused;
    /**
     * A single listener shared by all action buttons. It tells actions apart by each button's
     * Action tag.
     */
    private View.OnClickListener actionClickListener = new ActionClickListener(this);

    public FriendsExpandableAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // The adapter fills its groups before registering, so it can answer the list view before
        // the first change event.
        refreshVisibleCardLists();
        AppFacade.getSession().registerMonitor(this);
    }

    private void refreshVisibleCardLists() {
        List cardLists = AppFacade.getSession().getCardLists();
        this.visibleCardLists.clear();
        for (int i = 0; i < cardLists.size(); ++i) {
            CardList cardList = (CardList) cardLists.get(i);
            if (cardList.sectionHeaderVisible())
                this.visibleCardLists.add(cardList);
        }
    }

    private void startChat(int groupPosition, int childPosition) {
        AppState appstate = AppFacade.getSession();
        CardList cardList = this.visibleCardLists.get(groupPosition);
        // Taps on the contacts list start no chat.
        if (cardList != appstate.getContacts()) {
            Card card = cardList.get(childPosition);
            appstate.getChattings().add(card);
            Intent intent = new Intent(this.activity, ChatActivity.class);
            // The card's index is read after the add, so ChatActivity opens on the tab for that
            // card.
            intent.putExtra("active", appstate.getChattings().indexOf(card));
            // Both the chattings list and the session are notified before the activity starts, so
            // listeners see the new chat first.
            appstate.getChattings().fireDataStateChanged();
            appstate.fireDataStateChanged();
            ActivityLauncher.startActivity(this.activity, intent);
        }
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return this.visibleCardLists.get(groupPosition).get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Reuses a recycled row when given one. Otherwise it inflates "friends_child" and keeps a
     * ChildViewHolder in its tag. Every field is reset on each bind, because a recycled row still
     * shows the previous card.
     */
    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            View convertView1 = this.inflater.inflate(ResourceIds.layoutID("friends_child"), null);
            convertView1.setTag(new ChildViewHolder(convertView1));
            view = convertView1;
        } else {
            view = convertView;
        }
        ChildViewHolder childViewHolder = (ChildViewHolder) view.getTag();
        Card card = this.visibleCardLists.get(groupPosition).get(childPosition);
        childViewHolder.cardImageView.refreshWithCard(card);
        childViewHolder.titleView.setText(card.getTitle());
        childViewHolder.subtitleView.setText(card.getSubtitle());
        childViewHolder.timeLabelView.setText(card.getTimeLabel());
        // A badge appears only when the card has a chat session with unread messages, for example
        // 3 unread shows "3". Otherwise null clears any badge left from a recycled row.
        if ((card.chatSession != null) && (card.chatSession.getUnread() > 0))
            childViewHolder.badgeView.setBadgeValue(String.valueOf(card.chatSession.getUnread()));
        else
            childViewHolder.badgeView.setBadgeValue(null);
        return view;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        return this.visibleCardLists.get(groupPosition).size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.visibleCardLists.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return this.visibleCardLists.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Builds or reuses a "friends_group" row. The indicator gets the expanded state only while the
     * group is open. An open group's action bar is rebuilt from cardList.getActions() on every
     * bind, and a closed group's bar is hidden.
     */
    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            View convertView1 = this.inflater.inflate(ResourceIds.layoutID("friends_group"), null);
            convertView1.setTag(new GroupViewHolder(convertView1));
            view = convertView1;
        } else {
            view = convertView;
        }
        GroupViewHolder groupViewHolder = (GroupViewHolder) view.getTag();
        CardList cardList = this.visibleCardLists.get(groupPosition);
        groupViewHolder.iconView.setImageDrawable(cardList.getIcon());
        groupViewHolder.labelView.setText(cardList.getLabel());
        groupViewHolder.indicatorView.setImageState(isExpanded ? new int[]{android.R.attr.state_expanded} : new int[0], false);
        if (isExpanded) {
            groupViewHolder.actionsContainer.setVisibility(View.VISIBLE);
            // A recycled header may still hold the previous group's buttons, so they are cleared
            // before new ones are added.
            groupViewHolder.actionsContainer.removeAllViews();
            List actions = cardList.getActions();
            if (actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    Action action = (Action) actions.get(i);
                    TextView textView = new TextView(this.activity);
                    // ActionClickListener reads this tag to learn which action was tapped.
                    textView.setTag(action);
                    textView.setText(action.label);
                    textView.setOnClickListener(this.actionClickListener);
                    textView.setEnabled(action.enabled);
                    // Stops the button from taking focus away from the group row.
                    textView.setFocusable(false);
                    textView.setBackgroundDrawable(AppFacade.getDrawable("gray_button_bgs"));
                    textView.setTextColor(Color.BLACK);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setPadding(UiUtils.rp(3), UiUtils.rp(0), UiUtils.rp(3), UiUtils.rp(0));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.rightMargin = UiUtils.rp(4);
                    groupViewHolder.actionsContainer.addView(textView, layoutParams);
                }
            }
        } else {
            groupViewHolder.actionsContainer.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Ids are positions, and they shift whenever lists are added, hidden or reordered.
     */
    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public final boolean isPaused() {
        return this.paused;
    }

    /**
     * While paused, both the group snapshot and the list view are left stale. setPaused(false)
     * brings them up to date.
     */
    @Override
    public final void notifyDataSetChanged() {
        if (this.paused)
            return;
        refreshVisibleCardLists();
        super.notifyDataSetChanged();
    }

    /**
     * A chat room with rules, state 0 and no recorded acceptance opens a dialog and returns
     * without starting a chat. Any other child starts a chat at once. Each click is reported as
     * handled.
     */
    @Override
    public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        Card card = this.visibleCardLists.get(groupPosition).get(childPosition);
        final AppState appState = AppFacade.getSession();
        if ((card instanceof ChatRoom)) {
            final ChatRoom room = (ChatRoom) card;
            // A room with rules must have them accepted before the first chat
            if ((room.roomRule != null) && (room.state == 0) && (!appState.getAcceptedChatRoomRules().contains(room.roomID))) {
                new CustomDialog.Builder(this.activity).setTitle(AppFacade.getString("accept_roomrule")).setMessage(room.roomRule).setPositiveButton(AppFacade.getString("accept"), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Positions are looked up again when Accept is tapped, because the lists
                        // may have changed while the dialog was open.
                        int groupIndex = visibleCardLists.indexOf(appState.getChatRooms());
                        int childIndex = appState.getChatRooms().indexOf(room);
                        appState.getAcceptedChatRoomRules().add(room.roomID);
                        // The rooms may be hidden or the room gone by now; then no chat starts.
                        if (groupIndex >= 0 && childIndex >= 0) {
                            startChat(groupIndex, childIndex);
                        }
                    }
                }).setNegativeButton(AppFacade.getString("btn_cancel"), null).show();
                // Marks the click handled even though the chat starts only later, if at all.
                return true;
            }
        }
        startChat(groupPosition, childPosition);
        return true;
    }

    @Override
    public final boolean onDataStateChanged(DataState dataState) {
        notifyDataSetChanged();
        return false;
    }

    /**
     * Unpausing refreshes at once, which applies any changes skipped while paused.
     */
    @Override
    public final void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused)
            notifyDataSetChanged();
    }
}
