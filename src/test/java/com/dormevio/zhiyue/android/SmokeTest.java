package com.dormevio.zhiyue.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void boots() {
		assertEquals("com.dormevio.zhiyue.android", RuntimeEnvironment.getApplication().getPackageName());
	}
}
