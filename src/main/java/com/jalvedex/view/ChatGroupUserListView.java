package com.jalvedex.view;

import android.content.Context;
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

/**
 * Lists the members of one chat group, fetched from the server with command 305.
 */
public class ChatGroupUserListView extends ListView implements AdapterView.OnItemClickListener, ActivityCallback, CommandHandler {

    private ArrayList<GroupUserCard> users = new ArrayList<GroupUserCard>();

    private UserAdapter adapter;

    public ChatGroupUserListView(Context paramContext) {
        super(paramContext);
        setCacheColorHint(-1);
        setOnItemClickListener(this);
        this.adapter = new UserAdapter();
        setAdapter(this.adapter);
    }


    /**
     * Drops the 305 registration. Call this when no reply arrived, since the handler only
     * unregisters after a reply.
     */
    public void close() {
        AppFacade.messenger.unregisterCmd(this, 305);
    }

    public void handleServerResponse(Vector<Object> localVector) {
        int i = StringUtils.sgetInt(localVector, 0);
        switch (i) {
            case 305:
                // Each reply replaces the whole list rather than merging into it.
                this.users.clear();

                // Member entries start at index 2. Each one is a list of id, name, flag and a
                // fourth field that is read and discarded.
                for (int k = 2; k < localVector.size(); ++k) {
                    List localList = (List) StringUtils.sget(localVector, k);
                    GroupUserCard localGroupUserCard = new GroupUserCard();
                    localGroupUserCard.userId = StringUtils.sgetInt(localList, 0);
                    localGroupUserCard.name = ((String) StringUtils.sget(localList, 1));
                    // Any positive flag becomes state 1; otherwise the state is 0.
                    localGroupUserCard.setState(StringUtils.sgetInt(localList, 2) > 0 ? 1 : 0);
                    StringUtils.sgetInt(localList, 3);
                    this.users.add(localGroupUserCard);
                }
                this.adapter.notifyDataSetChanged();
                // The registration serves a single reply.
                AppFacade.messenger.unregisterCmd(this, 305);
                break;
            default:
                Logger.e("unknown cmd " + i);
        }
    }

    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        GroupUserCard localGroupUserCard = (GroupUserCard) this.users.get(paramInt);
        // Tapping your own row does nothing.
        if (localGroupUserCard.userId != AppFacade.getSession().getUserID()) {
            ActivityLauncher.openHome(null, localGroupUserCard.userId);
        }
    }

    public void refreshWithGroup(ChatGroup paramChatGroup) {
        if (paramChatGroup != null) {
            // The request carries the group id and 0. A null group sends nothing and keeps the
            // current list.
            AppFacade.send(305, new Object[]{Integer.valueOf(paramChatGroup.groupId), Integer.valueOf(0)});
            AppFacade.messenger.registerCmds(this, new int[]{305});
        }
    }

    final class UserAdapter extends BaseAdapter {
        private ChatGroupUserListView owner;

        UserAdapter() {
            this.owner = ChatGroupUserListView.this;
        }

        public final int getCount() {
            return owner.users.size();
        }

        /**
         * Returns the position, not the card; callers read users directly.
         */
        public final Object getItem(int paramInt) {
            return Integer.valueOf(paramInt);
        }

        public final long getItemId(int paramInt) {
            return paramInt;
        }

        public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
            if (paramView == null) {
                paramView = View.inflate(owner.getContext(), ResourceIds.layoutID("list_item_4"), null);
                paramView.setTag(new ListItem4ViewHolder(paramView));
            }
            ListItem4ViewHolder localListItem4ViewHolder = (ListItem4ViewHolder) paramView.getTag();
            GroupUserCard localGroupUserCard = (GroupUserCard) owner.users.get(paramInt);
            localListItem4ViewHolder.imageView.refreshWithCard(localGroupUserCard);
            localListItem4ViewHolder.titleView.setText(localGroupUserCard.getTitle());
            // "You" takes precedence over the friend label.
            if (localGroupUserCard.userId == AppFacade.getSession().getUserID()) {
                localListItem4ViewHolder.subtitleView.setText(AppFacade.getString("label_chatroom_user_list_you"));
            } else if (AppFacade.getSession().getFriends().isFriend(localGroupUserCard.userId)) {
                localListItem4ViewHolder.subtitleView.setText(AppFacade.getString("label_chatroom_user_list_friend"));
            } else {
                localListItem4ViewHolder.subtitleView.setText(null);
            }
            localListItem4ViewHolder.accessoryButton.setVisibility(View.GONE);
            return paramView;
        }
    }
}
