/*
 * Reports debugger run state and breakpoint hits to the client of LogSocketServer, while
 * DebugSocketServer takes commands; constructing it opens both servers, and close shuts both.
 */
package com.jalvedex.core;

public final class DebugController {

	private int mode = 1;
	private DebugSocketServer debugServer;
	private LogSocketServer logServer;

	public DebugController() {
		debugServer = new DebugSocketServer();
		logServer = new LogSocketServer();
	}

	/**
	 * Modes 1, 3 and 2 send "-3", "-4" and "-5"; any other mode sends an empty line.
	 */
	public final void beginRun(int mode) {
		String cmd = "";
		if (mode == 1)
			cmd = "-3";
		else if (mode == 3)
			cmd = "-4";
		else if (mode == 2)
			cmd = "-5";
		this.mode = mode;
		logServer.send(cmd);
	}

	public final void close() {
		debugServer.close();
		logServer.close();
	}

	/**
	 * The line is sent as "-1 <line>" in mode 1 and as "-2 <line>" in any other mode.
	 */
	public final void hit(int line) {
		if (mode == 1)
			logServer.send("-1 " + line);
		else
			logServer.send("-2 " + line);
	}
}
