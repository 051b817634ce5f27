/*
 * Receives the order's products and id and builds a SimplePage titled page. It then loads the
 * order's reviews through OrderAsyncTask and adds one button per product, labelled to write or to
 * view a review depending on whether a review with that product id exists. Each button opens
 * ProductCommentCustomerActivity; a RESULT_OK from it sets this activity's result to OK and
 * reloads the list.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductCountMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMetas;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单中的商品列表, 逐个去评价或查看评价
 */
public class OrderProductCommentListActivity extends FrameActivityBase {
	static final String PRODUCTS = "products";
	static final String ORDER_ID = "orderId";
	static final int REQUEST_REVIEW = 1;

	String orderId;
	List<OrderProductCountMeta> products;
	LinearLayout productsRoot;

	public static void start(Activity activity, List<OrderProductCountMeta> products, String orderId, int requestCode) {
		Intent intent = new Intent(activity, OrderProductCommentListActivity.class);
		// Copied into an ArrayList so the extra is Serializable whatever List type the caller
		// passed; the elements must be Serializable as well.
		intent.putExtra(PRODUCTS, new ArrayList<OrderProductCountMeta>(products));
		intent.putExtra(ORDER_ID, orderId);
		activity.startActivityForResult(intent, requestCode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orderId = getIntent().getStringExtra(ORDER_ID);
		products = (List<OrderProductCountMeta>) getIntent().getSerializableExtra(PRODUCTS);
		productsRoot = SimplePage.create(this, "评价商品");
		loadReviews();
	}

	private void loadReviews() {
		new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).getReviews(orderId, true, null,
				false, new OrderAsyncTask.ProductReviewListCallback() {
					@Override
					public void onBegin() {
					}

					@Override
					public void handle(Exception e, ProductReviewMetas result, int count, boolean hasMore) {
						if (e != null) {
							Notice.noticeException(getActivity(), e);
						} else {
							showProducts(result.getItems());
						}
					}
				});
	}

	private void showProducts(List<ProductReviewMeta> reviews) {
		// Keeps the first child of productsRoot and removes the rest, so each reload replaces the
		// earlier buttons instead of adding to them.
		productsRoot.removeViews(1, productsRoot.getChildCount() - 1);
		for (final OrderProductCountMeta product : products) {
			ProductReviewMeta found = null;
			// Scans every review for each product; if several share a product id, the last one
			// found is used.
			for (ProductReviewMeta review : reviews) {
				if (StringUtils.equals(review.getProductId(), product.getId())) {
					found = review;
				}
			}
			// A final copy the click listener can capture; null means the product has no review
			// yet.
			final ProductReviewMeta review = found;
			SimplePage.addButton(productsRoot, product.getName() + (review == null ? "  去评价" : "  查看评价"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ProductCommentCustomerActivity.start(getActivity(), product, review, orderId, REQUEST_REVIEW);
						}
					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, or a review screen that ends without RESULT_OK, leave both the list
		// and the result unchanged.
		if (requestCode == REQUEST_REVIEW && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			loadReviews();
		}
	}
}
