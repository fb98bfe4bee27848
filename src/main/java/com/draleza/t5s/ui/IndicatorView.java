package com.draleza.t5s.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * A row of count marks in a box, the first n of them active. Building one empties the box first,
 * so a recycled row can be built again.
 */
public class IndicatorView {

	private ViewGroup box;
	private int activeLayout;
	private int inactiveLayout;
	private int count;

	public IndicatorView(ViewGroup box, int activeLayout, int inactiveLayout, int count) {
		this.box = box;
		this.activeLayout = activeLayout;
		this.inactiveLayout = inactiveLayout;
		this.count = count;
		// Starts with every mark inactive.
		show(0);
	}

	/**
	 * Makes the first n marks active and the rest inactive.
	 */
	public void show(int n) {
		LayoutInflater inflater = LayoutInflater.from(box.getContext());
		box.removeAllViews();
		for (int i = 0; i < count; i++) {
			// attachToRoot is false, so inflate returns the mark itself for addView to append. An
			// n at or above count makes every mark active; an n of 0 or below makes none.
			box.addView(inflater.inflate(i < n ? activeLayout : inactiveLayout, box, false));
		}
	}
}
