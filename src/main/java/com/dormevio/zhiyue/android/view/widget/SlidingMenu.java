/*
 * Turns a left-to-right swipe over the activity into finishing the activity. The host passes its
 * touch events to onTouchEvent. touchModeAbove decides whether the swipe may start anywhere or
 * only near the left edge.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Swipe from left to right over the screen to close it.
 */
public class SlidingMenu {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	static final float MARGIN_RATIO = 0.1f;
	static final float OPEN_RATIO = 0.3f;

	final Activity activity;
	int touchModeAbove;
	boolean menuShowing;
	float downX = -1;
	float downY;

	public SlidingMenu(Activity activity, int touchModeAbove) {
		this.activity = activity;
		this.touchModeAbove = touchModeAbove;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		// Toggling while menuShowing is already true only clears the flag; the activity is not
		// finished.
		menuShowing = !menuShowing;
		if (menuShowing) {
			activity.finish();
		}
	}

	public boolean onTouchEvent(MotionEvent ev) {
		int width = activity.getWindow().getDecorView().getWidth();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// On a 1080 px wide window, the margin covers x up to 108.
			boolean inMargin = ev.getX() <= width * MARGIN_RATIO;
			downX = touchModeAbove == TOUCHMODE_FULLSCREEN || inMargin ? ev.getX() : -1;
			downY = ev.getY();
			// Returning false on down leaves the event for the host to handle as usual.
			return false;
		case MotionEvent.ACTION_UP:
			if (downX >= 0 && width > 0) {
				float dx = ev.getX() - downX;
				downX = -1;
				// The swipe must move right by more than 30% of the width, 324 px at 1080. It must
				// also be more than twice as long as its vertical travel.
				if (dx > width * OPEN_RATIO && dx > 2 * Math.abs(ev.getY() - downY)) {
					toggle();
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}
}
