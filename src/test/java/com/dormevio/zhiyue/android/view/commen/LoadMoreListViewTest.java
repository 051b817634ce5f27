package com.dormevio.zhiyue.android.view.commen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreListViewTest {
	@Test
	public void asksForMoreWhenItsEndIsShown() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoadMoreListView listView = new LoadMoreListView(activity, null);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		final int[] asked = new int[1];
		listView.setMore(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public boolean onLoadMore() {
				asked[0]++;
				return true;
			}
		});

		activity.setContentView(listView);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, asked[0]);
		assertTrue(listView.isLoadingMore());
	}
}
