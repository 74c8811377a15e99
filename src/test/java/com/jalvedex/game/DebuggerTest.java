/*
 * Checks that with `GameConfig.DEBUG` on, the game screen's debugger listens on ports 1240 and
 * 1241, frees them when its screen closes, and forwards commands to the engine. A first
 * `CanvasActivity` is run through its whole life, then the test waits until both ports can be
 * bound again. A second one is started, and the test connects to 1241 as the log channel and to
 * 1240 as the command channel. Each command is sent on 1240, its reply line is compared, and the
 * script log is awaited for the engine call it causes.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;

import com.jalvedex.TestSupport;
import com.jalvedex.core.GameConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With debug=1 the game screen listens on the debug ports and the commands reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class DebuggerTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void debugCommandsReachTheEngine() throws Exception {
        // A static flag set to true here and never reset in this class.
        GameConfig.DEBUG = true;
        // A one-line script, so the screen has something to load.
        Scripts.use("vibrate 1");
        // closed with its screen while no client is there, the debugger gives both ports back
        Robolectric.buildActivity(CanvasActivity.class).setup().pause().stop().destroy();
        // a closed socket is let go once its server thread leaves accept
        TestSupport.await("ports 1240 and 1241 free", () -> isFree(1240) && isFree(1241), 5000);
        Robolectric.buildActivity(CanvasActivity.class).setup();
        // The log socket is opened first, and its first line must be exactly "connected".
        Socket log = new Socket("127.0.0.1", 1241);
        Socket debug = new Socket("127.0.0.1", 1240);
        try {
            assertEquals("connected", new BufferedReader(new InputStreamReader(log.getInputStream())).readLine());
            BufferedReader in = new BufferedReader(new InputStreamReader(debug.getInputStream()));
            PrintWriter out = new PrintWriter(debug.getOutputStream(), true);
            // Each row holds the text sent, the expected reply and the expected engine log. For
            // example, "1 3 7" answers "1" and logs setBreakpoints [3, 7], while "5 1" answers an
            // empty line and logs getData 1.
            String[][] commands = { { "1 3 7", "1", "setBreakpoints [3, 7]" }, { "3 7", "1", "clearBreakpoints [7]" },
                    { "2", "1", "toggleStatus 1 0" }, { "6 4", "1", "toggleStatus 3 4" }, { "7 2", "1", "toggleStatus 2 2" },
                    { "5 1", "", "getData 1" }, { "4", "", "getStack" } };
            for (String[] command : commands) {
                out.println(command[0]);
                // The sent text is the assertion message, so a failure names the command.
                assertEquals(command[0], command[1], in.readLine());
                Scripts.awaitLog(command[2]);
            }
        } finally {
            // Both client sockets are closed in `finally`, so they are released even when an
            // assertion fails.
            debug.close();
            log.close();
        }
    }

    private static boolean isFree(int port) throws Exception {
        try {
            // Binding and closing at once is the probe: only a `BindException` counts as busy, and
            // any other error leaves the method.
            new ServerSocket(port).close();
            return true;
        } catch (BindException e) {
            return false;
        }
    }
}
