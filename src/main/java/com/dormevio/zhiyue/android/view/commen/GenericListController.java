/*
 * Binds a list of items to a ListView through an inner BaseAdapter, which inflates itemLayout rows
 * and lets SetViewCallBack fill each one. setData replaces the whole list and refreshes the view.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class GenericListController<T> {
	public interface SetViewCallBack<T> {
		void setData(View view, T data);
	}

	final List<T> list = new ArrayList<T>();
	final BaseAdapter adapter;

	public GenericListController(final Activity activity, final int itemLayout, View header, View footer,
			ListView listView, final SetViewCallBack<T> callBack) {
		// Header and footer are added before the adapter is set, because older platform versions
		// reject header views added after setAdapter.
		if (header != null) {
			listView.addHeaderView(header);
		}
		if (footer != null) {
			listView.addFooterView(footer);
		}
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row still holds whatever the callback set last time, so the callback
				// must set every field it uses.
				View view = convertView != null ? convertView
						: activity.getLayoutInflater().inflate(itemLayout, parent, false);
				callBack.setData(view, list.get(position));
				return view;
			}
		};
		listView.setAdapter(adapter);
	}

	/**
	 * Items are copied into the controller's own list, so later changes to the caller's list do
	 * not show. A null argument clears the list.
	 */
	public void setData(List<T> data) {
		list.clear();
		if (data != null) {
			list.addAll(data);
		}
		adapter.notifyDataSetChanged();
	}
}
