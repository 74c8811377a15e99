/*
 * Friends card list of user cards. It fills from a flat JSON array of ID and name pairs, looks
 * users up by ID and stamps miniblog entries.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYUser;

import java.util.ArrayList;

import org.json.JSONArray;

public final class PapayaFriendsList extends FriendsCardList {
    public PapayaFriendsList() {
        setName(AppFacade.getString("Papayafriends"));
        setReserveGroupHeader(true);
    }

    /**
     * Reads pairs from index i onward, taking the ID at i and the name at i+1. For example,
     * [7,"ann",9,"bo"] from 0 adds cards (7,"ann") and (9,"bo"). A lone trailing ID still gets a
     * card, named by optString's default. A null array adds nothing.
     */
    public final void addUserFromJSON(JSONArray jsonArray, int i) {
        if (jsonArray != null) {
            while (i < jsonArray.length()) {
                int userID = jsonArray.optInt(i);
                String userName = jsonArray.optString(i + 1);
                add(new UserCard(userID, userName));
                i += 2;
            }
        }
    }

    /**
     * Returns the first card with a matching user ID, or null.
     */
    public final UserCard findByUserID(int userID) {
        for (int i = 0; i < this.cards.size(); ++i) {
            UserCard userCard = this.cards.get(i);
            if (userCard.getUserID() == userID) {
                return userCard;
            }
        }
        return null;
    }

    public final boolean isFriend(int userID) {
        return findByUserID(userID) != null;
    }

    public final ArrayList<PPYUser> listUsers() {
        // A new list is built, so changes to it leave this card list untouched.
        return new ArrayList<PPYUser>(this.cards);
    }

    public final void updateMiniblog(int userID, String miniblog, int seconds) {
        UserCard userCard = findByUserID(userID);
        if (userCard != null) {
            userCard.miniblog = miniblog;
            // Converts "seconds ago" into an absolute time in seconds. With the clock at 1000 s
            // and seconds = 60, miniblogTime is 940.
            userCard.miniblogTime = (System.currentTimeMillis() / 1000L - seconds);
        }
    }
}
