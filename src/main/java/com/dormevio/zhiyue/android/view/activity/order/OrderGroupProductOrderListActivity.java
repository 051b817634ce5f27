/*
 * Lists the orders belonging to one group order and lets the shop confirm that order. A caller
 * opens it through start() with an order id, a status, a tag name and two flags. onCreate reads
 * them and wires a list controller to row, header and footer views, then loadData fetches the
 * orders. LoaderCallback fills the list and has initOrderInfo total the first product of each
 * order into the header and footer. When the action flag is set, the footer's confirm button calls
 * confirmOrder, and ConfirmOrderCallback returns RESULT_OK and finishes on success.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMetas;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductCountMeta;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.commen.GenericListController;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;

import java.util.List;

/**
 * 拼团订单列表
 */
public class OrderGroupProductOrderListActivity extends FrameActivityBase {
	/**
	 * Extra keys shared by start(), which writes them, and onCreate, which reads them back.
	 */
	static final String ORDER_ID = "ORDER_ID";
	static final String ORDER_STATUS = "ORDER_STATUS";
	static final String ORDER_TAG_NAME = "ORDER_TAG_NAME";
	static final String ORDER_IS_GROUP_STATUS = "ORDER_IS_GROUP_STATUS";
	// true 时显示确认按钮
	static final String ORDER_IS_ACTION = "ORDER_IS_ACTION";

	/**
	 * onActivityResult reloads the list only when this code comes back with RESULT_OK.
	 */
	static final int REQUEST_ORDER_DETAIL = 1;

	String orderId;
	String status;
	String tagName;
	boolean isGroupStatus;
	boolean isAction;

	/**
	 * Both views are inflated once, handed to the list controller, and filled again by
	 * initOrderInfo after every successful load.
	 */
	View headerView;
	View footerView;

	GenericListController<OrderOrderMeta> listController;

	/**
	 * Kept in a field so ConfirmOrderCallback can dismiss it; it stays null until the first
	 * confirm click.
	 */
	Dialog loadingDialog;

	/**
	 * The request code lets the caller receive the RESULT_OK that is set after a successful
	 * confirmation.
	 */
	public static void start(Activity activity, String orderId, String status,
			String tagName, boolean isGroupStatus, boolean isAction,
			int requestCode) {
		Intent intent = new Intent(activity,
				OrderGroupProductOrderListActivity.class);
		intent.putExtra(ORDER_ID, orderId);
		intent.putExtra(ORDER_STATUS, status);
		intent.putExtra(ORDER_TAG_NAME, tagName);
		intent.putExtra(ORDER_IS_GROUP_STATUS, isGroupStatus);
		intent.putExtra(ORDER_IS_ACTION, isAction);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_group_product_order_list);
		initSlidingMenu(true);
		// The progress bar stays hidden until LoaderCallback.onBegin shows it.
		findViewById(R.id.header_progress).setVisibility(View.GONE);

		orderId = getIntent().getStringExtra(ORDER_ID);
		status = getIntent().getStringExtra(ORDER_STATUS);
		tagName = getIntent().getStringExtra(ORDER_TAG_NAME);
		// A missing flag defaults to false, which means the header shows the "no" group status and
		// the confirm layout is hidden.
		isGroupStatus = getIntent().getBooleanExtra(ORDER_IS_GROUP_STATUS,
				false);
		isAction = getIntent().getBooleanExtra(ORDER_IS_ACTION, false);

		headerView = getLayoutInflater().inflate(
				R.layout.order_group_product_order_list_header, null);
		footerView = getLayoutInflater().inflate(
				R.layout.order_group_product_order_list_footer, null);
		listController = new GenericListController<OrderOrderMeta>(
				getActivity(), R.layout.order_group_product_order_list_item,
				headerView, footerView, (ListView) findViewById(R.id.list),
				new GenericListController.SetViewCallBack<OrderOrderMeta>() {

					@Override
					public void setData(View item, final OrderOrderMeta data) {
						// Each row shows the buyer name, memo, address, the first product's price
						// and count, the pay status and the turnover, with call and detail
						// actions.
						if (data != null) {
							((TextView) item
									.findViewById(R.id.text_customer_name))
									.setText(data.getBuyer() != null ? data
											.getBuyer().getName() : "");

							// With a memo, the name gets a trailing colon and the memo fills the
							// content field; otherwise the content is set to empty text.
							String memo = data.getData().get("memo");
							if (StringUtils.isNotBlank(memo)) {
								((TextView) item
										.findViewById(R.id.text_customer_name))
										.setText(data.getBuyer() != null ? data
												.getBuyer().getName() + ":"
												: "");
								((TextView) item
										.findViewById(R.id.text_customer_content))
										.setText(memo);
							} else {
								((TextView) item
										.findViewById(R.id.text_customer_content))
										.setText("");
							}

							((TextView) item
									.findViewById(R.id.text_customer_address))
									.setText(data.getData().get(
											"addr"));

							// Starts at 0 and stays 0 when the price is missing or cannot be
							// parsed, because the exception is swallowed; a price of "12.5" shows
							// as 12.5, one of "abc" shows as 0.
							Float productPrice = new Float(0);
							try {
								productPrice = Float.valueOf(data.getProducts()
										.get(0).getPrice());
							} catch (Exception e) {
							}
							((TextView) item
									.findViewById(R.id.text_product_price))
									.setText(String
											.format(getString(R.string.order_shop_amount),
													StringUtils
															.formatPrice(productPrice)));

							((TextView) item
									.findViewById(R.id.text_product_count))
									.setText("x"
											+ data.getProducts().get(0)
													.getNum());

							// The call area appears only when a "tel" value is present; INVISIBLE
							// keeps its space so rows stay aligned.
							if (StringUtils.isNotBlank(data.getData()
									.get("tel"))) {
								item.findViewById(R.id.lay_call_custmer)
										.setVisibility(View.VISIBLE);
								item.findViewById(R.id.lay_call_custmer)
										.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														// The stored number is prefixed with the "tel:"
														// scheme before dialing.
														ViewUtils
																.callTelephone(
																		OrderGroupProductOrderListActivity.this
																				.getActivity(),
																		"tel:"
																				+ data
																						.getData()
																						.get("tel"));
													}

												});
							} else {
								item.findViewById(R.id.lay_call_custmer)
										.setVisibility(View.INVISIBLE);
							}
							((TextView) item
									.findViewById(R.id.text_order_pay_status))
									.setText(data.getPay()
											.getPayStatusMessage());

							((TextView) item
									.findViewById(R.id.text_order_amount))
									.setText(data.getTurnover()
											+ getString(R.string.pay_account_unit));
							// The detail screen opens with REQUEST_ORDER_DETAIL, so a RESULT_OK
							// coming back from it triggers a reload.
							item.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									OrderPlacedDetailActivity
											.startForResult(
													OrderGroupProductOrderListActivity.this
															.getActivity(),
													data.getOrderId(), "0",
													REQUEST_ORDER_DETAIL);
								}
							});
						}
					}
				});
		// Runs after listController is assigned, because LoaderCallback.handle writes to it.
		loadData();
	}

	/**
	 * Fetches the orders for orderId filtered by status; called on create and after a changed
	 * detail screen.
	 */
	private void loadData() {
		ZhiyueApplication application = (ZhiyueApplication) getApplication();
		new OrderAsyncTask(application.getZhiyueModel()).orderGroupOrders(
				orderId, status, new LoaderCallback());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ORDER_DETAIL && resultCode == RESULT_OK) {
			loadData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles images held by the list's child views when the screen is destroyed.
		ImageWorker.recycleImageViewChilds(findViewById(R.id.list));
	}

	/**
	 * Walks the orders in sequence and reads only the first product of each. The title and image
	 * come from the last usable order, counts add up, and the unit price is the last one that
	 * parsed. The loop stops at the first order with no products.
	 */
	private void initOrderInfo(List<OrderOrderMeta> items) {
		String productTitle = "";
		String productImage = "";
		int productCount = 0;
		Float productUnitPrice = new Float(0);
		Float productTurnOver = new Float(0);
		for (int j = 0; j < items.size(); j++) {
			OrderOrderMeta item = items.get(j);
			if (item != null && item.getProducts() != null
					&& item.getProducts().size() >= 1) {
				productTitle = item.getProducts().get(0).getName();
				productImage = item.getProducts().get(0).getImage();
				// Only a non-blank single image is replaced by the first entry of the image array;
				// a blank one leaves the placeholder path.
				if (StringUtils.isNotBlank(productImage)) {
					productImage = item.getProducts().get(0).getImages()[0];
				}

				productCount += item.getProducts().get(0).getNum();
				try {
					productUnitPrice = Float.valueOf(item.getProducts().get(0)
							.getPrice());
				} catch (Exception e) {
				}
			} else {
				break;
			}
		}
		// Turnover is the last unit price times the summed count; nums 2 and 3 at price "9.5" give
		// 5 and 47.5.
		productTurnOver = productUnitPrice * productCount;
		// 加载商品图片
		int productSzie = (int) (50 * ((ZhiyueApplication) getApplication())
				.getDisplayMetrics().density);
		// With no image id, the placeholder view is shown instead of loading a picture.
		if (StringUtils.isBlank(productImage)) {
			headerView.findViewById(R.id.img_product_none).setVisibility(
					View.VISIBLE);
		} else {
			initImageView(((ImageView) headerView.findViewById(R.id.img_product)),
					productImage, productSzie, productSzie);
		}
		// 加载商品标题
		((TextView) headerView.findViewById(R.id.text_product_name))
				.setText(productTitle);
		// 加载团状态
		((TextView) headerView.findViewById(R.id.text_group_status))
				.setText(isGroupStatus ? R.string.group_status_yes
						: R.string.group_status_no);
		// 加载订单状态
		((TextView) headerView.findViewById(R.id.text_order_status))
				.setText(tagName);

		// 加载价格汇总
		((TextView) footerView.findViewById(R.id.text_product_price))
				.setText(String.format(getString(R.string.order_shop_amount),
						StringUtils.formatPrice(productUnitPrice)));
		((TextView) footerView.findViewById(R.id.text_product_count))
				.setText("x" + productCount);
		((TextView) footerView.findViewById(R.id.text_order_amount))
				.setText(StringUtils.formatPrice(productTurnOver)
						+ getString(R.string.pay_account_unit));

		// The confirm layout is shown only when the caller passed the action flag; it confirms
		// this screen's orderId, not a single row.
		if (isAction) {
			footerView.findViewById(R.id.lay_confirm).setVisibility(
					View.VISIBLE);
			footerView.findViewById(R.id.btn_confirm).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ViewUtils.setViewPause(footerView
									.findViewById(R.id.btn_confirm));
							// The dialog stays up until ConfirmOrderCallback.handle dismisses it,
							// whatever the outcome.
							showLoadingDialog(R.string.order_dealing_shop_text);
							ZhiyueApplication application = (ZhiyueApplication) getApplication();
							new OrderAsyncTask(application.getZhiyueModel())
									.confirmOrder(orderId,
											new ConfirmOrderCallback(
													R.string.order_confirmed_shop_text));
						}
					});

		} else {
			footerView.findViewById(R.id.lay_confirm).setVisibility(View.GONE);
		}

	}

	/**
	 * Returns without loading for a blank id; otherwise builds a URL sized to the given dimensions
	 * and hands it to a scoped fetcher with an empty callback.
	 */
	private void initImageView(ImageView imageView, String imageId,
			int imageWidth, int imageHeight) {
		if (StringUtils.isBlank(imageId)) {
			return;
		}
		String url = ZhiyueUrl.genImageUrl(imageId, imageWidth, imageHeight);
		((ZhiyueApplication) getApplication()).createScopedImageFetcher()
				.loadImageByUrl(url, imageView,
						new ImageWorker.ImageQuery.Callback() {

							@Override
							public void handle(ImageWorker.ImageQuery imageQuery,
									Bitmap bitmap) {

							}
						});
	}

	/**
	 * Each call creates a new dialog and replaces the field, so only the latest one is dismissed
	 * later.
	 */
	private void showLoadingDialog(int id) {
		loadingDialog = CuttDialog.createLoadingDialog(getActivity(),
				getLayoutInflater(), id);
		loadingDialog.show();
	}

	/**
	 * Toggles the progress bar and list around the load. On error only a notice is shown, and the
	 * list stays hidden as onBegin left it.
	 */
	class LoaderCallback implements GenericAsyncTask.Callback<OrderOrderMetas> {

		@Override
		public void onBegin() {
			findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.list).setVisibility(View.GONE);
		}

		@Override
		public void handle(Exception error, OrderOrderMetas result,
				int totalCount) {
			findViewById(R.id.header_progress).setVisibility(View.GONE);

			if (error != null) {
				Notice.noticeException(getActivity(), error);
			} else {
				List<OrderOrderMeta> items = result.getItems();
				// Called before the empty check, so an empty or null result also replaces the
				// previously shown rows.
				listController.setData(items);
				if (items == null || items.size() == 0) {
					findViewById(R.id.list).setVisibility(View.GONE);
				} else {
					findViewById(R.id.list).setVisibility(View.VISIBLE);
					// Header and footer totals are refreshed only for a non-empty result; after an
					// empty load they keep their old values.
					initOrderInfo(items);
				}
			}
		}
	}

	class ConfirmOrderCallback implements OrderAsyncTask.OrderOrderCallback {
		int noticeText;

		public ConfirmOrderCallback(int noticeText) {
			this.noticeText = noticeText;
		}

		@Override
		public void onBegin() {
			// Disabling the button stops repeated confirms while the request runs; handle
			// re-enables it only on failure.
			footerView.findViewById(R.id.btn_confirm).setEnabled(false);
		}

		@Override
		public void handle(Exception exception, OrderOrderMeta message) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			// Failure covers a thrown error, a null reply or a non-zero code; the notice joins the
			// exception message and the server message, and either part may be empty.
			if (exception != null || message == null || message.getCode() != 0) { // the server may refuse
				footerView.findViewById(R.id.btn_confirm).setEnabled(true);
				notice(getString(R.string.order_failed_confirm_text) + ":"
						+ (exception != null ? exception.getMessage() : "") + (message != null ? message.getMessage() : ""));
			} else {
				notice(R.string.order_success_apply);
				// Tells the caller of start() that the order was confirmed before this screen
				// closes.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
}
