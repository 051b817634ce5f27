/*
 * Maps each server call to a method. The private get and post helpers send a path and alternating
 * name/value strings through ZhiyueService, then parse the JSON body into the requested class with
 * JsonParser; action posts and expects an ActionMessage. Booleans are sent as "1" or "0" through
 * flag, and numbers through String.valueOf. Products returned singly, in a list or attached to a
 * user pass through timed before they are returned. Transport failures surface as HttpException
 * and parse failures as DataParserException, and nothing is caught here.
 */
package com.dormevio.zhiyue.android.api;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.api.model.meta.BindUser;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.api.model.meta.VoSendSmsResult;
import com.dormevio.zhiyue.android.model.meta.clip.AppClips;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.order.AccountInfoMeta;
import com.dormevio.zhiyue.android.model.meta.order.DiscountMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderItemMetas;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMetas;
import com.dormevio.zhiyue.android.model.meta.order.OrderPayParams;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMetas;
import com.dormevio.zhiyue.android.model.meta.order.ProductClipMetas;
import com.dormevio.zhiyue.android.model.meta.order.ProductListClipsMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMetas;
import com.dormevio.zhiyue.android.model.meta.order.ShareInfoMeta;
import com.dormevio.zhiyue.android.model.meta.order.ShareStatMeta;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * The server's calls: reads go by GET, changes by POST; answers are JSON read into the meta classes.
 */
public class ZhiyueApi {

	/**
	 * Shared transport; the user and app ids it sends as headers are set on the service itself.
	 */
	private final ZhiyueService service;

	public ZhiyueApi(ZhiyueService service) {
		this.service = service;
	}

	/**
	 * params must alternate name and value: "orderId", "42" sends orderId=42. The service drops
	 * any pair whose value is null, so optional arguments may be passed as null.
	 */
	private <T> T get(Class<T> type, String path, String... params) throws HttpException, DataParserException {
		return JsonParser.getValueEx(service.get(path, params), type);
	}

	/**
	 * Same pairing as get, but sent as a form body.
	 */
	private <T> T post(Class<T> type, String path, String... params) throws HttpException, DataParserException {
		return JsonParser.getValueEx(service.post(path, params), type);
	}

	/**
	 * For calls whose answer is only a status message.
	 */
	private ActionMessage action(String path, String... params) throws HttpException, DataParserException {
		return post(ActionMessage.class, path, params);
	}

	/**
	 * flag(true) sends "1" and flag(false) sends "0".
	 */
	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	public OrderOrderMetas getOrderOrders(String type, String status, String offset, String size)
			throws HttpException, DataParserException {
		// Paged list; offset and size are passed through as the strings given.
		return get(OrderOrderMetas.class, "order/list", "type", type, "status", status, "offset", offset, "size", size);
	}

	public OrderOrderMetas orderGroupOrders(String orderId, String status) throws HttpException, DataParserException {
		return get(OrderOrderMetas.class, "order/group", "orderId", orderId, "status", status);
	}

	public OrderOrderMeta orderInfo(String orderId) throws HttpException, DataParserException {
		return get(OrderOrderMeta.class, "order/info", "orderId", orderId);
	}

	/**
	 * Uses the same endpoint and parameter name as orderInfo, sending the order number as orderId.
	 */
	public OrderOrderMeta previewOrder(String orderNum) throws HttpException, DataParserException {
		return get(OrderOrderMeta.class, "order/info", "orderId", orderNum);
	}

	public OrderOrderMeta orderPlace(String itemId, String rev, String data, String pids, String amounts,
			String types, String codes, String payMethod) throws HttpException, DataParserException {
		// Product ids, amounts, types and codes each arrive as a single string and are passed on
		// unchanged.
		return post(OrderOrderMeta.class, "order/place", "itemId", itemId, "rev", rev, "data", data, "pids", pids,
				"amounts", amounts, "types", types, "codes", codes, "payMethod", payMethod);
	}

	public OrderOrderMeta orderConfirm(String orderId) throws HttpException, DataParserException {
		return post(OrderOrderMeta.class, "order/confirm", "orderId", orderId);
	}

	public OrderPayParams getPayParams(String orderId, String payMethod) throws HttpException, DataParserException {
		// Fetched by POST with the order and the chosen pay method.
		return post(OrderPayParams.class, "order/pay/params", "orderId", orderId, "payMethod", payMethod);
	}

	public ActionMessage orderPayResult(String orderId, String payMethod) throws HttpException, DataParserException {
		return action("order/pay/result", "orderId", orderId, "payMethod", payMethod);
	}

	public DiscountMeta orderGetDiscount(String productId, String code, int amount) throws HttpException,
			DataParserException {
		// amount is sent as its decimal text, so 3 becomes "3".
		return get(DiscountMeta.class, "order/discount", "productId", productId, "code", code, "amount",
				String.valueOf(amount));
	}

	public ShareStatMeta orderGetShareStat(String productId) throws HttpException, DataParserException {
		return get(ShareStatMeta.class, "order/shareStat", "productId", productId);
	}

	public ActionMessage postOrder(String orderId) throws HttpException, DataParserException {
		return action("order/post", "orderId", orderId);
	}

	public ActionMessage finishOrder(String orderId) throws HttpException, DataParserException {
		return action("order/finish", "orderId", orderId);
	}

	public ActionMessage orderCancel(String orderId, String reason, String remark) throws HttpException,
			DataParserException {
		return action("order/cancel", "orderId", orderId, "reason", reason, "remark", remark);
	}

	public List<String> getCancelReasons() throws HttpException, DataParserException {
		// The answer is a JSON array of strings, so the array parser is called directly instead of
		// get.
		return JsonParser.getArrayEx(service.get("order/cancelReasons"), String.class);
	}

	public ActionMessage refundApply(String orderId) throws HttpException, DataParserException {
		return action("order/refund/apply", "orderId", orderId);
	}

	public ActionMessage refundConfirm(String orderId) throws HttpException, DataParserException {
		return action("order/refund/confirm", "orderId", orderId);
	}

	public ActionMessage refundDeny(String orderId) throws HttpException, DataParserException {
		return action("order/refund/deny", "orderId", orderId);
	}

	public ActionMessage refundComplain(String orderId, String reason) throws HttpException, DataParserException {
		return action("order/refund/complain", "orderId", orderId, "reason", reason);
	}

	public ProductReviewMetas getReviews(String id, String offset, boolean isProductId) throws HttpException,
			DataParserException {
		// The same id is sent as productId or orderId depending on isProductId; true with "7"
		// sends productId=7.
		return get(ProductReviewMetas.class, "review/list", isProductId ? "productId" : "orderId", id, "offset", offset);
	}

	public ActionMessage addReview(String productId, String orderId, String review, String images, int rate)
			throws HttpException, DataParserException {
		// images goes as one string; rate is converted to text.
		return action("review/add", "productId", productId, "orderId", orderId, "review", review, "images", images,
				"rate", String.valueOf(rate));
	}

	public ActionMessage removeReview(String productId, String reviewId) throws HttpException, DataParserException {
		return action("review/remove", "productId", productId, "reviewId", reviewId);
	}

	public OrderProductMetas productList(String userId, String itemId, boolean deleted, String offset, String size,
			String order, String asc, String type, String status) throws HttpException, DataParserException {
		// userId or itemId may be null to leave that filter out, because the service drops null
		// values.
		OrderProductMetas products = get(OrderProductMetas.class, "product/list", "userId", userId, "itemId", itemId,
				"deleted", flag(deleted), "offset", offset, "size", size, "order", order, "asc", asc, "type", type,
				"status", status);
		// The answer's item list is iterated without a null check, so it must be present; each
		// product gets its client times before the list is returned.
		products.getItems().forEach(ZhiyueApi::timed);
		return products;
	}

	public OrderProductMeta productInfo(String productId) throws HttpException, DataParserException {
		return timed(get(OrderProductMeta.class, "product/info", "productId", productId));
	}

	/** the group-buy's start and close on this device's clock, from the seconds the server counts */
	private static OrderProductMeta timed(OrderProductMeta product) {
		// Both times are refreshed before the related products are handled, so every nested
		// product gets the same treatment at any depth; the same instance is returned so the call
		// can wrap a fetch inline.
		product.reFreshClientStartTime();
		product.reFreshClientEndTime();
		if (product.getRelatedProducts() != null)
			product.getRelatedProducts().forEach(ZhiyueApi::timed);
		return product;
	}

	public OrderProductMeta createOrderProduct(String productId, String itemId, String imageId, String name,
			String desc, String price, String regularPrice, int stock, int type, String groupPrice, int groupMaxAmount,
			int groupMinAmount, int groupLimit, String groupStart, String groupClose, String groupNotice,
			int deliveryTime, String deliveryArea, int overrideShop) throws HttpException, DataParserException {
		// All numeric fields are sent as decimal text and the group-buy start and close strings
		// are sent as given; a null productId is left out of the form.
		return post(OrderProductMeta.class, "product/save", "productId", productId, "itemId", itemId, "imageId", imageId,
				"name", name, "desc", desc, "price", price, "regularPrice", regularPrice, "stock", String.valueOf(stock),
				"type", String.valueOf(type), "groupPrice", groupPrice, "groupMaxAmount", String.valueOf(groupMaxAmount),
				"groupMinAmount", String.valueOf(groupMinAmount), "groupLimit", String.valueOf(groupLimit),
				"groupStart", groupStart, "groupClose", groupClose, "groupNotice", groupNotice, "deliveryTime",
				String.valueOf(deliveryTime), "deliveryArea", deliveryArea, "overrideShop", String.valueOf(overrideShop));
	}

	public ActionMessage productRemove(String productId) throws HttpException, DataParserException {
		return action("product/remove", "ids", productId);
	}

	/**
	 * Shares the endpoint and the ids parameter with productRemove; the batch form takes an
	 * already joined list string.
	 */
	public ActionMessage productBatchRemove(String list) throws HttpException, DataParserException {
		return action("product/remove", "ids", list);
	}

	public ActionMessage productPin(String productId, boolean pin) throws HttpException, DataParserException {
		// pin true sends pin=1.
		return action("product/pin", "ids", productId, "pin", flag(pin));
	}

	public ActionMessage productBatchPin(String list, boolean pin) throws HttpException, DataParserException {
		return action("product/pin", "ids", list, "pin", flag(pin));
	}

	/**
	 * off true sends off=1.
	 */
	public ActionMessage productBatchOnline(String list, boolean off) throws HttpException, DataParserException {
		return action("product/online", "ids", list, "off", flag(off));
	}

	public ActionMessage productRequestNotice(String id, int action) throws HttpException, DataParserException {
		// The action code is sent as decimal text.
		return action("product/notice/request", "productId", id, "action", String.valueOf(action));
	}

	public ActionMessage productReceiveNotice(String id) throws HttpException, DataParserException {
		return action("product/notice/receive", "productId", id);
	}

	public ShareInfoMeta getShareInfo(String productId) throws HttpException, DataParserException {
		return get(ShareInfoMeta.class, "product/share", "productId", productId);
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getCommitmentInfo(String commitment) throws HttpException, DataParserException {
		// The raw Map class makes the parser return an unchecked map; only the cast types its
		// values as String.
		return get(Map.class, "product/commitment", "commitment", commitment);
	}

	public ActionMessage productComment(String productId, String text) throws HttpException, DataParserException {
		return action("product/comment", "productId", productId, "text", text);
	}

	public List<CommentBvo> getUserComments(String userId) throws HttpException, DataParserException {
		// The answer is a JSON array, read into a list of CommentBvo.
		return JsonParser.getArrayEx(service.get("product/comments", "userId", userId), CommentBvo.class);
	}

	public List<ClipMeta> loadProductClips() throws HttpException, DataParserException {
		return JsonParser.getArrayEx(service.get("clip/list"), ClipMeta.class);
	}

	public ProductClipMetas getProductClip(String clip, String order, String lbs, String offset, String size,
			String productType, String nextStatus) throws HttpException, DataParserException {
		return get(ProductClipMetas.class, "clip/products", "clip", clip, "order", order, "lbs", lbs, "offset", offset,
				"size", size, "productType", productType, "nextStatus", nextStatus);
	}

	public ProductListClipsMeta productListClips(String productId, boolean all) throws HttpException,
			DataParserException {
		// all true sends all=1.
		return get(ProductListClipsMeta.class, "clip/ofProduct", "productId", productId, "all", flag(all));
	}

	public ActionMessage productApplyClip(String productIdList, String clipId) throws HttpException,
			DataParserException {
		// The products go as ids and the clip as clipIds.
		return action("clip/apply", "ids", productIdList, "clipIds", clipId);
	}

	public ActionMessage setOrderDelivery(String itemId, OrderDeliveryMeta delivery) throws HttpException,
			DataParserException {
		// Each delivery field is taken from the meta object as it is; any null value is dropped
		// from the form.
		return action("shop/delivery", "itemId", itemId, "self", delivery.getSelf(), "address", delivery.getAddress(),
				"toHome", delivery.getToHome(), "minAmount", delivery.getMinAmount(), "area", delivery.getArea());
	}

	public OrderItemMetas userShops(String userId) throws HttpException, DataParserException {
		return get(OrderItemMetas.class, "shop/list", "userId", userId);
	}

	public AccountInfoMeta getAccountInfo(String itemId) throws HttpException, DataParserException {
		return get(AccountInfoMeta.class, "shop/account", "itemId", itemId);
	}

	public ActionMessage setShopPayMode(String itemId, boolean payOnline, boolean payCash, String account)
			throws HttpException, DataParserException {
		// Both pay switches go through flag; the account is passed as given.
		return action("shop/payMode", "itemId", itemId, "pay", flag(payOnline), "cash", flag(payCash), "account",
				account);
	}

	public String uploadImage(String path) throws HttpException, DataParserException {
		// The file at path is sent as raw bytes, and only the image id of the parsed ImageInfo is
		// returned; an unreadable file surfaces as HttpException from the transport.
		return JsonParser.getValueEx(service.upload("image/upload", new File(path)), ImageInfo.class).getImageId();
	}

	public AppClips getAppClips() throws HttpException, DataParserException {
		return get(AppClips.class, "app/clips");
	}

	public User userInfo(String userId) throws HttpException, DataParserException {
		User user = get(User.class, "user/info", "userId", userId);
		// A user without products skips the time refresh.
		if (user.getProduct() != null)
			user.getProduct().forEach(ZhiyueApi::timed);
		return user;
	}

	public ActionMessage blockAuth(String userId) throws HttpException, DataParserException {
		// Block and unblock share one endpoint and differ only in block=1 or block=0.
		return action("user/block", "userId", userId, "block", "1");
	}

	public ActionMessage removeBlockAuth(String userId) throws HttpException, DataParserException {
		return action("user/block", "userId", userId, "block", "0");
	}

	public BindUser userBind(String target, String userInfo, String openId, String token, String expires)
			throws HttpException, DataParserException {
		// The answer is a BindUser that carries the binding result.
		return post(BindUser.class, "member/bind", "target", target, "userInfo", userInfo, "openId", openId, "token",
				token, "expires", expires);
	}

	public Vendors getVendors() throws HttpException, DataParserException {
		return get(Vendors.class, "member/vendors");
	}

	public VoSendSmsResult memberSendSms(int type, String phone, String action) throws HttpException,
			DataParserException {
		// type is sent as decimal text.
		return post(VoSendSmsResult.class, "member/sms", "type", String.valueOf(type), "phone", phone, "action", action);
	}

	public ActionMessage memberVerify(String phone, String code) throws HttpException, DataParserException {
		return action("member/verify", "phone", phone, "code", code);
	}

	public AppStartup snsBindPhone(String targetId, String phone, String verifyCode, String password)
			throws HttpException, DataParserException {
		// The verify code is sent under the name code.
		return post(AppStartup.class, "member/bindPhone", "targetId", targetId, "phone", phone, "code", verifyCode,
				"password", password);
	}

	public AppStartup memberLogin(String phone, String password) throws HttpException, DataParserException {
		// The login answer is parsed as AppStartup, the same as for phone binding.
		return post(AppStartup.class, "member/login", "phone", phone, "password", password);
	}

	public ActionMessage commitUserClick(String type, String num, String articleId, String imageId)
			throws HttpException, DataParserException {
		return action("stat/click", "type", type, "num", num, "articleId", articleId, "imageId", imageId);
	}

	public ActionMessage traceSMS(String process, String step, String phoneNum, String act) throws HttpException,
			DataParserException {
		// phoneNum is sent under the name phone.
		return action("stat/sms", "process", process, "step", step, "phone", phoneNum, "act", act);
	}

	public ActionMessage viewArticle(String type, String source, String articleId, String productId)
			throws HttpException, DataParserException {
		return action("stat/view", "type", type, "source", source, "articleId", articleId, "productId", productId);
	}
}
