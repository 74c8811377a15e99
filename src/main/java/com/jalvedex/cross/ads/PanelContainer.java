package com.jalvedex.cross.ads;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the panel data the server sent and hands its panels, each with the "url" of its image,
 * to PanelManager, which keeps them and loads their images.
 */
public final class PanelContainer {
	private PanelContainer() {
	}

	/**
	 * Up to five entries of the "panels" array are loaded, the slots PanelManager keeps for panels.
	 */
	public static void add(JSONObject data) {
		JSONArray list = data.optJSONArray("panels");
		if (list == null)
			return;
		JSONObject[] panels = new JSONObject[Math.min(list.length(), 5)];
		for (int i = 0; i < panels.length; i++) {
			panels[i] = list.optJSONObject(i);
		}
		PanelManager.getInstance().loadPanels(panels);
	}
}
