package com.jalvedex.net;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.Session;
import com.jalvedex.stub.SdkServer;

import java.util.concurrent.Callable;

/** Shared by this area's tests: a session the server stand-in knows. */
final class Net {
    private Net() {
    }

    /** Logs in again when the stand-in no longer knows the app's session (its state may have been reset). */
    static void loggedIn(final SdkServer server) {
        server.setDown(false);
        if (server.uidOfSession(Session.getInstance().getSessionKey()) == 0) {
            AppContext.getWebCache().tryLogin();
        }
        TestSupport.await("login", new Callable<Boolean>() {
            public Boolean call() {
                return server.uidOfSession(Session.getInstance().getSessionKey()) != 0;
            }
        });
    }
}
