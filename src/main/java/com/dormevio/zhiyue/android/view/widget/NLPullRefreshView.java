/*
 * Watches touches over its children for a downward drag. The drag must start while every child is
 * at its top and end more than 60 dp below where it began. When it does, the header appears and
 * the RefreshListener is called. finishRefresh hides the header and allows the next refresh.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull its content down from the top to refresh.
 */
public class NLPullRefreshView extends LinearLayout {
	public interface RefreshListener {
		void onRefresh(NLPullRefreshView view);
	}

	static final int PULL_DISTANCE_DP = 60;

	final TextView header;
	RefreshListener refreshListener;
	boolean refreshing;
	/**
	 * Y of the current gesture's down event, or -1 when no pull can start from it.
	 */
	float downY = -1;

	public NLPullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("正在刷新...");
		header.setVisibility(View.GONE);
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void finishRefresh() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	void refresh() {
		// Pulls made while a refresh is running are ignored until finishRefresh clears the flag.
		if (refreshing) {
			return;
		}
		refreshing = true;
		header.setVisibility(View.VISIBLE);
		if (refreshListener != null) {
			refreshListener.onRefresh(this);
		}
	}

	boolean contentAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			// canScrollVertically(-1) is true while a child can still scroll up, that is, while
			// its content is not at its top.
			if (getChildAt(i) != header && getChildAt(i).canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = contentAtTop() ? ev.getY() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			// Takes over the gesture only once the finger has moved down by more than the system
			// touch slop. Taps and upward scrolls stay with the children.
			return downY >= 0 && ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop();
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && downY >= 0) {
			float pulled = ev.getY() - downY;
			downY = -1;
			// At density 2.0 the threshold is 120 px; a shorter pull is dropped without
			// refreshing.
			if (pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
				refresh();
			}
		}
		// Returning true keeps the rest of the gesture, through ACTION_UP, coming to this view.
		return true;
	}
}
