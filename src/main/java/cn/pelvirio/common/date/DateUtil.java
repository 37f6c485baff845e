/*
 * Formats a Date, or the current moment, as text with a SimpleDateFormat pattern built anew on
 * each call.
 */
package cn.pelvirio.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String getNowTime(String pattern) {
		return format(new Date(), pattern);
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
