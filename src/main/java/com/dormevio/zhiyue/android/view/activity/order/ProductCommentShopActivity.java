/*
 * Opens the review list for an order rather than a product. It reuses ProductCommentListActivity
 * by putting the order id under ID and false under IS_PRODUCT_ID.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;

import com.dormevio.zhiyue.android.model.meta.order.OrderProductCountMeta;

import java.util.List;

/**
 * 商家查看订单收到的评价
 */
public class ProductCommentShopActivity extends ProductCommentListActivity {

	public static void start(Activity activity, String orderId, List<OrderProductCountMeta> products, int requestCode) {
		Intent intent = new Intent(activity, ProductCommentShopActivity.class);
		intent.putExtra(ID, orderId);
		intent.putExtra(IS_PRODUCT_ID, false);
		activity.startActivityForResult(intent, requestCode);
	}
}
