package com.draleza.t5s.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.draleza.t5lib.Time;

import java.util.Calendar;
import java.util.Date;

/**
 * Picker dialogs that answer a DateTimeCallback with the chosen moment.
 */
public class DateTimeDialog {

	/**
	 * A date picker opening on today, then a time picker on the chosen day.
	 */
	public static void showDateTime(final Activity activity, final DateTimeCallback callback) {
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// month is zero-based, as DatePicker gives it, and is passed on unchanged.
				showTime(activity, Time.getDate(year, month, day), callback);
			}
		}, Time.getYear(), Time.getMonth(), Time.getDayOfMonth()).show();
	}

	/**
	 * A time picker opening on the time of day; the answer is that time on the same day, to the
	 * minute.
	 */
	public static void showTime(Activity activity, Date day, final DateTimeCallback callback) {
		// Uses the default time zone; the day's own hour and minute seed the picker.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(day);

		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				// Seconds and milliseconds are cleared, so two picks of the same minute give equal
				// Dates.
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				callback.dateTimeReceived(cal.getTime());
			}
		}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity)).show();
	}
}
