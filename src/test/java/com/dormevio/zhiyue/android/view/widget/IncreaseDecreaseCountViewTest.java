package com.dormevio.zhiyue.android.view.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncreaseDecreaseCountViewTest {
	@Test
	public void countsWithinOneToMax() {
		final List<Integer> counts = new ArrayList<Integer>();
		IncreaseDecreaseCountView view = new IncreaseDecreaseCountView(RuntimeEnvironment.getApplication(), 1, 3,
				new IncreaseDecreaseCountView.CountViewCallback() {
					@Override
					public void handle(int count) {
						counts.add(count);
					}
				});

		view.decrease.performClick();
		for (int i = 0; i < 4; i++) {
			view.increase.performClick();
		}
		view.decrease.performClick();

		assertEquals(2, view.getCount());
		assertEquals(List.of(2, 3, 2), counts);
	}
}
