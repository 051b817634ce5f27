/*
 * initView picks the customer or shoper arrays of status and label, fills lay_tag with clickable
 * TextViews of equal width, and selects the saved or the first tag. select highlights one tag,
 * keeps its index for onSaveInstanceState and passes its status and label to the callback.
 * setBadgeNum adds counts to the labels.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta.OrderOrderMetaStatus;

import java.util.Map;

/**
 * 订单列表的状态标签, 选中标签时回调其查询状态
 */
public class OrderPlacedListTagView {

	public interface TagChangeCallback {
		void handle(int status, String tagName);
	}

	static final String SELECTED_TAG = "selectedTag";
	/**
	 * Status and name arrays run in parallel: entry i of one belongs with entry i of the other, so
	 * each pair needs the same length and order.
	 */
	static final int[] CUSTOMER_STATUS = {OrderOrderMetaStatus.QUERY_CUSTOMER_ALL,
			OrderOrderMetaStatus.QUERY_CUSTOMER_BUYING, OrderOrderMetaStatus.QUERY_CUSTOMER_REVIEW,
			OrderOrderMetaStatus.QUERY_CUSTOMER_REFUNDING, OrderOrderMetaStatus.QUERY_CUSTOMER_CLOSED};
	static final String[] CUSTOMER_NAMES = {"全部", "进行中", "待评价", "退单中", "已失败"};
	/**
	 * Starts with QUERY_CUSTOMER_ALL, the same first status as the customer list.
	 */
	static final int[] SHOPER_STATUS = {OrderOrderMetaStatus.QUERY_CUSTOMER_ALL,
			OrderOrderMetaStatus.QUERY_SHOPER_UNCONFIRM, OrderOrderMetaStatus.QUERY_SHOPER_CONFIRMED,
			OrderOrderMetaStatus.QUERY_SHOPER_DONE, OrderOrderMetaStatus.QUERY_SHOPER_REFUNDING,
			OrderOrderMetaStatus.QUERY_SHOPER_CLOSED};
	static final String[] SHOPER_NAMES = {"全部", "待确认", "已确认", "已完成", "退单", "已失败"};

	final Activity activity;
	final TagChangeCallback callback;
	int[] status;
	String[] names;
	TextView[] tags;
	int selected;

	public OrderPlacedListTagView(Activity activity, TagChangeCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void initView(boolean customer, Bundle savedInstanceState) {
		status = customer ? CUSTOMER_STATUS : SHOPER_STATUS;
		names = customer ? CUSTOMER_NAMES : SHOPER_NAMES;
		tags = new TextView[status.length];
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.lay_tag);
		root.removeAllViews();
		for (int i = 0; i < status.length; i++) {
			// A final copy, so each click listener keeps its own index.
			final int index = i;
			tags[i] = new TextView(activity);
			tags[i].setText(names[i]);
			tags[i].setGravity(Gravity.CENTER);
			tags[i].setPadding(0, 20, 0, 20);
			tags[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			// Width 0 with weight 1 splits the row evenly: five tags each take a fifth.
			root.addView(tags[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// A restored index is used as is and must be below the length of the array chosen here.
		select(savedInstanceState == null ? 0 : savedInstanceState.getInt(SELECTED_TAG, 0));
	}

	private void select(int index) {
		selected = index;
		for (int i = 0; i < tags.length; i++) {
			tags[i].setSelected(i == index);
			tags[i].setTextColor(i == index ? Color.parseColor("#ffE74C3C") : Color.DKGRAY);
		}
		// Fires on every selection, including the first one made by initView before any click.
		callback.handle(status[index], names[index]);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SELECTED_TAG, selected);
	}

	public void setBadgeNum(Map<String, Integer> badge) {
		for (int i = 0; i < tags.length; i++) {
			// Badge keys are status values as decimal strings; a count of 3 turns a label into
			// e.g. 全部(3), while zero, a missing key or a null map leave the plain label.
			Integer num = badge == null ? null : badge.get("" + status[i]);
			tags[i].setText(num != null && num > 0 ? names[i] + "(" + num + ")" : names[i]);
		}
	}
}
