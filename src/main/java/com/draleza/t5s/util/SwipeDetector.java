package com.draleza.t5s.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Follows one touch at a time and tells a tap from a sideways swipe, using the system's touch
 * slop as the smallest move that counts.
 */
public class SwipeDetector {

	public static final int NONE = 0, TAP = 1, LEFT = 2, RIGHT = 3;

	private final int slop;
	private float downX, downY;
	private boolean moved;

	public SwipeDetector(Context context) {
		// The slop is in pixels, already scaled to the screen's density.
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * LEFT or RIGHT once per touch, when it first moves sideways past the slop; TAP when it is
	 * lifted without having moved; NONE otherwise.
	 */
	public int onTouch(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Raw screen coordinates are used because they do not shift while the row itself
			// slides under the finger.
			downX = event.getRawX();
			downY = event.getRawY();
			moved = false;
		} else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && !moved) {
			float dx = event.getRawX() - downX;
			if (Math.abs(dx) > slop) {
				moved = true;
				// A negative dx means the finger went left.
				return dx < 0 ? LEFT : RIGHT;
			}
			// An up or down move is a scroll, not a tap.
			moved = Math.abs(event.getRawY() - downY) > slop;
			if (action == MotionEvent.ACTION_UP && !moved) {
				return TAP;
			}
		}
		return NONE;
	}
}
