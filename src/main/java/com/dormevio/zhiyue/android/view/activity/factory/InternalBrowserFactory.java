/*
 * Builds the Intent for InternalBrowserActivity and starts it, either plainly with cookies off or
 * for a result with a caller-chosen cookie flag.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;
import android.content.Intent;

public class InternalBrowserFactory {
	/**
	 * Arguments come in the order url, then title, while startForResult and buildIntent take title
	 * first.
	 */
	public static void start(Activity activity, String url, String title) {
		activity.startActivity(buildIntent(activity, title, url, false));
	}

	public static void startForResult(Activity activity, String title, String url, int requestCode,
			boolean needCookie) {
		activity.startActivityForResult(buildIntent(activity, title, url, needCookie), requestCode);
	}

	static Intent buildIntent(Activity activity, String title, String url, boolean needCookie) {
		Intent intent = new Intent(activity, InternalBrowserActivity.class);
		intent.putExtra(InternalBrowserActivity.TITLE, title);
		intent.putExtra(InternalBrowserActivity.URL, url);
		intent.putExtra(InternalBrowserActivity.NEED_COOKIE, needCookie);
		return intent;
	}
}
