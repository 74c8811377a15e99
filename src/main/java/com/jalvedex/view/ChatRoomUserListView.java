package com.jalvedex.view;

import android.content.Context;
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

/**
 * Lists a chat room's users and forwards a tapped user to the delegate.
 */
public class ChatRoomUserListView extends ListView implements AdapterView.OnItemClickListener {

    private ArrayList<PrivateChatAllowCard> users = new ArrayList<PrivateChatAllowCard>();

    private RoomUserAdapter adapter;

    /**
     * Held weakly, so the view does not keep the delegate alive. Once it is collected, taps are
     * ignored.
     */
    private WeakReference<Delegate> delegateRef;

    public ChatRoomUserListView(Context paramContext) {
        super(paramContext);
        setCacheColorHint(-1);
        this.adapter = new RoomUserAdapter();
        setAdapter(this.adapter);
        setOnItemClickListener(this);
    }

    public Delegate getDelegate() {
        return (this.delegateRef == null ? null : (Delegate) this.delegateRef.get());
    }

    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        Delegate localDelegate = getDelegate();
        if (localDelegate != null)
            localDelegate.onChatroomUserSelected(this, (PrivateChatAllowCard) this.users.get(paramInt));
    }

    public void refreshWithCard(ChatRoom paramChatRoom) {
        if (paramChatRoom != null) {
            // Replaces the list with the room's users; a null room leaves the list as it is.
            this.users = paramChatRoom.users.toList();
            this.adapter.notifyDataSetChanged();
        }
    }

    public void setDelegate(Delegate paramDelegate) {
        // Passing null gives a reference whose get() is null, so taps are ignored.
        this.delegateRef = new WeakReference<Delegate>(paramDelegate);
    }

    final class RoomUserAdapter extends BaseAdapter {
        private ChatRoomUserListView owner;

        RoomUserAdapter() {
            this.owner = ChatRoomUserListView.this;
        }

        public final int getCount() {
            return owner.users.size();
        }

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
            PrivateChatAllowCard localPrivateChatAllowCard = (PrivateChatAllowCard) owner.users.get(paramInt);
            localListItem4ViewHolder.imageView.refreshWithCard(localPrivateChatAllowCard);
            localListItem4ViewHolder.titleView.setText(localPrivateChatAllowCard.getTitle());
            if (localPrivateChatAllowCard.userId == AppFacade.getSession().getUserID()) {
                localListItem4ViewHolder.subtitleView.setText(AppFacade.getString("label_chatroom_user_list_you"));
            } else if (AppFacade.getSession().getFriends().isFriend(localPrivateChatAllowCard.userId)) {
                localListItem4ViewHolder.subtitleView.setText(AppFacade.getString("label_chatroom_user_list_friend"));
            } else {
                localListItem4ViewHolder.subtitleView.setText(null);
            }
            localListItem4ViewHolder.accessoryButton.setVisibility(View.GONE);
            return paramView;
        }
    }

    /**
     * Receives the card of the row the user tapped.
     */
    public abstract interface Delegate {
        public abstract void onChatroomUserSelected(ChatRoomUserListView paramChatRoomUserListView, PrivateChatAllowCard paramPrivateChatAllowCard);
    }
}
