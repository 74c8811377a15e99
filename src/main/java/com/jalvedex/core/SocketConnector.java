/*
 * Frames messages over a TCP socket as a 4-byte big-endian length followed by the body. connect
 * opens the socket and starts a reader thread running run(). That thread reassembles incoming
 * frames into receiveQueue, sends a keep-alive after a long silence and flushes sendQueue. recv
 * polls receiveQueue from the caller's side. States are 0 closed, 1 connecting, 2 connected and 3
 * closing; the reader sets 0 when it exits.
 */
package com.jalvedex.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public final class SocketConnector extends Connector implements Runnable {
  private String host;
  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;
  private int port;
  /**
   * A header and its body are queued as two separate entries, written in order.
   */
  private Vector<byte[]> sendQueue;
  private Vector<byte[]> receiveQueue;
  private Thread reader;

  /**
   * Synchronized so that writes from send callers and from the reader thread don't mix. While
   * outputStream is null, data stays queued. A failed write puts the buffer back at the front and
   * stops, which keeps the order for the next retry.
   */
  private synchronized void checksend() {
    if (outputStream != null) {
      while (sendQueue.size() > 0) {
        byte[] buffer = sendQueue.remove(0);
        try {
          outputStream.write(buffer);
        } catch (Exception e) {
          sendQueue.add(0, buffer);
          Logger.e(e, "error in send");
          break;
        }
      }
    }
  }

  /**
   * Each close sits in its own try, so a failure or a null field doesn't skip the others. A field
   * is nulled only after its close succeeds.
   */
  protected final void _close() {
    try {
      inputStream.close();
      inputStream = null;
    } catch (Exception e) {
    }
    try {
      outputStream.close();
      outputStream = null;
    } catch (Exception e) {
    }
    try {
      socket.close();
      socket = null;
    } catch (Exception e) {
    }
  }

  protected final boolean _connect() {
    boolean connected = false;
    try {
      socket = new Socket(host, port);
      // The 100 ms read timeout makes reads in run() return often, so the loop can check state,
      // flush sends and count idle passes.
      socket.setSoTimeout(100);
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();
      connected = true;
    } catch (SecurityException e) {
    } catch (Exception e) { }
    return connected;
  }

  public SocketConnector(ConnectionListener listener) {
    super(listener);
    sendQueue = new Vector<byte[]>();
    receiveQueue = new Vector<byte[]>();
  }

  /**
   * State 0 means nothing is open. Setting 3 first makes the reader loop stop. Queued incoming and
   * outgoing data is discarded.
   */
  public final void close() {
    if (state == 0) return;
    try {
      setState(3);
      _close();
      receiveQueue.removeAllElements();
      sendQueue.removeAllElements();
      host = null;
    } catch (Exception e) {
    }
  }

  /**
   * Connecting blocks the caller, and waits for the last connection's reader to end. A failed
   * attempt goes from state 1 back to 0 without starting a reader.
   */
  public final void connect(String server, int port) {
    close();
    // The last connection's reader closes the socket fields when it ends, so it must end first.
    if (reader != null && reader != Thread.currentThread()) {
      try {
        reader.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    host = server;
    this.port = port;
    setState(1);
    if (_connect()) {
      setState(2);
      reader = new Thread(this);
      reader.start();
      return;
    }
    setState(0);
  }

  /**
   * FIFO; returns null when not connected or when nothing has arrived.
   */
  public final byte[] recv() {
    if (state != 2) return null;

    byte[] data = null;
    try {
      data = receiveQueue.size() == 0 ? null
          : receiveQueue.remove(0);
    } catch (Exception e) {
    }
    return data;

  }

  public final  void run() {
    byte[] body = null;
    byte[] header = new byte[4];
    startTime = System.currentTimeMillis();
    // filled counts the bytes read into the current header or body; idlePasses counts loop passes
    // since bytes last arrived.
    int filled = 0;
    int idlePasses = 0;
    try {
      // Runs until close, an error or end of stream changes the state away from 2.
      while (state == 2) {
        try {
          if (!socket.isConnected()){
            setState(3);
            break;
          }
          idlePasses++;
          int count = 0;
          try {
            // Reads into the header until the length is known, then into the body; filled lets a
            // partial read resume where it stopped.
            if (body == null)
              count = inputStream.read(header, filled, 4 - filled);
            else
              count = inputStream.read(body, filled, body.length - filled);
          } catch (SocketTimeoutException e) {
            
          }
          // A negative count means the peer closed the stream.
          if (count < 0){
            Logger.i("read failed ret=%d, closing the channel",count);
            setState(3);
            break;
          }
          if (count > 0) {
            filled += count;
            if (body == null) {
              // Example: header bytes 00 00 01 00 give a length of 256, so the next reads fill a
              // 256-byte body.
              if (filled >= 4) {
                // the length is a 32 bit integer
                int length = (header[3] & 0xff) | ((header[2] & 0xff) << 8)
                    | ((header[1] & 0xff) << 16) | ((header[0] & 0xff) << 24);
                if ((length > 1048576) || (length < 0)) {
                  Logger.i("read package length=%d, closing the channel", length);
                  setState(3);
                  break;
                }
                // An empty frame is queued at once as a zero-length array, and reading stays in
                // header mode.
                if (length == 0) {
                  receiveQueue.add(new byte[0]);
                } else {
                  body = new byte[length];
                }
                filled = 0;
              }
              idlePasses=0;
            } else if (filled >= body.length) {
              receiveQueue.add(body);
              body = null;
              filled = 0;
              idlePasses=0;
            } else {
              idlePasses=0;
            }
          }
          // send a keep-alive packet after a long idle period
          if(idlePasses>=600){
            Vector v=new Vector();
            v.add(Integer.valueOf(9999));
            send(v);
            idlePasses=0;
          }

          // Retries anything left queued after an earlier failed write.
          checksend();
        } catch (Exception e2) {
          Logger.e(e2, "other error in run of vSocketConnector");
          setState(3);
          break;
        }

      }
    } catch (Exception e) {
      Logger.e(e, "error in run of vSocketConnector");
    }
    // Closes the streams if they are still open. State 0 then tells the listener the connection is
    // gone, and lets a waiting connect continue after join.
    if (socket != null){
    	_close();
    }
    setState(0);
  }

  /**
   * A null object only reports whether data is still pending. Otherwise it returns true even when
   * nothing could be written yet, since the bytes stay queued. Example: a 300-byte body gets the
   * header 00 00 01 2C.
   */
  public final boolean send(Object obj) {
    if (obj == null) return sendQueue.size() > 0;
    byte[] body = Serializer.dumps(obj);
    byte[] header = {(byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length};
    sendQueue.addElement(header);
    sendQueue.addElement(body);
    checksend();
    return true;
  }

  public final int state() {
    return state;
  }
}
