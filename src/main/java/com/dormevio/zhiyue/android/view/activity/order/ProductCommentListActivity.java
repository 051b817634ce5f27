/*
 * Lists reviews for one product, or for one order when started with isProductId false, with a
 * load-more button at the bottom. onCreate builds the list and adapter, then calls load(true);
 * each later tap on the button calls load(false). Every successful load replaces the held reviews
 * with the task's result and refreshes the adapter. The screen therefore always shows exactly that
 * result.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMetas;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;

/**
 * 商品(或订单)的评价列表
 */
public class ProductCommentListActivity extends FrameActivityBase {
	/**
	 * These keys are shared with ProductCommentShopActivity, which starts this screen with an
	 * order id.
	 */
	static final String ID = "id";
	static final String IS_PRODUCT_ID = "isProductId";

	String id;
	boolean isProductId;
	ProductReviewMetas reviews;
	ZhiyueScopedImageFetcher imageFetcher;
	Button btnMore;
	BaseAdapter adapter;

	public static void start(Activity activity, String productId, int requestCode) {
		Intent intent = new Intent(activity, ProductCommentListActivity.class);
		intent.putExtra(ID, productId);
		intent.putExtra(IS_PRODUCT_ID, true);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra(ID);
		// A missing flag is treated as meaning a product id.
		isProductId = getIntent().getBooleanExtra(IS_PRODUCT_ID, true);
		imageFetcher = ((ZhiyueApplication) getApplication()).createScopedImageFetcher();
		ListView listView = new ListView(this);
		SimplePage.create(this, "评价").addView(listView,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		btnMore = new Button(this);
		btnMore.setText("加载更多");
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load(false);
			}
		});
		// The footer is added before setAdapter, which older Android versions require.
		listView.addFooterView(btnMore);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Returns zero until the first load succeeds, so the adapter can be attached
				// before any data exists.
				return reviews == null ? 0 : reviews.getItems().size();
			}

			@Override
			public Object getItem(int position) {
				return reviews.getItems().get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.product_comment_list_item, parent, false);
					convertView.setTag(new ProductCommentViewHolder(convertView, getActivity()));
				}
				((ProductCommentViewHolder) convertView.getTag()).setItemView(reviews.getItems().get(position),
						imageFetcher, getActivity());
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		load(true);
	}

	/**
	 * A refresh passes no previous list and starts over, while load-more hands the current list to
	 * the task. Earlier items stay visible only if the task returns them in its result.
	 */
	private void load(boolean refresh) {
		new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).getReviews(id, refresh,
				refresh ? null : reviews, isProductId, new OrderAsyncTask.ProductReviewListCallback() {
					@Override
					public void onBegin() {
						// Disabling the button while a request runs keeps a second load-more from
						// starting on top of it.
						btnMore.setEnabled(false);
					}

					@Override
					public void handle(Exception e, ProductReviewMetas result, int count, boolean hasMore) {
						btnMore.setEnabled(true);
						// Visibility follows hasMore even when the request failed.
						btnMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
						if (e != null) {
							Notice.noticeException(getActivity(), e);
						} else {
							reviews = result;
							adapter.notifyDataSetChanged();
							// An empty result keeps the empty list and tells the user there are no
							// reviews.
							if (result.size() == 0) {
								notice(R.string.product_review_none);
							}
						}
					}
				});
	}
}
