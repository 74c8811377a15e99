/*
 * Listens on TCP port 1240 and serves a single debug client on its own thread. Each line the
 * client sends goes to DebugCommandHandler, and the non-null reply is written back. The
 * constructor starts the thread. If binding fails, no thread runs, and send does nothing because
 * the writer stays null. When the client disconnects or an I/O error occurs, run releases every
 * socket and stream, so each instance serves only one session.
 */
package com.jalvedex.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public final class DebugSocketServer implements Runnable {
	private DebugCommandHandler processor;
	private ServerSocket serverSocket;
	private Socket clientSocket;
	private PrintWriter writer;
	private BufferedReader reader;
	private volatile boolean running;

	public DebugSocketServer() {
		processor = new DebugCommandHandler();
		writer = null;
		reader = null;
		this.running = true;

		serverSocket = null;
		clientSocket = null;
		try {
			serverSocket = new ServerSocket(1240);
			Logger.i("phone ip: %s", getLocalIpAddress());
			new Thread(this).start();
		} catch (IOException e) {
			Logger.e("Could not listen on port: %d.", 1240);
		}
	}

	/**
	 * Each resource is closed in its own try, so a field that is still null (closing it throws
	 * NullPointerException) or a close that fails does not skip the rest.
	 */
	protected final void _close() {
		try {
			clientSocket.close();
		} catch (Exception e) {

		}

		try {
			writer.close();
			writer = null;
		} catch (Exception e) {

		}

		try {
			serverSocket.close();
			serverSocket = null;
		} catch (Exception e) {

		}

		try {
			reader.close();
			reader = null;
		} catch (Exception e) {

		}
	}

	/** Closing the sockets ends a wait for a client or for its input. */
	public final void close() {
		running = false;
		_close();
	}

	/**
	 * Returns the first non-loopback address over all interfaces, which may be an IPv6 address.
	 * Returns null when none is found or enumeration fails; the result is only logged.
	 */
	public final String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
						return inetAddress.getHostAddress();
				}
			}
		} catch (SocketException ex) {
			Logger.e(ex.toString());
		}
		return null;
	}

	@Override
	public final void run() {
		try {
			clientSocket = serverSocket.accept();
			reader = new BufferedReader(new InputStreamReader(
					clientSocket.getInputStream()));
			// Autoflush is on, so each println reaches the client at once.
			writer = new PrintWriter(clientSocket.getOutputStream(), true);
			while (running) {
				String inputLine = reader.readLine();
				// A null line means the client closed its side, which ends the session.
				if (null == inputLine) {
					break;
				}
				Logger.i("get client input: %s", inputLine);
				String output = processor.processInput(inputLine);
				if (output != null) {
					send(output);
				}
			}
		} catch (IOException e) {
			Logger.e("Error to run PPYServerSocket: %s", e.toString());
		} finally {
			_close();
		}
	}

	public final synchronized void send(String data) {
		// Read once: the server thread may clear the field when the client goes.
		PrintWriter out = writer;
		if (null != data && null != out)
			out.println(data);
	}

}
