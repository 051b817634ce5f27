/*
 * Shows a user's group-buy products in a load-more list. start passes the user id as an intent
 * extra, and onCreate reads it back, creates a scoped image fetcher and builds the list
 * controller. The controller's load callbacks call loadData, which fetches products through
 * OrderAsyncTask and returns the items, an empty-state message or the footer state to the
 * controller. Each row is bound by a new view holder that fills in the name, both prices, the
 * first image and a status tag, and opens the product detail when clicked.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMetas;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.activity.order.OrderProductDetailInfoActivity;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.commen.GenericListController;
import com.dormevio.zhiyue.android.view.commen.GenericLoadMoreListController;
import com.dormevio.zhiyue.android.view.commen.LoadMoreListView;

import java.util.List;

public class UserGroupProductListActivity extends FrameActivityBase {

	ZhiyueScopedImageFetcher imageFetcher;
	private ZhiyueModel zhiyueModel;
	/**
	 * The extra key shared by start and onCreate; both must use it for the user id to arrive.
	 */
	private static final String USER_ID = "userId";
	private String userId;
	
	// 开团产品列表
	private GenericLoadMoreListController<OrderProductMeta> groupProuductListController;
	
	public static void start(Activity activity, String userId) {
		Intent intent = new Intent(activity, UserGroupProductListActivity.class);
		intent.putExtra(USER_ID, userId);
		activity.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_group_product_list);
		
		initSlidingMenu(false);
		((TextView) findViewById(R.id.header_title)).setText(getString(R.string.user_info_group));
		
		zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
		// One fetcher is created for this activity and handed to every row holder.
		imageFetcher = ((ZhiyueApplication) getApplication()).createScopedImageFetcher();
		
		// The id is passed to every load unchanged; it is null if the activity was started without
		// the extra.
		userId = getIntent().getStringExtra(USER_ID);
		
		initGroupProductList();
	}
	
	private void initGroupProductList() {
		groupProuductListController = new GenericLoadMoreListController<OrderProductMeta>(
				getActivity(), R.layout.user_info_all_group_list_item, (LoadMoreListView) findViewById(R.id.list_user_group_product),
				null, new GenericListController.SetViewCallBack<OrderProductMeta>() {
					@Override
					public void setData(View convertView, OrderProductMeta data) {
						// A new holder is built on every bind, so its views are looked up again
						// each time and nothing is cached on the row.
						UserGroupProductViewHolder viewHolder = new UserGroupProductViewHolder(
								convertView, imageFetcher);
						viewHolder.setData(data);
					}
				}, new GenericLoadMoreListController.LoadCallBack() {
					@Override
					public void loadNew(boolean clearModel) {
						// A refresh always forces a fetch and marks the load as new, and passes on
						// the controller's choice to clear the model.
						loadData(true, true, clearModel);
					}

					@Override
					public void loadMore(List<Object> objects) {
						// Loading more ignores the rows already shown and asks for a forced,
						// non-new load.
						loadData(true, false, false);
					}
				});
		// The footer starts in its no-more-pages state until the first result arrives.
		groupProuductListController.resetFooter(false);
	}

	private void loadData(boolean forceFetch, final boolean isNew, boolean clearModel) {
		OrderAsyncTask orderAsyncTask = new OrderAsyncTask(zhiyueModel);
		// The user id and the three flags come from the caller; the other string arguments are
		// fixed for every request.
		orderAsyncTask.loadOrderProducts(userId, String.valueOf(0), forceFetch, isNew, clearModel, null,
				String.valueOf(0), String.valueOf(2),  String.valueOf(0), new GenericAsyncTask.Callback<OrderProductMetas>() {
			@Override
			public void onBegin() {
				// The header spinner shows while the request runs and is hidden in handle whatever
				// the outcome.
				findViewById(R.id.header_progress)
				.setVisibility(View.VISIBLE);
			}

			@Override
			public void handle(Exception ex, OrderProductMetas result, int count) {
				findViewById(R.id.header_progress)
				.setVisibility(View.GONE);
				// Loading is ended before the result is checked, so a failed request also stops
				// the loading indicator.
				groupProuductListController.destoryLoading();
				// A failure, or a null result with no exception, shows the get_fail text with the
				// exception message appended when there is one.
				if (ex == null && result != null) {
					groupProuductListController.setData(result.getItems());
					groupProuductListController.destoryLoading();
					boolean hasItems = result.getItems() != null
							&& result.getItems().size() > 0;

					// Only a next value equal to "-1" means no more pages; for example, "-1" gives
					// a footer with no more to load, and any other value keeps loading more
					// enabled.
					boolean hasNext = !StringUtils.equals(result.getNext(),
							String.valueOf(-1));
					// With no items the empty message is shown and the footer is left as it was.
					if (!hasItems) {
						groupProuductListController.setNoData(getString(R.string.no_community_message));
					} else {
						groupProuductListController.resetFooter(hasNext);
					}
				} else
					notice(getString(R.string.get_fail)
							+ (ex != null ? ex.getMessage() : ""));
			}
		});
	}
	
	/**
	 * An inner class, so rows can use the activity's getString and getActivity.
	 */
	class UserGroupProductViewHolder {
		ZhiyueScopedImageFetcher imageFetcher;
		View view;
		TextView text_group_product_name;
		ImageView image_product;
		TextView text_group_product_price;
		TextView text_group_product_group_price;
		
		UserGroupProductViewHolder(View view, ZhiyueScopedImageFetcher imageFetcher) {
			this.view = view;
			this.imageFetcher = imageFetcher;
			this.image_product = (ImageView) view.findViewById(R.id.image_product);
			this.text_group_product_name = (TextView) view
					.findViewById(R.id.text_group_product_name);
			this.text_group_product_price = (TextView) view
					.findViewById(R.id.text_group_product_price);
			this.text_group_product_group_price = (TextView) view
					.findViewById(R.id.text_group_product_group_price);
		}
		
		public void setData(final OrderProductMeta orderProductMeta) {
			if (orderProductMeta != null) {
				text_group_product_name.setText(orderProductMeta.getName());
				// The list price is struck through and the group price is not; both use the same
				// amount format string.
				text_group_product_price.setText(String.format(
						getString(R.string.order_shop_amount), orderProductMeta.getPrice()));
				text_group_product_price.getPaint().setStrikeThruText(true);
				text_group_product_group_price.setText(String.format(
						getString(R.string.order_shop_amount), orderProductMeta.getGroupPrice()));

				// Both branches set the visibility of all four image views, so a row does not keep
				// what it showed for an earlier product.
				if (orderProductMeta.getImages() != null
						&& orderProductMeta.getImages().size() > 0) {
					view.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
					view.findViewById(R.id.image_product).setVisibility(View.VISIBLE);
					view.findViewById(R.id.image_loading).setVisibility(View.GONE);
					view.findViewById(R.id.image_null).setVisibility(View.GONE);
					// Only the first image is loaded, at 183 by 183. The callback hides the
					// progress bar whether or not a bitmap came back.
					imageFetcher.loadImage(orderProductMeta.getImages().get(0).getImageId(), 183, 183,
							(ImageView)view.findViewById(R.id.image_product), new ImageWorker.ImageQuery.Callback() {
								@Override
								public void handle(ImageWorker.ImageQuery iq, Bitmap bitmap) {
									view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
								}
							});
				} else {
					view.findViewById(R.id.image_null).setVisibility(View.VISIBLE);
					view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
					view.findViewById(R.id.image_product).setVisibility(View.GONE);
				}

				// The tag is made visible first because the default branch may have hidden it for
				// an earlier product.
				view.findViewById(R.id.image_tag).setVisibility(View.VISIBLE);
				// Waiting, doing and closed each map to their own badge; any other status hides
				// the badge.
				switch (orderProductMeta.getCurrentGroupStatus()) {
				case OrderProductMeta.PRODUCT_GROUP_STATUS_WAITING:
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_group_wait);
					break;
				case OrderProductMeta.PRODUCT_GROUP_STATUS_DOING:
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_group_selling);
					break;
				case OrderProductMeta.PRODUCT_GROUP_STATUS_CLOSED:
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_group_over);
					break;
				default:
					view.findViewById(R.id.image_tag).setVisibility(View.GONE);
					break;

				}
				
				// A click opens the product detail by product id, with both flags false.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OrderProductDetailInfoActivity.start(getActivity(), orderProductMeta.getId(),
								false, false);
					}
				});
			}
		} 	
	}
}
