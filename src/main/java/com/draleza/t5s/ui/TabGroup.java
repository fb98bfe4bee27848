package com.draleza.t5s.ui;

import java.util.ArrayList;

/**
 * Tabs of which one at a time is chosen, known by its view id.
 */
public class TabGroup {

	private ArrayList<Tab> tabs = new ArrayList<Tab>();
	private int currentTabId = -1;

	public void add(Tab tab) {
		tabs.add(tab);
	}

	public void select(int viewId) {
		for (Tab tab : tabs) {
			// Deselects every other tab. An id that matches no tab deselects them all, yet still
			// becomes current.
			tab.setSelected(tab.getId() == viewId);
		}
		currentTabId = viewId;
	}

	/**
	 * -1 until a tab has been selected.
	 */
	public int getCurrentTabId() {
		return currentTabId;
	}
}
