/*
 * Shows short or long toasts from text, a string resource or an exception.
 */
package com.dormevio.zhiyue.android.utils;

import android.content.Context;
import android.widget.Toast;

public class Notice {
	public static void notice(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void notice(Context context, int resId) {
		notice(context, context.getString(resId));
	}

	public static void longNotice(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void noticeException(Context context, Exception e) {
		// Falls back to the exception's simple class name when getMessage is null.
		notice(context, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
	}
}
