/*
 * Card list titled with the "chatroom" string, with its group header reserved, that can look up a
 * room by ID.
 */
package com.jalvedex.core;

public final class ChatRoomCardList extends CardList<ChatRoom> {
    public ChatRoomCardList() {
        setName(AppFacade.getString("chatroom"));
        setReserveGroupHeader(true);
    }

    /**
     * Scans in list order and returns the first room whose roomID matches, or null when none does.
     */
    public final ChatRoom findByRoomID(int roomID) {
        for (int i = 0; i < this.cards.size(); ++i) {
            ChatRoom chatRoom = this.cards.get(i);
            if (chatRoom.roomID == roomID) {
                return chatRoom;
            }
        }
        return null;
    }
}
