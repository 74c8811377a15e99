/*
 * Lists the users of a chat room and reports taps to a delegate. refreshWithCard replaces the list
 * with the room's users and refreshes the adapter. onItemClick forwards the tapped card to the
 * Delegate, which is held through a weak reference, so the view never keeps its delegate alive.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppState;
import com.jalvedex.core.ChatRoom;
import com.jalvedex.core.PrivateChatAllowCard;
import com.jalvedex.core.ResourceIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChatRoomUserListView extends ListView implements AdapterView.OnItemClickListener {

    /**
     * Replaced as a whole by refreshWithCard; the adapter reads it through owner, so the new list
     * shows after notifyDataSetChanged.
     */
    private ArrayList<PrivateChatAllowCard> users = new ArrayList<PrivateChatAllowCard>();

    private RoomUserAdapter adapter;

    private WeakReference<Delegate> delegateRef;

    public ChatRoomUserListView(Context context) {
        super(context);
        setCacheColorHint(Color.WHITE);
        this.adapter = new RoomUserAdapter();
        setAdapter(this.adapter);
        setOnItemClickListener(this);
    }

    public Delegate getDelegate() {
        // Null when no delegate was set or the weakly held one has been garbage collected.
        return (this.delegateRef == null ? null : this.delegateRef.get());
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Delegate delegate = getDelegate();
        // With no live delegate, a tap is dropped.
        if (delegate != null)
            delegate.onChatroomUserSelected(this, this.users.get(position));
    }

    public void refreshWithCard(ChatRoom room) {
        if (room != null) {
            // A null room keeps the current list.
            this.users = room.users.toList();
            this.adapter.notifyDataSetChanged();
        }
    }

    public void setDelegate(Delegate delegate) {
        // Held weakly, so the caller must keep its own strong reference or taps may stop reaching
        // it.
        this.delegateRef = new WeakReference<Delegate>(delegate);
    }

    final class RoomUserAdapter extends BaseAdapter {
        private ChatRoomUserListView owner;

        RoomUserAdapter() {
            this.owner = ChatRoomUserListView.this;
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

        /**
         * Rows follow the same pattern as the group member list: card image, title, a
         * you/friend/blank subtitle, and the accessory button hidden.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(owner.getContext(), ResourceIds.layoutID("list_item_4"), null);
                convertView.setTag(new ListItem4ViewHolder(convertView));
            }
            ListItem4ViewHolder holder = (ListItem4ViewHolder) convertView.getTag();
            PrivateChatAllowCard card = owner.users.get(position);
            holder.imageView.refreshWithCard(card);
            holder.titleView.setText(card.getTitle());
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

    /**
     * Receives the list view and the card of the tapped user.
     */
    public abstract interface Delegate {
        public abstract void onChatroomUserSelected(ChatRoomUserListView view, PrivateChatAllowCard card);
    }
}
