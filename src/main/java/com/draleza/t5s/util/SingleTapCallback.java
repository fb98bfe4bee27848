package com.draleza.t5s.util;

/**
 * Implemented by the activity whose rows use SwipeTouchListener; given the tapped row's tag.
 */
public interface SingleTapCallback {
	/**
	 * tag is whatever the row view holds from setTag, and can be null.
	 */
	void onSingleTap(Object tag);
}
