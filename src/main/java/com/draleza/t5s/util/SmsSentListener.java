package com.draleza.t5s.util;

import java.util.ArrayList;

/**
 * Told once every text of a send has reported; failedNumbers is empty when all went.
 */
public interface SmsSentListener {
	/**
	 * This is called from the receiver on the main thread, or straight from send when no numbers
	 * were given.
	 */
	void onSmsSent(ArrayList<String> failedNumbers);
}
