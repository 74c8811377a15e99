/*
 * One daemon thread accepts connections and starts a daemon reader thread for each client, which
 * logs every message whose first item is a number in the shared received list before answering it.
 * The static clients and find methods read whichever instance was constructed last. A frame length
 * below zero or above 1048576 ends the reader, as does a read failure or an exception thrown while
 * answering. The reader then closes the client and passes it to ChatHandler.disconnected.
 */
package com.jalvedex.stub;

import com.jalvedex.core.Serializer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the socket channel of the SDK's server (the chat host, port 8081): frames of a 4-byte big-endian
 * length and a Serializer body, each a list [code, args...]. It answers the hello [1, sessionKey] with [1, uid]
 * from the login state, image versions (321 -> [24, type, id, version]), the billing item list (502), nicknames
 * (602 -> [602, uid, name]) and HTTP passed over the socket (400 -> [400, url, status, body]); it ignores the
 * keep-alive 9999 and hands every other message to ChatHandler.
 */
public final class SocketSide {
    private static volatile SocketSide current;

    /** One connected client; uid is 0 until its hello names a live session. */
    public static final class Client {
        public int uid;
        public String sessionKey;
        private final Socket socket;
        private final DataOutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        /** Sends the message [items...] to this client. */
        public void send(Object... msg) {
            byte[] body = Serializer.dumps(SdkServer.list(msg));
            synchronized (out) {
                try {
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private final SdkServer server;
    private final ServerSocket serverSocket;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private final List<List<Object>> received = Collections.synchronizedList(new ArrayList<List<Object>>());

    SocketSide(SdkServer server, int port) throws IOException {
        this.server = server;
        this.serverSocket = new ServerSocket(port);
        current = this;
        Thread accept = new Thread("sdk-socket") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Socket s = serverSocket.accept();
                        if (SocketSide.this.server.isDown()) {
                            s.close();
                        } else {
                            serve(new Client(s));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** The clients connected now. */
    public static List<Client> clients() {
        return new ArrayList<Client>(current.clients);
    }

    /** The connected client of that uid, or null. */
    public static Client find(int uid) {
        for (Client c : current.clients) {
            if (c.uid == uid && uid != 0) {
                return c;
            }
        }
        return null;
    }

    /** Every message received since the last reset, in order. */
    public List<List<Object>> received() {
        return new ArrayList<List<Object>>(received);
    }

    void clearReceived() {
        received.clear();
    }

    void closeAll() {
        for (Client c : clients) {
            c.close();
        }
    }

    private void serve(final Client client) {
        clients.add(client);
        Thread reader = new Thread("sdk-socket-client") {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(client.socket.getInputStream()));
                    while (true) {
                        int length = in.readInt();
                        if (length < 0 || length > 1048576) {
                            break;
                        }
                        byte[] body = new byte[length];
                        in.readFully(body);
                        List<Object> msg = length > 0 ? Serializer.loads(body) : null;
                        if (msg != null && !msg.isEmpty() && msg.get(0) instanceof Number) {
                            received.add(msg);
                            answer(client, msg);
                        }
                    }
                } catch (Exception e) {
                    // the client went away
                } finally {
                    client.close();
                    clients.remove(client);
                    ChatHandler.disconnected(client);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void answer(Client client, List<Object> msg) throws Exception {
        int code = ((Number) msg.get(0)).intValue();
        if (code == 1) {
            client.sessionKey = (String) msg.get(1);
            client.uid = server.uidOfSession(client.sessionKey);
            client.send(1, client.uid);
            ChatHandler.connected(client);
        } else if (code == 321) {
            int type = ((Number) msg.get(1)).intValue();
            int id = ((Number) msg.get(2)).intValue();
            client.send(24, type, id, server.imageVersion(type, id));
        } else if (code == 502) {
            client.send(server.itemList().toArray());
        } else if (code == 602) {
            int uid = ((Number) msg.get(1)).intValue();
            String name = server.nickname(uid);
            client.send(602, uid, name != null ? name : "");
        } else if (code == 400) {
            String url = (String) msg.get(1);
            URI uri = new URI(url);
            SdkServer.Reply reply = server.tunnel(uri, client.sessionKey);
            client.send(400, url, reply.status, new String(reply.body, SdkServer.UTF8));
        } else if (code != 9999 && !ChatHandler.handle(client, msg)) {
            System.err.println("SDK server stand-in: unhandled socket message " + msg);
        }
    }
}
