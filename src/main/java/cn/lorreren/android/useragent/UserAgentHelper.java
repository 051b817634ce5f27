/*
 * Produces a browser user-agent string for the device. It first calls
 * WebSettings.getDefaultUserAgent by reflection, then calls it directly on API 17 and above, and
 * last builds a string by hand. The reflective Method and the table from API level to WebKit
 * version are set up once in the static initializer and shared by every call. Each failure is
 * logged and leads to the next fallback, or to null when none is left.
 */
package cn.lorreren.android.useragent;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import cn.lorreren.android.support.Logger;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TreeMap;

public final class UserAgentHelper {
	/**
	 * Stays null when the method is not found, in which case invokeQuietly returns null and the
	 * next fallback runs.
	 */
	private static Method userAgentMethod = null;
	// WebKit version by Android API level, used to build a fallback user agent
	private static TreeMap sdkWebkitVersions;

	static {
		userAgentMethod = getMethod(WebSettings.class, "getDefaultUserAgent",
				new Class[] { Context.class });
		// A missing method is logged only on API 17 and above.
		if (userAgentMethod == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Logger.d("UaGetter", "Failed to find expected function: getDefaultUserAgent");
		}

		// Covers API levels 9 to 18; higher levels use the "534.30+" default.
		sdkWebkitVersions = new TreeMap();
		sdkWebkitVersions.put(Integer.valueOf(9), "533.1");
		sdkWebkitVersions.put(Integer.valueOf(10), "533.1");
		sdkWebkitVersions.put(Integer.valueOf(11), "533.1");
		sdkWebkitVersions.put(Integer.valueOf(12), "533.1");
		sdkWebkitVersions.put(Integer.valueOf(13), "534.13");
		sdkWebkitVersions.put(Integer.valueOf(14), "534.30");
		sdkWebkitVersions.put(Integer.valueOf(15), "534.30");
		sdkWebkitVersions.put(Integer.valueOf(16), "534.30");
		sdkWebkitVersions.put(Integer.valueOf(17), "534.30");
		sdkWebkitVersions.put(Integer.valueOf(18), "534.30");
	}

	/**
	 * Invokes a static method with a null receiver; a null method or any thrown exception gives
	 * null.
	 */
	private static Object invokeQuietly(Method method, Object[] args) {
		Object returnObject = null;
		boolean failed = false;
		if (method != null) {
			try {
				returnObject = method.invoke(null, args);
			} catch (Exception e) {
				Logger.d("UaGetter", "invoke请求执行失败！");
				if (Logger.debug) {
					e.printStackTrace();
				}
				failed = true;
			}
		}
		if (failed) {
			return null;
		}
		return returnObject;
	}

	/**
	 * Finds public methods only; a NoSuchMethodException is logged and gives null.
	 */
	private static Method getMethod(Class cls, String methodName,
			Class[] parameters) {
		Method targetMethod = null;
		try {
			if (cls != null) {
				targetMethod = cls.getMethod(methodName, parameters);
			}
		} catch (NoSuchMethodException e) {
			Logger.d("UaGetter", "不存在\"getDefaultUserAgent\"方法");
		}
		return targetMethod;
	}

	private static String getUserAgentString() {
		try {
			String WEBKIT_VERSION = "534.30+";
			// API level 8 and below report "unknown".
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				WEBKIT_VERSION = "unknown";
			} else if (sdkWebkitVersions
					.containsKey(Integer.valueOf(Build.VERSION.SDK_INT))) {
				// API 13 gives "534.13", while API 19, which is not in the table, keeps "534.30+".
				WEBKIT_VERSION = (String) sdkWebkitVersions.get(Build.VERSION.SDK_INT);
			}

			String languageCode = Locale.getDefault().getLanguage();
			String countryCode = Locale.getDefault().getCountry();
			String langCountryCode = languageCode;

			// Locale en_US becomes "en-us" after lowercasing; a locale with no country gives just
			// "en".
			if (countryCode.length() != 0) {
				langCountryCode = languageCode + "-" + countryCode;
			}

			return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE
					+ "; "
					+ langCountryCode.toLowerCase(Locale.US) + "; "
					+ Build.MODEL + " Build/" + Build.DISPLAY
					+ ") AppleWebKit/" + WEBKIT_VERSION
					+ " (KHTML, like Gecko) Version/4.0 Mobile Safari/"
					+ WEBKIT_VERSION;
		} catch (Exception e) {
			Logger.d("UaGetter", "getUserAgentString2执行失败！");
			if (Logger.debug) {
				e.printStackTrace();
			}
		}
		return null;
	}

	
	/**
	 * An empty string counts as missing at each step, so null comes back only when every fallback
	 * fails.
	 */
	public static String getUserAgent(Context context) {
		try {
			String userAgent = (String) invokeQuietly(userAgentMethod,
					new Object[] { context });

			if (userAgent == null || userAgent.length() == 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

					try {
						// Reached when the reflective call returned nothing.
						userAgent = WebSettings.getDefaultUserAgent(context);
					} catch (Exception e) {
						Logger.d("UaGetter", "getDefaultUserAgent执行失败！");
						if (Logger.debug) {
							e.printStackTrace();
						}
					}
				}

				if (userAgent == null || userAgent.length() == 0) {
					userAgent = getUserAgentString();
				}
			}
			return userAgent;
		} catch (Exception e) {
			Logger.d("UaGetter", "getUserAgentString1执行失败！");
			if (Logger.debug) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
