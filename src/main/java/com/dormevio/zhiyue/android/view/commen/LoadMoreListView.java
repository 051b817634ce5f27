/*
 * A pull-to-refresh ListView whose footer shows the paging state. setMore arms an
 * OnLoadMoreListener and shows TEXT_MORE. Reaching the end of the list or tapping the footer calls
 * loadMore, which shows TEXT_LOADING once the listener accepts. setNoMoreData and setNoDataText
 * disarm it again. The loadingMore flag blocks repeat calls until setMore or setNoMoreData clears
 * it.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class LoadMoreListView extends PullToRefreshBase<ListView> {
	public interface OnLoadMoreListener {
		boolean onLoadMore();
	}

	static final String TEXT_MORE = "加载更多";
	static final String TEXT_LOADING = "加载中...";

	final TextView footer;
	OnLoadMoreListener onLoadMoreListener;
	boolean loadingMore;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		// Converts twelve density-independent pixels to pixels: at density 2.0 the padding is 24
		// px on each side.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		footer.setPadding(padding, padding, padding, padding);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// The footer is added as a non-selectable item, so it is not picked as a list row; its own
		// click listener still handles taps.
		getRefreshableView().addFooterView(footer, null, false);
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires on every scroll while the last row, possibly the footer, is in view. The
				// listener and flag checks in loadMore stop these calls from repeating a load.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadMore();
				}
			}
		});
		setNoMoreData();
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// The standard list id lets code that looks up android.R.id.list find this inner ListView.
		listView.setId(android.R.id.list);
		return listView;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setMore(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
		// Clearing the flag here is what lets the next page load after the previous one has
		// finished.
		loadingMore = false;
		footer.setText(TEXT_MORE);
		footer.setVisibility(View.VISIBLE);
	}

	public void setNoMoreData() {
		onLoadMoreListener = null;
		loadingMore = false;
		footer.setVisibility(View.GONE);
	}

	public void setLoadingData() {
		footer.setText(TEXT_LOADING);
	}

	public boolean isLoadingMore() {
		return loadingMore;
	}

	/**
	 * The footer stays visible with the message but has no listener, so taps and scrolling do
	 * nothing.
	 */
	void setNoDataText(String text) {
		setNoMoreData();
		footer.setText(text);
		footer.setVisibility(View.VISIBLE);
	}

	void loadMore() {
		// Scrolling and footer taps both arrive here. If the listener returns false, the footer
		// and flag stay as they were, so the next attempt is allowed.
		if (onLoadMoreListener != null && !loadingMore && onLoadMoreListener.onLoadMore()) {
			loadingMore = true;
			footer.setText(TEXT_LOADING);
		}
	}
}
