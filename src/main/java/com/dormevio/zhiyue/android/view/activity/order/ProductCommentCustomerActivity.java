/*
 * Lets a buyer rate and review one product from an order, or shows the existing review read-only
 * when one is passed in. The form collects a 1 to 5 star rating and optional text. It submits them
 * through SimplePage.runAction with the product and order ids taken from the Intent. On success it
 * returns RESULT_OK to the caller and closes.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductCountMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMeta;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;

/**
 * 买家评价订单中的一件商品, 已评价时显示评价
 */
public class ProductCommentCustomerActivity extends FrameActivityBase {
	static final String PRODUCT_ID = "productId";
	static final String PRODUCT_NAME = "productName";
	static final String ORDER_ID = "orderId";
	static final String REVIEW = "review";

	/**
	 * review may be null, which opens the form; otherwise onCreate reads it back with
	 * getSerializableExtra.
	 */
	public static void start(Activity activity, OrderProductCountMeta product, ProductReviewMeta review, String orderId,
			int requestCode) {
		Intent intent = new Intent(activity, ProductCommentCustomerActivity.class);
		intent.putExtra(PRODUCT_ID, product.getId());
		intent.putExtra(PRODUCT_NAME, product.getName());
		intent.putExtra(ORDER_ID, orderId);
		intent.putExtra(REVIEW, review);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SimplePage.create sets the content view and returns the column below the title, which
		// both branches fill.
		LinearLayout root = SimplePage.create(this, getIntent().getStringExtra(PRODUCT_NAME));
		ProductReviewMeta review = (ProductReviewMeta) getIntent().getSerializableExtra(REVIEW);
		if (review != null) {
			View view = getLayoutInflater().inflate(R.layout.product_comment_list_item, root, false);
			new ProductCommentViewHolder(view, this).setItemView(review,
					((ZhiyueApplication) getApplication()).createScopedImageFetcher(), this);
			root.addView(view);
			// Returning here skips the rating form, so an existing review can only be viewed on
			// this screen.
			return;
		}
		final RatingBar rating = new RatingBar(this);
		rating.setNumStars(5);
		// Whole-star steps starting at 5, so the value read back is a whole number.
		rating.setStepSize(1);
		rating.setRating(5);
		root.addView(rating, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		final EditText text = SimplePage.addEdit(root, "说说你对商品的评价", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		SimplePage.addButton(root, "提交评价", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int rate = (int) rating.getRating();
				// A rating dragged down to 0 is rejected before any request is sent.
				if (rate < 1) {
					notice("请给商品打分");
					return;
				}
				// The text is trimmed but may be empty; only the star rating is required.
				final String reviewText = text.getText().toString().trim();
				final ZhiyueModel zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
				SimplePage.runAction(getActivity(), v, new SimplePage.Action() {
					@Override
					public ActionMessage run() throws Exception {
						return zhiyueModel.getOrderManagers().getOrderPlacedListManager().addReview(
								getIntent().getStringExtra(PRODUCT_ID), getIntent().getStringExtra(ORDER_ID),
								reviewText, "", rate);
					}
				}, new Runnable() {
					@Override
					public void run() {
						notice("评价成功");
						// RESULT_OK tells the caller a review was added.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		});
	}
}
