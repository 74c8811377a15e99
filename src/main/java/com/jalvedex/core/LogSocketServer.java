/*
 * Listens on TCP port 1241 for one client that receives debugger events. On connecting, the client
 * is greeted with "connected". Lines it sends are only logged. Other code pushes lines to it
 * through send, which does nothing until a client is connected and again after the session ends.
 * When the client disconnects or an I/O error occurs, run releases all resources, so each instance
 * serves one session.
 */
package com.jalvedex.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public final class LogSocketServer implements Runnable {
	private ServerSocket serverSocket;
	private Socket clientSocket;
	private PrintWriter writer;
	private BufferedReader reader;
	private volatile boolean running;

	public LogSocketServer() {
		writer = null;
		reader = null;
		this.running = true;

		serverSocket = null;
		clientSocket = null;
		try {
			serverSocket = new ServerSocket(1241);
			new Thread(this).start();
		} catch (IOException e) {
			Logger.e("Could not listen on port: %d.", 1241);
		}
	}

	/**
	 * Each resource is closed in its own try, so a null or failing field does not stop the others
	 * from closing.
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

	@Override
	public final void run() {
		try {
			clientSocket = serverSocket.accept();
			reader = new BufferedReader(new InputStreamReader(
					clientSocket.getInputStream()));
			// Autoflush is on, so each line sent reaches the client at once.
			writer = new PrintWriter(clientSocket.getOutputStream(), true);
			writer.println("connected");
			while (running) {
				String inputLine = reader.readLine();
				if (null == inputLine) {
					break;
				}
				Logger.i("get client input: %s", inputLine);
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
