/*
 * Exercises the placed-order list for both sides under a fake server. Each test signs in a user,
 * launches the list with "0" for a seller or "1" for a buyer, and drives rows through their
 * buttons. The seller confirms and closes orders; the buyer contacts the seller, finishes,
 * reviews, asks for a refund, filters by tag, pulls to refresh and appeals. Rows are fetched again
 * through a forced layout after each action, so each check sees the views as last bound.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import static com.dormevio.zhiyue.android.Servers.confirmDialog;
import static com.dormevio.zhiyue.android.Servers.find;
import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.next;
import static com.dormevio.zhiyue.android.Servers.order;
import static com.dormevio.zhiyue.android.Servers.paid;
import static com.dormevio.zhiyue.android.Servers.product;
import static com.dormevio.zhiyue.android.Servers.settle;
import static com.dormevio.zhiyue.android.Servers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.view.commen.LoadMoreListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderPlacedListActivityTest {
	/**
	 * The host is created after signing in, so the list it launches loads that user's orders.
	 */
	static Activity list(String user, String type) throws Exception {
		Servers.signIn(user);
		Activity host = host();
		OrderPlacedListActivity.start(host, type);
		return next(host);
	}

	static ListView listView(Activity activity) {
		// LoadMoreListView wraps the real ListView, which holds the adapter and the row views.
		return ((LoadMoreListView) activity.findViewById(R.id.list_order)).getRefreshableView();
	}

	static int rows(Activity activity) {
		// The adapter is wrapped with header and footer views; counting the wrapped adapter gives
		// only order rows, so the loading footer adds nothing.
		return ((HeaderViewListAdapter) listView(activity).getAdapter()).getWrappedAdapter().getCount();
	}

	/** the list's row at the position, laid out as on screen */
	static View row(Activity activity, int position) {
		// A detached list has no children until measured and laid out; the 40000-pixel height
		// leaves room for every loaded row with the first at the top, so child index matches
		// adapter position here.
		ListView listView = listView(activity);
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 40000);
		return listView.getChildAt(position);
	}

	@Test
	public void sellerConfirmsAndClosesWithReasonBuyerFinishesAndReviews() throws Exception {
		String tea = product("seller1", "shopL", "Tea");
		order("buyer1", "shopL", tea, "0");
		order("buyer1", "shopL", tea, "0");

		// Both orders show for the seller; row 1 is checked for the buyer name with a colon, the
		// memo and the total with the currency unit.
		Activity seller = list("seller1", "0");
		assertEquals(2, rows(seller));
		View row = row(seller, 1);
		assertEquals("buyer1:", text(row, R.id.text_customer_name));
		assertEquals("ring", text(row, R.id.text_customer_memo));
		assertEquals("20" + seller.getString(R.string.pay_account_unit), text(row, R.id.order_all_price));
		// The yellow button confirms the order; afterwards the row offers closing on the black
		// button and hides the yellow one.
		row.findViewById(R.id.btn_yellow).performClick();
		settle();
		assertEquals(seller.getString(R.string.oreder_close_text), text(row(seller, 1), R.id.btn_black));
		assertEquals(View.GONE, row(seller, 1).findViewById(R.id.btn_yellow).getVisibility());

		// Closing asks for a reason in a dialog whose field is found by the text "关闭原因"; the
		// positive button submits it.
		row(seller, 0).findViewById(R.id.btn_black).performClick();
		settle();
		AlertDialog closing = (AlertDialog) ShadowDialog.getLatestDialog();
		find(closing.getWindow().getDecorView(), "关闭原因").setText("sold out");
		closing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("商家已关闭", text(row(seller, 0), R.id.order_state_shop_text));
		assertEquals(View.GONE, row(seller, 0).findViewById(R.id.btn_black).getVisibility());

		// The buyer's list is a separate screen opened as buyer1; row positions follow this list,
		// not the seller's.
		Activity buyer = list("buyer1", "1");
		row = row(buyer, 1);
		row.findViewById(R.id.btn_red).performClick();
		AlertDialog contact = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing the first contact option starts a chat whose extras name the seller.
		contact.getListView().performItemClick(null, 0, 0);
		Intent chat = shadowOf(buyer).getNextStartedActivity();
		assertTrue(String.valueOf(chat.getExtras()), chat.getExtras().toString().contains("seller1"));
		// The yellow button finishes the order after a confirmation, and the black button then
		// becomes the review entry.
		row(buyer, 1).findViewById(R.id.btn_yellow).performClick();
		confirmDialog();
		row = row(buyer, 1);
		assertEquals(buyer.getString(R.string.order_reivew_text), text(row, R.id.btn_black));
		row.findViewById(R.id.btn_black).performClick();
		settle();
		Intent review = shadowOf(buyer).getNextStartedActivity();
		assertEquals(ProductCommentCustomerActivity.class.getName(), review.getComponent().getClassName());
		// The review screen is built from the started intent, filled and submitted; submitting
		// finishes it.
		ActivityController<ProductCommentCustomerActivity> comment = Robolectric.buildActivity(
				ProductCommentCustomerActivity.class, review).setup();
		View page = comment.get().getWindow().getDecorView();
		find(page, "说说你对商品的评价").setText("good tea");
		find(page, "提交评价").performClick();
		settle();
		assertTrue(comment.get().isFinishing());
		// The result is handed to the list by hand, which then marks the row as reviewed.
		shadowOf(buyer).receiveResult(review, Activity.RESULT_OK, null);
		settle();
		assertEquals(buyer.getString(R.string.order_reivewed_text), text(row(buyer, 1), R.id.btn_black));
	}

	@Test
	public void buyerLoadsMoreAppliesForRefundFiltersPullsAndAppeals() throws Exception {
		String tea = product("seller2", "shopR", "Tea");
		// Only this order is paid and confirmed, and it is placed before the twenty others, so it
		// ends up on the second page as row 20.
		String online = order("buyer2", "shopR", tea, "1");
		paid(online);
		Servers.orders("seller2").confirmOrder(online);
		for (int i = 0; i < 20; i++) {
			order("buyer2", "shopR", tea, "0");
		}

		Activity buyer = list("buyer2", "1");
		// The first page holds 20 rows; laying the list out shows its loading footer, and settling
		// fetches the next page.
		assertEquals(20, rows(buyer));
		row(buyer, 0);
		assertEquals(View.VISIBLE, find(listView(buyer), "加载中...").getVisibility());
		settle();
		assertEquals(21, rows(buyer));
		View row = row(buyer, 20);
		assertEquals("商家已确认", text(row, R.id.order_state_shop_text));
		// The red button applies for a refund after a confirmation.
		row.findViewById(R.id.btn_red).performClick();
		confirmDialog();
		// The "退单中" tag narrows the list to orders in refund, leaving only this one.
		find(buyer.findViewById(R.id.lay_tag), "退单中").performClick();
		settle();
		assertEquals(1, rows(buyer));
		assertEquals("退款申请中", text(row(buyer, 0), R.id.order_state_shop_text));
		// The seller denies through the API; the buyer is signed in again so the refresh reloads
		// the buyer's orders.
		Servers.orders("seller2").refundDeny(online);
		Servers.signIn("buyer2");
		View pull = buyer.findViewById(R.id.list_order);
		long time = System.currentTimeMillis();
		// A drag from y=10 down to y=500 pulls the list far enough to refresh; every event shares
		// one timestamp, as only the movement is checked.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 500 }, { MotionEvent.ACTION_UP, 500 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(time, time, step[0], 50, step[1], 0));
		}
		settle();
		row = row(buyer, 0);
		assertEquals("商家拒绝退款", text(row, R.id.order_state_shop_text));
		// After a denial the red button opens the appeal screen, built here from the started
		// intent.
		row.findViewById(R.id.btn_red).performClick();
		Intent appeal = shadowOf(buyer).getNextStartedActivity();
		ActivityController<OrderCustomerAppealActivity> appealing = Robolectric.buildActivity(
				OrderCustomerAppealActivity.class, appeal).setup();
		View page = appealing.get().getWindow().getDecorView();
		find(page, "申诉理由").setText("the tea never came");
		find(page, "提交申诉").performClick();
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(appealing.get()).getResultCode());
		// The appeal screen's OK result is handed to the list by hand, after which the row reads
		// as appealed.
		shadowOf(buyer).receiveResult(appeal, Activity.RESULT_OK, null);
		settle();
		assertEquals("买家已申诉", text(row(buyer, 0), R.id.order_state_shop_text));
	}
}
