/*
 * Tests the friends screen opened through PPYSocial.showChat. Its sections are built from the
 * friend lists the server pushes, and presence flows both ways: code 24 from a peer changes the
 * friend's state, and picking one's own state sends code 603. The API's friend lookups in Session
 * and PPYSession read the same lists. An IM account section is logged in, logged out and deleted
 * through its header buttons, and deletion is checked against the saved account file. openFriends
 * and the lookup helpers are reused by the other chat tests.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppState;
import com.jalvedex.core.CardList;
import com.jalvedex.core.InstantMessage;
import com.jalvedex.core.Session;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UserCard;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYUser;
import com.jalvedex.stub.ChatHandler;
import com.jalvedex.view.Action;
import com.jalvedex.view.CustomDialog;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The friends screen: sections of cards from the server, presence, IM accounts; the friend lookups of the API. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    /**
     * showChat starts the screen through an intent on the application, so the intent is taken from
     * the shadow and used to build the activity.
     */
    static FriendsActivity openFriends() {
        PPYSocial.showChat(RuntimeEnvironment.getApplication());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FriendsActivity.class, started).setup().get();
    }

    /** The section shown under that label, or null. */
    static CardList section(FriendsActivity activity, String label) {
        // Matches labels through String.valueOf, so a group with a null label compares as "null"
        // without throwing; the first match wins.
        ExpandableListView list = (ExpandableListView) UiUtils.find(activity, "friends_list");
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            CardList group = (CardList) list.getExpandableListAdapter().getGroup(i);
            if (String.valueOf(label).equals(String.valueOf(group.getLabel()))) {
                return group;
            }
        }
        return null;
    }

    static boolean hasTitle(CardList cards, String title) {
        // A null list yields false, so tests can poll before the section exists.
        for (int i = 0; cards != null && i < cards.size(); i++) {
            if (title.equals(cards.get(i).getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showChatListsFriendsAndFollowsPresence() throws Exception {
        final int me = Peer.me();
        final Peer peer = new Peer("friends-peer");
        ChatHandler.befriend(me, peer.uid, null);
        // Uid 9101 has a name but no connected peer, so it shows as offline, state 0.
        ChatHandler.befriend(me, 9101, "Far Friend");
        final FriendsActivity activity = openFriends();
        final String friendsLabel = AppFacade.getString("Papayafriends");
        TestSupport.await("friends section", new Callable<Boolean>() {
            public Boolean call() {
                CardList friends = section(activity, friendsLabel);
                return hasTitle(friends, peer.nickname) && hasTitle(friends, "Far Friend");
            }
        });
        final UserCard friend = AppFacade.getSession().getFriends().findByUserID(peer.uid);
        assertEquals(1, friend.getState());
        assertEquals(0, AppFacade.getSession().getFriends().findByUserID(9101).getState());

        // The peer's code-24 message moves the friend to state 3.
        peer.send(24, 72);
        TestSupport.await("friend busy", new Callable<Boolean>() {
            public Boolean call() {
                return friend.getState() == 3;
            }
        });

        // own presence: the picker's "busy" goes to the server and the friend
        UiUtils.find(activity, "spinner").performClick();
        CustomDialog picker = (CustomDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the presence picker sets this user's state to 3, and the screen shows the busy
        // label.
        picker.getListView().performItemClick(null, 1, 1);
        assertEquals(3, AppFacade.getSession().getState());
        assertEquals(AppFacade.getString("state_busy"), ((TextView) UiUtils.find(activity, "text")).getText().toString());
        // Skips the peer's code-603 messages until one carries state 3 in its third entry; the
        // second entry must be this user's uid.
        List<Object> told = peer.next(603);
        while (!told.get(2).equals(3)) {
            told = peer.next(603);
        }
        assertEquals(me, told.get(1));

        // the API's friend lookups answer from the same lists
        Session session = Session.getInstance();
        // The peer logged in through the app counts as an app friend, while 9101 counts only as a
        // non-app friend; uid plus 1000 is no friend at all.
        assertTrue(session.isFriend(peer.uid) && session.isAppFriend(peer.uid) && !session.isNonappFriend(peer.uid));
        assertTrue(session.isNonappFriend(9101) && !session.isAppFriend(9101));
        assertFalse(session.isFriend(peer.uid + 1000));
        boolean listed = false;
        for (PPYUser u : PPYSession.getInstance().listFriends()) {
            // The |= keeps listed true once any entry matches both the uid and the nickname.
            listed |= u.getUserID() == peer.uid && peer.nickname.equals(u.getNickname());
        }
        assertTrue(listed);
        // Closing the peer's socket makes the server report the friend as offline.
        peer.close();
        TestSupport.await("friend offline", new Callable<Boolean>() {
            public Boolean call() {
                return friend.getState() == 0;
            }
        });
    }

    /** Presses the header button of that action id in the section's expanded header. */
    static void pressAction(FriendsActivity activity, CardList section, int id) {
        // Keeps the last group that matches the section by identity; if none matches, group stays
        // -1.
        ExpandableListView list = (ExpandableListView) UiUtils.find(activity, "friends_list");
        int group = -1;
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (list.getExpandableListAdapter().getGroup(i) == section) {
                group = i;
            }
        }
        View header = list.getExpandableListAdapter().getGroupView(group, true, null, new FrameLayout(activity));
        ViewGroup actions = (ViewGroup) UiUtils.find(header, "actions_content");
        for (int i = 0; i < actions.getChildCount(); i++) {
            // Each header button carries its Action as a tag, and the first button with that id is
            // clicked.
            if (((Action) actions.getChildAt(i).getTag()).id == id) {
                actions.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no action " + id);
    }

    @Test
    public void imAccountLogsInOutAndIsDeleted() throws Exception {
        Peer.me();
        final AppState state = AppFacade.getSession();
        // The new account is appended to the IM list and shown as its own section, labelled by the
        // account and identical to the list entry.
        state.addIMAccount(3, "me@im.example", "secret");
        final FriendsActivity activity = openFriends();
        final InstantMessage im = state.getIms().get(state.getIms().size() - 1);
        assertTrue(section(activity, "me@im.example") == im);

        Peer other = new Peer("im-peer");
        // The other peer's code-4 message sets up the contact that this account's login must then
        // show.
        other.send(4, 3, "pal@im.example", "pw");
        pressAction(activity, im, 2);
        TestSupport.await("IM online with its contact", new Callable<Boolean>() {
            public Boolean call() {
                return im.imState == 1 && hasTitle(im, "pal@im.example");
            }
        });
        // the other side sees this account among its contacts
        List<Object> contacts = other.next(4);
        // Skips the other peer's code-4 messages until one lists this account among its contacts.
        while (!contacts.contains("me@im.example")) {
            contacts = other.next(4);
        }

        // Logging out acts at once: the state goes to 0, the section is emptied and the other
        // side's next contact list no longer has the account.
        pressAction(activity, im, 3);
        assertEquals(0, im.imState);
        assertEquals(0, im.size());
        assertFalse(other.next(4).contains("me@im.example"));

        // Action 5 asks for confirmation, and confirming removes the account from both the IM list
        // and the sections.
        pressAction(activity, im, 5);
        CustomDialog confirm = (CustomDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(state.getIms().contains(im));
        assertFalse(state.getCardLists().contains(im));
        // Reloads the saved accounts from their file to check that the deletion was also written
        // there.
        InstantMessage.Accounts saved = new InstantMessage.Accounts();
        saved.loadFromFile("papayaim1");
        for (InstantMessage m : saved) {
            assertFalse("me@im.example".equals(m.account));
        }
        other.close();
    }
}
