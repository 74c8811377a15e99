/*
 * Turns one text line from the debug socket into a call on the current CanvasActivity or its
 * engine and returns the reply to send back. The line is split on single spaces, and its first
 * token is the command number. The reply is "1" unless command 4 or 5 supplies engine data. Any
 * parse or engine error is caught and also answers "1". For example, "1  5" has an empty second
 * token, so parsing fails and the reply is "1".
 */
package com.jalvedex.core;

import com.jalvedex.game.CanvasActivity;

public final class DebugCommandHandler {
	/**
	 * Can stay null when this handler is built before CanvasActivity.instance exists; processInput
	 * then picks up the instance later.
	 */
	CanvasActivity activity = null;

	public DebugCommandHandler() {
		if (CanvasActivity.instance != null)
			activity = CanvasActivity.instance;
	}

	public final String processInput(String input) {
		// Re-read after command 0 clears the field, so a restarted activity can be debugged again.
		if (activity == null && CanvasActivity.instance != null)
			activity = CanvasActivity.instance;
		String output = "1";
		if (input != null && input.length() > 0 && activity != null)
			try {
				String[] args = input.split(" ");
				// 0: stop debug
				// 1: set break points
				// 3: clear break points
				// 4: retrieve callstack
				// 5: retrieve data of a specified variable
				int cmd = Integer.parseInt(args[0].trim());
				Logger.i("handle socket input: %s, cmd: %d", input, cmd);
				switch (cmd) {
				case 0:
					// Finishing is posted to run later instead of being called from the socket
					// thread; the delay argument is 1.
					UiUtils.postDelayed(new Runnable() {
						public void run() {
							activity.finish();
							activity = null;
						}
					}, 1);
					break;
				case 1:
					// Every token after the command is a pc: "1 10 20" gives {10, 20}, and a bare
					// "1" gives an empty array.
					int[] pcs = new int[args.length - 1];
					for (int i = 1; i < args.length; ++i)
						pcs[i - 1] = Integer.parseInt(args[i].trim());
					activity.setDebugPCs(pcs);
					break;
				case 2:

					activity.engine.toggleStatus(1, 0);
					break;
				case 5:
					// Without an index the reply stays "1".
					if (args.length > 1) {
						int index = Integer.parseInt(args[1]);
						output = activity.engine.getJNIData(index);
					}
					break;
				case 6:
					// A missing second token throws ArrayIndexOutOfBoundsException, which the
					// catch turns into the reply "1".
					activity.engine.toggleStatus(3,
							Integer.parseInt(args[1].trim()));
					break;
				case 7:
					activity.engine.toggleStatus(2,
							Integer.parseInt(args[1].trim()));
					break;
				case 3:
					int[] clearPcs = new int[args.length - 1];
					for (int i = 1; i < args.length; ++i)
						clearPcs[i - 1] = Integer.parseInt(args[i].trim());
					activity.clearDebugPCs(clearPcs);
					break;
				case 4:
					output = activity.engine.getJNIStack();
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				Logger.w("Error to handle debug socket msg: %s", input);
				output = "1";
			}
		return output;
	}
}
