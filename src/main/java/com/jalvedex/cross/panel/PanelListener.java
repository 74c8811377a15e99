package com.jalvedex.cross.panel;

/**
 * Told, on a loader thread, each time a panel image slot is filled.
 */
public interface PanelListener {
	public void onImageLoaded(int index);
}
