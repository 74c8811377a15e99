package com.jalvedex.stub;

import java.util.List;

/**
 * Stand-in for the chat side of the SDK's socket server: friends, presence, IM accounts, chat rooms, groups and
 * messages between connected clients. The socket side (SocketSide) hands it every message it does not answer itself.
 */
final class ChatHandler {
    private ChatHandler() {
    }

    /** Answers one client message; returns false when the code is not a chat code. */
    static boolean handle(SocketSide.Client client, List<Object> message) {
        return false;
    }

    /** The client's connection ended. */
    static void disconnected(SocketSide.Client client) {
    }
}
