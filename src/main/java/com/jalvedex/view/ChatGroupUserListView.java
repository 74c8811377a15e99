/*
 * Lists the members of one chat group and opens a member's home when tapped. refreshWithGroup
 * sends command 305 with the group id and registers this view for 305 replies.
 * handleServerResponse rebuilds the member list from the reply, refreshes the adapter and
 * unregisters, so each request is answered once. close removes that registration for when no reply
 * has arrived. Rows show each member's card image and title, with a subtitle marking the current
 * user or a friend.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalvedex.core.ActivityCallback;
import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppState;
import com.jalvedex.core.ChatGroup;
import com.jalvedex.core.CommandHandler;
import com.jalvedex.core.GroupUserCard;
import com.jalvedex.core.Logger;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChatGroupUserListView extends ListView implements AdapterView.OnItemClickListener, ActivityCallback, CommandHandler {

    /**
     * Rebuilt in place on each 305 reply; list positions are the adapter's row positions.
     */
    private ArrayList<GroupUserCard> users = new ArrayList<GroupUserCard>();

    private UserAdapter adapter;

    public ChatGroupUserListView(Context context) {
        super(context);
        setCacheColorHint(Color.WHITE);
        setOnItemClickListener(this);
        this.adapter = new UserAdapter();
        setAdapter(this.adapter);
    }


    public void close() {
        AppFacade.messenger.unregisterCmd(this, 305);
    }

    public void handleServerResponse(Vector<Object> data) {
        // Index 0 holds the command number; index 1 is not read by this handler.
        int cmd = StringUtils.sgetInt(data, 0);
        switch (cmd) {
            case 305:
                this.users.clear();

                // Member entries start at index 2. Each one is a list of id, name, flag and a
                // fourth field that is not used.
                for (int index = 2; index < data.size(); ++index) {
                    List member = (List) StringUtils.sget(data, index);
                    GroupUserCard card = new GroupUserCard();
                    card.userId = StringUtils.sgetInt(member, 0);
                    card.name = ((String) StringUtils.sget(member, 1));
                    // Any flag above zero becomes state 1; zero or below becomes state 0.
                    card.setState(StringUtils.sgetInt(member, 2) > 0 ? 1 : 0);
                    this.users.add(card);
                }
                this.adapter.notifyDataSetChanged();
                // After one reply is applied, this view stops taking 305 replies until
                // refreshWithGroup registers again.
                AppFacade.messenger.unregisterCmd(this, 305);
                break;
            default:
                Logger.e("unknown cmd " + cmd);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupUserCard card = this.users.get(position);
        // Tapping the current user's own row does nothing.
        if (card.userId != AppFacade.getSession().getUserID()) {
            ActivityLauncher.openHome(null, card.userId);
        }
    }

    public void refreshWithGroup(ChatGroup group) {
        if (group != null) {
            // A null group sends nothing and registers nothing. The request carries the group id
            // and a second argument of 0.
            AppFacade.send(305, Integer.valueOf(group.groupId), Integer.valueOf(0));
            AppFacade.messenger.registerCmds(this, 305);
        }
    }

    /**
     * Reads the owner's users list directly, so notifyDataSetChanged is all that is needed after
     * that list changes. getItem returns the position rather than the card.
     */
    final class UserAdapter extends BaseAdapter {
        private ChatGroupUserListView owner;

        UserAdapter() {
            this.owner = ChatGroupUserListView.this;
        }

        public final int getCount() {
            return owner.users.size();
        }

        public final Object getItem(int position) {
            return Integer.valueOf(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row layout is inflated only when no view is offered for reuse, and its holder
                // is cached in the tag so later reuse skips the view lookups.
                convertView = View.inflate(owner.getContext(), ResourceIds.layoutID("list_item_4"), null);
                convertView.setTag(new ListItem4ViewHolder(convertView));
            }
            ListItem4ViewHolder holder = (ListItem4ViewHolder) convertView.getTag();
            GroupUserCard card = owner.users.get(position);
            holder.imageView.refreshWithCard(card);
            holder.titleView.setText(card.getTitle());
            // The subtitle is "you" for the current user, "friend" for a friend, and otherwise
            // cleared, so a recycled row does not keep an old label.
            if (card.userId == AppFacade.getSession().getUserID()) {
                holder.subtitleView.setText(AppFacade.getString("label_chatroom_user_list_you"));
            } else if (AppFacade.getSession().getFriends().isFriend(card.userId)) {
                holder.subtitleView.setText(AppFacade.getString("label_chatroom_user_list_friend"));
            } else {
                holder.subtitleView.setText(null);
            }
            holder.accessoryButton.setVisibility(View.GONE);
            return convertView;
        }
    }
}
