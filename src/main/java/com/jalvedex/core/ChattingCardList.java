/*
 * Holds the cards of chats now in progress. It ties chat start and end to side effects on each
 * card. Adding a card posts a status system message, and for an idle chat room it also sends
 * request 21 and a login message. Each removal path, whether clear or either remove overload, runs
 * afterRemove. That deactivates the chat and drops its session, then logs a room out with request
 * 23 or removes a private chat from the session.
 */
package com.jalvedex.core;

import java.util.Iterator;

public final class ChattingCardList extends CardList<Card> {
    public ChattingCardList() {
        setName(AppFacade.getString("chattingnow"));
        setReserveGroupHeader(true);
    }

    /**
     * Teardown for a card that has already left the list. A null card is skipped.
     */
    private void afterRemove(Card card) {
        if (card != null) {
            card.setChatActive(false);
            card.chatSession = null;
            if ((card instanceof ChatRoom)) {
                ChatRoom chatRoom = (ChatRoom) card;
                AppFacade.send(23, Integer.valueOf(chatRoom.roomID));
                chatRoom.logout();
            } else if ((card instanceof PrivateChat)) {
                AppFacade.getSession().getPrivateChats().remove((PrivateChat) card);
            }
        }
    }

    @Override
    public final synchronized boolean add(Card card) {
        // Side effects below run only when super.add returns true, so a rejected add posts no
        // message and sends nothing.
        boolean result = super.add(card);
        if (result)
            if ((card instanceof UserCard)) {
                // A user card whose state is nonzero gets the "online" message and one with state
                // 0 gets the "offline" message.
                if (card.state != 0)
                    card.addSystemMessage(card.getTitle() + AppFacade.getString("base_status_online"));
                else
                    card.addSystemMessage(card.getTitle() + AppFacade.getString("base_status_offline"));
            } else if ((card instanceof ChatRoom)) {
                // Only a room with state 0 is joined. A room in any other state is added silently.
                if (card.state == 0) {
                    AppFacade.send(21, Integer.valueOf(((ChatRoom) card).roomID));
                    card.addSystemMessage(AppFacade.getString("base_login"));
                }
            } else if (((!(card instanceof PrivateChat)) && (!(card instanceof ChatGroup))) && (!(card instanceof InvitationCard)))
                Logger.e("unknown card added: " + card);
        return result;
    }

    @Override
    public final void clear() {
        // Every card is torn down before super.clear empties the list, because afterRemove needs
        // the cards that are being dropped.
        Iterator iterator = this.cards.iterator();
        while (iterator.hasNext())
            afterRemove((Card) iterator.next());
        super.clear();
    }

    @Override
    public final Card remove(int i) {
        Card card = (Card) super.remove(i);
        if (card != null)
            afterRemove(card);
        return card;
    }

    @Override
    public final boolean remove(Card card) {
        boolean result = super.remove(card);
        // Teardown runs only for a card that was actually in the list.
        if ((result) && (card != null))
            afterRemove(card);
        return result;
    }
}
