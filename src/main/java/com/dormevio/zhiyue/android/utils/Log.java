/*
 * Forwards debug messages to android.util.Log, named in full because this class shadows it.
 */
package com.dormevio.zhiyue.android.utils;

public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
