package com.jalvedex.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvedex.game.CanvasActivity;

import java.util.Vector;

public final class MessageAdapter2 extends BaseAdapter {

	private CanvasActivity activity;
	private Vector<LogEntry> entries;
	public int systemColor;
	public Vector<Integer> colors;
	public int alpha;
	public int textSize;
	private int count;

	public MessageAdapter2(CanvasActivity act) {
		this.entries = new Vector<LogEntry>();
		this.systemColor = 0xFFFFFF;
		this.colors = new Vector<Integer>();
		this.alpha = 100;
		this.textSize = 14;
		this.activity = act;
		this.count = -1;
	}

	public final void addMessage(int type, String message) {
		this.entries.add(new LogEntry(this, type + 1, message));
	}

	public final void addSystemMessage(String message) {
		this.entries.add(new LogEntry(this, 0, message));
	}

	public final int getCount() {
		if (count != -1)
			return count;
		return count = entries.size();
	}

	public final Object getItem(int i) {
		return null;
	}

	public final long getItemId(int i) {
		return i;
	}

	public final View getView(int i, View view, ViewGroup viewgroup) {
		LogEntry entry = this.entries.elementAt(i);
		TextView textView = new TextView(activity);

		textView.setTextSize(textSize);
		textView.setText(entry.text);
		int color = entry.type == 0 ? entry.owner.systemColor : entry.owner.colors
				.elementAt((entry.type - 1) % entry.owner.colors.size());
		int a = entry.owner.alpha * 255 / 100;
		color = (a << 24) | color;
		textView.setTextColor(color);
		textView.setBackgroundColor(0);
		return textView;
	}

	public final void notifyDataSetChanged() {
		count = -1;
		super.notifyDataSetChanged();
	}
}
