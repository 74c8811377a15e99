package com.jalvedex.core;

/**
 * Pairs a message type and text with the CanvasMessageAdapter it belongs to.
 */
final class LogEntry {
	int type;
	String text;
	CanvasMessageAdapter owner;

	public LogEntry(CanvasMessageAdapter owner, int type, String text) {
		this.owner = owner;
		this.type = type;
		this.text = text;
	}
}
