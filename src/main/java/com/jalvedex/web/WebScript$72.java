package com.jalvedex.web;

import com.jalvedex.core.Session;

import java.util.concurrent.Callable;

final class FriendCheckCallable implements Callable<Integer> {
    private int friendId;

    FriendCheckCallable(int friendId) {
        this.friendId = friendId;
    }

    @Override // java.util.concurrent.Callable
    public final Integer call() throws Exception {
        return Integer.valueOf(Session.getInstance().isFriend(this.friendId) ? 1 : 0);
    }
}
