package com.draleza.t5s.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen facts shared by the app. Inside this package the name hides java.lang.System.
 */
public class System {

	/**
	 * The screen's metrics, null until setup is called.
	 */
	public static DisplayMetrics metrics;

	public static void setup(Activity activity) {
		// Held statically, the metrics stay as they were when setup ran.
		metrics = getMetrics(activity);
	}

	public static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics m = new DisplayMetrics();
		// This fills m with the default display's size and density.
		activity.getWindowManager().getDefaultDisplay().getMetrics(m);
		return m;
	}
}
