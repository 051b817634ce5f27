package com.dormevio.zhiyue.android.view.activity.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.model.manager.OrderProductManager;
import com.dormevio.zhiyue.android.view.activity.factory.InfoActivity;
import com.dormevio.zhiyue.android.view.activity.factory.UserInfoActivityFactory;
import com.dormevio.zhiyue.android.view.activity.order.OrderProductDetailInfoActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	public static void settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** a group-buy product (type 2, open-ended) of the member's shop */
	static String groupProduct(String owner, String shop, String name) throws Exception {
		OrderProductManager products = Servers.signIn(owner).getZhiyueModel().getOrderManagers()
				.getOrderProductManager();
		return products.createProduct("", shop, "", name, "", "10", "12", 0, 2, "8", 0, 0, 0, "", "", "", 2, "", 0)
				.getId();
	}

	static UserInfoActivity open(String userId, String userName) {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UserInfoActivityFactory.start(from, userId, null, userName, null, null, false);
		Intent intent = shadowOf(from).getNextStartedActivity();
		UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	static Intent clicked(Activity activity, View view) {
		view.performClick();
		settle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsMemberShopsAndGroupBuysAndBlocksAndUnblocks() throws Exception {
		groupProduct("m9", "shopM9", "Pears");
		String plums = groupProduct("m9", "shopM9", "Plums");
		groupProduct("m9", "shopM9", "Figs");
		groupProduct("m9", "shopM9", "Kiwis");
		Servers.signIn("m1").getZhiyueModel().loadAppConfig();

		UserInfoActivity activity = open("m9", "Nine");
		assertEquals("m9", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_discuss).getVisibility());
		ListView shops = activity.findViewById(R.id.list_user_shop);
		assertEquals(1, shops.getAdapter().getCount());
		ListView group = activity.findViewById(R.id.list_user_group);
		assertEquals(3, group.getAdapter().getCount());
		View row = group.getAdapter().getView(2, null, group);
		assertEquals("Plums", ((TextView) row.findViewById(R.id.text_group_product_name)).getText().toString());
		Intent product = clicked(activity, row);
		assertEquals(OrderProductDetailInfoActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(plums, product.getStringExtra("productId"));
		assertEquals(UserGroupProductListActivity.class.getName(),
				clicked(activity, activity.findViewById(R.id.tv_user_info_load_more)).getComponent().getClassName());
		Intent chat = clicked(activity, activity.findViewById(R.id.send));
		assertEquals(InfoActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("m9", chat.getStringExtra("userId"));

		clicked(activity, activity.findViewById(R.id.forbid));
		assertEquals("屏蔽成功。你不会再看到该作者的帖子和消息。", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.user_info_cancel_forbid),
				((TextView) activity.findViewById(R.id.forbid)).getText().toString());
		assertNull(clicked(activity, activity.findViewById(R.id.send)));
		activity.finish();
		assertEquals(UserInfoActivity.MODIFIED_BLOCK_STAT, shadowOf(activity).getResultCode());

		activity = open("m9", "Nine");
		assertEquals(activity.getString(R.string.user_info_cancel_forbid),
				((TextView) activity.findViewById(R.id.forbid)).getText().toString());
		clicked(activity, activity.findViewById(R.id.forbid));
		assertEquals("取消屏蔽成功", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.user_info_forbid),
				((TextView) activity.findViewById(R.id.forbid)).getText().toString());

		Servers.signIn("m9");
		activity = open("m9", "Nine");
		clicked(activity, activity.findViewById(R.id.send));
		assertEquals(activity.getString(R.string.error_dont_send_to_self), ShadowToast.getTextOfLatestToast());
	}
}
