/*
 * Central model that wires the service layer together. One ZhiyueService gets the app id, and
 * ZhiyueApi, UserManager, DeliveryProvider and the order managers are all built on that service or
 * on the api that wraps it. Most public methods pass straight through to the api, a manager or
 * DeliveryProvider. vendors and appClips are cached fields that only loadAppConfig fills.
 * getAppPay builds a one-off ContentProviderTemplateMethod that keeps the pay-channel JSON in
 * app_pay.json under the app cache directory. The nested OrderManagers, SpManagers and
 * SpItemsManagers group the managers so callers can get them from one place.
 */
package com.dormevio.zhiyue.android.model;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.api.provider.DeliveryProvider;
import com.dormevio.zhiyue.android.model.manager.OrderPlacedListManager;
import com.dormevio.zhiyue.android.model.manager.OrderProductManager;
import com.dormevio.zhiyue.android.model.manager.OrderWxPayResultManager;
import com.dormevio.zhiyue.android.model.manager.ProductClipManager;
import com.dormevio.zhiyue.android.model.manager.SpItemsManager;
import com.dormevio.zhiyue.android.model.manager.SpLikedManager;
import com.dormevio.zhiyue.android.model.manager.UserManager;
import com.dormevio.zhiyue.android.model.meta.app.AppPayItem;
import com.dormevio.zhiyue.android.model.meta.clip.AppClips;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderPayParams;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

public class ZhiyueModel {

	/**
	 * Limit passed to the ArticleAbstractTransform that ProductClipManager receives.
	 */
	static final int ARTICLE_ABSTRACT_LENGTH = 100;

	final ZhiyueApi api;
	final SystemManagers systemManagers;
	final UserManager userManager;
	final OrderManagers orderManagers;
	final SpManagers spManagers;
	final DeliveryProvider deliveryProvider;
	final ZhiyueService service;
	/**
	 * Not final. Stays null until loadAppConfig has assigned it.
	 */
	Vendors vendors;
	AppClips appClips;

	/**
	 * The service gets the app id before the api and managers are built on it. UserManager's
	 * constructor may also set the saved user id on this same service instance.
	 */
	public ZhiyueModel(SystemManagers systemManagers, UserSettings userSettings, String appId) {
		this.systemManagers = systemManagers;
		service = new ZhiyueService();
		service.setAppId(appId);
		api = new ZhiyueApi(service);
		userManager = new UserManager(service, userSettings);
		// ProductClipManager receives the screen width as an int read once here; later display
		// changes do not reach it through this value.
		orderManagers = new OrderManagers(new OrderPlacedListManager(api, userManager, userSettings),
				new OrderProductManager(api), new ProductClipManager(api, new ArticleAbstractTransform(
						ARTICLE_ABSTRACT_LENGTH), new HtmlParserImpl(), systemManagers.getDisplayMetrics().widthPixels));
		spManagers = new SpManagers(new SpLikedManager(userSettings));
		deliveryProvider = new DeliveryProvider(systemManagers, service);
	}

	public ZhiyueApi getZhiyueApi() {
		return api;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public User getUser() {
		return userManager.getUser();
	}

	/**
	 * Returns null when no user is loaded, for example when UserManager could not parse the saved
	 * user.
	 */
	public String getUserId() {
		User user = getUser();
		return user == null ? null : user.getId();
	}

	/**
	 * A missing user counts as anonymous, so this is true before login and after a failed restore.
	 */
	public boolean isUserAnonymous() {
		User user = getUser();
		return user == null || user.isAnonymous();
	}

	public OrderManagers getOrderManagers() {
		return orderManagers;
	}

	public SpManagers getSpManagers() {
		return spManagers;
	}

	/** 第三方登录方式与栏目设置, 由 loadAppConfig 从服务端取得, 之前为 null */
	public Vendors getVendors() {
		return vendors;
	}

	public AppClips getAppClips() {
		return appClips;
	}

	/**
	 * Two requests run in sequence. If getAppClips throws, vendors has already been replaced while
	 * appClips keeps its previous value, which is null on the first call.
	 */
	public void loadAppConfig() throws HttpException, DataParserException {
		vendors = api.getVendors();
		appClips = api.getAppClips();
	}

	/**
	 * These pass-throughs add no caching or checks, and HttpException and DataParserException
	 * reach the caller unchanged.
	 */
	public ActionMessage commitUserClick(String type, String num, String articleId, String imageId)
			throws HttpException, DataParserException {
		return api.commitUserClick(type, num, articleId, imageId);
	}

	public ActionMessage traceSMS(String process, String step, String phoneNum, String act) throws HttpException,
			DataParserException {
		return api.traceSMS(process, step, phoneNum, act);
	}

	public void viewArticle(String type, String source, String articleId, String productId) throws HttpException,
			DataParserException {
		api.viewArticle(type, source, articleId, productId);
	}

	/**
	 * Forwards type and itemId to DeliveryProvider, which was built with the same SystemManagers
	 * and service.
	 */
	public OrderDeliveryMeta getOrderDelivery(ContentProviderTemplateMethod.ExcuteType type, String itemId)
			throws HttpException, DataParserException, NetworkUnusableException, IOException {
		return deliveryProvider.getOrderDelivery(type, itemId);
	}

	public void updateOrderDelivery(OrderDeliveryMeta orderDeliveryMeta, String itemId) {
		deliveryProvider.updateDeliveryMete(orderDeliveryMeta, itemId);
	}

	public OrderPayParams getPayParams(String orderId, String payMethod) throws HttpException, DataParserException {
		return api.getPayParams(orderId, payMethod);
	}

	/**
	 * Each call creates a new anonymous template around app_pay.json. For example, with
	 * LOCAL_FIRST and a non-blank file, the cached list is returned without using the network.
	 * With REMOTE_FIRST and a network, the JSON is fetched, parsed into AppPayItem objects and
	 * written back to the file.
	 */
	public List<AppPayItem> getAppPay(ContentProviderTemplateMethod.ExcuteType type) throws HttpException,
			DataParserException, NetworkUnusableException, IOException {
		final File store = new File(systemManagers.getAppCacheDir(), "app_pay.json");
		return new ContentProviderTemplateMethod<List<AppPayItem>>(systemManagers) {

			@Override
			protected String getContentFromInternet() throws HttpException {
				return service.getAppPayJson();
			}

			@Override
			protected List<AppPayItem> parseContent(String content) throws DataParserException {
				return JsonParser.getArrayEx(content, AppPayItem.class);
			}

			@Override
			protected void storeContent(String content) throws IOException {
				// Files.write creates the file or truncates it, then writes the UTF-8 bytes. The
				// template calls this only after parsing has succeeded.
				Files.write(store.toPath(), content.getBytes(StandardCharsets.UTF_8));
			}

			@Override
			protected String readContentFromStore() throws IOException {
				// A missing file gives null and an empty file gives an empty string. execute
				// treats both as blank and moves on to the network.
				return store.exists() ? new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8) : null;
			}

			@Override
			protected String getFileType() {
				return "app_pay";
			}
		}.execute(type);
	}

	/**
	 * Groups the order managers. Three are passed in by ZhiyueModel, while OrderWxPayResultManager
	 * is created here, so each OrderManagers has its own pay-result map. The constructor is
	 * package-private, so only code in this package creates one.
	 */
	public static class OrderManagers {
		final OrderPlacedListManager orderPlacedListManager;
		final OrderProductManager orderProductManager;
		final ProductClipManager productClipManager;
		final OrderWxPayResultManager orderWxPayResultManager = new OrderWxPayResultManager();

		OrderManagers(OrderPlacedListManager orderPlacedListManager, OrderProductManager orderProductManager,
				ProductClipManager productClipManager) {
			this.orderPlacedListManager = orderPlacedListManager;
			this.orderProductManager = orderProductManager;
			this.productClipManager = productClipManager;
		}

		public OrderPlacedListManager getOrderPlacedListManager() {
			return orderPlacedListManager;
		}

		public OrderProductManager getOrderProductManager() {
			return orderProductManager;
		}

		public ProductClipManager getProductClipManager() {
			return productClipManager;
		}

		public OrderWxPayResultManager getOrderWxPayResultManager() {
			return orderWxPayResultManager;
		}
	}

	/**
	 * The SpItemsManagers is created here for each instance; the SpLikedManager is passed in,
	 * already built on UserSettings.
	 */
	public static class SpManagers {
		final SpItemsManagers spItemsManagers = new SpItemsManagers();
		final SpLikedManager spLikedManager;

		SpManagers(SpLikedManager spLikedManager) {
			this.spLikedManager = spLikedManager;
		}

		public SpItemsManagers getSpItemsManagers() {
			return spItemsManagers;
		}

		public SpLikedManager getSpLikedManager() {
			return spLikedManager;
		}
	}

	/** 各分类的 SpItemsManager, 按分类 id 取, 没有时新建 */
	public static class SpItemsManagers {
		/**
		 * A plain HashMap guarded by the synchronized grab, so lookup and insert happen as one
		 * step and two threads asking for the same catId get the same manager. A null catId is a
		 * legal HashMap key and gets its own manager.
		 */
		final Map<String, SpItemsManager> managers = new HashMap<String, SpItemsManager>();

		public synchronized SpItemsManager grab(String catId) {
			SpItemsManager manager = managers.get(catId);
			if (manager == null) {
				manager = new SpItemsManager();
				managers.put(catId, manager);
			}
			return manager;
		}
	}
}
