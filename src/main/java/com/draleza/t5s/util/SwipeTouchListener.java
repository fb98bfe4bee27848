package com.draleza.t5s.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for list rows that hide buttons underneath: a left swipe slides the row by the
 * given distance (negative, in pixels) to bare them, a right swipe slides it back, and a tap
 * passes the row's tag to the context, a SingleTapCallback.
 */
public class SwipeTouchListener implements View.OnTouchListener {

	/**
	 * Swipe slides take 250 ms; other callers of slideIn choose their own duration.
	 */
	private static final int SLIDE_MS = 250;

	private Context context;
	private SwipeDetector detector;
	private float distance;

	public SwipeTouchListener(Context context, SwipeDetector detector, float distance) {
		this.context = context;
		this.detector = detector;
		this.distance = distance;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (detector.onTouch(event)) {
			case SwipeDetector.LEFT:
				// Keeps the list from taking the rest of the gesture as a scroll.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				// distance is negative, so the row moves left and bares the buttons.
				view.animate().translationX(distance).setDuration(SLIDE_MS);
				break;
			case SwipeDetector.RIGHT:
				slideIn(view, SLIDE_MS);
				break;
			case SwipeDetector.TAP:
				((SingleTapCallback) context).onSingleTap(view.getTag());
				break;
		}
		// Every event is consumed, the down included. Without that, the row would not receive the
		// later moves and the up.
		return true;
	}

	/**
	 * Slides the row back to its place over ms milliseconds.
	 */
	public void slideIn(View view, int ms) {
		// A translation of 0 puts the row back in its laid-out place.
		view.animate().translationX(0).setDuration(ms);
	}
}
