package com.draleza.t5s.ui;

import java.util.Date;

/**
 * Receives the date and time picked in a DateTimeDialog.
 */
public interface DateTimeCallback {

	/**
	 * Called once for each completed pick; a cancelled dialog does not call it.
	 */
	public void dateTimeReceived(Date dateTime);
}
