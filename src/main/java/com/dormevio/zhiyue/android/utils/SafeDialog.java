/*
 * A Dialog that skips show while its activity is finishing and skips dismiss when it is not
 * showing.
 */
package com.dormevio.zhiyue.android.utils;

import android.app.Activity;
import android.app.Dialog;

public class SafeDialog extends Dialog {
	private final Activity activity;

	public SafeDialog(Activity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
	}

	@Override
	public void show() {
		// Showing over a finishing activity can fail because the activity's window is going away.
		if (!activity.isFinishing()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		if (isShowing()) {
			super.dismiss();
		}
	}
}
