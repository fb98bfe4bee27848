package com.draleza.t5s.ui;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One tab of a TabGroup: a view whose first child is the icon. The first drawable shows while the
 * tab is not chosen, the second (the red one in MainActivity) while it is.
 */
public class Tab {

	private ViewGroup tab;
	private int iconRes;
	private int selectedIconRes;

	public Tab(ViewGroup tab, int iconRes, int selectedIconRes) {
		this.tab = tab;
		this.iconRes = iconRes;
		this.selectedIconRes = selectedIconRes;
		// Starts unselected until TabGroup.select picks it.
		setSelected(false);
	}

	int getId() {
		return tab.getId();
	}

	/**
	 * The first child must be an ImageView, or the cast throws.
	 */
	void setSelected(boolean selected) {
		((ImageView) tab.getChildAt(0)).setImageResource(selected ? selectedIconRes : iconRes);
	}
}
