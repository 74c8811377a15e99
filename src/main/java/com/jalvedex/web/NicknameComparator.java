/*
 * Orders users by String.compareTo on nicknames, so the order is case-sensitive; the same
 * reference, or two nulls, compare equal.
 */
package com.jalvedex.web;

import com.jalvedex.social.PPYUser;

import java.util.Comparator;

final class NicknameComparator implements Comparator<PPYUser> {
    NicknameComparator() {
    }

    @Override
    public final int compare(PPYUser user, PPYUser otherUser) {
        if (user == otherUser) {
            return 0;
        }
        return user == null ? -1 : user.getNickname().compareTo(otherUser.getNickname());
    }
}
