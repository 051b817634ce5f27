/*
 * Base Activity giving subclasses an optional SlidingMenu that sees touches first, a finish
 * handler for the left header button, and short and long notices through Notice.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.view.widget.SlidingMenu;

public class FrameActivityBase extends Activity {
	protected SlidingMenu menu;

	public Activity getActivity() {
		return this;
	}

	protected void initSlidingMenu() {
		initSlidingMenu(true);
	}

	protected void initSlidingMenu(boolean fullScreenTouch) {
		menu = new SlidingMenu(this, fullScreenTouch ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_MARGIN);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Until initSlidingMenu runs, menu is null and touches take the normal route; afterwards
		// any event the menu consumes never reaches the activity's own views.
		if (menu != null && menu.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void btnActionHeaderLeft(View v) {
		finish();
	}

	protected void notice(String text) {
		Notice.notice(this, text);
	}

	protected void notice(int resId) {
		Notice.notice(this, resId);
	}

	protected void longNotice(String text) {
		Notice.longNotice(this, text);
	}

	protected void longNotice(int resId) {
		Notice.longNotice(this, getString(resId));
	}
}
