/*
 * Null-safe string checks for blanks, equality, coordinates, phone numbers and codes, plus price
 * formatting.
 */
package com.dormevio.zhiyue.android.utils;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Exactly 11 digits starting with 1, checked after trimming.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern VERIFY_CODE = Pattern.compile("^\\d{4,6}$");

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isBlankLoc(String lat, String lng) {
		if (isBlank(lat) || isBlank(lng)) {
			return true;
		}
		try {
			// Both coordinates zero counts as blank, "0" and "1" does not, and unparsable text
			// counts as blank.
			return Double.parseDouble(lat) == 0 && Double.parseDouble(lng) == 0;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	public static boolean isMobileNumber(String s) {
		return s != null && MOBILE.matcher(s.trim()).matches();
	}

	public static boolean isVerifyCode(String s) {
		return s != null && VERIFY_CODE.matcher(s.trim()).matches();
	}

	public static String formatPrice(float price) {
		// Always two decimals, so 3.5f gives 3.50; the decimal separator follows the default
		// locale.
		return new DecimalFormat("0.00").format(price);
	}
}
