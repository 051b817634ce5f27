/*
 * Pairs a product with a quantity for a shop cart. The quantity is read from the count view once,
 * at construction, so later changes to that view do not affect it.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.view.widget.IncreaseDecreaseCountView;

public class ShopCartItem {
	final OrderProductMeta orderProductMeta;
	final int productCount;

	public ShopCartItem(IncreaseDecreaseCountView countView, OrderProductMeta orderProductMeta) {
		this.orderProductMeta = orderProductMeta;
		this.productCount = countView.getCount();
	}

	public OrderProductMeta getOrderProductMeta() {
		return orderProductMeta;
	}

	/**
	 * Boxed from the stored int.
	 */
	public Integer getProductCount() {
		return productCount;
	}
}
