/*
 * Formats and parses dates with a new SimpleDateFormat on each call, in the default time zone, so
 * no formatter instance is shared between calls.
 */
package com.dormevio.zhiyue.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	public static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	public static long genTimeMillis(String date) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
	}

	public static long genDayMaxMillis(String date) throws ParseException {
		// Adds 86,399,999 ms to that day's midnight to give its last millisecond, so 00:00:00.000
		// becomes 23:59:59.999.
		return genTimeMillis(date) + 24L * 60 * 60 * 1000 - 1;
	}

	public static long genTimeMillisForDateTime(String dateTime) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime();
	}
}
