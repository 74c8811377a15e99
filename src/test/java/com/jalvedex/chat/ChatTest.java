/*
 * Drives chats the way a user would, from a card in the friends screen to ChatActivity, with Peer
 * objects acting as the other users on the socket. A friend chat sends text with an emoticon
 * token, shows an incoming token as an image, sends a camera photo as base64 JPEG and removes the
 * friend. A room shows its rule first, lists its users, accepts private lines only after private
 * chat is allowed, and is left when closed. A group lists its members and is left through a
 * confirmation dialog. The static helpers here are reused by the other chat tests.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppState;
import com.jalvedex.core.Card;
import com.jalvedex.core.CardList;
import com.jalvedex.core.ChatGroup;
import com.jalvedex.core.ChatRoom;
import com.jalvedex.core.FriendsExpandableAdapter;
import com.jalvedex.core.PrivateChat;
import com.jalvedex.core.Session;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UserCard;
import com.jalvedex.stub.ChatHandler;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Chats opened from the friends list: a friend, a room, a group. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    /** Taps the card in the friends list as a user would and opens the chat screen it starts. */
    static ChatActivity openChat(FriendsActivity friends, CardList section, Card card) {
        ExpandableListView list = (ExpandableListView) UiUtils.find(friends, "friends_list");
        FriendsExpandableAdapter adapter = (FriendsExpandableAdapter) list.getExpandableListAdapter();
        int group = 0;
        while (adapter.getGroup(group) != section) {
            group++;
        }
        adapter.onChildClick(list, null, group, section.indexOf(card), 0);
        // The latest dialog may be an older one that is already closed, so only one still showing
        // is taken to be the room's rule and accepted.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            // a room's rule comes first
            ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Intent started = shadowOf(friends).getNextStartedActivity();
        // setup takes the activity through create, start and resume, using the intent the click
        // started.
        return Robolectric.buildActivity(ChatActivity.class, started).setup().get();
    }

    /** The row the chat screen shows for its last line, or null when it has none. */
    static View lastRow(ChatActivity chat) {
        ListView messages = (ListView) UiUtils.find(chat, "messages");
        int n = messages.getAdapter().getCount();
        // Passing no view to reuse makes the adapter build a fresh row for the last position.
        return n == 0 ? null : messages.getAdapter().getView(n - 1, null, new FrameLayout(chat));
    }

    /** The text the chat screen shows in its last line. */
    static CharSequence lastLine(ChatActivity chat) {
        View row = lastRow(chat);
        // Returns an empty string when there are no lines, so lastLineIs simply stays false until
        // a line arrives.
        return row == null ? "" : ((TextView) UiUtils.find(row, "message")).getText();
    }

    static Callable<Boolean> lastLineIs(final ChatActivity chat, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(lastLine(chat).toString());
            }
        };
    }

    static void pickItem(int position) {
        ((CustomDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    @Test
    public void friendChatSendsTextEmoticonsAndPhotoThenRemovesTheFriend() throws Exception {
        final int me = Peer.me();
        final Peer peer = new Peer("chat-peer");
        ChatHandler.befriend(me, peer.uid, null);
        final AppState state = AppFacade.getSession();
        UserCard friend = CardRulesTest.onlineFriend(state, peer);
        ChatActivity chat = openChat(FriendsTest.openFriends(), state.getFriends(), friend);
        assertSame(friend, chat.currentChat);

        chat.inputText.setText("hi ");
        // Puts the caret at the end of the text, so the emoticon is inserted after it; item 3 of
        // the panel adds the token for emoticon 3.
        chat.inputText.setSelection(3);
        UiUtils.find(chat, "emoticon").performClick();
        EmoticonPanelView panel = (EmoticonPanelView) ((CustomDialog) ShadowDialog.getLatestDialog()).getCustomView();
        panel.performItemClick(null, 3, 3);
        chat.inputText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The peer must receive code 20 with the text followed by the token, and the input must be
        // cleared once sent.
        assertEquals(Arrays.<Object>asList(20, 1, me, me, Session.getInstance().getNickname(), Session.getInstance().getAppID(), "hi [e3]"), peer.next(20));
        assertEquals("", chat.inputText.getText().toString());

        peer.send(20, 1, me, "hello [e1]");
        TestSupport.await("reply shown", lastLineIs(chat, "hello [e1]"));
        // An incoming token is rendered as one ImageSpan within the line.
        assertEquals(1, ((Spanned) lastLine(chat)).getSpans(0, 10, ImageSpan.class).length);

        // The photo button opens a picker whose item 0 starts the camera for a result, answered
        // here with a 480x320 bitmap in the data extra.
        UiUtils.find(chat, "photo").performClick();
        pickItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
        // Entry 6 of the code-25 message is base64 data and entry 7 the extension. A decoded first
        // byte of 0xFF matches the start of a JPEG.
        List<Object> photo = peer.next(25);
        assertEquals(Arrays.<Object>asList(25, 1, me, me), photo.subList(0, 4));
        byte[] jpeg = java.util.Base64.getDecoder().decode((String) photo.get(6));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals("jpg", photo.get(7));

        // Dialog 5 confirms removing the friend. The local lists change at once, while the server
        // forgets the friendship in both directions later.
        chat.showDialog(5);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(state.getFriends().findByUserID(peer.uid));
        assertFalse(state.getChattings().toList().contains(friend));
        TestSupport.await("server forgot the friendship", new Callable<Boolean>() {
            public Boolean call() {
                return !ChatHandler.isFriend(me, peer.uid) && !ChatHandler.isFriend(peer.uid, me);
            }
        });
        peer.close();
    }

    @Test
    public void roomShowsRuleThenUsersTakesPrivateChatsWhenAllowedAndIsLeftOnClose() throws Exception {
        final int me = Peer.me();
        final AppState state = AppFacade.getSession();
        // Room 501 has rule text, so openChat meets the rule dialog and accepts it, and the room
        // id is then recorded among the accepted rules.
        ChatHandler.addRoom(501, "Lobby", "Be kind");
        TestSupport.await("room listed", new Callable<Boolean>() {
            public Boolean call() {
                return state.getChatRooms().findByRoomID(501) != null;
            }
        });
        final ChatRoom room = state.getChatRooms().findByRoomID(501);
        ChatActivity chat = openChat(FriendsTest.openFriends(), state.getChatRooms(), room);
        assertTrue(state.getAcceptedChatRoomRules().contains(501));
        final Peer stranger = new Peer("room-peer");
        // The stranger joins the room with code 21, so the room reaches two users, this user and
        // the stranger.
        stranger.send(21, 501);
        TestSupport.await("two users in the room", new Callable<Boolean>() {
            public Boolean call() {
                return room.getState() == 1 && room.users.size() == 2;
            }
        });
        // Dialog 2 lists the room's users.
        chat.showDialog(2);
        ListView users = (ListView) ((CustomDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals(2, users.getAdapter().getCount());

        // a stranger's private line is dropped until the room allows private chats
        stranger.send(20, 1, me, "psst");
        stranger.send(20, 2, 501, "hi all");
        // Room lines are shown as the sender's nickname, a colon and the text.
        TestSupport.await("room line", lastLineIs(chat, stranger.nickname + ": hi all"));
        assertEquals(0, state.getPrivateChats().size());
        UiUtils.find(chat, "actions").performClick();
        pickItem(2); // close, room users, allow private chat
        assertTrue(room.allowsPrivateChat);
        stranger.send(20, 1, me, "psst again");
        TestSupport.await("private chat opened", new Callable<Boolean>() {
            public Boolean call() {
                return state.getPrivateChats().size() == 1;
            }
        });
        // Once private chats are allowed, the stranger's line opens a private chat keyed by the
        // stranger's uid and adds it to chattings.
        PrivateChat privateChat = state.getPrivateChats().get(0);
        assertEquals(stranger.uid, privateChat.userId);
        assertTrue(state.getChattings().toList().contains(privateChat));

        UiUtils.find(chat, "actions").performClick();
        // Closing takes the room out of chattings and sets its state back to 0.
        pickItem(0); // close
        assertFalse(state.getChattings().toList().contains(room));
        assertEquals(0, room.getState());
        // The stranger skips code-21 messages until one of four entries arrives whose fourth entry
        // lists the stranger's uid first; next fails after its timeout if none comes.
        List<Object> left = stranger.next(21);
        while (left.size() != 4) {
            left = stranger.next(21);
        }
        assertEquals(stranger.uid, ((List) left.get(3)).get(0));
        stranger.close();
    }

    @Test
    public void groupListsMembersAndIsLeft() throws Exception {
        final int me = Peer.me();
        final AppState state = AppFacade.getSession();
        Peer admin = new Peer("group-admin");
        // The group's admin is the other peer, so this user is a plain member.
        ChatHandler.addGroup(701, "Team", admin.uid, me);
        TestSupport.await("group listed", new Callable<Boolean>() {
            public Boolean call() {
                // The new group is expected to be appended, so only the last card of the groups
                // section is checked.
                return state.getChatGroups().size() > 0 && ((ChatGroup) last(state.getChatGroups())).groupId == 701;
            }
        });
        ChatGroup group = (ChatGroup) last(state.getChatGroups());
        assertFalse(group.isAdmin);
        ChatActivity chat = openChat(FriendsTest.openFriends(), state.getChatGroups(), group);
        // Dialog 3 lists members; they load after it opens, so the test polls until both members
        // are listed.
        chat.showDialog(3);
        final ListView members = (ListView) ((CustomDialog) ShadowDialog.getLatestDialog()).getCustomView();
        TestSupport.await("members", new Callable<Boolean>() {
            public Boolean call() {
                return members.getAdapter().getCount() == 2;
            }
        });

        // Dialog 4 confirms leaving the group. The local lists drop the group at once, and the
        // server membership follows later.
        chat.showDialog(4);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(state.getChatGroups().toList().contains(group));
        assertFalse(state.getChattings().toList().contains(group));
        TestSupport.await("left on the server", new Callable<Boolean>() {
            public Boolean call() {
                return !ChatHandler.groupMembers(701).contains(me);
            }
        });
        admin.close();
    }

    /**
     * Takes the last card, so the list must not be empty.
     */
    static Card last(CardList list) {
        return list.get(list.size() - 1);
    }
}
