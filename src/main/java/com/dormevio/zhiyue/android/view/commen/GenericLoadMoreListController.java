/*
 * Adds pull-to-refresh and paging to GenericListController on top of a LoadMoreListView. A pull
 * calls loadNew(true), and the load-more footer calls loadMore with a copy of the items shown. The
 * caller ends each round with destoryLoading and resetFooter.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class GenericLoadMoreListController<T> extends GenericListController<T> {
	public interface LoadCallBack {
		void loadNew(boolean forceRemote);

		void loadMore(List<Object> old);
	}

	final LoadMoreListView listView;
	final LoadCallBack loadCallBack;

	public GenericLoadMoreListController(Activity activity, int itemLayout, LoadMoreListView listView, View header,
			SetViewCallBack<T> callBack, final LoadCallBack loadCallBack) {
		// No footer is passed, since LoadMoreListView already adds its own load-more footer to the
		// inner ListView.
		super(activity, itemLayout, header, null, listView.getRefreshableView(), callBack);
		this.listView = listView;
		this.loadCallBack = loadCallBack;
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadCallBack.loadNew(true);
			}
		});
		// The refresh listener is already registered when the view is put into its refreshing
		// state here.
		listView.setRefreshing();
	}

	public void destoryLoading() {
		listView.onRefreshComplete();
	}

	public void resetFooter(boolean haveMore) {
		if (!haveMore) {
			listView.setNoMoreData();
			return;
		}
		listView.setMore(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public boolean onLoadMore() {
				// Returning false during a pull refresh leaves loadingMore unset, so a later
				// scroll or tap can try again.
				if (listView.isRefreshing()) {
					return false;
				}
				// A copy, so the list the callback receives does not change when setData later
				// replaces the items.
				loadCallBack.loadMore(new ArrayList<Object>(list));
				return true;
			}
		});
	}

	public void setNoData(String text) {
		listView.setNoDataText(text);
	}
}
