/*
 * Keeps a FriendsActivity's avatar and status text in step with the user card that reports a data
 * change. It also swaps apostrophes and the marker "COMMA" in strings, in either direction.
 */
package com.jalvedex.core;

import com.jalvedex.chat.FriendsActivity;

public final class FriendsStateListener implements DataStateListener {
    private FriendsActivity friendsActivity;

    public FriendsStateListener(){}

    public FriendsStateListener(FriendsActivity frds) {
        this.friendsActivity = frds;
    }
    /**
     * Turns each "COMMA" back into an apostrophe, the reverse of replaceSpecialChars. Null stays
     * null.
     */
    public static String getStringFromSpecialCharacter(String text) {
        if (text != null)
            return text.replaceAll("COMMA", "'");
        return null;
    }

    private boolean onDataStateChanged(UserCard card) {
        this.friendsActivity.userImage.refreshWithCard(card);
        this.friendsActivity.spinnerText.setText(Card.getStateString(card.getState()));
        return false;
    }

    /**
     * Replaces every apostrophe with "COMMA", so "it's" becomes "itCOMMAs". Null stays null.
     */
    public static String replaceSpecialChars(String text) {
        if (text != null)
            return text.replaceAll("'", "COMMA");
        return null;
    }

    @Override
    public boolean onDataStateChanged(DataState state) {
        // The changed state must be a UserCard. Any other DataState fails this cast.
        UserCard card=(UserCard)state;
        this.friendsActivity.userImage.refreshWithCard(card);
        this.friendsActivity.spinnerText.setText(Card.getStateString(card.getState()));
        return false;
    }
}
