/*
 * Drives the ZhiyueApi-based managers against a BackendServer started on a free port, whose state
 * is kept in a temporary JSON file. Every client gets the server address from the zhiyue.server
 * system property. That lets a test restart the backend or point one call at a broken server, and
 * later clients follow the change. Each test uses its own owner and shop ids so the tests don't
 * share products. The helpers build per-user services and managers, create a priced product, and
 * turn listings into id lists or order statuses, which the tests compare in order.
 */
package com.dormevio.zhiyue.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.api.provider.DeliveryProvider;
import com.dormevio.zhiyue.android.model.manager.OrderPlacedListManager;
import com.dormevio.zhiyue.android.model.manager.OrderProductManager;
import com.dormevio.zhiyue.android.model.manager.ProductClipManager;
import com.dormevio.zhiyue.android.model.manager.UserManager;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMetas;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMetas;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMetas;
import com.dormevio.zhiyue.android.stub.BackendServer;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendTest {
	/**
	 * The backend reads and writes this file, so tests can restart the server on it or read values
	 * the server stored, such as issued SMS codes.
	 */
	static File stateFile;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Seeds one clip c1 named Food and a Refund commitment of "7 days", which the clip and
		// commitment tests rely on.
		stateFile = File.createTempFile("backend", ".json");
		Files.write(stateFile.toPath(), ("{\"clips\":{\"c1\":{\"itemId\":\"c1\",\"name\":\"Food\"}},"
				+ "\"commitments\":{\"Refund\":\"7 days\"}}").getBytes(StandardCharsets.UTF_8));
		System.setProperty("zhiyue.server", BackendServer.start(0, stateFile.getPath()));
	}

	/**
	 * Builds a new service for each call, so users never share a session; a null user id is
	 * rejected by the backend with 401.
	 */
	static ZhiyueService service(String userId) {
		ZhiyueService service = new ZhiyueService();
		service.setUserId(userId);
		return service;
	}

	static OrderProductManager products(String userId) {
		return new OrderProductManager(new ZhiyueApi(service(userId)));
	}

	static OrderPlacedListManager orders(String userId) {
		ZhiyueService service = service(userId);
		return new OrderPlacedListManager(new ZhiyueApi(service), new UserManager(service, new UserSettings(
				RuntimeEnvironment.getApplication())), new UserSettings(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Among the positional arguments, the price is "10" and the stock is 5. Ordering two therefore
	 * costs "20" and leaves stock 3, and cancelling or refunding one puts it back up by one.
	 */
	static String product(String owner, String shop, int type, String start, String close) throws Exception {
		return products(owner).createProduct("", shop, "", "Tea", "green", "10", "12", 5, type, "8", 10, 1, 3, start,
				close, "", 2, "town", 0).getId();
	}

	static List<String> ids(OrderProductMetas products) {
		List<String> ids = new ArrayList<String>();
		for (OrderProductMeta product : products.getItems())
			ids.add(product.getId());
		return ids;
	}

	/**
	 * Looks through the first 50 orders of the given list type and returns -1 when the order isn't
	 * there.
	 */
	static int status(OrderPlacedListManager manager, String type, String orderId) throws Exception {
		for (OrderOrderMeta order : manager.loadNew(type, "", "50").getItems())
			if (order.getOrderId().equals(orderId))
				return order.getStatus();
		return -1;
	}

	/**
	 * Products are listed newest first with a page size of "2". Three products give bread and cake
	 * on the first page and one more (tea) from loadMore. Pinning tea puts it at the head of the
	 * list.
	 */
	@Test
	public void shopCreatesListsPinsTakesOffAndRemovesProducts() throws Exception {
		OrderProductManager shop = products("owner1");
		String tea = product("owner1", "shopA", 0, "", ""), cake = product("owner1", "shopA", 0, "", "");
		String bread = product("owner1", "shopA", 0, "", "");
		assertEquals(Arrays.asList(bread, cake), ids(shop.loadNew("owner1", "shopA", false, "2", "0", "0", "", "")));
		assertEquals(1, shop.loadMore("owner1", "shopA", false, "2", "0", "0", "", ""));
		assertEquals(0, shop.productPin("shopA", tea, true).getCode());
		shop.clear();
		assertEquals(Arrays.asList(tea, bread, cake), ids(shop.loadNew("owner1", "shopA", false, "5", "0", "0", "", "")));
		// A user who doesn't own the shop gets code 1 when trying to remove its product.
		assertEquals(1, products("intruder").productRemove(tea, "shopA").getCode());
		assertEquals(0, shop.productBatchOnline(new HashMap<String, String>(), bread + "," + cake, true).getCode());
		assertEquals(1, shop.productInfo(cake).getStatus());
		assertEquals(0, shop.productBatchPin(new HashMap<String, String>(), tea, false).getCode());
		assertEquals(0, shop.productBatchRemove(new HashMap<String, String>(), bread).getCode());
		assertEquals(0, shop.productRemove(cake, "shopA").getCode());
		// The locally held list drops cake after productRemove but still shows bread after the
		// batch remove; only a fresh load shows the backend's view.
		assertEquals(Arrays.asList(tea, bread), ids(shop.getItems("shopA")));
		shop.clear();
		assertEquals(Arrays.asList(tea), ids(shop.loadNew("owner1", "shopA", false, "5", "0", "0", "", "")));
		shop.clear();
		// With the flag set to true, the listing returns the two products that the false listing
		// no longer shows.
		assertEquals(Arrays.asList(bread, cake), ids(shop.loadNew("owner1", "shopA", true, "5", "0", "0", "", "")));
		// The semicolon-separated keys are looked up in the seeded commitments; "Refund" maps to
		// "7 days".
		assertEquals("7 days", shop.getCommitmentInfo("Refund;Other").get("Refund"));
		// Starts a second backend on the same state file; tea is still readable through it, so
		// products persist through the file.
		System.setProperty("zhiyue.server", BackendServer.start(0, stateFile.getPath()));
		assertEquals("Tea", products("visitor").productInfo(tea).getName());
	}

	/**
	 * Walks one order through its statuses. Confirming sets 1, posting gives 11, finishing gives
	 * 14, reviewing gives 15, and removing the review returns the order to 14.
	 */
	@Test
	public void orderIsPlacedConfirmedPostedFinishedAndReviewed() throws Exception {
		String tea = product("owner2", "shopB", 0, "", "");
		OrderPlacedListManager buyer = orders("buyer2"), seller = orders("owner2");
		OrderOrderMeta order = buyer.placeOrder("shopB", "", "{\"tel\":\"123\"}", tea, "2", "0", "", "0");
		String id = order.getOrderId();
		assertEquals("20", order.getAmount());
		OrderOrderMetas unconfirmed = seller.loadNew("0", "101", "10");
		assertEquals(id, unconfirmed.getItems().get(0).getOrderId());
		assertEquals(1, unconfirmed.getBadgeCount());
		// Placing two from a stock of 5 leaves 3.
		assertEquals(3, products("x").productInfo(tea).getStock());
		// Finishing before the seller has posted the order is refused with code 1.
		assertEquals(1, buyer.finishOrder(id).getCode());
		assertEquals(1, seller.confirmOrder(id).getStatus());
		// The preview returns the contact JSON given at placing, parsed into a map.
		assertEquals("123", seller.previewOrder(id).getData().get("tel"));
		assertEquals(0, seller.postOrder(id).getCode());
		assertEquals(11, status(seller, "0", id));
		assertEquals(0, buyer.finishOrder(id).getCode());
		assertEquals(14, status(buyer, "1", id));
		assertEquals(0, buyer.addReview(tea, id, "good", "", 5).getCode());
		assertEquals(15, status(buyer, "1", id));
		ProductReviewMetas reviews = buyer.getReviews(tea, "0", true);
		assertEquals("good", reviews.getItems().get(0).getReview());
		assertEquals(1, buyer.getMoreReviews(tea, reviews, true).size());
		assertEquals(0, buyer.removeReview(tea, reviews.getItems().get(0).getId()).getCode());
		// Asking for reviews by the order id instead of the product id finds none.
		assertEquals(0, buyer.getReviews(id, "0", false).size());
		assertEquals(14, status(buyer, "1", id));
		// With a page size of "1", the first page holds one order and loadMore brings one more.
		assertEquals(1, buyer.loadMore("1", "", buyer.loadNew("1", "", "1"), "1").size());
	}

	/**
	 * Stock goes 5 to 4 on placing and back to 5 on cancel. It then falls to 3 after two more
	 * orders, and the confirmed refund returns one, ending at 4. A refund that is applied, denied
	 * and then complained about ends in status 24.
	 */
	@Test
	public void ordersAreCancelledAndRefunded() throws Exception {
		String tea = product("owner3", "shopC", 0, "", "");
		OrderPlacedListManager buyer = orders("buyer3"), seller = orders("owner3");
		String cancelled = buyer.placeOrder("shopC", "", "", tea, "1", "0", "", "0").getOrderId();
		assertEquals(0, buyer.orderCancel(cancelled, "too slow", "").getCode());
		assertTrue(buyer.getCancelReasons().contains("too slow"));
		assertEquals(5, products("x").productInfo(tea).getStock());
		String denied = buyer.placeOrder("shopC", "", "", tea, "1", "0", "", "0").getOrderId();
		String refunded = buyer.placeOrder("shopC", "", "", tea, "1", "0", "", "0").getOrderId();
		seller.confirmOrder(denied);
		seller.confirmOrder(refunded);
		assertEquals(0, buyer.refundApply(denied).getCode());
		assertEquals(0, seller.refundDeny(denied).getCode());
		assertEquals(0, buyer.refundComplain(denied, "broken").getCode());
		assertEquals(24, status(buyer, "1", denied));
		assertEquals(0, buyer.refundApply(refunded).getCode());
		assertEquals(0, seller.refundConfirm(refunded).getCode());
		assertEquals(2, seller.loadNew("0", "104", "10").size());
		assertEquals(4, products("x").productInfo(tea).getStock());
	}

	/**
	 * The group product opens today and closes one day later (86400000 ms). Requesting a notice
	 * raises the want count to 1, and receiving it lowers the count back to 0.
	 */
	@Test
	public void groupBuyingWithNoticeShareCodeAndGroupOrders() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String group = product("owner4", "shopD", 2, day.format(System.currentTimeMillis()),
				day.format(System.currentTimeMillis() + 86400000L));
		OrderProductManager fan = products("fan4");
		assertEquals(0, fan.productRequestNotice(group, 1).getCode());
		assertEquals(1, fan.productInfo(group).getGroupWantAmount());
		assertEquals(0, fan.productReceiveNotice(group).getCode());
		assertEquals(0, fan.productInfo(group).getGroupWantAmount());
		String code = fan.getShareInfo(group).getData().get("shareCode");
		// Ordering with the product's share code gives a discount of "0.80" and status
		// USER_ONLINE. The seller then sees the order among the group orders.
		OrderOrderMeta order = orders("buyer4").placeOrder("shopD", "", "", group, "2", "2", code, "1");
		assertEquals(OrderOrderMeta.OrderOrderMetaStatus.USER_ONLINE, order.getStatus());
		assertEquals("0.80", order.getDiscount());
		assertEquals(order.getOrderId(), orders("owner4").orderGroupOrders(order.getOrderId(), "").getItems().get(0)
				.getOrderId());
	}

	@Test
	public void productTakesClipAndClipListsIt() throws Exception {
		String tea = product("owner5", "shopE", 0, "", "");
		OrderProductManager shop = products("owner5");
		String clip = shop.loadProductClips().get(0).getItemId();
		// Status 2 is reported while the product has no clip; after applying the seeded clip c1,
		// the listing shows it with status 0.
		assertEquals(2, shop.productListClips(tea, true).getStatus());
		assertEquals(0, shop.productApplyClip(tea, clip).getCode());
		assertEquals(clip, shop.productListClips(tea, true).getClips().get(0).getId());
		assertEquals(0, shop.productListClips(tea, true).getStatus());
		ProductClipManager clips = new ProductClipManager(new ZhiyueApi(service("visitor")), null, null, 640);
		assertEquals(tea, clips.loadNew(clip, "", "", "10", "", "0").get(0).getId());
		// The single product fits on the first page, so loadMore adds nothing.
		assertEquals(0, clips.loadMore(clip, "", "", "10", "", "0"));
	}

	/**
	 * The remote value is fetched on the first LOCAL_FIRST read. updateDeliveryMete changes only
	 * the local copy to "city", while REMOTE_FIRST still reads "town" from the backend.
	 */
	@Test
	public void deliveryIsSavedLoadedAndKeptLocally() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ZhiyueService service = service("owner6");
		new ZhiyueApi(service).setOrderDelivery("shopF", new OrderDeliveryMeta("1", "Main st 1", "0", "20", "town"));
		DeliveryProvider provider = new DeliveryProvider(new SystemManagers(context), service);
		assertEquals("Main st 1", provider.getOrderDelivery(ExcuteType.LOCAL_FIRST, "shopF").getAddress());
		provider.updateDeliveryMete(new OrderDeliveryMeta("0", "", "1", "50", "city"), "shopF");
		assertEquals("city", provider.getOrderDelivery(ExcuteType.LOCAL_FIRST, "shopF").getArea());
		assertEquals("town", provider.getOrderDelivery(ExcuteType.REMOTE_FIRST, "shopF").getArea());
		// Removing the active network makes REMOTE_FIRST answer "town" without the server. A shop
		// with nothing stored locally then fails with NetworkUnusableException.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("town", provider.getOrderDelivery(ExcuteType.REMOTE_FIRST, "shopF").getArea());
		try {
			provider.getOrderDelivery(ExcuteType.LOCAL_FIRST, "shopG");
			fail();
		} catch (NetworkUnusableException expected) {
		}
	}

	@Test
	public void smsCodeIsIssuedAndCheckedAndClicksAreCounted() throws Exception {
		ZhiyueApi api = new ZhiyueApi(service("member7"));
		assertEquals(0, api.memberSendSms(1, "13800000007", "1").getResult());
		// The backend records the issued code in the state file under "sms", keyed by phone
		// number; the test reads it back to verify with the right code.
		Map<?, ?> sms = (Map<?, ?>) new ObjectMapper().readValue(stateFile, Map.class).get("sms");
		assertEquals(1, api.memberVerify("13800000007", "x").getCode());
		assertEquals(0, api.memberVerify("13800000007", (String) sms.get("13800000007")).getCode());
		api.commitUserClick("tel", "123", "a7", "");
		// The second click on the same target reports "2", so clicks are counted per target.
		assertEquals("2", api.commitUserClick("tel", "123", "a7", "").getMessage());
	}

	@Test
	public void unknownMemberHasNoProfile() throws Exception {
		try {
			new ZhiyueApi(service("member8")).userInfo("nosuch42");
			fail();
		} catch (HttpException expected) {
			// The HTTP status is the start of the exception message, which is how 404 is told
			// apart from 401.
			assertTrue(expected.getMessage().startsWith("404"));
		}
	}

	@Test
	public void serverErrorsAndBadAnswersComeAsExceptions() throws Exception {
		try {
			products("x").productInfo("none");
			fail();
		} catch (HttpException expected) {
			assertTrue(expected.getMessage().startsWith("404"));
		}
		try {
			orders(null).loadNew("1", "", "10");
			fail();
		} catch (HttpException expected) {
			assertTrue(expected.getMessage().startsWith("401"));
		}
		// A server that answers 200 with five bytes of malformed JSON ("{oops") makes parsing fail
		// with DataParserException rather than an HTTP error.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", exchange -> {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 5);
			exchange.getResponseBody().write("{oops".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		bad.start();
		String backend = System.getProperty("zhiyue.server");
		// Set before orders("x") builds its service, so only this client talks to the broken
		// server.
		System.setProperty("zhiyue.server", "http://127.0.0.1:" + bad.getAddress().getPort());
		try {
			orders("x").loadNew("1", "", "10");
			fail();
		} catch (DataParserException expected) {
		} finally {
			// Restored in finally so later tests reach the real backend even if the assertion
			// fails.
			System.setProperty("zhiyue.server", backend);
			bad.stop(0);
		}
	}
}
