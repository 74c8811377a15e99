/*
 * Pins down the rules the friends list and chats rest on. A friend's card with an unread line
 * shows a badge in the chatting section, and the same object keeps its state when the server sends
 * a new friend list. Opening a chat clears its unread count and never lists it twice. Adding a
 * room to chattings joins it, and a duplicate add sends nothing. Section headers show depending on
 * the list type, and data-state listeners are dropped once they return true. Server pushes arrive
 * asynchronously, so most steps poll with TestSupport.await.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppState;
import com.jalvedex.core.Card;
import com.jalvedex.core.ChatRoom;
import com.jalvedex.core.DataStateListener;
import com.jalvedex.core.EmptyFriendsList;
import com.jalvedex.core.FriendsExpandableAdapter;
import com.jalvedex.core.PapayaFriendsList;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UserCard;
import com.jalvedex.stub.ChatHandler;
import com.jalvedex.stub.SdkServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the friends list and the chats rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    /**
     * Waits until the peer's card exists with state 1, then looks the card up again, so callers
     * get the object that the friends list holds at that point.
     */
    static UserCard onlineFriend(final AppState state, final Peer peer) {
        TestSupport.await("friend online", new Callable<Boolean>() {
            public Boolean call() {
                UserCard card = state.getFriends().findByUserID(peer.uid);
                return card != null && card.getState() == 1;
            }
        });
        return state.getFriends().findByUserID(peer.uid);
    }

    @Test
    public void unreadLinesAreBadgedAndTheCardSurvivesANewFriendList() throws Exception {
        int me = Peer.me();
        final AppState state = AppFacade.getSession();
        Peer peer = new Peer("rules-peer");
        ChatHandler.befriend(me, peer.uid, null);
        final UserCard friend = onlineFriend(state, peer);
        // Code 20 with kind 1 addressed to this user is a private line; the card's chat session
        // counts it as unread.
        peer.send(20, 1, me, "are you there?");
        TestSupport.await("line", new Callable<Boolean>() {
            public Boolean call() {
                return friend.chatSession != null && friend.chatSession.getUnread() == 1;
            }
        });
        FriendsActivity friends = FriendsTest.openFriends();
        ExpandableListView list = (ExpandableListView) UiUtils.find(friends, "friends_list");
        FriendsExpandableAdapter adapter = (FriendsExpandableAdapter) list.getExpandableListAdapter();
        // Scans back from the last group to find the chattings section, compared by identity
        // because the adapter returns the session's own lists.
        int chatting = adapter.getGroupCount() - 1;
        while (adapter.getGroup(chatting) != state.getChattings()) {
            chatting--;
        }
        // Builds a fresh row, with no view to reuse, at the friend's position in the chattings
        // section and reads the badge that shows the unread count.
        TextView badge = (TextView) UiUtils.find(adapter.getChildView(chatting, state.getChattings().indexOf(friend), false, null,
                new FrameLayout(friends)), "badge");
        assertEquals("1", badge.getText().toString());

        // the friend list comes again (another friend): the card, its state and its lines stay
        ChatHandler.befriend(me, 9202, "Another");
        TestSupport.await("new list", new Callable<Boolean>() {
            public Boolean call() {
                return state.getFriends().findByUserID(9202) != null;
            }
        });
        // assertSame checks identity: reloading the list must reuse the existing card rather than
        // create an equal copy.
        assertSame(friend, state.getFriends().findByUserID(peer.uid));
        assertEquals(1, friend.getState());

        ChatActivity chat = ChatTest.openChat(friends, state.getChattings(), friend);
        assertSame(friend, chat.currentChat);
        assertEquals(0, friend.chatSession.getUnread());
        // opening it again does not add it twice
        ChatTest.openChat(friends, state.getChattings(), friend);
        assertEquals(1, countOf(state.getChattings().toList(), friend));
        peer.close();
    }

    @Test
    public void closingAJoinedRoomLeavesItOnce() throws Exception {
        Peer.me();
        SdkServer server = TestSupport.server();
        final AppState state = AppFacade.getSession();
        ChatHandler.addRoom(502, "Quiet", null);
        TestSupport.await("room", new Callable<Boolean>() {
            public Boolean call() {
                return state.getChatRooms().findByRoomID(502) != null;
            }
        });
        final ChatRoom room = state.getChatRooms().findByRoomID(502);
        // Adding a room to chattings is what joins it; the test takes state 1 to mean joined.
        state.getChattings().add(room);
        TestSupport.await("joined", new Callable<Boolean>() {
            public Boolean call() {
                return room.getState() == 1;
            }
        });
        // A duplicate add returns false and sends no join, which is why exactly two join messages
        // are counted below.
        assertFalse(state.getChattings().add(room));
        state.getChattings().remove(room);
        state.getChattings().add(room);
        TestSupport.await("joined again", new Callable<Boolean>() {
            public Boolean call() {
                return room.getState() == 1;
            }
        });
        // Socket messages are lists with the code first; 23 with 502 is counted as the leave and
        // 21 with 502 as the join. add, add again, remove, add gives two joins and one leave.
        List<Object> leave = Arrays.<Object>asList(23, 502);
        assertEquals(1, countOf(server.socketSide().received(), leave));
        assertEquals(2, countOf(server.socketSide().received(), Arrays.<Object>asList(21, 502)));
        // Removed after the counts are taken, so the leave it sends is not counted.
        state.getChattings().remove(room);
    }

    /**
     * Counts the entries equal to item using item.equals, so item must not be null; lists compare
     * element by element.
     */
    static int countOf(List<?> list, Object item) {
        int n = 0;
        for (Object o : list) {
            n += item.equals(o) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void sectionsShowTheirHeaderByReserve() {
        PapayaFriendsList friends = new PapayaFriendsList();
        // This list type hides its header while it is empty and shows it once it holds a card,
        // while the empty list type always shows its header.
        assertFalse(friends.sectionHeaderVisible());
        friends.add(new UserCard(5, "five"));
        assertTrue(friends.sectionHeaderVisible());
        assertTrue(new EmptyFriendsList().sectionHeaderVisible());
    }

    @Test
    public void aListenerThatIsDoneIsDroppedAndOthersMayLeaveDuringAFire() {
        final UserCard card = new UserCard(6, "six");
        // Call counts per listener: index 0 for done, 1 for leaver, 2 for third.
        final int[] calls = new int[3];
        final DataStateListener<Card> third = new DataStateListener<Card>() {
            public boolean onDataStateChanged(Card state) {
                calls[2]++;
                return false;
            }
        };
        DataStateListener<Card> done = new DataStateListener<Card>() {
            public boolean onDataStateChanged(Card state) {
                calls[0]++;
                // Returning true marks the listener as done, so the fire drops it after this first
                // call.
                return true;
            }
        };
        DataStateListener<Card> leaver = new DataStateListener<Card>() {
            public boolean onDataStateChanged(Card state) {
                calls[1]++;
                // Changes the listener set while a fire is running, which the fire has to
                // tolerate.
                card.unregisterMonitor(this);
                card.registerMonitor(third);
                return false;
            }
        };
        card.registerMonitor(done);
        card.registerMonitor(leaver);
        // The second registration of the same listener must not give it a second call.
        card.registerMonitor(leaver);
        card.fireDataStateChanged();
        card.fireDataStateChanged();
        // Traced: the first fire calls done, which is then dropped, and leaver once, which removes
        // itself and adds third; third is not called in that same fire. The second fire calls only
        // third, so each count ends at 1.
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals(1, calls[2]);
        card.unregisterMonitor(done);
        card.unregisterMonitor(leaver);
    }
}
