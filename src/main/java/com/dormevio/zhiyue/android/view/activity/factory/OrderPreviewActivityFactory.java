/*
 * Shows an order item in InfoActivity: its title as the heading, with item id, owner name, phone
 * and address as extras.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;

import com.dormevio.zhiyue.android.model.meta.order.OrderItemMeta;

public class OrderPreviewActivityFactory {
	public static void start(Activity activity, OrderItemMeta item) {
		InfoActivity.start(activity, item.getTitle(), "itemId", item.getItemId(), "owner", item.getOwnerName(), "tel",
				item.getOwnerTel(), "address", item.getOwnerAddress());
	}
}
