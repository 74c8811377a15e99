/*
 * Gives one background socket channel to the whole app. send either writes directly on a connected
 * Connector or queues the list and calls connect, which starts a thread that connects, sends the
 * hello, flushes the queue under the bus lock and then loops in read. read deserializes frames on
 * that thread and posts each one to dispatch, which calls the handlers registered for the code in
 * element 0. The handler and delegate lists are guarded by the bus monitor, and handlers and
 * delegates are always called outside it.
 */
package com.jalvedex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The socket message channel. It connects to PapayaConfig.DEFAULT_HOST on PORT once the session
 * is connected, says hello with [1, sessionKey], hands each received message to the handlers
 * registered for its code on the main thread, and tells the ConnectionListeners when the channel
 * comes up or goes down. Messages sent before the channel is up are queued.
 */
public class MessageBus implements Connector.ConnectionListener {
    public static final int PORT = 8081;
    private Connector connector;
    private boolean closed = false;
    private final ArrayList<List> pending = new ArrayList<List>();
    /**
     * Each entry is {CommandHandler, Integer code}; registerCmds keeps at most one entry per
     * handler and code.
     */
    private final ArrayList<Object[]> handlers = new ArrayList<Object[]>();
    private final ArrayList<ConnectionListener> delegates = new ArrayList<ConnectionListener>();

    public MessageBus() {
    }

    public void send(int what, Object... args) {
        Vector<Object> message = new Vector<Object>(args.length + 1);
        message.add(Integer.valueOf(what));
        message.addAll(Arrays.asList(args));
        send(message);
    }

    public synchronized void send(List list) {
        if (closed) {
            return;
        }
        // State 2 is the one onConnectionStateUpdated treats as established. In any other state,
        // including while the thread is still connecting, the list is queued, and connect returns
        // at once because connector is already set.
        if (connector != null && connector.state() == 2) {
            connector.send(list);
        } else {
            pending.add(list);
            connect();
        }
    }

    /** Opens the channel in the background unless it is open, opening, closed or not logged in. */
    public synchronized void connect() {
        if (closed || connector != null || !Session.getInstance().isConnected()) {
            return;
        }
        // connector is set before the thread starts, so further sends only queue until the thread
        // flushes them, or until onConnectionStateUpdated clears connector.
        final Connector c = Connector.getConnector(0, this);
        connector = c;
        new Thread(new Runnable() {
            public void run() {
                c.connect(PapayaConfig.DEFAULT_HOST, PORT);
                if (c.state() != 2) {
                    Logger.w("Failed to connect to %s:%d", PapayaConfig.DEFAULT_HOST, PORT);
                    return;
                }
                // The hello and the queue go out while the bus lock is held, so no concurrent send
                // can slip in between. The hello therefore always comes first and queued messages
                // keep their order.
                synchronized (MessageBus.this) {
                    c.send(new Vector<Object>(Arrays.asList(Integer.valueOf(1), Session.getInstance().getSessionKey())));
                    for (List message : pending) {
                        c.send(message);
                    }
                    pending.clear();
                }
                read(c);
            }
        }, "MessageBus").start();
    }

    private void read(Connector c) {
        while (c.state() == 2) {
            byte[] data = c.recv();
            // A null frame means no data; the loop polls the image version cache, sleeps 20 ms and
            // tries again. An interrupt ends the loop.
            if (data == null) {
                // The image version cache asks its pending versions from here; it throttles itself.
                SvgCache versions = AppContext.getImageVersion();
                if (versions != null) {
                    versions.poll();
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            try {
                final Vector<Object> message = Serializer.loads(data);
                // Null or empty messages are dropped here, so dispatch can always read element 0.
                if (message != null && !message.isEmpty()) {
                    UiUtils.post(new Runnable() {
                        public void run() {
                            dispatch(message);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.e(e, "Failed to read a message");
            }
        }
    }

    private void dispatch(Vector<Object> message) {
        int cmd = StringUtils.sgetInt(message, 0);
        ArrayList<CommandHandler> targets = new ArrayList<CommandHandler>();
        // Matching handlers are copied under the lock and then called without it. A handler can
        // then register or unregister during dispatch, and an exception from one handler is logged
        // without stopping the others.
        synchronized (this) {
            for (Object[] entry : handlers) {
                if (((Integer) entry[1]).intValue() == cmd) {
                    targets.add((CommandHandler) entry[0]);
                }
            }
        }
        for (CommandHandler h : targets) {
            try {
                h.handleServerResponse(message);
            } catch (Exception e) {
                Logger.e(e, "Failed to handle message %d", cmd);
            }
        }
    }

    public synchronized void registerCmds(CommandHandler handler, int... cmds) {
        for (int cmd : cmds) {
            // Removing first makes registering the same handler and code twice leave a single
            // entry, so that handler runs once per message.
            unregisterCmd(handler, cmd);
            handlers.add(new Object[]{handler, Integer.valueOf(cmd)});
        }
    }

    public synchronized void unregisterCmd(CommandHandler handler, int cmd) {
        // The walk runs backwards so that a removal does not shift entries still to be checked.
        for (int i = handlers.size() - 1; i >= 0; i--) {
            Object[] entry = handlers.get(i);
            if (entry[0] == handler && ((Integer) entry[1]).intValue() == cmd) {
                handlers.remove(i);
            }
        }
    }

    public synchronized void addConnectionDelegate(ConnectionListener l) {
        if (!delegates.contains(l)) {
            delegates.add(l);
        }
    }

    public synchronized void removeConnectionDelegate(ConnectionListener l) {
        delegates.remove(l);
    }

    @Override
    public void onConnectionStateUpdated(int oldState, int newState) {
        final boolean established = newState == 2;
        final ArrayList<ConnectionListener> targets;
        synchronized (this) {
            // A finished channel may be opened again by the next send.
            if (newState == 0 && connector != null && connector.state() == 0) {
                connector = null;
            }
            // Only moves into or out of state 2 reach the listeners. A 1→0 change, for example,
            // can clear connector but tells nobody.
            if (!established && oldState != 2) {
                return;
            }
            // The delegate list is snapshotted, so listeners added or removed before the posted
            // runnable runs do not change who hears this change.
            targets = new ArrayList<ConnectionListener>(delegates);
        }
        UiUtils.post(new Runnable() {
            public void run() {
                for (ConnectionListener l : targets) {
                    if (established) {
                        l.onConnectionEstablished();
                    } else {
                        l.onConnectionLost();
                    }
                }
            }
        });
    }

    /** Closes the channel for good; later sends are dropped. */
    public synchronized void close() {
        // closed makes send and connect return early from now on, so the bus cannot be reopened;
        // queued messages are discarded.
        closed = true;
        pending.clear();
        if (connector != null) {
            connector.close();
            connector = null;
        }
    }
}
