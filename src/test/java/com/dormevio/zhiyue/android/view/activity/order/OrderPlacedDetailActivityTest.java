/*
 * Drives the order detail screen through a whole order under a fake server: a seller confirms a
 * paid order placed with a share code, the buyer sees the items, delivery and discount and asks
 * for a refund, and the seller then confirms the refund. Each screen is launched from a bare host
 * activity and built after signing in the user who should see it. Here the flag "0" goes with the
 * seller's view and "1" with the buyer's. A second order, cancelled while the seller's screen is
 * already open, checks that confirming from that stale screen fails with a toast.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import static com.dormevio.zhiyue.android.Servers.confirmDialog;
import static com.dormevio.zhiyue.android.Servers.find;
import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.next;
import static com.dormevio.zhiyue.android.Servers.paid;
import static com.dormevio.zhiyue.android.Servers.product;
import static com.dormevio.zhiyue.android.Servers.settle;
import static com.dormevio.zhiyue.android.Servers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderPlacedDetailActivityTest {
	/**
	 * Signs in before calling next, so the screen that next returns from the host's launch acts
	 * for that user.
	 */
	static Activity open(String user, Activity host) throws Exception {
		Servers.signIn(user);
		return next(host);
	}

	/**
	 * For buttons that ask first: the click raises a confirmation, and confirmDialog accepts it
	 * before the caller checks the result.
	 */
	static void press(Activity activity, int button) {
		activity.findViewById(button).performClick();
		confirmDialog();
	}

	@Test
	public void sellerConfirmsBuyerSeesItemsDeliveryDiscountAndRefundIsMade() throws Exception {
		String tea = product("seller3", "shopT", "Tea");
		// fan3's share code goes into the order, which is what gives the buyer the "- 1.00"
		// discount checked later.
		String code = Servers.products("fan3").getShareInfo(tea).getData().get("shareCode");
		String orderId = Servers.orders("buyer3").placeOrder("shopT", "",
				"{\"tel\":\"13800000000\",\"addr\":\"Road 1\",\"toHome\":\"1\"}", tea, "2", "0", code, "1").getOrderId();
		paid(orderId);

		Activity host = host();
		String cancelled = Servers.orders("buyer3").placeOrder("shopT", "", "{\"tel\":\"13800000000\"}", tea, "1", "0",
				"", "0").getOrderId();
		OrderPlacedDetailActivity.startForResult(host, cancelled, "0", 1);
		Activity stale = open("seller3", host);
		// The cancel goes through the buyer's API while the seller's screen stays open; signing
		// the seller in again makes the confirm click act as the seller.
		assertEquals(0, Servers.api("buyer3").orderCancel(cancelled, "不要了", "").getCode());
		Servers.signIn("seller3");
		stale.findViewById(R.id.btn_confirm_order).performClick();
		settle();
		// The stale screen still offers the confirm button, but the server refuses, so the toast
		// starts with the failure text.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(stale.getString(R.string.order_failed_confirm_text)));

		OrderPlacedDetailActivity.startForResult(host, orderId, "0", 1);
		Activity seller = open("seller3", host);
		assertEquals("已付款，待商家确认", text(seller, R.id.order_status));
		assertEquals("20.00" + seller.getString(R.string.pay_account_unit), text(seller, R.id.order_all_price));
		seller.findViewById(R.id.btn_confirm_order).performClick();
		settle();
		assertEquals("商家已确认", text(seller, R.id.order_status));
		// Confirming also sets a result intent carrying the order id for the caller that started
		// the screen for result.
		Intent result = shadowOf(seller).getResultIntent();
		assertTrue(OrderPlacedDetailActivity.hasOrderIdForResult(result));
		assertEquals(orderId, OrderPlacedDetailActivity.getOrderIdForResult(result));

		OrderPlacedDetailActivity.start(host, orderId, "1", true);
		Activity buyer = open("buyer3", host);
		// Opened with true, the buyer's screen shows a share dialog at once; tapping "去分享" must
		// replace it with a different dialog.
		Dialog share = ShadowDialog.getLatestDialog();
		find(share.getWindow().getDecorView(), "去分享").performClick();
		settle();
		assertNotSame(share, ShadowDialog.getLatestDialog());
		ViewGroup items = (ViewGroup) buyer.findViewById(R.id.order_detail_list);
		assertEquals(1, items.getChildCount());
		assertEquals("Tea", ((TextView) items.getChildAt(0).findViewById(R.id.order_commodity_name)).getText());
		assertEquals("- 1.00" + buyer.getString(R.string.pay_account_unit), text(buyer, R.id.order_discount));
		assertEquals(buyer.getString(R.string.dispatch_to_home), ((TextView) buyer.findViewById(R.id.order_dispatch_ways)
				.findViewById(R.id.menu_content)).getText());
		assertEquals(View.VISIBLE, buyer.findViewById(R.id.lay_order_discount).getVisibility());
		press(buyer, R.id.btn_apply_order);
		assertEquals("退款申请中", text(buyer, R.id.order_status));

		OrderPlacedDetailActivity.startForResult(host, orderId, "0", 1);
		seller = open("seller3", host);
		press(seller, R.id.btn_confirm_order);
		assertEquals("已退款", text(seller, R.id.order_status));
	}
}
