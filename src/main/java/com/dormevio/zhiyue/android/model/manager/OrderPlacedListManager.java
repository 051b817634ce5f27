/*
 * Forwards the current user's order and review actions to ZhiyueApi and returns the server's
 * results unchanged, apart from two paging helpers and one side effect. loadNew and getReviews
 * fetch a first page. loadMore and getMoreReviews take a page object returned earlier, request the
 * next page from its next cursor, and append the result into that same object. placeOrder also
 * saves the submitted order data in UserSettings under the signed-in user's id. Failures surface
 * as HttpException or DataParserException from the API.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMetas;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMetas;
import com.dormevio.zhiyue.android.utils.UserSettings;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpException;

public class OrderPlacedListManager {

	ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
	final ZhiyueApi api;
	final UserManager userManager;
	final UserSettings userSettings;

	public OrderPlacedListManager(ZhiyueApi api, UserManager userManager, UserSettings userSettings) {
		this.api = api;
		this.userManager = userManager;
		this.userSettings = userSettings;
	}

	public void clear() {
	}

	/**
	 * Always requests from offset "0"; pass the returned object to loadMore to continue.
	 */
	public OrderOrderMetas loadNew(String type, String status, String size) throws HttpException, DataParserException {
		return api.getOrderOrders(type, status, "0", size);
	}

	public ProductReviewMetas getReviews(String id, String offset, boolean isProductId) throws HttpException,
			DataParserException {
		return api.getReviews(id, offset, isProductId);
	}

	/**
	 * Mutates and returns the reviews object passed in. Example: reviews holding 20 items with
	 * next cursor A, plus a fetched page of 10 items with cursor B, gives back the same object
	 * with 30 items and cursor B. A null or empty page leaves both items and cursor untouched.
	 */
	public ProductReviewMetas getMoreReviews(String id, ProductReviewMetas reviews, boolean isProductId)
			throws HttpException, DataParserException {
		ProductReviewMetas productReviewGMetas = api.getReviews(id, reviews.getNext(), isProductId);
		if (null == productReviewGMetas || productReviewGMetas.size() == 0)
			return reviews;
		reviews.getItems().addAll(productReviewGMetas.getItems());
		reviews.setNext(productReviewGMetas.getNext());
		return reviews;
	}

	public OrderOrderMeta confirmOrder(String orderId) throws HttpException, DataParserException {

		return api.orderConfirm(orderId);
	}

	public ActionMessage finishOrder(String orderId) throws HttpException, DataParserException {
		return api.finishOrder(orderId);
	}

	public OrderOrderMeta previewOrder(String orderNum) throws HttpException, DataParserException {
		return api.previewOrder(orderNum);
	}

	public ActionMessage postOrder(String orderId) throws HttpException, DataParserException {
		return api.postOrder(orderId);
	}

	public ActionMessage refundApply(String orderId) throws HttpException, DataParserException {
		return api.refundApply(orderId);
	}

	public ActionMessage refundComplain(String orderId, String reason) throws HttpException, DataParserException {
		return api.refundComplain(orderId, reason);
	}

	public ActionMessage refundConfirm(String orderId) throws HttpException, DataParserException {
		return api.refundConfirm(orderId);
	}

	public ActionMessage refundDeny(String orderId) throws HttpException, DataParserException {
		return api.refundDeny(orderId);
	}

	public ActionMessage orderCancel(String orderId, String reason, String remark) throws HttpException,
			DataParserException {

		return api.orderCancel(orderId, reason, remark);
	}

	public List<String> getCancelReasons() throws HttpException, DataParserException {

		return api.getCancelReasons();
	}

	public ActionMessage addReview(String productId, String orderId, String review, String images, int rate)
			throws HttpException, DataParserException {
		return api.addReview(productId, orderId, review, images, rate);
	}

	public ActionMessage removeReview(String productId, String reviewId) throws HttpException, DataParserException {

		return api.removeReview(productId, reviewId);
	}

	public void removeItem(String type, String status, String orderId) {
	}

	/**
	 * The order data string is saved only when a user is signed in, and only after the API call
	 * returns; if the call throws, nothing is saved.
	 */
	public OrderOrderMeta placeOrder(String itemId, String rev, String data, String pids, String amounts,
			String types, String codes, String payMethod) throws HttpException, DataParserException {

		OrderOrderMeta orderOrderMeta = api.orderPlace(itemId, rev, data, pids, amounts, types, codes, payMethod);
		if (userManager.getUser() != null) {
			userSettings.setOrderUserData(userManager.getUser().getId(), data);
		}
		return (orderOrderMeta);
	}

	public OrderOrderMeta findOrder(String type, String orderId) {
		return null;
	}

	/**
	 * Follows the same merge rules as getMoreReviews: the old page object gains the new items and
	 * the new cursor and is returned. A null or empty result returns it unchanged, so a repeat
	 * call asks again from the same cursor.
	 */
	public OrderOrderMetas loadMore(String type, String status, OrderOrderMetas orderOrderOld, String size)
			throws HttpException, DataParserException {
		OrderOrderMetas orderOrderMetas = api.getOrderOrders(type, status, orderOrderOld.getNext(), size);
		if (null == orderOrderMetas || orderOrderMetas.size() == 0)
			return orderOrderOld;
		orderOrderOld.getItems().addAll(orderOrderMetas.getItems());
		orderOrderOld.setNext(orderOrderMetas.getNext());
		return orderOrderOld;
	}

	public OrderOrderMetas orderGroupOrders(String orderId, String status) throws HttpException, DataParserException {
		return api.orderGroupOrders(orderId, status);
	}

}
