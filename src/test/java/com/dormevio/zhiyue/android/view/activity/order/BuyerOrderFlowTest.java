/*
 * Drives the product, order-confirm, pay and pay-mode screens under Robolectric through real
 * clicks and typing against the servers set up by Servers. Each test first creates products for
 * bee-seller's shop beeShop through sell and signs in a user. It then opens screens, follows the
 * intents they start and reads visible text through texts. The checks cover quantity limits, order
 * totals with a share-code discount, review and message panels, pull-to-refresh after a product is
 * removed, group and rush product states, and the online-pay account rule.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import static com.dormevio.zhiyue.android.Servers.api;
import static com.dormevio.zhiyue.android.Servers.click;
import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.open;
import static com.dormevio.zhiyue.android.Servers.png;
import static com.dormevio.zhiyue.android.Servers.products;
import static com.dormevio.zhiyue.android.Servers.settleLong;
import static com.dormevio.zhiyue.android.Servers.text;
import static com.dormevio.zhiyue.android.Servers.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.view.activity.order.pay.ShopAccountPayModeActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyerOrderFlowTest {

	@Test
	public void buyerBuysTwoWithAFriendsCodeAndAlipayAnswersUnpaid() throws Exception {
		// The price is 12.50 with stock 5; another user's share code serves as the discount code.
		OrderProductMeta product = sell("12.50", 5, 0, null, 0);
		String code = api("bee-friend").getShareInfo(product.getId()).getData().get("shareCode");
		ZhiyueApplication app = Servers.signIn("bee-buyer");
		Activity page = open(OrderProductDetailInfoActivity.buildIntent(app, product.getId(), false, false, false));
		assertEquals("山蜂蜜", text(page, R.id.text_title_product));
		assertEquals("12.50", text(page, R.id.text_product_price_normal));

		page.findViewById(R.id.btn_buy).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Six presses of + stop at the stock of 5; three presses of - then leave 2, so the confirm
		// screen shows x2 and 2 × 12.50 = 25.00.
		for (int i = 0; i < 6; i++)
			click(dialog, "+");
		assertTrue(texts(dialog).contains("库存 5\n-\n5\n+"));
		click(dialog, "-");
		click(dialog, "-");
		click(dialog, "-");
		click(dialog, "确定");
		Activity confirm = open(shadowOf(page).getNextStartedActivityForResult().intent);
		assertEquals("x2", text(confirm, R.id.text_product_count));
		assertEquals("25.00", text(confirm, R.id.text_total));

		// The phone number is checked before the address, so each missing field gives its own
		// toast in that order.
		confirm.findViewById(R.id.btn_buy).performClick();
		assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
		type(confirm, "手机号", "13800000000");
		confirm.findViewById(R.id.btn_buy).performClick();
		assertEquals("请填写完整的收货信息", ShadowToast.getTextOfLatestToast());
		type(confirm, "收货地址", "幸福路 1 号");
		type(confirm, "优惠码", code);
		confirm.findViewById(R.id.btn_check_discount_code).performClick();
		settleLong();
		// The code takes 1.25 off 25.00, which gives 23.75; the pay screen shows the same figures.
		assertEquals("23.75", text(confirm, R.id.text_total));
		confirm.findViewById(R.id.lay_pay_online).performClick();
		confirm.findViewById(R.id.btn_buy).performClick();
		settleLong();
		// Placing an online-paid order closes the confirm screen and starts the pay screen.
		assertTrue(confirm.isFinishing());

		Activity pay = open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		assertEquals("¥23.75", text(pay, R.id.text_order_total));
		assertEquals("- ¥1.25", text(pay, R.id.text_order_discount));
		assertEquals("支付宝\n", texts(pay.findViewById(R.id.lay_pay_channel_select)));
		pay.findViewById(R.id.btn_pay).performClick();
		settleLong();
		// The payment step answers unpaid, so a dialog gives the cancelled reason.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("失败原因:支付已取消"));
	}

	@Test
	public void productPageShowsShopReviewsAndMessagesAndOpensTheirLists() throws Exception {
		OrderProductMeta product = sell("36", 9, 0, null, 0);
		// Sets up through the API an order that is confirmed, posted, finished and reviewed with 4
		// stars, plus one message. The page then shows score 4.0, a non-zero sales count and the
		// review text.
		String orderId = api("bee-u3").orderPlace("beeShop", null, "{}", product.getId(), "1", "0", null, "0").getOrderId();
		api("bee-seller").orderConfirm(orderId);
		api("bee-seller").postOrder(orderId);
		api("bee-u3").finishOrder(orderId);
		api("bee-u3").addReview(product.getId(), orderId, "很甜", null, 4);
		api("bee-u3").productComment(product.getId(), "还有货吗？");
		ZhiyueApplication app = Servers.signIn("bee-buyer");
		Activity page = open(OrderProductDetailInfoActivity.buildIntent(app, product.getId(), false, false, false));
		assertEquals("4.0", text(page, R.id.text_product_score));
		assertTrue(text(page, R.id.text_shop_sales_volume).matches("已售[1-9]\\d*"));
		assertEquals("很甜", text(page, R.id.product_comment_text));

		page.findViewById(R.id.lay_review_more).performClick();
		Activity reviews = open(shadowOf(page).getNextStartedActivityForResult().intent);
		assertTrue(texts(reviews.getWindow().getDecorView()).contains("很甜"));
		page.findViewById(R.id.title_message).performClick();
		assertEquals("还有货吗？", text(page, R.id.product_comment_text));
		// The review list was already started; clearing the queue makes the next started activity
		// the message list.
		shadowOf(page).clearNextStartedActivities();
		page.findViewById(R.id.lay_show_comment).performClick();
		Activity messages = open(shadowOf(page).getNextStartedActivity());
		type(messages, "写留言", "周末能送到吗");
		click(messages.getWindow().getDecorView(), "发送");
		assertTrue(texts(messages.getWindow().getDecorView()).contains("我\n"));

		// Removing the product lets the pull-to-refresh below fail to load.
		assertEquals(0, products("bee-seller").productRemove(product.getId(), "beeShop").getCode());
		Servers.signIn("bee-buyer");
		View refresh = page.findViewById(R.id.refresh_root);
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to 600 at x 50 on the refresh root pulls the header down and starts a
		// refresh.
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 },
				{ MotionEvent.ACTION_UP, 600 } })
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, touch[0], 50, touch[1], 0));
		assertEquals(View.VISIBLE, Servers.find(refresh, "正在刷新...").getVisibility());
		settleLong();
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("加载数据失败"));
		assertEquals(View.GONE, Servers.find(refresh, "正在刷新...").getVisibility());
		// After the failed reload the header hides again and the buy button is made invisible.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_buy).getVisibility());
	}

	@Test
	public void waitingGroupProductIsLikedAndSharedAndRushCountStaysWithinLimit() throws Exception {
		// The group product opens tomorrow, so the page offers a reminder instead of buying. The
		// rush product opens today with a limit of 2, so three presses of + stop at 2.
		OrderProductMeta group = sell("80", 100, 2, LocalDate.now().plusDays(1).toString(), 3);
		OrderProductMeta rush = sell("30", 20, 1, LocalDate.now().toString(), 2);
		ZhiyueApplication app = Servers.signIn("bee-buyer");
		Activity page = open(OrderProductDetailInfoActivity.buildIntent(app, group.getId(), false, false, false));
		assertEquals("开团提醒我", text(page, R.id.btn_buy));
		page.findViewById(R.id.btn_buy).performClick();
		settleLong();
		assertEquals("1人想买", text(page, R.id.text_want_amount));
		assertEquals("取消开团提醒", text(page, R.id.btn_buy));
		page.findViewById(R.id.btn_share_group_product).performClick();
		settleLong();
		View share = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(share, "分享优惠码");
		// The share dialog text must hold a code of S and digits followed by a /share/ link for
		// the same code.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).matches("(?s)S\\d+\n.*/share/S\\d+\n.*"));

		page = open(OrderProductDetailInfoActivity.buildIntent(app, rush.getId(), false, false, false));
		page.findViewById(R.id.btn_buy).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (int i = 0; i < 3; i++)
			click(dialog, "+");
		assertTrue(texts(dialog).contains("-\n2\n+"));

		// The sold-out rush product is opened at xhdpi. The closed special price must use
		// font_size_special_large within half a pixel.
		RuntimeEnvironment.setQualifiers("xhdpi");
		page = open(OrderProductDetailInfoActivity.buildIntent(app, sell("30", 0, 1, LocalDate.now().toString(), 0)
				.getId(), false, false, false));
		assertEquals(page.getResources().getDimension(R.dimen.font_size_special_large),
				((TextView) page.findViewById(R.id.product_price_special_closed)).getTextSize(), 0.5f);
		ViewGroup others = page.findViewById(R.id.order_other_list);
		List<Integer> tags = new ArrayList<Integer>();
		// Collects the drawable of every visible tag in the other-products list, in list order.
		for (int i = 0; i < others.getChildCount(); i++) {
			ImageView tag = others.getChildAt(i).findViewById(R.id.image_tag);
			if (tag.getVisibility() == View.VISIBLE)
				tags.add(shadowOf(tag.getDrawable()).getCreatedFromResId());
		}
		assertEquals(List.of(R.drawable.img_rush_selling, R.drawable.img_group_wait), tags);
	}

	@Test
	public void shopOwnerTurnsOnOnlinePayWithAnAccount() throws Exception {
		sell("1", 1, 0, null, 0);
		Activity host = host();
		// Saving with online pay selected but no account is refused with a toast. Once an account
		// is typed, saving closes the screen and the backend returns that account for beeShop.
		ShopAccountPayModeActivity.startForResult(host, "beeShop", false, true, false, 1);
		Activity mode = open(shadowOf(host).getNextStartedActivityForResult().intent);
		click(mode.getWindow().getDecorView(), "在线支付");
		click(mode.getWindow().getDecorView(), "保存");
		assertEquals("开通在线支付需要填写收款账号", ShadowToast.getTextOfLatestToast());
		type(mode, "支付宝收款账号", "laowang@example.com");
		click(mode.getWindow().getDecorView(), "保存");
		assertTrue(mode.isFinishing());
		assertEquals("laowang@example.com", api("bee-seller").getAccountInfo("beeShop").getAccount());
	}

	/**
	 * Uploads a 40×30 PNG as the product image. For a non-zero type it sets a special price of
	 * 19.90, and when a start date is given it closes the product seven days from today.
	 */
	static OrderProductMeta sell(String price, int stock, int type, String start, int limit) throws Exception {
		String imageId = api("bee-seller").uploadImage(png(40, 30).getPath());
		return products("bee-seller").createProduct(null, "beeShop", imageId,
				"山蜂蜜", "自家养的蜂", price, "99", stock, type, type == 0 ? null : "19.90", 0, 0, limit, start,
				start == null ? null : LocalDate.now().plusDays(7).toString(), null, 0, null, 0);
	}

	/**
	 * Walks the view tree depth first and appends each visible TextView's text plus a newline. A
	 * hidden ViewGroup hides its whole subtree, so a stepper reads as "-\n2\n+".
	 */
	static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
			all.append(((TextView) view).getText()).append('\n');
		if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
