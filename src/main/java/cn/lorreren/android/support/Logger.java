/*
 * Wraps android.util.Log. The log and d methods and the timer pair print only while the static
 * debug flag is set, while info always prints.
 */
package cn.lorreren.android.support;

import android.util.Log;

/**
 * 日志输出
 */
public final class Logger {
	/** 是否输出调试信息	*/
	public static boolean debug = false;

	public static void log(String tag, String msg) {
		if (debug) {
			Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	/**
	 * Returns the start time in milliseconds, to be passed to endTimer, which appends the elapsed
	 * time: a start of 1000 and an end of 1250 logs msg followed by "250ms".
	 */
	public static long startTimer(String tag, String msg) {
		log(tag, msg);
		return System.currentTimeMillis();
	}

	public static void endTimer(String tag, String msg, long start) {
		log(tag, msg + (System.currentTimeMillis() - start) + "ms");
	}
}
