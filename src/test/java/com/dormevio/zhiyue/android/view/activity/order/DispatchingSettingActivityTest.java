/*
 * Opens the delivery settings screen for a shop from a host activity and edits it the way a shop
 * owner would. Finishing is only allowed once home delivery has an area. The saved values must
 * reach the backend, which is read remote-first, and must come back when the screen is opened
 * again.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.next;
import static com.dormevio.zhiyue.android.Servers.product;
import static com.dormevio.zhiyue.android.Servers.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchingSettingActivityTest {
	/**
	 * Starts the screen from a fresh host and returns the activity that host launched.
	 */
	static Activity open(String itemId) throws Exception {
		Activity host = host();
		DispatchingSettingActivity.start(host, itemId);
		return next(host);
	}

	static TextView field(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	@Test
	public void shopOwnerSetsDeliveryWhichIsSavedAndShownAgain() throws Exception {
		product("seller4", "shopD", "Tea");
		Activity setting = open("shopD");
		assertFalse(((CheckBox) setting.findViewById(R.id.dispatch_selector_1)).isChecked());
		setting.findViewById(R.id.dispatch_selector_1).performClick();
		field(setting, R.id.et_dispatch_price).setText("30");
		// Back on the phone ends in the screen's finish() (Robolectric's onBackPressed skips overrides of it)
		setting.finish();
		// Checking the first option with a price but no area blocks the finish, so the screen
		// stays open.
		settle();
		assertFalse("home delivery needs an area", setting.isFinishing());

		field(setting, R.id.et_dispatch_area).setText("Town centre");
		setting.findViewById(R.id.dispatch_selector_2).performClick();
		field(setting, R.id.et_dispatch_address).setText("5 Shop Street");
		setting.finish();
		settle();
		// With an area filled in and the second option set with an address, the finish goes
		// through.
		assertTrue(setting.isFinishing());
		// Reads remote-first as the seller, so the values come from the backend, not from the
		// screen.
		OrderDeliveryMeta saved = Servers.signIn("seller4").getZhiyueModel().getOrderDelivery(ExcuteType.REMOTE_FIRST,
				"shopD");
		assertEquals("Town centre", saved.getArea());
		assertEquals("5 Shop Street", saved.getAddress());

		// Reopening shows the saved option, price and area restored.
		setting = open("shopD");
		assertTrue(((CheckBox) setting.findViewById(R.id.dispatch_selector_2)).isChecked());
		assertEquals("30", field(setting, R.id.et_dispatch_price).getText().toString());
		assertEquals("Town centre", field(setting, R.id.et_dispatch_area).getText().toString());
	}
}
