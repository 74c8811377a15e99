/*
 * Checks that card pictures follow the image versions the stub SdkServer hands out.
 * `setImageVersion` records versions for a peer's avatar and for group 801's icon. Two
 * `CardImageView`s, refreshed with a `UserCard` and a `ChatGroup`, must end up with urls that
 * carry those versions, and the server must have seen the avatar request with v=4. A
 * `UserImageView` created afterwards is read at once. A chat with the befriended peer must then
 * show the peer's line with an app icon view pointing at the peer's app id.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppState;
import com.jalvedex.core.ChatGroup;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UserCard;
import com.jalvedex.stub.ChatHandler;
import com.jalvedex.stub.SdkServer;
import com.jalvedex.view.AppIconView;
import com.jalvedex.view.CardImageView;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.UserImageView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Card pictures: avatars and group icons by the version the server gives, app icons once the name is known. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    /**
     * Hands `TestSupport.await` the url itself as the label, with a condition that is met once the
     * view's current image url equals it exactly, so a stalled wait names the address that was
     * expected.
     */
    static void awaitUrl(final LazyImageView view, final String url) {
        TestSupport.await(url, new Callable<Boolean>() {
            public Boolean call() {
                return url.equals(view.getImageUrl());
            }
        });
    }

    @Test
    public void avatarsGroupIconsAndAppIconsLoadByVersion() throws Exception {
        final SdkServer server = TestSupport.server();
        int me = Peer.me();
        Peer peer = new Peer("picture-peer");
        // The first argument picks the kind of picture, as the expected urls below show: kind 2
        // with `peer.uid` gives `getavatarhead?uid=…&v=4`, and kind 4 with 801 gives
        // `getgroupicon?cid=801&v=2`.
        server.setImageVersion(2, peer.uid, 4);
        server.setImageVersion(4, 801, 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final CardImageView avatar = new CardImageView(activity);
        avatar.refreshWithCard(new UserCard(peer.uid, peer.nickname));
        CardImageView icon = new CardImageView(activity);
        icon.refreshWithCard(new ChatGroup(801, "Icons"));
        // Both views load at once, so the two waits may be met in either order; each only checks
        // the final url.
        awaitUrl(avatar, "getavatarhead?uid=" + peer.uid + "&v=4");
        awaitUrl(icon, "getgroupicon?cid=801&v=2");
        final String uid = String.valueOf(peer.uid);
        // A matching url on the view only shows which address it chose; this scan of
        // `server.requests()` shows the request really reached the server with the uid and v=4.
        TestSupport.await("avatar fetched by its version", new Callable<Boolean>() {
            public Boolean call() {
                for (SdkServer.Received r : server.requests()) {
                    // Parameters are compared as strings, which is why the uid was turned into
                    // `uid` beforehand.
                    if (r.path.endsWith("getavatarhead") && uid.equals(r.param("uid")) && "4".equals(r.param("v"))) {
                        return true;
                    }
                }
                return false;
            }
        });

        // the version is known now: a user picture needs no second question
        UserImageView user = new UserImageView(activity);
        user.setUserID(peer.uid);
        // No wait here, so the version must already be stored once the avatar load above has
        // finished.
        assertEquals("getavatarhead?uid=" + peer.uid + "&v=4", user.getImageUrl());

        // a chat line carries its sender's app: the row asks for the app's name and shows its icon
        ChatHandler.befriend(me, peer.uid, null);
        AppState state = AppFacade.getSession();
        // `openChat` receives the friends screen, the friend list and the peer entry that
        // `onlineFriend` builds as an online friend.
        ChatActivity chat = ChatTest.openChat(FriendsTest.openFriends(), state.getFriends(), CardRulesTest.onlineFriend(state, peer));
        peer.send(20, 1, me, "from my app");
        TestSupport.await("line shown", ChatTest.lastLineIs(chat, "from my app"));
        // The row's icon view is found by the id name `app_icon`, and its url must be built from
        // `peer.appId`.
        awaitUrl((AppIconView) UiUtils.find(ChatTest.lastRow(chat), "app_icon"), "appicon?id=" + peer.appId);
        peer.close();
    }
}
