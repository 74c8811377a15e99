/*
 * Holds the signed-in user's social state and keeps it in step with the chat socket: initialize
 * builds every list, loads the IM accounts and registers one handler whose cases rebuild friend,
 * room and group lists, route incoming lines to a chat and fire change events. refreshCardLists
 * derives the ordered sections the friends screen shows and must run again when the friends list
 * empties or fills or an IM account is added. Outgoing lines and photos go through chatTarget,
 * which turns a card into the wire pair of kind and id.
 */
package com.jalvedex.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.jalvedex.view.Action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * The current user's state: their own card plus the friend lists. AppFacade makes one per
 * initialize; the chat members (friends screen, rooms, IM) sit beside the session members here.
 */
public class AppState extends UserCard {
    /**
     * Every friend, built by merging the app and non-app lists that code 600 delivers.
     */
    private PapayaFriendsList friends;
    private PapayaFriendsList appFriends;
    private PapayaFriendsList nonappFriends;
    // Chat: the friends screen's sections and what the socket tells about them.
    private ChattingCardList chattings;
    private ChatRoomCardList chatRooms;
    private CardList<ChatGroup> chatGroups;
    private CardList<PrivateChat> privateChats;
    private CardList<UserCard> contacts;
    private EmptyFriendsList emptyFriends;
    private InstantMessage.Accounts ims = new InstantMessage.Accounts();
    /**
     * The sections in display order, rebuilt from scratch by refreshCardLists.
     */
    private ArrayList<CardList> cardLists = new ArrayList<CardList>();
    /**
     * User ids allowed to open a private chat with this user even when no joined room allows it;
     * ActionsDelegate adds and removes them.
     */
    private HashSet<Integer> privateChatWhiteList = new HashSet<Integer>();
    private HashSet<Integer> acceptedChatRoomRules = new HashSet<Integer>();
    private int revision;
    /**
     * One handler for all registered chat codes; it forwards to handleChatMessage so the switch
     * lives in one place.
     */
    private CommandHandler chatHandler = new CommandHandler() {
        @Override
        public void handleServerResponse(Vector<Object> data) {
            handleChatMessage(data);
        }
    };

    public AppState() {
        // Starts with user id 0 and no name; setUserID fills the id once known.
        super(0, null);
    }

    /**
     * Must run before any getter is used, since the lists start out null; it also needs
     * AppFacade.messenger to exist for the registration at its end.
     */
    public void initialize() throws Exception {
        friends = new PapayaFriendsList();
        appFriends = new PapayaFriendsList();
        nonappFriends = new PapayaFriendsList();
        chattings = new ChattingCardList();
        chatRooms = new ChatRoomCardList();
        chatGroups = new CardList<ChatGroup>();
        chatGroups.setName(AppFacade.getString("chatgroup"));
        chatGroups.actions = new ArrayList<Action>();
        chatGroups.actions.add(new Action<Integer>(0, null, AppFacade.getString("action_new_chatgroup")));
        chatGroups.actions.add(new Action<Integer>(1, null, AppFacade.getString("action_search_chatgroup")));
        privateChats = new CardList<PrivateChat>();
        contacts = new CardList<UserCard>();
        contacts.setReserveGroupHeader(true);
        emptyFriends = new EmptyFriendsList();
        // The accounts come from the file before refreshCardLists, so each saved account gets its
        // section from the start.
        ims.loadFromFile("papayaim1");
        refreshCardLists();
        // The ten codes registered are the same ten handleChatMessage has a case for.
        AppFacade.messenger.registerCmds(chatHandler, 1, 4, 20, 21, 25, 210, 300, 600, 602, 603);
    }

    public void quit() throws Exception {
    }

    public void setUserID(int uid) {
        this.userID = uid;
    }

    public String getDispname() {
        String name = Session.getInstance().getNickname();
        // A nickname from the session wins; the card's own name is the fallback.
        return name != null ? name : getName();
    }

    public PapayaFriendsList getFriends() {
        return friends;
    }

    public PapayaFriendsList getAppFriends() {
        return appFriends;
    }

    public PapayaFriendsList getNonappFriends() {
        return nonappFriends;
    }

    /** True while the HTTP session is up; the chat socket follows it. */
    public boolean isLoggedIn() {
        return Session.getInstance().isConnected();
    }

    public ChattingCardList getChattings() {
        return chattings;
    }

    public ChatRoomCardList getChatRooms() {
        return chatRooms;
    }

    public CardList<ChatGroup> getChatGroups() {
        return chatGroups;
    }

    public CardList<PrivateChat> getPrivateChats() {
        return privateChats;
    }

    public CardList getContacts() {
        return contacts;
    }

    public List<CardList> getCardLists() {
        return cardLists;
    }

    public Collection<Integer> getPrivateChatWhiteList() {
        return privateChatWhiteList;
    }

    public Collection<Integer> getAcceptedChatRoomRules() {
        return acceptedChatRoomRules;
    }

    public InstantMessage.Accounts getIms() {
        return ims;
    }

    /** Rebuilds the sections in display order after the friends or the IM accounts changed. */
    public void refreshCardLists() {
        cardLists.clear();
        cardLists.add(chattings);
        cardLists.add(chatRooms);
        cardLists.add(chatGroups);
        // With no friends the placeholder list takes their slot; once code 600 brings a friend,
        // the next refresh puts friends back.
        cardLists.add(friends.size() > 0 ? friends : emptyFriends);
        // Each IM account is a list of its own contacts and becomes its own section, between the
        // friends and the contacts.
        cardLists.addAll(ims);
        cardLists.add(contacts);
    }

    public void addIMAccount(int imType, String account, String password) {
        ims.add(new InstantMessage(imType, account, password));
        // Saved under the same file name initialize loads, so the account survives a restart.
        ims.saveToFile("papayaim1");
        refreshCardLists();
        fireDataStateChanged();
    }

    /** The account is offline: its contacts go. */
    public void closeIM(InstantMessage im) {
        // State 0 and connection id 0 mark the account offline, the same values code 4 sets on a
        // failed log-in.
        im.setImState(0);
        im.connectionId = 0;
        im.clear();
        fireDataStateChanged();
    }

    public void removeUserCard(UserCard card) {
        friends.remove(card);
        appFriends.remove(card);
        nonappFriends.remove(card);
        refreshCardLists();
    }

    public void increaseRevision() {
        revision++;
    }

    public void sendChatMessage(Card chat, String text) {
        Object[] target = chatTarget(chat);
        if (target != null) {
            // Code 20 carries kind, id and text; a chat without a route is dropped after the log
            // in chatTarget.
            AppFacade.send(20, target[0], target[1], text);
        }
    }

    /** Sends the picture and shows it as the user's own line. */
    public void sendPhoto(Card chat, byte[] data, String extension) {
        Object[] target = chatTarget(chat);
        if (target != null) {
            AppFacade.send(25, target[0], target[1], data, extension);
            // The user's own card is the sender, and 0 fills the slot that holds the sender's app
            // id on incoming lines.
            chat.addMessage(this, 0, photoText(data));
            chat.fireDataStateChanged();
        }
    }

    /** The chat's [kind, id] on the wire: kind 1 a user, 2 a room, 3 a group. Null: no route. */
    private static Object[] chatTarget(Card chat) {
        // A UserCard with id 0 is not routed as a user and falls through to the other checks, so
        // the order of the tests matters.
        if (chat instanceof UserCard && ((UserCard) chat).getUserID() != 0) {
            return new Object[]{Integer.valueOf(1), Integer.valueOf(((UserCard) chat).getUserID())};
        } else if (chat instanceof PrivateChat) {
            return new Object[]{Integer.valueOf(1), Integer.valueOf(((PrivateChat) chat).userId)};
        } else if (chat instanceof ChatRoom) {
            return new Object[]{Integer.valueOf(2), Integer.valueOf(((ChatRoom) chat).roomID)};
        } else if (chat instanceof ChatGroup) {
            return new Object[]{Integer.valueOf(3), Integer.valueOf(((ChatGroup) chat).groupId)};
        }
        Logger.e("no route for chat " + chat);
        return null;
    }

    private static CharSequence photoText(byte[] data) {
        SpannableString text = new SpannableString("[photo]");
        // decodeByteArray returns null for data it cannot read; the line then stays the plain text
        // [photo].
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(AppFacade.getApplicationContext().getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            text.setSpan(new ImageSpan(drawable), 0, text.length(), 0);
        }
        return text;
    }

    /** The chat an incoming line belongs to, or null when there is none to take it. */
    private Card incomingChat(int kind, int id, String fromName) {
        if (kind == 1) {
            // For a user line the order is friend card, then an open private chat, then a new
            // private chat if allowed, so a known friend never gets a PrivateChat.
            UserCard friend = friends.findByUserID(id);
            if (friend != null) {
                return friend;
            }
            for (Card chat : chattings.toList()) {
                if (chat instanceof PrivateChat && ((PrivateChat) chat).userId == id) {
                    return chat;
                }
            }
            // A stranger may open a private chat when whitelisted or while a joined room allows it.
            boolean allowed = privateChatWhiteList.contains(id);
            // E.g. rooms in states 0/allows and 1/denies keep a stranger who is not whitelisted
            // out, since neither room is both joined and allowing.
            for (ChatRoom room : chatRooms.toList()) {
                allowed |= room.state != 0 && room.allowsPrivateChat;
            }
            if (allowed) {
                // The new chat joins both privateChats and chattings, so later lines from this
                // user find it in the second step above.
                PrivateChat chat = new PrivateChat(id, fromName);
                privateChats.add(chat);
                chattings.add(chat);
                return chat;
            }
        } else if (kind == 2) {
            ChatRoom room = chatRooms.findByRoomID(id);
            // A line for a room the user has not joined (state 0) is dropped.
            if (room != null && room.state != 0) {
                return room;
            }
        } else if (kind == 3) {
            for (ChatGroup group : chatGroups.toList()) {
                if (group.groupId == id) {
                    return group;
                }
            }
        }
        return null;
    }

    /** The server's chat messages; the codes are listed in the README's socket table. */
    private void handleChatMessage(Vector<Object> data) {
        int cmd = StringUtils.sgetInt(data, 0);
        try {
            switch (cmd) {
            case 1: // the channel is up: online
                setState(1);
                break;
            case 600: { // friends: [600, 1 app / 2 others, uid, name, uid, name, ...]
                // Any flag other than 1 is taken as the non-app list.
                PapayaFriendsList list = StringUtils.sgetInt(data, 1) == 1 ? appFriends : nonappFriends;
                ArrayList<UserCard> old = list.toList();
                list.clear();
                // The JSONArray wraps the whole message, and parsing starts at index 2, after the
                // code and the flag.
                list.addUserFromJSON(new JSONArray(data), 2);
                // A friend already known keeps its card, and so its state and chat.
                for (int i = 0; i < list.size(); i++) {
                    // Example: the old list holds card A (uid 5, Ann) and the message brings
                    // 5/Anna and 7/Bo; slot 0 becomes A renamed Anna and slot 1 stays the new card
                    // for 7.
                    for (UserCard card : old) {
                        if (card.getUserID() == list.get(i).getUserID()) {
                            card.name = list.get(i).getName();
                            list.cards.set(i, card);
                        }
                    }
                }
                // Only this list's old cards are taken out of friends, so a 600 for app friends
                // leaves the non-app friends there.
                for (UserCard card : old) {
                    friends.remove(card);
                }
                for (UserCard card : list.toList()) {
                    friends.add(card);
                }
                refreshCardLists();
                break;
            }
            case 603: { // a friend's presence: [603, uid, state]
                UserCard card = friends.findByUserID(StringUtils.sgetInt(data, 1));
                if (card != null) {
                    card.setState(StringUtils.sgetInt(data, 2));
                    card.fireDataStateChanged();
                }
                break;
            }
            case 210: // rooms: [210, roomID, name, rule, ...]
                // Steps by three and stops before a partial triple; e.g. with 8 items, i takes 1
                // and 4 only and the item at 7 is ignored.
                for (int i = 1; i + 2 < data.size(); i += 3) {
                    // A room already known keeps its card; its name and rule are not updated here.
                    if (chatRooms.findByRoomID(StringUtils.sgetInt(data, i)) == null) {
                        chatRooms.add(new ChatRoom(StringUtils.sgetInt(data, i), (String) data.get(i + 1), (String) data.get(i + 2)));
                    }
                }
                break;
            case 21: { // joined room's users: [21, roomID, canKick, [uid, name, priority], ...]
                ChatRoom room = chatRooms.findByRoomID(StringUtils.sgetInt(data, 1));
                if (room == null) {
                    break;
                }
                room.setState(1);
                room.canKick = StringUtils.sgetInt(data, 2) > 0;
                // The user list is replaced as a whole; each entry after index 2 is a nested list
                // of uid, name and priority.
                room.users.clear();
                for (int i = 3; i < data.size(); i++) {
                    List user = (List) data.get(i);
                    PrivateChatAllowCard card = new PrivateChatAllowCard();
                    card.userId = StringUtils.sgetInt(user, 0);
                    card.userName = (String) StringUtils.sget(user, 1);
                    card.priority = StringUtils.sgetInt(user, 2);
                    card.online = true;
                    card.setState(1);
                    room.users.add(card);
                }
                room.fireDataStateChanged();
                break;
            }
            case 300: { // groups: [300, groupId, name, isAdmin, blockFlags, ...]
                ArrayList<ChatGroup> old = chatGroups.toList();
                chatGroups.clear();
                for (int i = 1; i + 3 < data.size(); i += 4) {
                    ChatGroup group = null;
                    for (ChatGroup g : old) {
                        if (g.groupId == StringUtils.sgetInt(data, i)) {
                            group = g;
                        }
                    }
                    if (group == null) {
                        group = new ChatGroup(StringUtils.sgetInt(data, i), null);
                    }
                    // Taking the kept group out of old leaves only groups the server no longer
                    // lists, which the loop below drops from the open chats.
                    old.remove(group);
                    group.name = (String) data.get(i + 1);
                    group.isAdmin = StringUtils.sgetInt(data, i + 2) > 0;
                    group.blockFlags = StringUtils.sgetInt(data, i + 3);
                    chatGroups.add(group);
                }
                for (ChatGroup gone : old) {
                    chattings.remove(gone);
                }
                chattings.fireDataStateChanged();
                break;
            }
            case 4: { // IM log-in result or new contacts: [4, imType, account, connectionId (0 failed), contact, ...]
                for (InstantMessage im : ims) {
                    // Both the IM type and the account must match; the account is compared against
                    // the message's element at index 2.
                    if (im.imType == StringUtils.sgetInt(data, 1) && im.account.equals(data.get(2))) {
                        im.connectionId = StringUtils.sgetInt(data, 3);
                        // The state follows the connection id, 0 giving 0 and anything else 1; the
                        // old contacts are cleared either way and replaced by those after index 3.
                        im.setImState(im.connectionId != 0 ? 1 : 0);
                        im.clear();
                        for (int i = 4; i < data.size(); i++) {
                            UserCard contact = new UserCard(0, (String) data.get(i));
                            contact.setState(1);
                            im.add(contact);
                        }
                    }
                }
                break;
            }
            case 20:
            case 25: { // a line or a photo: [cmd, kind, chatId, fromUid, fromName, appId, text | data, ext]
                int fromUid = StringUtils.sgetInt(data, 3);
                String fromName = (String) StringUtils.sget(data, 4);
                Card chat = incomingChat(StringUtils.sgetInt(data, 1), StringUtils.sgetInt(data, 2), fromName);
                if (chat == null) {
                    Logger.w("line from %d dropped", Integer.valueOf(fromUid));
                    // Returns before the final fireDataStateChanged, since nothing changed.
                    return;
                }
                // Code 25 carries the picture as Base64 text at index 6 and is shown through
                // photoText; code 20 carries plain text there.
                CharSequence text = cmd == 20 ? (String) StringUtils.sget(data, 6) : photoText(Base64.decode((String) StringUtils.sget(data, 6)));
                Card sender = chat;
                // Rooms and groups share one card, so each line names its speaker: a friend's card
                // if known, else a temporary online card, and the text gets a prefix such as Bo:
                // hi.
                if (chat instanceof ChatRoom || chat instanceof ChatGroup) {
                    sender = friends.findByUserID(fromUid);
                    if (sender == null) {
                        sender = new UserCard(fromUid, fromName);
                        sender.setState(1);
                    }
                    text = TextUtils.concat(fromName, ": ", text);
                }
                chattings.add(chat);
                // Index 5 is the sender's app id, passed through with the message.
                chat.addMessage(sender, StringUtils.sgetInt(data, 5), text);
                chat.fireDataStateChanged();
                chattings.fireDataStateChanged();
                break;
            }
            case 602: // a name: [602, id, name]
                AppFacade.userNameCache.put(StringUtils.sgetInt(data, 1), (String) StringUtils.sget(data, 2));
                AppFacade.userNameCache.fireDataStateChanged();
                // Only the name cache fires here; the return skips the state's own change event.
                return;
            default:
                return;
            }
        } catch (Exception e) {
            // A malformed message, e.g. an element of the wrong type, is logged, and execution
            // still reaches the change event below.
            Logger.e(e, "Failed to handle chat message " + cmd);
        }
        // Fires once for the whole state after each code whose case breaks out of the switch.
        fireDataStateChanged();
    }
}
