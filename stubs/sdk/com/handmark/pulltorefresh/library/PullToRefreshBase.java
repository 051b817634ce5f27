// Stands in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh): a layout wrapping one
// refreshable view; pulling it down from its top, or setRefreshing(), calls the OnRefreshListener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	static final int PULL_DISTANCE_DP = 60;

	final T refreshableView;
	OnRefreshListener<T> onRefreshListener;
	boolean refreshing;
	float downY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void setRefreshing() {
		setRefreshing(true);
	}

	/**
	 * doScroll is ignored here and no header is shown; in the library it decides whether the
	 * header scrolls into view.
	 */
	public final void setRefreshing(boolean doScroll) {
		if (!refreshing) {
			refreshing = true;
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh(this);
			}
		}
	}

	public final void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = refreshableView.canScrollVertically(-1) ? -1 : ev.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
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
			if (isEnabled() && pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
				setRefreshing();
			}
		}
		return true;
	}
}
