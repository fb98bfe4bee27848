package com.draleza.t5lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class that handles all time related transformations
 *
 */
public class Time {
    /**
     * Only the date pattern has a shared formatter; the other patterns are applied per call.
     */
    public static final String serverPattern = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String datePattern = "EE dd MMM";
    public static final String timePattern = "h:mma";
    public static final String dobPattern = "d MMM yyyy";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which still fits in int arithmetic before widening to
     * long.
     */
    public static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;

    /**
     * SimpleDateFormat is not thread safe, so toString should only be called from one thread at a
     * time.
     */
    private static SimpleDateFormat df = new SimpleDateFormat(datePattern);

    /**
     * Parses a YouTube duration string (e.g. PT1H2M3S) into seconds
     * 
     * @param time string
     * @return int the duration in seconds
     */
    public static int parseYouTubeTime(String time) {
        int seconds = 0;
        int hours = 0;
        int mins = 0;
        int secs = 0;

        // Strings without a leading PT yield 0. Example: PT1H2M3S gives 3 + 2*60 + 1*3600 = 3723.
        if (time.indexOf("PT", 0) == 0) {
            String withoutPT = time.substring(2);
            // Each unit is stripped once parsed so the next split sees only the remainder; PT5M
            // leaves hours at 0.
            if (withoutPT.indexOf('H') > 0) {
                String[] parts = withoutPT.split("H");
                hours = Integer.parseInt(parts[0]);
                withoutPT = parts.length > 1 ? parts[1] : "";
            }
            if (withoutPT.indexOf('M') > 0) {
                String[] parts = withoutPT.split("M");
                mins = Integer.parseInt(parts[0]);
                withoutPT = parts.length > 1 ? parts[1] : "";
            }
            if (withoutPT.indexOf('S') > 0) {
                String[] parts = withoutPT.split("S");
                secs = Integer.parseInt(parts[0]);

            }
            // Day or week designators are not handled, and a non numeric part throws
            // NumberFormatException.
            seconds = secs + (mins * 60) + (hours * 60 * 60);

        }
        return seconds;
    }

    /**
     * Get the current time
     * 
     * @return Date the current time
     */
    public static Date getTime() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Gets the current hour
     * 
     * @return int the current hour
     */
    public static int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Gets the current minute
     * 
     * @return int the current minute
     */
    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /**
     * Gets the current second
     * 
     * @return int the current second
     */
    public static int getSecond() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    /**
     * Gets the current year
     * 
     * @return int the current year
     */
    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Gets the current month
     * 
     * @return int the current month
     */
    public static int getMonth() {
        // Zero based, as Calendar.MONTH: January is 0.
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    /**
     * Gets the current day of month
     * 
     * @return int the current day of month
     */
    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Gets a date from the year month and day
     * 
     * @param int year
     * @param int month
     * @param int day
     * @return Date 
     */
    public static Date getDate(int year, int month, int day) {
        // Time of day is kept from now, so two calls with the same arguments can give different
        // instants.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // month is zero based, matching Calendar.MONTH.
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal.getTime();
    }

    /**
     * Helper method, returns java.lang.System.currentTimeMillis()
     * 
     * @return long the current system time
     */
    public static long getSystemTime() {
        return System.currentTimeMillis();
    }

    /**
     * Converts the time to a Date object, using the supplied pattern
     * 
     * @param String
     *            time
     * @param String
     *            pattern
     * @return Date
     */
    public static Date getTime(String time, String pattern) {
        // An English locale lets month and day names parse regardless of device locale; returns
        // null on parse failure.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Date ret = null;
        try {
            ret = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Gets the current time
     * 
     * @return String the current time
     */
    public static String getTimeString() {
        return toString(getTime());
    }

    /**
     * Formatted to the toString of the provided Date
     * 
     * @param Date
     *            date
     * @return String
     */
    public static String toString(Date date) {
        return df.format(date);
    }

    /**
     * Formats date using passed pattern
     * 
     * @param date
     *            Date
     * @param pattern
     *            String
     * @return String
     */
    public static String format(Date date, String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        String dateStr = df.format(date);
        return dateStr;
    }

    /**
     * Parses the date with the pattern and formats it again with the same pattern
     * 
     * @param String
     *            date the date to reformat
     * @param String
     *            pattern the pattern used for parsing and formatting
     * @return String the reformatted date
     */
    public static String reformat(String date, String pattern) {
        // If parsing fails a null date reaches format, which throws.
        return format(getTime(date, pattern), pattern);
    }

    /**
     * Reformats the date according to the passed pattern and inserts a postfix to
     * represent the position
     * 
     * @param Date
     *            date
     * @param String
     *            pattern
     * @param int datePos
     * @return String
     */
    public static String getFormattedTime(Date date, String pattern, int datePos) {
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        // datePos indexes the space separated pieces of the formatted date and must point at a
        // numeric day.
        String[] dateParts = df.format(date).split(" ");

        String postfix = "";

        int day = Integer.parseInt(dateParts[datePos]);
        int unitDigit = day % 10;
        // 11, 12 and 13 take th despite their unit digits, so 21 gives 21st but 11 gives 11th.
        if (unitDigit == 1 && day != 11) {
            postfix = "st";
        } else if (unitDigit == 2 && day != 12) {
            postfix = "nd";
        } else if (unitDigit == 3 && day != 13) {
            postfix = "rd";
        } else {
            postfix = "th";
        }
        String dateStr = "";
        for (int i = 0; i < dateParts.length; i++) {
            dateStr = dateStr + dateParts[i];
            if (i == datePos) {
                dateStr += postfix;
            }
            // Every part, including the last, is followed by a space, so the result ends with a
            // trailing space.
            dateStr += " ";
        }
        return dateStr;
    }
}
