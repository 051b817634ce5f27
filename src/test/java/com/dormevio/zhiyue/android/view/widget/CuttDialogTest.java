package com.dormevio.zhiyue.android.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CuttDialogTest {

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void confirmsCancelsAndAlerts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> pressed = new ArrayList<String>();
		CuttDialog.ConfirmCallback ok = new CuttDialog.ConfirmCallback() {
			@Override
			public void onClick(View view) {
				pressed.add("ok");
			}
		}, cancel = new CuttDialog.ConfirmCallback() {
			@Override
			public void onClick(View view) {
				pressed.add("cancel");
			}
		};
		CuttDialog.createConfirmDialog(activity, activity.getLayoutInflater(), "Close?", "The order closes", "Yes",
				"No", false, ok, cancel);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Close?", text(dialog, R.id.title));
		assertEquals("The order closes", text(dialog, R.id.text));
		assertEquals("No", text(dialog, R.id.text_cancel));
		dialog.findViewById(R.id.delete).performClick();
		assertFalse(dialog.isShowing());

		CuttDialog.createConfirmDialog(activity, activity.getLayoutInflater(), "Close?", "", "Yes", ok, cancel);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(List.of("ok", "cancel"), pressed);

		CuttDialog.createAlertDialog(activity, activity.getLayoutInflater(), "Paid", "", "OK", false, false, null);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.delete).getVisibility());
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sharesToWeChatOrACopiedCode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZhiyueApplication application = (ZhiyueApplication) activity.getApplication();
		Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int id : new int[] { R.id.lay_share_wx, R.id.lay_share_wxzone }) {
			CuttDialog.createShareDialog(application, activity, activity.getLayoutInflater(), "Share", "Tea 10",
					"fresh", "Tea", "S7", "http://shop/share/S7", thumb);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Share", text(dialog, R.id.title_share_text));
			dialog.findViewById(id).performClick();
			assertEquals(activity.getString(R.string.text_notice_share_wx), ShadowToast.getTextOfLatestToast());
			assertFalse(dialog.isShowing());
		}

		CuttDialog.createShareDialog(application, activity, activity.getLayoutInflater(), "Share", "Tea 10", "fresh",
				"Tea", "S7", "http://shop/share/S7", thumb);
		ShadowDialog.getLatestDialog().findViewById(R.id.lay_share_friend).performClick();
		Dialog friend = ShadowDialog.getLatestDialog();
		assertEquals("S7", text(friend, R.id.text_code));
		String name = application.getAppChName();
		assertEquals("用这个优惠码在" + name + "中下单Tea可以获得减免。http://shop/share/S7", text(friend, R.id.text_dec));
		friend.findViewById(R.id.btn_copy).performClick();
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("我的优惠码是S7。用这个优惠码在" + name + "中下单Tea可以获得减免。http://shop/share/S7",
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(friend.isShowing());
	}
}
