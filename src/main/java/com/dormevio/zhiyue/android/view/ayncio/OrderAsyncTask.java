/*
 * Runs order and product calls on background GenericAsyncTasks and hands each result or exception
 * to a callback. The work goes either straight to the API or through the placed-order and product
 * managers reached from the model. Single-order results go to OrderOrderCallback. Paged lists go
 * to callbacks that also get the number of new entries and a has-more flag, built from
 * Result.totalCount and the next marker checked by hasNext. Product listing returns the manager's
 * cached items unless a fetch is forced or nothing is cached.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.manager.OrderPlacedListManager;
import com.dormevio.zhiyue.android.model.manager.OrderProductManager;
import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.model.meta.order.AccountInfoMeta;
import com.dormevio.zhiyue.android.model.meta.order.DiscountMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderItemMetas;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMetas;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMetas;
import com.dormevio.zhiyue.android.model.meta.order.PlaceProductData;
import com.dormevio.zhiyue.android.model.meta.order.ProductListClipsMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMetas;
import com.dormevio.zhiyue.android.model.meta.order.ShareInfoMeta;
import com.dormevio.zhiyue.android.model.meta.order.ShareStatMeta;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 订单/商品的后台操作: 每个方法在后台调用模型, 结果或异常在主线程交给回调
 */
public class OrderAsyncTask {

	/**
	 * Page size, as a string, for the placed-order and product loads. The review loads do not pass
	 * it.
	 */
	static final String PAGE_SIZE = "20";

	public interface OrderOrderCallback {
		void onBegin();

		void handle(Exception e, OrderOrderMeta result);
	}

	public interface OrderProductCallback {
		void onBegin();

		void handle(Exception e, OrderProductMeta result);
	}

	public interface PlacedOrderListCallback {
		void onBegin();

		void handle(Exception e, OrderOrderMetas result, int newCount, boolean haveMoreData);
	}

	public interface ProductReviewListCallback {
		void onBegin();

		void handle(Exception e, ProductReviewMetas result, int newCount, boolean hasMore);
	}

	final ZhiyueModel zhiyueModel;

	public OrderAsyncTask(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
	}

	/**
	 * These helpers are called inside the lambdas, so the model lookups happen on the worker
	 * thread when each task runs.
	 */
	private OrderPlacedListManager placed() {
		return zhiyueModel.getOrderManagers().getOrderPlacedListManager();
	}

	private OrderProductManager products() {
		return zhiyueModel.getOrderManagers().getOrderProductManager();
	}

	private ZhiyueApi api() {
		return zhiyueModel.getZhiyueApi();
	}

	/**
	 * Drops totalCount and forwards only the error and the order to the two-argument callback.
	 */
	private static void runOrder(GenericAsyncTask.Query<OrderOrderMeta> query, final OrderOrderCallback callback) {
		GenericAsyncTask.run(query, new GenericAsyncTask.Callback<OrderOrderMeta>() {
			@Override
			public void onBegin() {
				callback.onBegin();
			}

			@Override
			public void handle(Exception e, OrderOrderMeta result, int totalCount) {
				callback.handle(e, result);
			}
		});
	}

	/**
	 * Example: null, "" and "-1" all mean no further page; any other value, such as "20", means
	 * more can be fetched.
	 */
	private static boolean hasNext(String next) {
		return StringUtils.isNotBlank(next) && !StringUtils.equals(next, "-1");
	}

	public void getOrderOrderInfo(final String orderId, OrderOrderCallback callback) {
		runOrder(() -> api().orderInfo(orderId), callback);
	}

	public void confirmOrder(final String orderId, OrderOrderCallback callback) {
		runOrder(() -> placed().confirmOrder(orderId), callback);
	}

	public void placeOrder(final String itemId, final String rev, final Map<String, String> userInfo,
			final Map<String, PlaceProductData> productData, final String discountCode, final String payMethod,
			OrderOrderCallback callback) {
		// All three lists are filled from the same entry each time, so position i in pids, amounts
		// and types refers to one product, in the map's iteration order. Example: p1 (num 2, type
		// a) then p2 (num 1, type b) gives "p1,p2", "2,1" and "a,b". An empty map gives three
		// empty strings.
		runOrder(() -> {
			List<String> pids = new ArrayList<String>();
			List<String> amounts = new ArrayList<String>();
			List<String> types = new ArrayList<String>();
			for (Map.Entry<String, PlaceProductData> entry : productData.entrySet()) {
				pids.add(entry.getKey());
				amounts.add(entry.getValue().getNum());
				types.add(entry.getValue().getType());
			}
			// userInfo is sent as the JSON text produced by JsonWriter.
			return placed().placeOrder(itemId, rev, JsonWriter.writeValue(userInfo), String.join(",", pids),
					String.join(",", amounts), String.join(",", types), discountCode, payMethod);
		}, callback);
	}

	/**
	 * This and the following order actions hand the manager's or API's reply as it is to a plain
	 * GenericAsyncTask callback, with totalCount 0.
	 */
	public void finishOrder(final String orderId, GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> placed().finishOrder(orderId), callback);
	}

	public void orderCancel(final String orderId, final String reason, final String remark,
			GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> placed().orderCancel(orderId, reason, remark), callback);
	}

	public void refundApply(final String orderId, GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> placed().refundApply(orderId), callback);
	}

	public void refundConfirm(final String orderId, GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> placed().refundConfirm(orderId), callback);
	}

	public void refundDeny(final String orderId, GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> placed().refundDeny(orderId), callback);
	}

	public void orderGroupOrders(final String orderId, final String status,
			GenericAsyncTask.Callback<OrderOrderMetas> callback) {
		GenericAsyncTask.run(() -> placed().orderGroupOrders(orderId, status), callback);
	}

	public void orderPayResult(final String orderId, final String payMethod,
			GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> api().orderPayResult(orderId, payMethod), callback);
	}

	public void orderGetDiscount(final String productId, final String code, final int amount,
			GenericAsyncTask.Callback<DiscountMeta> callback) {
		GenericAsyncTask.run(() -> api().orderGetDiscount(productId, code, amount), callback);
	}

	public void orderGetShareStat(final String productId, GenericAsyncTask.Callback<ShareStatMeta> callback) {
		GenericAsyncTask.run(() -> api().orderGetShareStat(productId), callback);
	}

	/**
	 * totalCount becomes the size of the first page, or 0 when the manager returns null.
	 * listCallback turns it into the new-count.
	 */
	public void loadNewPlacedOrders(final String type, final String status, PlacedOrderListCallback callback) {
		new GenericAsyncTask<OrderOrderMetas>() {
			@Override
			protected void query(Result result) throws Exception {
				result.result = placed().loadNew(type, status, PAGE_SIZE);
				result.totalCount = result.result == null ? 0 : result.result.size();
			}
		}.setCallback(listCallback(callback)).execute();
	}

	public void loadMorePlacedOrders(final String type, final String status, final OrderOrderMetas old,
			PlacedOrderListCallback callback) {
		new GenericAsyncTask<OrderOrderMetas>() {
			@Override
			protected void query(Result result) throws Exception {
				// The count of old entries is taken before loadMore. The new-count is the growth:
				// for example, 20 before and 35 after gives 15. old must be non-null, and loadMore
				// must return a list, since size() is called on both.
				int before = old.size();
				result.result = placed().loadMore(type, status, old, PAGE_SIZE);
				result.totalCount = result.result.size() - before;
			}
		}.setCallback(listCallback(callback)).execute();
	}

	/**
	 * Shared by both placed-order loaders. hasMore is true only with a non-null result, at least
	 * one new entry and a next marker that hasNext accepts. Example: a load-more that adds 0
	 * orders reports no more even when next is set.
	 */
	private static GenericAsyncTask.Callback<OrderOrderMetas> listCallback(final PlacedOrderListCallback callback) {
		return new GenericAsyncTask.Callback<OrderOrderMetas>() {
			@Override
			public void onBegin() {
				callback.onBegin();
			}

			@Override
			public void handle(Exception e, OrderOrderMetas result, int newCount) {
				callback.handle(e, result, newCount, result != null && newCount > 0 && hasNext(result.getNext()));
			}
		};
	}

	public void getReviews(final String id, final boolean isNew, final ProductReviewMetas old,
			final boolean isProductId, final ProductReviewListCallback callback) {
		new GenericAsyncTask<ProductReviewMetas>() {
			@Override
			protected void query(Result result) throws Exception {
				// A fresh load starts from "0". A null old list is treated as fresh too, so a
				// load-more before anything was loaded falls back to the first page.
				if (isNew || old == null) {
					result.result = placed().getReviews(id, "0", isProductId);
					result.totalCount = result.result == null ? 0 : result.result.size();
				} else {
					int before = old.size();
					result.result = placed().getMoreReviews(id, old, isProductId);
					// Same growth count as loadMorePlacedOrders: the size before getMoreReviews is
					// subtracted from the size after it.
					result.totalCount = result.result.size() - before;
				}
			}
		}.setCallback(new GenericAsyncTask.Callback<ProductReviewMetas>() {
			@Override
			public void onBegin() {
				callback.onBegin();
			}

			@Override
			public void handle(Exception e, ProductReviewMetas result, int newCount) {
				// Same has-more rule as listCallback: a non-null result, at least one new review,
				// and an accepted next marker.
				callback.handle(e, result, newCount, result != null && newCount > 0 && hasNext(result.getNext()));
			}
		}).execute();
	}

	public void loadOrderProducts(String itemId, boolean forceFetch, boolean isNew, boolean clearModel, String order,
			String asc, String type, String status, GenericAsyncTask.Callback<OrderProductMetas> callback) {
		// Same as the full overload with a null userId.
		loadOrderProducts(null, itemId, forceFetch, isNew, clearModel, order, asc, type, status, callback);
	}

	public void loadOrderProducts(final String userId, final String itemId, final boolean forceFetch,
			final boolean isNew, final boolean clearModel, final String order, final String asc, final String type,
			final String status, GenericAsyncTask.Callback<OrderProductMetas> callback) {
		GenericAsyncTask.run(() -> {
			OrderProductManager manager = products();
			// Clearing happens before the cache lookup, so the lookup sees the cleared state.
			if (clearModel) {
				manager.clear(itemId);
			}
			OrderProductMetas local = manager.getItems(itemId);
			// Order of cases: with items cached and forceFetch false, the cache is returned with
			// no request. With isNew set or nothing cached, loadNew fetches the first page.
			// Otherwise loadMore runs and the items are read again.
			if (local != null && !forceFetch) {
				return local;
			}
			if (isNew || local == null) {
				return manager.loadNew(userId, itemId, false, PAGE_SIZE, order, asc, type, status);
			}
			manager.loadMore(userId, itemId, false, PAGE_SIZE, order, asc, type, status);
			// The reply is read back from the manager after loadMore, so the caller gets what
			// getItems holds after the load.
			return manager.getItems(itemId);
		}, callback);
	}

	public void productInfo(final String productId, GenericAsyncTask.Callback<OrderProductMeta> callback) {
		GenericAsyncTask.run(() -> products().productInfo(productId), callback);
	}

	public void createProduct(final String productId, final String itemId, final List<ImageDraftImpl> images,
			final String title, final String description, final double price, final double regularPrice,
			final int stock, final int type, final String groupPrice, final int groupMinAmount,
			final int groupMaxAmount, final int groupLimit, final String groupStart, final String groupClose,
			final String groupNotice, final int deliveryTime, final String deliveryArea, final int overrideShop,
			final OrderProductCallback callback) {
		// Local images are uploaded one by one before the product is created, and each upload's
		// returned value takes that image's place; other images keep their path. Example: a local
		// a.jpg then a remote x gives the upload result for a.jpg, then x, joined by commas. A
		// null list gives an empty string. A failed upload throws, ends the task and skips
		// createProduct.
		GenericAsyncTask.run(() -> {
			List<String> imageIds = new ArrayList<String>();
			if (images != null) {
				for (ImageDraftImpl image : images) {
					imageIds.add(image.isLocal() ? api().uploadImage(image.getPath()) : image.getPath());
				}
			}
			// The prices are sent as String.valueOf text: 9.5 becomes "9.5" and 10 becomes "10.0".
			return products().createProduct(productId, itemId, String.join(",", imageIds), title, description,
					String.valueOf(price), String.valueOf(regularPrice), stock, type, groupPrice, groupMaxAmount,
					groupMinAmount, groupLimit, groupStart, groupClose, groupNotice, deliveryTime, deliveryArea,
					overrideShop);
		}, new GenericAsyncTask.Callback<OrderProductMeta>() {
			@Override
			public void onBegin() {
				callback.onBegin();
			}

			@Override
			public void handle(Exception e, OrderProductMeta result, int totalCount) {
				// totalCount is dropped; only the error and the product reach
				// OrderProductCallback.
				callback.handle(e, result);
			}
		});
	}

	public void productPin(final String itemId, final String productId, final boolean pin,
			GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> products().productPin(itemId, productId, pin), callback);
	}

	public void productListClips(final String productId, final boolean all,
			GenericAsyncTask.Callback<ProductListClipsMeta> callback) {
		GenericAsyncTask.run(() -> products().productListClips(productId, all), callback);
	}

	public void productApplyClip(final List<String> productIds, final List<String> clipIds,
			GenericAsyncTask.Callback<ActionMessage> callback) {
		// Both id lists are sent as comma-joined strings; for example [a, b] and [c] become "a,b"
		// and "c".
		GenericAsyncTask.run(() -> products().productApplyClip(String.join(",", productIds), String.join(",", clipIds)), callback);
	}

	public void productRequestNotice(final String productId, final int action,
			GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> products().productRequestNotice(productId, action), callback);
	}

	public void getShareInfo(final String productId, GenericAsyncTask.Callback<ShareInfoMeta> callback) {
		GenericAsyncTask.run(() -> products().getShareInfo(productId), callback);
	}

	public void getCommitmentInfo(final String commitment, GenericAsyncTask.Callback<Map<String, String>> callback) {
		GenericAsyncTask.run(() -> products().getCommitmentInfo(commitment), callback);
	}

	public void getAccountInfo(final String itemId, GenericAsyncTask.Callback<AccountInfoMeta> callback) {
		GenericAsyncTask.run(() -> api().getAccountInfo(itemId), callback);
	}

	public void getOrderDelivery(final ContentProviderTemplateMethod.ExcuteType type, final String itemId,
			GenericAsyncTask.Callback<OrderDeliveryMeta> callback) {
		// Goes through the model rather than the API, and passes the ExcuteType through unchanged.
		GenericAsyncTask.run(() -> zhiyueModel.getOrderDelivery(type, itemId), callback);
	}

	public void setOrderDelivery(final String itemId, final OrderDeliveryMeta delivery,
			GenericAsyncTask.Callback<ActionMessage> callback) {
		GenericAsyncTask.run(() -> api().setOrderDelivery(itemId, delivery), callback);
	}

	public void loadUserShops(final String userId, boolean forceFetch, boolean isNew,
			GenericAsyncTask.Callback<OrderItemMetas> callback) {
		GenericAsyncTask.run(() -> api().userShops(userId), callback);
	}
}
