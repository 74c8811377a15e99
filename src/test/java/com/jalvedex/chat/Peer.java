/*
 * Acts as a second user: it logs in over HTTP with a signed json_login request and then opens a
 * socket to the message bus port. Each message goes out as a 4-byte length followed by a
 * Serializer body. A daemon thread decodes incoming frames into an inbox queue, and next drains
 * that queue while idling the app's main looper so the app can answer. me brings the app's own
 * user to the same point, logged in with its messenger connected.
 */
package com.jalvedex.chat;

import static org.junit.Assert.fail;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.MessageBus;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.Serializer;
import com.jalvedex.core.Session;
import com.jalvedex.stub.SdkServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** A second user on the socket channel, as another device running the app would be. */
final class Peer {
    /**
     * Taken from the login reply, as are appId and nickname.
     */
    final int uid;
    final int appId;
    final String nickname;
    private final Socket socket;
    private final DataOutputStream out;
    /**
     * Filled by the reader thread and drained by next; it is unbounded, and messages next skips
     * are lost.
     */
    private final LinkedBlockingQueue<List<Object>> inbox = new LinkedBlockingQueue<List<Object>>();

    /** The app's own user, logged in with its socket channel up; returns its uid. */
    static int me() {
        final SdkServer server = TestSupport.server();
        server.setDown(false);
        // A uid of 0 means the server does not know the current key, so a login is started;
        // otherwise the existing session is kept.
        if (server.uidOfSession(Session.getInstance().getSessionKey()) == 0) {
            AppContext.getWebCache().tryLogin();
        }
        TestSupport.await("login", new Callable<Boolean>() {
            public Boolean call() {
                return server.uidOfSession(Session.getInstance().getSessionKey()) != 0;
            }
        });
        // Connects the messenger and waits until the session state leaves 0, which the test takes
        // as the socket hello being handled.
        AppFacade.messenger.connect();
        TestSupport.await("socket hello", new Callable<Boolean>() {
            public Boolean call() {
                return AppFacade.getSession().getState() != 0;
            }
        });
        return Session.getInstance().getUID();
    }

    Peer(String device) throws Exception {
        String apiKey = "peer-app";
        // Signs MD5 of the device, "_x_" (matching device2=x), the API key and a fixed suffix.
        String sig = md5(device + "_x_" + apiKey + "_SIGNATURE_SALT_PLACEHOLDER");
        InputStream in = new URL(PapayaConfig.defaultWebUrlString + "json_login?device=" + device + "&device2=x&api_key="
                + apiKey + "&sig=" + sig).openStream();
        // The \A delimiter makes the whole reply a single token.
        JSONObject login = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        uid = login.getInt("uid");
        appId = login.getInt("app_id");
        nickname = login.getString("nickname");
        socket = new Socket(PapayaConfig.DEFAULT_HOST, MessageBus.PORT);
        out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread("peer-" + uid) {
            public void run() {
                try {
                    DataInputStream din = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // Reads the length prefix and then exactly that many bytes; any failure or
                        // a closed socket ends the loop without notice.
                        byte[] body = new byte[din.readInt()];
                        din.readFully(body);
                        inbox.add(Serializer.loads(body));
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        // A daemon thread does not keep the JVM running once the tests finish.
        reader.setDaemon(true);
        reader.start();
        // Code 1 with the session key is the first message sent, and waiting for the code-1 reply
        // means the constructor returns only once the channel is up.
        send(1, login.getString("session_key"));
        next(1);
    }

    /**
     * Synchronized so that two senders cannot interleave one frame's length with another frame's
     * body.
     */
    synchronized void send(Object... msg) throws Exception {
        byte[] body = Serializer.dumps(Arrays.asList(msg));
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** The next message with that code, skipping others; idles the app's main looper meanwhile. */
    List<Object> next(int code) throws Exception {
        // Gives up after 10 s. Each 20 ms round idles the main looper so the app can process and
        // reply, and messages with other codes are dropped.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            TestSupport.idle();
            List<Object> msg = inbox.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null && ((Number) msg.get(0)).intValue() == code) {
                return msg;
            }
        }
        // fail throws, so the return below is never reached.
        fail("peer got no message " + code);
        return null;
    }

    void close() throws Exception {
        socket.close();
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // A positive BigInteger printed as %032x keeps leading zeros, which gives the full 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, d));
    }
}
