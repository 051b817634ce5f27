/*
 * Robolectric test of a member's info screen, seen first by member m1 and then by m9 itself. It
 * seeds four group buys for m9 and checks the shop and group-buy lists and the screens their rows
 * and buttons open. It then blocks m9 and checks that messaging starts nothing and that the screen
 * returns MODIFIED_BLOCK_STAT. After that it unblocks m9 from a fresh screen and finally checks
 * that m9 cannot message itself.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import static com.dormevio.zhiyue.android.Servers.groupProduct;
import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.next;
import static com.dormevio.zhiyue.android.Servers.settle;
import static com.dormevio.zhiyue.android.Servers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.view.activity.factory.UserInfoActivityFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	static UserInfoActivity open(String userId) throws Exception {
		Activity from = host();
		UserInfoActivityFactory.start(from, userId, null, "Nine", null, null, false);
		return next(from);
	}

	/**
	 * Returns the activity the click started, or null when it started none, which the blocked-send
	 * check relies on.
	 */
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

		UserInfoActivity activity = open("m9");
		assertEquals("m9", text(activity, R.id.user_name));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_discuss).getVisibility());
		assertEquals(1, ((ListView) activity.findViewById(R.id.list_user_shop)).getAdapter().getCount());
		ListView group = activity.findViewById(R.id.list_user_group);
		// Four group buys were seeded but only three rows are shown; the rest is reached through
		// the load-more link.
		assertEquals(3, group.getAdapter().getCount());
		// Rows run newest first, so the three shown are Kiwis, Figs and Plums, and position 2 is
		// Plums.
		View row = group.getAdapter().getView(2, null, group);
		assertEquals("Plums", ((TextView) row.findViewById(R.id.text_group_product_name)).getText().toString());
		assertEquals(plums, clicked(activity, row).getStringExtra("productId"));
		assertEquals(UserGroupProductListActivity.class.getName(),
				clicked(activity, activity.findViewById(R.id.tv_user_info_load_more)).getComponent().getClassName());
		assertEquals("m9", clicked(activity, activity.findViewById(R.id.send)).getStringExtra("userId"));

		clicked(activity, activity.findViewById(R.id.forbid));
		assertEquals("屏蔽成功。你不会再看到该作者的帖子和消息。", ShadowToast.getTextOfLatestToast());
		// Once m9 is blocked, tapping send must start no activity.
		assertNull(clicked(activity, activity.findViewById(R.id.send)));
		activity.finish();
		assertEquals(UserInfoActivity.MODIFIED_BLOCK_STAT, shadowOf(activity).getResultCode());

		// A fresh screen must show the unblock label, so the block has to outlast the first
		// screen.
		activity = open("m9");
		assertEquals(activity.getString(R.string.user_info_cancel_forbid), text(activity, R.id.forbid));
		clicked(activity, activity.findViewById(R.id.forbid));
		assertEquals("取消屏蔽成功", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.user_info_forbid), text(activity, R.id.forbid));

		Servers.signIn("m9");
		activity = open("m9");
		clicked(activity, activity.findViewById(R.id.send));
		assertEquals(activity.getString(R.string.error_dont_send_to_self), ShadowToast.getTextOfLatestToast());
	}
}
