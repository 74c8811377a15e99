/*
 * Collects chat log lines and shows each as its own TextView in a list. Message types are shifted
 * up by one when stored, so 0 is kept for system lines. Colour comes from systemColor for type 0
 * and otherwise from the colors list, cycled by type, with the alpha percentage added as the top
 * byte. The count is cached until notifyDataSetChanged, so new lines show only after that call.
 */
package com.jalvedex.core;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvedex.game.CanvasActivity;

import java.util.Vector;

public final class CanvasMessageAdapter extends BaseAdapter {

	private CanvasActivity activity;
	private Vector<LogEntry> entries;
	public int systemColor;
	public Vector<Integer> colors;
	public int alpha;
	public int textSize;
	private int count;

	public CanvasMessageAdapter(CanvasActivity act) {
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
		// Caches the size; entries added later stay hidden until notifyDataSetChanged resets count
		// to -1.
		return count = entries.size();
	}

	public final Object getItem(int position) {
		return null;
	}

	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Ignores convertView and builds a fresh TextView on every call.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		LogEntry entry = this.entries.elementAt(position);
		TextView textView = new TextView(activity);

		textView.setTextSize(textSize);
		textView.setText(entry.text);
		// For a stored type of 3 and two colours, index (3-1)%2 = 0 picks the first. Needs colors
		// to be non-empty before a non-system line is drawn.
		int color = entry.type == 0 ? entry.owner.systemColor : entry.owner.colors
				.elementAt((entry.type - 1) % entry.owner.colors.size());
		// Maps the 0–100 percentage to 0–255: 100 gives 255, and 50 gives 127.
		int opacity = entry.owner.alpha * 255 / 100;
		// The RGB values carry no alpha byte of their own, such as 0xFFFFFF, so OR-ing the opacity
		// into bits 24–31 gives an ARGB colour.
		color = (opacity << 24) | color;
		textView.setTextColor(color);
		textView.setBackgroundColor(Color.TRANSPARENT);
		return textView;
	}

	public final void notifyDataSetChanged() {
		count = -1;
		super.notifyDataSetChanged();
	}
}
