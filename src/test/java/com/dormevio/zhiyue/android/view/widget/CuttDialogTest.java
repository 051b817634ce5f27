/*
 * Robolectric tests of the dialogs CuttDialog builds: confirm dialogs with their two callbacks, an
 * alert that shows only one button, and the share dialog. Its WeChat, moments and friend choices
 * each close it, and the friend choice opens a code dialog that copies a message to the clipboard.
 */
package com.dormevio.zhiyue.android.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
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

	/**
	 * Every click here must dismiss the dialog; it is returned anyway so its views can still be
	 * read after closing.
	 */
	static Dialog press(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		assertFalse(dialog.isShowing());
		return dialog;
	}

	@Test
	public void confirmsAndCancels() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> pressed = new ArrayList<String>();
		CuttDialog.ConfirmCallback ok = v -> pressed.add("ok"), cancel = v -> pressed.add("cancel");
		CuttDialog.createConfirmDialog(activity, activity.getLayoutInflater(), "Close?", "It closes", "Yes", "No",
				false, ok, cancel);
		Dialog dialog = press(R.id.delete);
		assertEquals("It closes", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		assertEquals("No", ((TextView) dialog.findViewById(R.id.text_cancel)).getText().toString());
		CuttDialog.createConfirmDialog(activity, activity.getLayoutInflater(), "Close?", "", "Yes", ok, cancel);
		press(R.id.cancel);
		CuttDialog.createAlertDialog(activity, activity.getLayoutInflater(), "Paid", "", "OK", false, false, null);
		assertEquals(View.GONE, press(R.id.cancel).findViewById(R.id.delete).getVisibility());
		// The first dialog's delete button adds ok and the second dialog's cancel button adds
		// cancel; the alert's null callback adds nothing.
		assertEquals(List.of("ok", "cancel"), pressed);
	}

	@Test
	public void sharesToWeChatOrACopiedCode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZhiyueApplication application = (ZhiyueApplication) activity.getApplication();
		Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Builds a new dialog on each turn, since each press must close the one before.
		for (int id : new int[] { R.id.lay_share_wx, R.id.lay_share_wxzone, R.id.lay_share_friend }) {
			CuttDialog.createShareDialog(application, activity, activity.getLayoutInflater(), "Share", "Tea 10",
					"fresh", "Tea", "S7", "http://shop/s/S7", thumb);
			press(id);
		}
		// Only the toast left after the last of the three presses is checked.
		assertEquals(activity.getString(R.string.text_notice_share_wx), ShadowToast.getTextOfLatestToast());
		Dialog friend = ShadowDialog.getLatestDialog();
		assertEquals("S7", ((TextView) friend.findViewById(R.id.text_code)).getText().toString());
		press(R.id.btn_copy);
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		// The copied text joins the code S7, the app's Chinese name, the product name Tea and the
		// share URL.
		assertEquals("我的优惠码是S7。用这个优惠码在" + application.getAppChName() + "中下单Tea可以获得减免。http://shop/s/S7",
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
