/*
 * Runs game scripts whose request manager calls go to the test server, and checks each reply as it
 * reaches the script callback. The engine subclass records the arguments of every callfunc before
 * delegating. callback(id) polls that record for the entry whose first argument is the request id.
 * The first test covers a GET of a JSON game file, a form POST, and a multipart POST of a byte map
 * with the session id. The second test covers a missing file and a server that is down.
 */
package com.jalvedex.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Session;
import com.jalvedex.game.GameEngine;
import com.jalvedex.game.ObjNative;
import com.jalvedex.stub.SdkServer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game script's HTTP calls go to the game server and their replies come back to the script's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ScriptHttpTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static SdkServer server;
    /**
     * Appended inside the synchronized callfunc and scanned repeatedly by callback's polling.
     */
    private final List<Object[]> callbacks = new ArrayList<Object[]>();
    /**
     * The override records every callback's arguments without changing what the script gets back,
     * since it returns super's result.
     */
    private final GameEngine engine = new GameEngine(AppFacade.getApplicationContext()) {
        @Override
        public synchronized Object callfunc(ObjNative func, Object[] args) {
            callbacks.add(args);
            return super.callfunc(func, args);
        }
    };

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    private void run(String script) throws Exception {
        engine.initialize(script.getBytes(UTF8));
    }

    /** The script callback's arguments (id, status, data, param) for the request with that id. */
    private Object[] callback(final int id) {
        // A one-slot array lets the anonymous Callable hand its match out. The loop keeps the last
        // entry with that id, so a repeated id yields the latest call.
        final Object[][] found = new Object[1][];
        TestSupport.await("callback " + id, new Callable<Boolean>() {
            public Boolean call() {
                for (Object[] args : callbacks) {
                    // Ids arrive boxed, so equals compares them as Integer against the autoboxed
                    // id.
                    if (args[0].equals(id)) {
                        found[0] = args;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** A script map value by its (UTF-8 bytes) key. */
    private static Object get(Object map, String key) {
        // Script map keys are byte arrays, so each key is decoded as UTF-8 before comparing; a
        // missing key gives null.
        for (Object e : ((Map<?, ?>) map).entrySet()) {
            if (key.equals(new String((byte[]) ((Map.Entry<?, ?>) e).getKey(), UTF8))) {
                return ((Map.Entry<?, ?>) e).getValue();
            }
        }
        return null;
    }

    @Test
    public void requestsReachTheServerAndRepliesReachTheScript() throws Exception {
        Net.loggedIn(server);
        server.putGameFile("level.json", "{\"level\":3,\"name\":\"cave\"}".getBytes(UTF8));
        run("requestManager.add \"level.json\" 1 @onLevel \"p\"\n"
                + "requestManager.addPost \"scores\" 1 @onScores {\"score\" \"12\"} 0 null\n"
                + "requestManager.addPost \"photo.bin\" {\"photo\" \"JPEG\"} @onUpload null\n");

        Object[] level = callback(1);
        // Status 1 marks success. The JSON number 3 arrives as an int and strings arrive as UTF-8
        // bytes, and the fourth argument is the "p" passed in the script.
        assertEquals(1, level[1]);
        assertEquals(3, get(level[2], "level"));
        assertArrayEquals("cave".getBytes(UTF8), (byte[]) get(level[2], "name"));
        assertArrayEquals("p".getBytes(UTF8), (byte[]) level[3]);

        Object[] form = callback(2);
        assertEquals(1, form[1]);
        assertArrayEquals("12".getBytes(UTF8), (byte[]) get(get(form[2], "fields"), "score"));
        // The form field comes back in the reply's fields map and was also received by the server
        // under /game/scores.
        assertEquals("12", server.last("/game/scores").param("score"));

        // the byte-map POST is multipart, carries the session id, and hands the script the raw reply
        Object[] upload = callback(3);
        assertEquals(1, upload[1]);
        assertEquals("JPEG", new JSONObject(new String((byte[]) upload[2], UTF8)).getJSONObject("fields").getString("photo"));
        SdkServer.Received post = server.last("/game/photo.bin");
        assertArrayEquals("JPEG".getBytes(UTF8), post.parts.get("photo"));
        assertEquals(Session.getInstance().getSessionKey(), post.sid);
    }

    @Test
    public void failedRequestsReachTheScriptAsFailed() throws Exception {
        run("requestManager.add \"missing.json\" 1 @onMissing null\n");
        // A missing file calls back with status 0 and null data.
        assertEquals(0, callback(1)[1]);
        assertNull(callback(1)[2]);
        server.setDown(true);
        try {
            // Callback ids follow request order in this engine, across runs: missing.json got 1,
            // so this request is awaited as 2 whatever its numeric argument.
            run("requestManager.add \"level.json\" 0 @onLevel null\n");
            assertEquals(0, callback(2)[1]);
        } finally {
            server.setDown(false);
        }
    }
}
