/*
 * Robolectric test of the paged group-buy list for member g9: 21 products are seeded, and the
 * first page must hold 20 rows plus a footer, newest first. Loading more must add the last row and
 * hide the footer, and tapping that row opens the first product created.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import static com.dormevio.zhiyue.android.Servers.groupProduct;
import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.next;
import static com.dormevio.zhiyue.android.Servers.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.view.commen.LoadMoreListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGroupProductListActivityTest {

	@Test
	public void listsGroupBuysPageByPageAndOpensOne() throws Exception {
		// Kept to compare with the product opened at the end, which lists last because rows run
		// newest first.
		String first = groupProduct("g9", "shopG9", "Group 0");
		for (int i = 1; i <= 20; i++) {
			groupProduct("g9", "shopG9", "Group " + i);
		}
		Servers.signIn("g1");
		Activity from = host();
		UserGroupProductListActivity.start(from, "g9");
		Activity activity = next(from);
		ListView list = ((LoadMoreListView) activity.findViewById(R.id.list_user_group_product)).getRefreshableView();
		assertEquals(20 + 1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Group 20", ((TextView) row.findViewById(R.id.text_group_product_name)).getText().toString());
		assertEquals(R.drawable.img_group_selling,
				shadowOf(((ImageView) row.findViewById(R.id.image_tag)).getDrawable()).getCreatedFromResId());

		// Position 20 is the load-more footer, right after rows 0 to 19.
		TextView footer = (TextView) list.getAdapter().getView(20, null, list);
		footer.performClick();
		settle();
		assertEquals(21 + 1, list.getAdapter().getCount());
		assertEquals(View.GONE, footer.getVisibility());

		// With 21 rows loaded, position 20 now holds the last one, Group 0.
		list.getAdapter().getView(20, null, list).performClick();
		Intent product = shadowOf(activity).getNextStartedActivity();
		assertEquals(first, product.getStringExtra("productId"));
	}
}
