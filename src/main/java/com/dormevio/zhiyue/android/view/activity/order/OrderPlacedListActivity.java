/*
 * Lists orders in a pull-to-refresh list, either orders the user placed or orders a shop received,
 * as chosen by the type extra, and filters them by the status tag picked in
 * OrderPlacedListTagView. Tag changes and successful order actions bump currentTransactionId and
 * start a reload through OrderAsyncTask; a pull-to-refresh reloads under the current id. Each
 * LoaderCallback remembers the id it was created with and drops its result once a newer load has
 * begun. The adapter draws each order as either a group-buy row or a full row whose action buttons
 * come from four status-keyed tables, chosen by side and pay type. Button listeners read the order
 * from the button tag, run the server action and reload, and screens that return RESULT_OK trigger
 * a refresh through onActivityResult.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta.OrderOrderMetaStatus;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMetas;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductCountMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMetas;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.activity.chatting.ChattingActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.OrderPreviewActivityFactory;
import com.dormevio.zhiyue.android.view.activity.vip.OrderClosedDialog;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.badge.BadgeBroadcast;
import com.dormevio.zhiyue.android.view.commen.LoadMoreListView;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;
import com.dormevio.zhiyue.android.view.widget.CuttListDialog;
import com.dormevio.zhiyue.android.view.widget.SlidingMenu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class OrderPlacedListActivity extends FrameActivity {
	/**
	 * Request codes for screens started from rows. onActivityResult refreshes the list when one of
	 * the handled codes comes back with RESULT_OK.
	 */
	static final int REQUEST_ORDER_PAY = 1;
	static final int REQUEST_ORDER_APPEAL = 2;
	static final int REQUEST_SHOW_DETAIL = 0;
	static final int REQUEST_REVIEW_DETAIL = 5;
	static final int REQUEST_SHOW_SHOP = 3;
	static final int REQUEST_CODE_REVIEW = 4;
	static final int REQUEST_SHOW_REVIEW = 6;
	static final int REQUEST_ORDER_GROUP_LIST = 7;

	/**
	 * Raw type extra. isReceivedOrder(type) decides between shop-side and buyer-side behavior
	 * across the whole screen, including which option maps, sections and badges are used.
	 */
	String type;
	/**
	 * Overwritten by insertProduct with the image id of each product row that has an image, just
	 * before that image is loaded.
	 */
	String imageId;
	/**
	 * Generation counter for list loads. Each LoaderCallback copies it at creation and ignores its
	 * callbacks unless the two still match. Bumping it before a reload therefore makes any older
	 * request's result harmless.
	 */
	int currentTransactionId;
	/**
	 * Status filter of the selected tag. getStatusQueryParam sends it as the query parameter, and
	 * the adapter passes it on to group rows.
	 */
	int status;
	String tagName;
	OrderProductMeta item;

	LoadMoreListView listView;
	OrderPlacedListAdapter adapter;
	OrderAsyncTask orderAsyncTask;
	LayoutInflater layoutInflater;
	OrderPlacedListTagView listTagView;
	static final String Type = "type";
	static final String FIELDS_NAME = "name";
	/**
	 * Last page returned by a successful load. loadMorePlacedOrders receives it so the next page
	 * continues from where this one ended.
	 */
	OrderOrderMetas lastResult = null;

	/**
	 * Opens the list. Type "0" shows orders received by the shop; any other value shows orders the
	 * user placed.
	 */
	public static void start(Context context, String type) {
		Intent intent = new Intent(context, OrderPlacedListActivity.class);
		intent.putExtra(OrderPlacedListActivity.Type, type);
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ORDER_PAY && resultCode == Activity.RESULT_OK) {
			listView.setRefreshing();
		} else if (requestCode == REQUEST_ORDER_APPEAL && resultCode == Activity.RESULT_OK) {
			listView.setRefreshing();
		} else if (requestCode == REQUEST_SHOW_DETAIL && resultCode == Activity.RESULT_OK) {
			listView.setRefreshing();
		} else if (requestCode == REQUEST_CODE_REVIEW && resultCode == Activity.RESULT_OK) {
			listView.setRefreshing();
		} else if (requestCode == REQUEST_REVIEW_DETAIL && resultCode == Activity.RESULT_OK) {
			listView.setRefreshing();
		} else if (requestCode == REQUEST_ORDER_GROUP_LIST && resultCode == Activity.RESULT_OK) {
			listView.setRefreshing();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_order_custormer_order_list);

		super.initSlidingMenu();
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		type = getIntent().getStringExtra(Type);
		// A tag change resets the list. Bumping currentTransactionId orphans any load still in
		// flight, and the adapter is cleared while storing the new status and tag.
		// setRefreshing(false) then starts a refresh, which the listener below turns into
		// reloadOrders. The callback uses listView and adapter; both are assigned below, before
		// initView runs.
		this.listTagView = new OrderPlacedListTagView(getActivity(), new OrderPlacedListTagView.TagChangeCallback() {

			@Override
			public void handle(int status, String tagName) {
				OrderPlacedListActivity.this.status = status;
				OrderPlacedListActivity.this.tagName = tagName;
				currentTransactionId++;
				stopLoading();
				listView.setNoMoreData();
				adapter.setList(null, 0, "", false);
				listView.setRefreshing(false);

			}
		});

		this.listView = (LoadMoreListView) findViewById(R.id.list_order);
		layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// One OrderAsyncTask serves the list loads and every order action. Review lookups create
		// their own instance.
		this.orderAsyncTask = new OrderAsyncTask(((ZhiyueApplication) getApplicationContext()).getZhiyueModel());
		// Starts with no rows and haveMoreData true, so nothing shows until the first load
		// returns.
		adapter = new OrderPlacedListAdapter(new ArrayList<OrderOrderMeta>(0), true, layoutInflater);
		listView.setAdapter(adapter);
		// A pull made while a load-more is running only ends the refresh state and starts nothing.
		// Otherwise the footer is reset to no-more-data and a fresh first page is requested under
		// the current transaction id.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (isDataLoading()) {
					stopLoading();
				} else {
					listView.setNoMoreData();
					reloadOrders();
				}
			}

		});
		// initView comes last so that any tag callback it triggers finds listView and adapter
		// ready. The boolean is false for received orders and true for placed orders, and the
		// saved bundle restores the tag view's state.
		if (isReceivedOrder(type)) {
			((TextView) this.findViewById(R.id.header_title)).setText(getString(R.string.order_received));
			listTagView.initView(false, savedInstanceState);
		}
		else {
			((TextView) this.findViewById(R.id.header_title)).setText(getString(R.string.order_placed));
			listTagView.initView(true, savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Tag view state goes into the bundle that onCreate later passes back to initView.
		listTagView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ImageWorker.recycleImageViewChilds(listView);
	}

	/**
	 * Example: status 3 gives "3", which is sent as the status filter of the request.
	 */
	private String getStatusQueryParam() {
		String status = "";
		// -99 stands for the "all" tag, which sends no status filter
		if (this.status != OrderOrderMetaStatus.QUERY_CUSTOMER_ALL) {
			status = "" + this.status;
		}
		return status;
	}

	/**
	 * With no more data the footer shows the end state. With more data it installs a load-more
	 * listener that continues from lastResult. onLoadMore returns false when a load-more or a
	 * refresh is already running, so the list knows no request was started.
	 */
	private void resetFooter(boolean haveMoreData) {
		if (!haveMoreData) {
			listView.setNoMoreData();
		} else {
			listView.setMore(new LoadMoreListView.OnLoadMoreListener() {

				@Override
				public boolean onLoadMore() {

					boolean run = false;
					if (!isDataLoading() && !isRefreshing()) {
						orderAsyncTask.loadMorePlacedOrders(type, getStatusQueryParam(), lastResult,
								new LoaderCallback(currentTransactionId, status, tagName));
						run = true;
					}
					return run;
				}

			});
		}
	}

	/**
	 * Requests the first page for the current filter. The callback is bound to the current
	 * transaction id, so callers that need earlier loads ignored must bump the id first.
	 */
	private void reloadOrders() {
		orderAsyncTask
				.loadNewPlacedOrders(type, getStatusQueryParam(), new LoaderCallback(currentTransactionId, status, tagName));
	}

	private boolean isDataLoading() {
		return listView.isLoadingMore();
	}

	private boolean isRefreshing() {
		return listView.isRefreshing();
	}

	/**
	 * Ends only the pull-to-refresh state. A running load-more footer is left alone.
	 */
	private void destoryLoading() {
		if (isRefreshing())
			listView.onRefreshComplete();
	}

	private void stopLoading() {
		destoryLoading();
	}

	/**
	 * Type "0" means the shop-side view of received orders; null or any other value means orders
	 * the user placed.
	 */
	public static boolean isReceivedOrder(String type) {
		return StringUtils.equals(type, "0");
	}

	/**
	 * Receives both first-page and load-more results. It snapshots the transaction id, status and
	 * tag name at creation, so a late result for an old filter is ignored and the adapter gets the
	 * filter that the request was made with.
	 */
	class LoaderCallback implements OrderAsyncTask.PlacedOrderListCallback {
		/**
		 * Order id of the marker row in emptyListForShow. getView draws any row carrying this id
		 * as the empty-state view.
		 */
		public static final String INVALID_ORDER_ID = "-9999";
		int transactionId;
		int status;
		String tagName;
		ArrayList<OrderOrderMeta> emptyListForShow;

		LoaderCallback(int transactionId, int status, String tagName) {
			this.transactionId = transactionId;
			this.status = status;
			this.tagName = tagName;
			// A one-row list holding only the marker order, shown in place of an empty result.
			emptyListForShow = new ArrayList<OrderOrderMeta>();
			OrderOrderMeta orderOrderMeta = new OrderOrderMeta();
			orderOrderMeta.setOrderId(INVALID_ORDER_ID);
			emptyListForShow.add(orderOrderMeta);
		}

		@Override
		public void onBegin() {
			// Only the current load shows the header spinner and disables the list while it runs.
			if (currentTransactionId == transactionId) {
				findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
				listView.setLoadingData();
				listView.setEnabled(false);
			}
		}

		@Override
		public void handle(Exception e, OrderOrderMetas result, int newCount, boolean haveMoreData) {
			// Example: a load starts with id 4, then the user switches tags and the id becomes 5.
			// When the old load finishes, 4 != 5, so nothing is touched and the spinner stays
			// under the new load's control.
			if (currentTransactionId == transactionId) {
				findViewById(R.id.header_progress).setVisibility(View.GONE);
				listView.setEnabled(true);

				// On error the current rows and footer stay as they were, and only a notice is
				// shown.
				if (e != null) {
					Notice.noticeException(getActivity(), e);

				} else {
					// The page's items replace the adapter contents, lastResult becomes the cursor
					// for the next load-more, and the footer follows haveMoreData.
					adapter.setList(result.getItems(), status, tagName, haveMoreData);
					lastResult = result;
					resetFooter(haveMoreData);

					// An empty page swaps in the marker row with haveMoreData false, so the list
					// shows the empty view rather than nothing. The footer has already been set by
					// resetFooter.
					if (null == lastResult || lastResult.size() == 0)
						adapter.setList(emptyListForShow, status, tagName, false);
					// Badge numbers from the response update the tag bar and, depending on the
					// side, the shop badge or the order badge in the user center.
					listTagView.setBadgeNum(result.getBadge());

					if (isReceivedOrder(type))
						BadgeBroadcast.setUserCenterShops(getActivity(), result.getBadgeCount());
					else
						BadgeBroadcast.setUserCenterOrders(getActivity(), result.getBadgeCount());

				}
				// Runs for success and error alike, ending the pull-to-refresh state that the load
				// was started from.
				destoryLoading();
			}
		}
	}

	/**
	 * Holds the rows for the list and builds every per-order action handler once. Each row is
	 * bound by ViewHolder or GroupViewHolder, and a full row's buttons get their text and listener
	 * from one of the four option maps.
	 */
	class OrderPlacedListAdapter extends BaseAdapter {
		/**
		 * Replaced, not cleared, by setList. Null entries are never added.
		 */
		private List<OrderOrderMeta> orderList = new ArrayList<OrderOrderMeta>();
		private LayoutInflater layoutInflater;
		private boolean haveMoreData;
		/**
		 * The four maps are keyed by order status and hold the button set for that status, split
		 * by shop or customer side and by cash or online payment. A status missing from a map
		 * shows no buttons.
		 */
		private TreeMap<Integer, OrderButtonsOptionItem> optionMapForShoperOnline;
		private TreeMap<Integer, OrderButtonsOptionItem> optionMapForShoperCash;
		private TreeMap<Integer, OrderButtonsOptionItem> optionMapForCustomerOnline;
		private TreeMap<Integer, OrderButtonsOptionItem> optionMapForCustomerCash;
		final int green = Color.parseColor("#ff2ECC71");
		final int red = Color.parseColor("#ffE74C3C");
		/**
		 * Holds the most recently created loading dialog; action callbacks dismiss it when their
		 * result arrives.
		 */
		Dialog loadingDialog;
		/**
		 * Built once and reused for every empty-state row.
		 */
		View emptyView;
		/**
		 * Status and tag name of the current list. Group rows pass them on so the group screen
		 * opens with the same filter.
		 */
		private int status;
		private String tagName;

		public OrderPlacedListAdapter(List<OrderOrderMeta> list, boolean haveMoreData, LayoutInflater layoutInflater) {
			super();
			addListData(list);
			this.haveMoreData = haveMoreData;
			this.layoutInflater = layoutInflater;
			initOptionMap();

		}

		/**
		 * Stores the filter, rebuilds the row list from list (null gives an empty list) and
		 * notifies the list view.
		 */
		public void setList(List<OrderOrderMeta> list, int status, String tagName, boolean haveMoreData) {
			orderList = new ArrayList<OrderOrderMeta>();
			this.status = status;
			this.tagName = tagName;
			addListData(list);
			this.haveMoreData = haveMoreData;
			notifyDataSetChanged();
		}

		/**
		 * initButtons sets the row's order as the tag of each visible button, which is how these
		 * listeners find the order. Any other tag yields null, and the click then does nothing.
		 */
		private OrderOrderMeta getOrderMetaFromView(View view) {
			if (view.getTag() instanceof OrderOrderMeta) {
				return (OrderOrderMeta) view.getTag();
			}
			return null;
		}

		/**
		 * Example: showLoadingDialog(R.string.order_dealing_refund_text) shows a loading dialog
		 * with that message until an action callback dismisses it.
		 */
		private void showLoadingDialog(int text) {
			loadingDialog = CuttDialog.createLoadingDialog(getActivity(), getLayoutInflater(), text);
			loadingDialog.show();
		}

		/**
		 * Most listeners below share one shape: confirm in a dialog, show the loading dialog, call
		 * an OrderAsyncTask action, then on a result with code 0 bump currentTransactionId, reload
		 * and show a success notice. Any other outcome shows action_fail followed by the exception
		 * message and the server message.
		 */
		private void initOptionMap() {
			optionMapForShoperOnline = new TreeMap<Integer, OrderButtonsOptionItem>();
			optionMapForShoperCash = new TreeMap<Integer, OrderButtonsOptionItem>();
			optionMapForCustomerOnline = new TreeMap<Integer, OrderButtonsOptionItem>();
			optionMapForCustomerCash = new TreeMap<Integer, OrderButtonsOptionItem>();
			// Shop side: after confirmation, cancels the order through orderCancel with empty
			// extra arguments. Error text example: with no exception and a server message
			// "closed", the notice reads action_fail followed by "closed"; with neither, only
			// action_fail shows.
			View.OnClickListener // 退款关闭
			shopRefundAndCloseListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();

						ViewUtils.setViewPause(view);
						CuttDialog
								.createConfirmDialog(getActivity(), layoutInflater,
										getString(R.string.order_dialog_refund_text), "", getString(R.string.order_refund_to_customer),
										new CuttDialog.ConfirmCallback() {
											@Override
											public void onClick(View view) {
												showLoadingDialog(R.string.order_dealing_refund_text);
												orderAsyncTask.orderCancel(orderId, "", "", new GenericAsyncTask.Callback<ActionMessage>() {

													@Override
													public void onBegin() {
														findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
													}

													@Override
													public void handle(Exception e, ActionMessage result, int newCount) {
														findViewById(R.id.header_progress).setVisibility(View.GONE);
														if (loadingDialog != null) {
															loadingDialog.dismiss();
														}
														if (e == null && result != null && result.getCode() == 0) {
															currentTransactionId++;
															reloadOrders();
															notice(R.string.order_refund_success_from_shop);
														} else {
															String errorMsg = getString(R.string.action_fail)
																	+ ((e != null) ? e.getMessage() : "")
																	+ ((result != null) ? result.getMessage() : "");
															notice(errorMsg);
														}
													}
												});
											}
										}, null);
					}
				}
			};
			// Same flow and texts as the listener above, but calls refundConfirm.
			View.OnClickListener // 退款确认
			shopRefundConfirmListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();

						ViewUtils.setViewPause(view);
						CuttDialog
								.createConfirmDialog(getActivity(), layoutInflater,
										getString(R.string.order_dialog_refund_text), "", getString(R.string.order_refund_to_customer),
										new CuttDialog.ConfirmCallback() {
											@Override
											public void onClick(View view) {
												showLoadingDialog(R.string.order_dealing_refund_text);
												orderAsyncTask.refundConfirm(orderId, new GenericAsyncTask.Callback<ActionMessage>() {

													@Override
													public void onBegin() {
														findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
													}

													@Override
													public void handle(Exception e, ActionMessage result, int newCount) {
														findViewById(R.id.header_progress).setVisibility(View.GONE);
														if (loadingDialog != null) {
															loadingDialog.dismiss();
														}
														if (e == null && result != null && result.getCode() == 0) {
															currentTransactionId++;
															reloadOrders();
															notice(R.string.order_refund_success_from_shop);
														} else {
															String errorMsg = getString(R.string.action_fail)
																	+ ((e != null) ? e.getMessage() : "")
																	+ ((result != null) ? result.getMessage() : "");
															notice(errorMsg);
														}
													}
												});
											}
										}, null);
					}
				}
			};
			// Same flow with its own prompt; calls refundDeny and shows a denied-refund notice on
			// success.
			View.OnClickListener // 退款拒绝
			shopRefundDenyListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();

						ViewUtils.setViewPause(view);
						CuttDialog
								.createConfirmDialog(getActivity(), layoutInflater,
										getString(R.string.order_deny_refund_text), "", getString(R.string.btn_ok),
										new CuttDialog.ConfirmCallback() {
											@Override
											public void onClick(View view) {
												showLoadingDialog(R.string.order_dealing_refund_text);
												orderAsyncTask.refundDeny(orderId, new GenericAsyncTask.Callback<ActionMessage>() {

													@Override
													public void onBegin() {
														findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
													}

													@Override
													public void handle(Exception e, ActionMessage result, int newCount) {
														findViewById(R.id.header_progress).setVisibility(View.GONE);
														if (loadingDialog != null) {
															loadingDialog.dismiss();
														}
														if (e == null && result != null && result.getCode() == 0) {
															currentTransactionId++;
															reloadOrders();
															notice(R.string.order_deny_refund_success);
														} else {
															String errorMsg = getString(R.string.action_fail)
																	+ ((e != null) ? e.getMessage() : "")
																	+ ((result != null) ? result.getMessage() : "");
															notice(errorMsg);
														}
													}
												});
											}
										}, null);
					}
				}
			};
			// Opens the shop's review screen for the order's products without any server call.
			View.OnClickListener // 查看评论
			shopShowReviewListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						ProductCommentShopActivity.start(getActivity(), orderId, orderMeta.getProducts(), REQUEST_SHOW_REVIEW);
					}
				}
			};
			// No confirm dialog and no loading dialog here. The clicked button is disabled until
			// the callback re-enables it, and success reloads without a notice. The callback uses
			// the button captured from onClick.
			View.OnClickListener // 订单取消
			shopOrderCancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();
						view.setEnabled(false);
						orderAsyncTask.orderCancel(orderId, "", "", new GenericAsyncTask.Callback<ActionMessage>() {

							@Override
							public void onBegin() {
								findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
							}

							@Override
							public void handle(Exception e, ActionMessage result, int newCount) {
								findViewById(R.id.header_progress).setVisibility(View.GONE);
								view.setEnabled(true);
								if (e == null && result != null && result.getCode() == 0) {
									currentTransactionId++;
									reloadOrders();
								} else {
									String errorMsg = getString(R.string.action_fail)
											+ ((e != null) ? e.getMessage() : "")
											+ ((result != null) ? result.getMessage() : "");
									notice(errorMsg);
								}
							}
						});
					}
				}
			};
			// Disables the button and shows the loading dialog at once. confirmOrder returns the
			// updated order, whose code is checked the same way as an ActionMessage.
			View.OnClickListener // 确认订单
			shopConfrimListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						String orderId = orderMeta.getOrderId();
						view.setEnabled(false);
						showLoadingDialog(R.string.order_dealing_shop_text);
						orderAsyncTask.confirmOrder(orderId, new OrderAsyncTask.OrderOrderCallback() {
							@Override
							public void onBegin() {
								findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
							}

							@Override
							public void handle(Exception e, OrderOrderMeta result) {
								findViewById(R.id.header_progress).setVisibility(View.GONE);
								view.setEnabled(true);
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
								if (e == null && result != null && result.getCode() == 0) {
									currentTransactionId++;
									reloadOrders();
									notice(R.string.order_confirmed_shop_text);
								} else {
									String errorMsg = getString(R.string.action_fail)
											+ ((e != null) ? e.getMessage() : "")
											+ ((result != null) ? result.getMessage() : "");
									notice(errorMsg);
								}
							}
						});
					}
				}
			};
			// Buyer-side cancel: a confirm dialog, then the same orderCancel call the shop side
			// uses.
			View.OnClickListener // 客人订单取消
			customOrderCancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						CuttDialog.createConfirmDialog(getActivity(), layoutInflater,
								getString(R.string.order_cancle_dialog_text), "", getString(R.string.order_cancel_text),
								new CuttDialog.ConfirmCallback() {
									@Override
									public void onClick(View view) {
										showLoadingDialog(R.string.order_cancle_dialog_title);
										orderAsyncTask.orderCancel(orderId, "", "", new GenericAsyncTask.Callback<ActionMessage>() {
											@Override
											public void onBegin() {
												findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
											}

											@Override
											public void handle(Exception e, ActionMessage result, int newCount) {
												findViewById(R.id.header_progress).setVisibility(View.GONE);
												if (loadingDialog != null) {
													loadingDialog.dismiss();
												}
												if (e == null && result != null && result.getCode() == 0) {
													currentTransactionId++;
													reloadOrders();
													notice(R.string.order_cancel_success_text);
												} else {
													String errorMsg = getString(R.string.action_fail)
															+ ((e != null) ? e.getMessage() : "")
															+ ((result != null) ? result.getMessage() : "");
													notice(errorMsg);
												}
											}
										});
									}
								}, null);
					}
				}
			};
			// Opens the appeal screen with the order's pay type as a decimal string; for example,
			// pay type 1 becomes "1". A RESULT_OK from it refreshes the list.
			View.OnClickListener // 客人申诉
			customAppealListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						OrderCustomerAppealActivity.startForResult(getActivity(), orderId, Integer.valueOf(orderMeta
								.getPay().getType()).toString(), REQUEST_ORDER_APPEAL);
					}
				}
			};

			// Hands the order to OrderClosedDialog, and the list reloads only when that dialog
			// reports a close.
			View.OnClickListener // 商家成交关闭
			shopOrderCloseListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						OrderClosedDialog dialog = new OrderClosedDialog(getActivity(), orderMeta, new OrderClosedDialog.CloseCallback() {
							@Override
							public void onClosed() {
								// 刷新界面
								currentTransactionId++;
								reloadOrders();
							}
						});
						dialog.show();
					}
				}
			};

			// Buyer refund request through refundApply, in the shared confirm-and-reload flow.
			View.OnClickListener // 客人退款申请
			customRefundApplyListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						CuttDialog.createConfirmDialog(getActivity(), layoutInflater,
								getString(R.string.order_refund_customer_dialog_text), "", getString(R.string.order_refund_text),
								new CuttDialog.ConfirmCallback() {
									@Override
									public void onClick(View view) {
										showLoadingDialog(R.string.order_dealing_refund_text);
										orderAsyncTask.refundApply(orderId, new GenericAsyncTask.Callback<ActionMessage>() {

											@Override
											public void onBegin() {
												findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
											}

											@Override
											public void handle(Exception e, ActionMessage result, int newCount) {
												findViewById(R.id.header_progress).setVisibility(View.GONE);
												if (loadingDialog != null) {
													loadingDialog.dismiss();
												}
												if (e == null && result != null && result.getCode() == 0) {
													currentTransactionId++;
													reloadOrders();
													notice(R.string.order_applied_refund_text);
												} else {
													String errorMsg = getString(R.string.action_fail)
															+ ((e != null) ? e.getMessage() : "")
															+ ((result != null) ? result.getMessage() : "");
													notice(errorMsg);
												}
											}
										});
									}
								}, null);
					}
				}
			};

			// Offers ways to reach the shop. The contact fields live on this listener and are
			// overwritten on every click, so the list dialog's callback reads the values of the
			// order clicked last.
			View.OnClickListener // 客人关闭申请
			customCloseApplyListener = new View.OnClickListener() {
				String tel;
				String shopOwnerId;
				String shopOwnerName;

				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						ViewUtils.setViewPause(view);
						final String orderId = orderMeta.getOrderId();
						tel = orderMeta.getItem() != null ? orderMeta.getItem().getOwnerTel() : "";
						shopOwnerId = orderMeta.getItem() != null ? orderMeta.getItem().getOwnerUserId() : "";
						shopOwnerName = orderMeta.getItem() != null ? orderMeta.getItem().getOwnerUserName() : "";
						CharSequence[] itemsAll = { getString(R.string.order_contact_shop_tel),
								getString(R.string.order_contact_shop_message) };
						final CharSequence[] itemsSingel = { getString(R.string.order_contact_shop_message) };
						CharSequence[] items = null;
						// The choices depend on what is known. With a phone number, index 0 calls
						// and index 1 opens chat. With only an owner id, the single item at index
						// 0 opens chat. With neither, items stays null.
						if (StringUtils.isNotBlank(tel)) {
							items = itemsAll;
						} else if (StringUtils.isNotBlank(shopOwnerId)) {
							items = itemsSingel;
						}

						Dialog closeApplyDialog = CuttListDialog.createDialog(getActivity(), layoutInflater,
								getString(R.string.order_apply_colse), items, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int item) {
										// Example: with tel blank and an owner id set, the
										// one-item list is shown, so a tap on index 0 falls
										// through to the chat branch.
										switch (item) {
										case 0:
											if (StringUtils.isNotBlank(tel)) {
												ViewUtils.callTelephone(getActivity(), ("tel:" + tel));
											}
											else if (StringUtils.isNotBlank(shopOwnerId)) {
												doChatting(shopOwnerId, shopOwnerName);
											}
											dialog.dismiss();
											break;
										case 1:
											if (StringUtils.isNotBlank(shopOwnerId))
												doChatting(shopOwnerId, shopOwnerName);
											dialog.dismiss();
											break;
										}
									}

								}, null);

						// 直接显示
						closeApplyDialog.show();
					}
				}
			};

			// Runs finishOrder, the same call the finish listener below makes, with its own
			// prompt, loading text and success notice.
			View.OnClickListener // 客人交易关闭
			customPayAndOrderCloseListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						CuttDialog.createConfirmDialog(getActivity(), layoutInflater,
								getString(R.string.order_confirm_customer_dialog_text), "", getString(R.string.order_confirm_text),
								new CuttDialog.ConfirmCallback() {
									@Override
									public void onClick(View view) {
										showLoadingDialog(R.string.order_pay_fail_apli_doing);
										orderAsyncTask.finishOrder(orderId, new GenericAsyncTask.Callback<ActionMessage>() {

											@Override
											public void onBegin() {
												findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
											}

											@Override
											public void handle(Exception e, ActionMessage result, int newCount) {
												findViewById(R.id.header_progress).setVisibility(View.GONE);
												if (loadingDialog != null) {
													loadingDialog.dismiss();
												}
												if (e == null && result != null && result.getCode() == 0) {
													currentTransactionId++;
													reloadOrders();
													notice(R.string.order_paied_to_shop);
												} else {
													String errorMsg = getString(R.string.action_fail)
															+ ((e != null) ? e.getMessage() : "")
															+ ((result != null) ? result.getMessage() : "");
													notice(errorMsg);
												}
											}
										});
									}
								}, null);
					}
				}
			};
			// Buyer completes the order through finishOrder, in the shared confirm-and-reload
			// flow.
			View.OnClickListener // 交易完成
			customFinishOrderListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						final String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						CuttDialog.createConfirmDialog(getActivity(), layoutInflater,
								getString(R.string.order_to_do_comfirm_customer), "", getString(R.string.order_confirm_order_close),
								new CuttDialog.ConfirmCallback() {

									@Override
									public void onClick(View view) {
										showLoadingDialog(R.string.order_doing_deal_text);
										orderAsyncTask.finishOrder(orderId, new GenericAsyncTask.Callback<ActionMessage>() {

											@Override
											public void onBegin() {
												findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
											}

											@Override
											public void handle(Exception e, ActionMessage result, int newCount) {
												findViewById(R.id.header_progress).setVisibility(View.GONE);
												if (loadingDialog != null) {
													loadingDialog.dismiss();
												}
												if (e == null && result != null && result.getCode() == 0) {
													currentTransactionId++;
													reloadOrders();
													notice(R.string.order_done_text);
												} else {
													String errorMsg = getString(R.string.action_fail)
															+ ((e != null) ? e.getMessage() : "")
															+ ((result != null) ? result.getMessage() : "");
													notice(errorMsg);
												}
											}
										});
									}
								}, null);
					}
				}
			};

			// Parses the amount, turnover and discount strings into floats and opens the payment
			// screen. A RESULT_OK from it refreshes the list.
			View.OnClickListener // 客人付款
			customPayOrderListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						ViewUtils.setViewPause(view);
						String orderId = orderMeta.getOrderId();
						float amount = Float.valueOf(orderMeta.getAmount());
						float turnover = Float.valueOf(orderMeta.getTurnover());
						float discount = Float.valueOf(orderMeta.getDiscount());
						OrderPayActivity.startForResult(getActivity(), orderId, amount, turnover, discount,
								orderMeta.getIsShareDiscount(), REQUEST_ORDER_PAY);
					}
				}
			};

			// A single-product order fetches the order's reviews and opens the single-product
			// review screen with the first review, or with null when there is none. An order with
			// several products opens the per-product list instead. A separate OrderAsyncTask is
			// created for the lookup.
			View.OnClickListener // 评论
			customReviewListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						if (orderMeta.getProducts().size() == 1) {
							new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).getReviews(orderId,
									true, null, false, new OrderAsyncTask.ProductReviewListCallback() {

										@Override
										public void onBegin() {
											findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
										}

										@Override
										public void handle(Exception e, ProductReviewMetas result, int newCount,
												boolean hasMore) {
											findViewById(R.id.header_progress).setVisibility(View.GONE);
											if (e == null && result != null) {
												ProductReviewMeta meta = null;
												if (result.getItems() != null && result.getItems().size() != 0) {
													meta = result.getItems().get(0);
												}
												ProductCommentCustomerActivity.start(getActivity(), orderMeta
														.getProducts().get(0), meta, orderId, REQUEST_REVIEW_DETAIL);
											} else {
												Notice.notice(
														getActivity(),
														getString(R.string.action_fail)
																+ ":"
																+ ((e != null) ? e.getMessage() : ""));
											}
										}
									});
						} else {
							OrderProductCommentListActivity.start(getActivity(), orderMeta.getProducts(),
									orderMeta.getOrderId(), REQUEST_CODE_REVIEW);
						}
					}
				}
			};
			// Same code path as the review listener above, used for orders that already have a
			// review.
			View.OnClickListener // 查看评论
			customShowReviewListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					OrderOrderMeta orderMeta = getOrderMetaFromView(view);
					if (orderMeta != null) {
						String orderId = orderMeta.getOrderId();
						ViewUtils.setViewPause(view);
						if (orderMeta.getProducts().size() == 1) {
							new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).getReviews(orderId,
									true, null, false, new OrderAsyncTask.ProductReviewListCallback() {

										@Override
										public void onBegin() {
											findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
										}

										@Override
										public void handle(Exception e, ProductReviewMetas result, int newCount,
												boolean hasMore) {
											findViewById(R.id.header_progress).setVisibility(View.GONE);
											if (e == null && result != null) {
												ProductReviewMeta meta = null;
												if (result.getItems() != null && result.getItems().size() != 0) {
													meta = result.getItems().get(0);
												}
												ProductCommentCustomerActivity.start(getActivity(), orderMeta
														.getProducts().get(0), meta, orderId, REQUEST_REVIEW_DETAIL);
											} else {
												Notice.notice(
														getActivity(),
														getString(R.string.action_fail)
																+ ":"
																+ ((e != null) ? e.getMessage() : ""));
											}
										}
									});
						} else {
							OrderProductCommentListActivity.start(getActivity(), orderMeta.getProducts(),
									orderMeta.getOrderId(), REQUEST_CODE_REVIEW);
						}
					}
				}
			};

			// Buttons are given in black, red, yellow order. Example: a received online order in
			// SHOP_UNCONFIRM shows a black close button and a yellow confirm button, with red
			// hidden.
			this.optionMapForShoperOnline.put(OrderOrderMetaStatus.SHOP_CONFIRMED, new OrderButtonsOptionItem(null,
					new ButtonOptionItem(R.string.order_refund, shopRefundAndCloseListener), null));
			this.optionMapForShoperOnline.put(OrderOrderMetaStatus.SHOP_UNCONFIRM, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.oreder_close_text, shopOrderCloseListener), null,
					new ButtonOptionItem(R.string.order_shop_confirm_text, shopConfrimListener)));

			this.optionMapForShoperOnline.put(OrderOrderMetaStatus.REFUNDING, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_refuse_refund, shopRefundDenyListener), new ButtonOptionItem(
							R.string.order_refund_to_customer, shopRefundConfirmListener), null));

			this.optionMapForShoperOnline.put(OrderOrderMetaStatus.USER_UNREVIEW, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_reivewed_text, shopShowReviewListener), null, null));

			this.optionMapForShoperOnline.put(OrderOrderMetaStatus.USER_REVIEWED, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_reivewed_text, shopShowReviewListener), null, null));

			this.optionMapForShoperOnline.put(OrderOrderMetaStatus.UNGROUP_BUYING, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.oreder_close_text, shopRefundAndCloseListener), null, null));

			// Shop side, cash payment: only USER_OFFLINE and SHOP_CONFIRMED orders get buttons.
			this.optionMapForShoperCash.put(OrderOrderMetaStatus.USER_OFFLINE, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.oreder_close_text, shopOrderCloseListener), null, new ButtonOptionItem(
							R.string.order_shop_confirm_text, shopConfrimListener)));

			this.optionMapForShoperCash.put(OrderOrderMetaStatus.SHOP_CONFIRMED, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.oreder_close_text, shopOrderCloseListener), null, null));

			// Customer side, online payment. Example: SHOP_CONFIRMED shows a red refund request
			// and a yellow confirm; SHOP_UNREFUND shows only the red appeal button.
			this.optionMapForCustomerOnline.put(OrderOrderMetaStatus.SHOP_CONFIRMED, new OrderButtonsOptionItem(null,
					new ButtonOptionItem(R.string.order_refund_text, customRefundApplyListener), new ButtonOptionItem(
							R.string.order_confirm_text, customPayAndOrderCloseListener)));

			this.optionMapForCustomerOnline.put(OrderOrderMetaStatus.USER_ONLINE, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_cancel_text, customOrderCancelListener), null,
					new ButtonOptionItem(R.string.order_pay_again, customPayOrderListener)));

			this.optionMapForCustomerOnline.put(OrderOrderMetaStatus.SHOP_UNCONFIRM, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_cancel_text, customOrderCancelListener), null, null));

			this.optionMapForCustomerOnline.put(OrderOrderMetaStatus.USER_UNREVIEW, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_reivew_text, customReviewListener), null, null));

			this.optionMapForCustomerOnline.put(OrderOrderMetaStatus.USER_REVIEWED, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_reivewed_text, customShowReviewListener), null, null));

			this.optionMapForCustomerOnline.put(OrderOrderMetaStatus.UNGROUP_BUYING, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_cancel_text, customOrderCancelListener), null, null));

			this.optionMapForCustomerOnline.put(OrderOrderMetaStatus.SHOP_UNREFUND, new OrderButtonsOptionItem(null,
					new ButtonOptionItem(R.string.order_appeal_text, customAppealListener), null));

			// Customer side, cash payment. Example: SHOP_CONFIRMED shows a red contact-the-shop
			// button and a yellow finish button.
			this.optionMapForCustomerCash.put(OrderOrderMetaStatus.USER_OFFLINE, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_cancel_text, customOrderCancelListener), null, null));

			this.optionMapForCustomerCash.put(OrderOrderMetaStatus.SHOP_CONFIRMED, new OrderButtonsOptionItem(null,
					new ButtonOptionItem(R.string.order_apply_colse, customCloseApplyListener), new ButtonOptionItem(
							R.string.order_confirm_done, customFinishOrderListener)));

			this.optionMapForCustomerCash.put(OrderOrderMetaStatus.USER_UNREVIEW, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_reivew_text, customReviewListener), null, null));

			this.optionMapForCustomerCash.put(OrderOrderMetaStatus.USER_REVIEWED, new OrderButtonsOptionItem(
					new ButtonOptionItem(R.string.order_reivewed_text, customShowReviewListener), null, null));

		}

		/**
		 * Refuses to chat with oneself. Otherwise it opens chat only when both the owner id and
		 * the nickname are present, and does nothing when either is blank.
		 */
		private void doChatting(String ownerId, String ownerNickName) {
			ZhiyueApplication application = (ZhiyueApplication) getApplication();
			String myUserId = application.getZhiyueModel().getUserId();
			if (StringUtils.equals(myUserId, ownerId)) {
				notice(R.string.error_dont_send_to_self);
			}
			else if (!StringUtils.isBlank(ownerId) && !StringUtils.isBlank(ownerNickName)) {
				ChattingActivityFactory.startChatting(getActivity(), ownerNickName, ownerId);
			}
		}

		/**
		 * Appends to the current orderList. Null or empty input adds nothing, and null entries are
		 * skipped.
		 */
		private void addListData(List<OrderOrderMeta> list) {
			if (list == null || list.size() == 0)
				return;
			for (OrderOrderMeta itemMeta : list) {
				if (itemMeta != null)
					orderList.add(itemMeta);
			}
		}

		@Override
		public int getCount() {
			return orderList.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Any reused view has its image views recycled before it is rebound or replaced.
			OrderOrderMeta item = orderList.get(position);
			ImageWorker.recycleImageViewChilds(convertView);
			// There are three row kinds: the marker row gets the shared empty view, type 3 orders
			// get the group layout, and all others get the full layout. A reused view is kept only
			// when its tag holds the matching holder type, so a group view is never bound as a
			// full row, or the reverse.
			if (StringUtils.equals(item.getOrderId(), LoaderCallback.INVALID_ORDER_ID)) {
				convertView = createEmptyView();
			} else if (item.getType() == 3) {
				if (convertView == null || convertView.getTag() == null
						|| !(convertView.getTag() instanceof GroupViewHolder)) {
					convertView = createGroupView();
				}
				GroupViewHolder viewHolder = (GroupViewHolder) convertView.getTag();
				viewHolder.setData(item, status, tagName);
			} else {
				if (convertView == null || convertView.getTag() == null
						|| !(convertView.getTag() instanceof ViewHolder)) {
					convertView = createView();
				}
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.setData(item);
			}
			return convertView;
		}

		/**
		 * Sizes the empty view to fill the space under the header and tag bar, minus 200dp.
		 * Example: density 2, a screen height of 1920px, a 96px header and an 88px tag bar give
		 * 1920 - 184 - 400 = 1336px. The size is computed on first creation only and then cached.
		 */
		private View createEmptyView() {
			if (emptyView == null) {
				emptyView = layoutInflater.inflate(R.layout.order_manager_list_empty_item, null);
				int headerHeight = findViewById(R.id.header).getHeight() + findViewById(R.id.lay_tag).getHeight();
				// Adding 0.5 before the int cast rounds the dp-to-pixel conversion instead of
				// truncating it.
				int otherItemHeight = (int) (200 * ((ZhiyueApplication) getApplication()).getDisplayMetrics().density + 0.5);
				int emptyViewHeight = ((ZhiyueApplication) getApplication()).getDisplayMetrics().heightPixels
						- headerHeight - otherItemHeight;
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, emptyViewHeight);
				emptyView.setLayoutParams(layoutParams);
			}
			return emptyView;
		}

		/**
		 * The holder is stored as the tag, which getView checks before reusing a view.
		 */
		private View createView() {
			View view = layoutInflater.inflate(R.layout.order_manager_list_item, null);
			ViewHolder holder = new ViewHolder(view);
			view.setTag(holder);
			return view;
		}

		private View createGroupView() {
			View view = layoutInflater.inflate(R.layout.order_manager_list_item_group, null);
			GroupViewHolder holder = new GroupViewHolder(view);
			view.setTag(holder);
			return view;
		}

		/**
		 * Binds a group-buy order's first product and the order total into a clickable row.
		 */
		class GroupViewHolder {
			View view;
			View img_product_none;
			ImageView img_product;
			TextView text_product_name;
			TextView text_product_price;
			TextView text_product_count;
			TextView text_order_amount;

			public GroupViewHolder(View view) {
				super();
				this.view = view;
				this.img_product_none = view.findViewById(R.id.img_product_none);
				this.img_product = (ImageView) view.findViewById(R.id.img_product);
				this.text_product_name = (TextView) view.findViewById(R.id.text_product_name);
				this.text_product_price = (TextView) view.findViewById(R.id.text_product_price);
				this.text_product_count = (TextView) view.findViewById(R.id.text_product_count);
				this.text_order_amount = (TextView) view.findViewById(R.id.text_order_amount);
			}

			/**
			 * Returns without binding when the order has no products. The id from getImage only
			 * serves as a check: when it is not blank, the first entry of getImages is used
			 * instead.
			 */
			public void setData(final OrderOrderMeta item, final int status, final String tagName) {
				if (item.getProducts() == null || item.getProducts().size() < 1)
					return;
				String productName = item.getProducts().get(0).getName();
				String productImgId = item.getProducts().get(0).getImage();
				if (StringUtils.isNotBlank(productImgId))
					productImgId = item.getProducts().get(0).getImages()[0];
				int productAllCount = item.getProducts().get(0).getNum();
				Float productPrice = new Float(0.0f);
				Float orderTureOver = new Float(0.0f);
				// Both values default to 0. If the product price fails to parse, the turnover is
				// skipped too and also shows 0.
				try {
					productPrice = Float.valueOf(item.getProducts().get(0).getPrice());
					orderTureOver = Float.valueOf(item.getTurnover());
				} catch (Exception e) {
				}
				// Thumbnails are requested at 50dp square in pixels, for example 100px at density
				// 2.
				int needWidth = (int) (50 * ((ZhiyueApplication) getApplication()).getDisplayMetrics().density);
				if (StringUtils.isBlank(productImgId)) {
					img_product_none.setVisibility(View.VISIBLE);
				} else {
					img_product_none.setVisibility(View.GONE);
					initImageView(img_product, productImgId, needWidth, needWidth);
				}

				text_product_name.setText(productName);
				text_product_price.setText(String.format(getString(R.string.order_shop_amount),
						StringUtils.formatPrice(productPrice)));
				text_product_count.setText("x" + productAllCount);
				text_order_amount.setText(StringUtils.formatPrice(orderTureOver) + getString(R.string.pay_account_unit));

				// Opens the group order list with the list's current status and tag, so it shows
				// the same filter. Its RESULT_OK refreshes this list.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OrderGroupProductOrderListActivity.start(getActivity(), item.getOrderId(), "" + status, tagName,
								item.getIsGroupStatus(), item.getIsAction(), REQUEST_ORDER_GROUP_LIST);
					}
				});
			}

			/**
			 * Loads an image sized needWidth by needHeight into iv. A blank id leaves the view
			 * untouched, and the load callback adds nothing.
			 */
			private void initImageView(final ImageView iv, String imageId, final int needWidth, final int needHeight) {
				if (StringUtils.isBlank(imageId))
					return;

				final String url = ZhiyueUrl.genImageUrl(imageId, needWidth, needHeight);
				((ZhiyueApplication) getApplication()).createScopedImageFetcher().loadImageByUrl(url, iv,
						new ImageWorker.ImageQuery.Callback() {
							@Override
							public void handle(ImageWorker.ImageQuery args, Bitmap resultBmp) {
							}
						});
			}
		}

		/**
		 * Binds a full order row: shop title, status, amount, product previews, the status-driven
		 * buttons and the side-specific sections.
		 */
		class ViewHolder {
			View view;
			TextView text_shop_name;
			TextView order_state_shop_text;
			TextView order_list_count;
			TextView order_all_price;
			TextView order_status_pay_text;

			View lay_shop_info;
			Button btnShare;
			Button btnBlack;
			Button btnRed;
			Button btnYellow;
			ImageView img_order_group;
			ImageView img_shop_order;
			// 订单信息
			View lay_custmer_info;
			View lay_call_custmer;
			TextView text_customer_name;
			TextView text_customer_memo;
			TextView text_customer_address;

			public ViewHolder(View view) {
				super();
				this.view = view;
				this.text_shop_name = (TextView) view.findViewById(R.id.text_shop_name);
				this.order_state_shop_text = (TextView) view.findViewById(R.id.order_state_shop_text);
				this.order_list_count = (TextView) view.findViewById(R.id.order_list_count);
				this.order_all_price = (TextView) view.findViewById(R.id.order_all_price);
				this.order_status_pay_text = (TextView) view.findViewById(R.id.order_status_pay_text);
				this.lay_shop_info = view.findViewById(R.id.lay_shop_info);
				this.btnShare = (Button) view.findViewById(R.id.btn_share);
				this.btnBlack = (Button) view.findViewById(R.id.btn_black);
				this.btnRed = (Button) view.findViewById(R.id.btn_red);
				this.btnYellow = (Button) view.findViewById(R.id.btn_yellow);
				this.img_order_group = (ImageView) view.findViewById(R.id.imag_group_product);
				this.img_shop_order = (ImageView) view.findViewById(R.id.imag_product_group);
				// 订单信息
				this.lay_custmer_info = view.findViewById(R.id.lay_custmer_info);
				this.lay_call_custmer = view.findViewById(R.id.lay_call_custmer);
				this.text_customer_name = (TextView) view.findViewById(R.id.text_customer_name);
				this.text_customer_memo = (TextView) view.findViewById(R.id.text_customer_memo);
				this.text_customer_address = (TextView) view.findViewById(R.id.text_customer_address);
			}

			/**
			 * Rows are recycled, so every visibility and listener is set on each bind rather than
			 * assumed from an earlier one.
			 */
			public void setData(final OrderOrderMeta item) {
				text_shop_name.setText(item.getItem().getTitle());
				order_state_shop_text.setText(item.getStatusMessage());
				order_all_price.setText(item.getAmount() + getString(R.string.pay_account_unit));
				order_status_pay_text.setText(item.getNotice());
				initProductInfo(item);

				// 分享
				btnShare.setVisibility(View.GONE);

				initButtons(btnBlack, btnRed, btnYellow, item);

				// A tap on the row opens the order detail, and its RESULT_OK refreshes the list.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OrderPlacedDetailActivity.startForResult(getActivity(), item.getOrderId(), type,
								REQUEST_SHOW_DETAIL);
					}
				});

				// Received orders hide the shop info and show buyer contact data. Placed orders
				// show the shop info and may offer sharing.
				if (isReceivedOrder(type)) {
					// 我接受的商店订单不显示商店信息
					lay_shop_info.setVisibility(View.GONE);
					if (item.getType() == OrderOrderMeta.ORDER_GROUP_TYPE) {
						img_shop_order.setVisibility(View.VISIBLE);
					} else {
						img_shop_order.setVisibility(View.GONE);
					}

					// The buyer section needs both the buyer and the data map. When there is a
					// memo, the name gets a trailing colon before the memo text.
					if (item.getBuyer() == null || item.getData() == null) {
						lay_custmer_info.setVisibility(View.GONE);
					} else {
						lay_custmer_info.setVisibility(View.VISIBLE);

						text_customer_name.setText(item.getBuyer().getName());
						String memo = item.getData().get("memo");

						if (StringUtils.isNotBlank(memo)) {
							text_customer_name.setText(item.getBuyer().getName() + ":");
							text_customer_memo.setText(memo);
						} else {
							text_customer_memo.setText("");
						}

						text_customer_address.setText(item.getData().get("addr"));
						// The phone number is read from the data map at tap time and is called
						// only after the user confirms.
						lay_call_custmer.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								String action = getString(R.string.called_action);
								CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(),
										getString(R.string.called_action_title),
										String.format(getString(R.string.called_action_content), item.getData().get("tel")),
										action, true, new CuttDialog.ConfirmCallback() {

											@Override
											public void onClick(View view) {
												ViewUtils.callTelephone(getActivity(),
														("tel:" + item.getData().get("tel")));
											}

										});
							}
						});
					}
				} else {
					// The share button appears only for orders flagged with a share discount, and
					// its image is loaded when tapped, not on bind.
					if (item.getIsShareDiscount()) {
						btnShare.setVisibility(View.VISIBLE);
						btnShare.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Uses the first product's first image, or an empty id when there
								// are no products.
								String productImgId = "";
								if (item.getProducts() != null && item.getProducts().size() > 0) {
									productImgId = item.getProducts().get(0).getImages()[0];
								}

								((ZhiyueApplication) getApplication()).createScopedImageFetcher().loadImage(productImgId,
										100, 100, new ImageView(getActivity()), new ImageWorker.ImageQuery.Callback() {
											@Override
											public void handle(ImageWorker.ImageQuery args, Bitmap resultBmp) {
												// Falls back to a copy of the launcher icon when no
												// bitmap came back, so the share dialog always
												// receives an image.
												if (resultBmp == null) {
													BitmapDrawable bd = (BitmapDrawable) getActivity().getResources()
															.getDrawable(R.drawable.ic_launcher);
													resultBmp = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, false); // 本地资源
												}
												// The share text, description, name, code and url
												// all come from the order's data map.
												CuttDialog.createShareDialog(((ZhiyueApplication) getActivity()
														.getApplication()), getActivity(), getLayoutInflater(), getActivity()
														.getString(R.string.title_share_group_dialog), item.getData().get(
														"shareText"), item.getData().get("shareDesc"), item.getData().get(
														"shareName"), item.getData().get("shareCode"), item.getData().get(
														"shareUrl"), resultBmp);
											}

										});
							}
						});
					}
					// Tapping the shop info opens the preview for the order's item.
					lay_shop_info.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							OrderPreviewActivityFactory.start(OrderPlacedListActivity.this.getActivity(), item.getItem());
						}
					});

					if (item.getType() == OrderOrderMeta.ORDER_GROUP_TYPE) {
						img_order_group.setVisibility(View.VISIBLE);
					} else {
						img_order_group.setVisibility(View.GONE);
					}
				}
			}

			/**
			 * Picks a map by side and pay type, then the entry for the order's status. With no pay
			 * info, an unknown pay type or an unmapped status, all three buttons are hidden. Each
			 * shown button gets the order as its tag for the shared listeners. Example: a received
			 * online order in REFUNDING shows black deny-refund and red refund, with yellow
			 * hidden.
			 */
			private void initButtons(Button btnBlack, Button btnRed, Button btnYellow, OrderOrderMeta item) {
				TreeMap<Integer, OrderButtonsOptionItem> optionMap;
				if (item.getPay() == null) {
					btnBlack.setVisibility(View.GONE);
					btnRed.setVisibility(View.GONE);
					btnYellow.setVisibility(View.GONE);
					return;
				}
				// pay type 0 is cash, 1 is online
				if (isReceivedOrder(type)) {
					if (item.getPay().getType() == OrderOrderMeta.TYPE_CASH) {
						optionMap = optionMapForShoperCash;
					} else if (item.getPay().getType() == OrderOrderMeta.TYPE_ONLINE_PAY) {
						optionMap = optionMapForShoperOnline;
					} else {
						optionMap = null;
					}
				} else {
					if (item.getPay().getType() == OrderOrderMeta.TYPE_CASH) {
						optionMap = optionMapForCustomerCash;
					} else if (item.getPay().getType() == OrderOrderMeta.TYPE_ONLINE_PAY) {
						optionMap = optionMapForCustomerOnline;
					} else {
						optionMap = null;
					}
				}

				if (optionMap == null) {
					btnBlack.setVisibility(View.GONE);
					btnRed.setVisibility(View.GONE);
					btnYellow.setVisibility(View.GONE);
					return;
				}

				OrderButtonsOptionItem options;
				options = optionMap.get(item.getStatus());
				if (options == null) {
					btnBlack.setVisibility(View.GONE);
					btnRed.setVisibility(View.GONE);
					btnYellow.setVisibility(View.GONE);
				} else {
					if (options.blackButtonItem != null) {
						btnBlack.setVisibility(View.VISIBLE);
						btnBlack.setText(options.blackButtonItem.buttonTextId);
						btnBlack.setOnClickListener(options.blackButtonItem.listener);
						btnBlack.setTag(item);
					} else {
						btnBlack.setVisibility(View.GONE);
					}

					if (options.redButtonItem != null) {
						btnRed.setVisibility(View.VISIBLE);
						btnRed.setText(options.redButtonItem.buttonTextId);
						btnRed.setOnClickListener(options.redButtonItem.listener);
						btnRed.setTag(item);
					} else {
						btnRed.setVisibility(View.GONE);
					}

					if (options.yellowButtonItem != null) {
						btnYellow.setVisibility(View.VISIBLE);
						btnYellow.setText(options.yellowButtonItem.buttonTextId);
						btnYellow.setOnClickListener(options.yellowButtonItem.listener);
						btnYellow.setTag(item);
					} else {
						btnYellow.setVisibility(View.GONE);
					}
				}
			}

			/**
			 * Shows at most the first two products but counts quantities across all of them.
			 * Example: quantities 2, 1 and 3 give two product rows and a total of 6. With a null
			 * product list, the count text and the products section are not updated.
			 */
			private void initProductInfo(OrderOrderMeta orderMeta) {
				((LinearLayout) view.findViewById(R.id.lay_products_root)).removeAllViews();
				List<OrderProductCountMeta> list = orderMeta.getProducts();
				int all = 0;
				int count = 0;
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {

						OrderProductCountMeta pr = list.get(i);

						if (count < 2) {
							insertProduct(pr, count == 0, orderMeta.getStatusMessage());
							count++;
						}

						all += pr.getNum();
					}
					order_list_count.setText(String.format(getString(R.string.order_shop_count), "" + all));

					if (all != 0) {
						((LinearLayout) view.findViewById(R.id.lay_products_info)).setVisibility(View.VISIBLE);
					} else {
						((LinearLayout) view.findViewById(R.id.lay_products_info)).setVisibility(View.GONE);
					}
				}
			}

			/**
			 * Adds one product row. Only the first row drops the top spacing, and on received
			 * orders it also drops its separator line. The status text is set but kept invisible.
			 */
			private void insertProduct(final OrderProductCountMeta product, boolean first, String statusText) {
				View vi = getLayoutInflater().inflate(R.layout.order_detail_shop_item, null);

				if (first) {
					vi.findViewById(R.id.item_space).setVisibility(View.GONE);
					if (isReceivedOrder(type))
						vi.findViewById(R.id.line_product).setVisibility(View.GONE);
				}

				else
					vi.findViewById(R.id.item_space).setVisibility(View.VISIBLE);
				((TextView) vi.findViewById(R.id.order_commodity_name)).setText(product.getName());
				((TextView) vi.findViewById(R.id.order_state_invisible)).setText(statusText);
				((TextView) vi.findViewById(R.id.order_state_invisible)).setVisibility(View.INVISIBLE);

				((TextView) vi.findViewById(R.id.order_commodity_price)).setText(product.getPrice()
						+ getString(R.string.pay_account_unit));
				((TextView) vi.findViewById(R.id.order_commodity_count)).setText("x"
						+ Integer.valueOf(product.getNum()).toString());

				final int needHeight, needWidth;
				needHeight = needWidth = (int) (50 * ((ZhiyueApplication) getApplication()).getDisplayMetrics().density);
				// Without an image id, the placeholder shows and the progress bar hides. Otherwise
				// the first entry of getImages is loaded, and it is also kept in the activity's
				// imageId field.
				if (StringUtils.isBlank(product.getImage())) {
					vi.findViewById(R.id.no_img_order_item).setVisibility(View.VISIBLE);
					vi.findViewById(R.id._progress_bar).setVisibility(View.GONE);
				} else {
					imageId = product.getImages()[0];
					initImageView((ImageView) vi.findViewById(R.id.img_order_commodity_item), imageId, needWidth,
							needHeight);
				}
				((LinearLayout) view.findViewById(R.id.lay_products_root)).addView(vi);
			}

			/**
			 * Same behavior as GroupViewHolder.initImageView: a sized request, with blank ids
			 * skipped.
			 */
			private void initImageView(final ImageView iv, String imageId, final int needWidth, final int needHeight) {
				if (StringUtils.isBlank(imageId))
					return;

				final String url = ZhiyueUrl.genImageUrl(imageId, needWidth, needHeight);
				((ZhiyueApplication) getApplication()).createScopedImageFetcher().loadImageByUrl(url, iv,
						new ImageWorker.ImageQuery.Callback() {
							@Override
							public void handle(ImageWorker.ImageQuery args, Bitmap resultBmp) {
							}
						});
			}
		}

		/**
		 * One button set per status. A null slot means that button is hidden.
		 */
		private class OrderButtonsOptionItem {
			ButtonOptionItem blackButtonItem;
			ButtonOptionItem redButtonItem;
			ButtonOptionItem yellowButtonItem;

			private OrderButtonsOptionItem(ButtonOptionItem blackButtonItem, ButtonOptionItem redButtonItem,
					ButtonOptionItem yellowButtonItem) {
				this.blackButtonItem = blackButtonItem;
				this.redButtonItem = redButtonItem;
				this.yellowButtonItem = yellowButtonItem;
			}
		}

		/**
		 * String resource for the button text, plus the listener the button runs.
		 */
		private class ButtonOptionItem {
			int buttonTextId;
			View.OnClickListener listener;

			private ButtonOptionItem(int buttonTextId, View.OnClickListener listener) {
				this.buttonTextId = buttonTextId;
				this.listener = listener;
			}
		}
	}

}
