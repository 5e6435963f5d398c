/*
 * Stand-in for the platform library's DateUtil (com.uangel.platform), which no registry serves.
 */
package com.uangel.platform.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date stringToDate(String str, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(str);
	}
}
