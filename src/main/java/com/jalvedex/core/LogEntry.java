package com.jalvedex.core;

final class LogEntry {
	int type;
	String text;
	MessageAdapter2 owner;

	public LogEntry(MessageAdapter2 owner, int type, String text) {
		this.owner = owner;
		this.type = type;
		this.text = text;
	}
}
