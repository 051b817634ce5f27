/*
 * Shows a dialog with a share code and a message built from the application's Chinese name, the
 * product name and a share URL. Its copy button puts a longer text, which also states the code, on
 * the clipboard and then closes the dialog.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.SafeDialog;
import com.dormevio.zhiyue.android.utils.StringUtils;

public class ShareFriendDialog {
	Handler handler;
	final SafeDialog dialog;
	private int FLAG_DISMISS = 1;
	private boolean flag = true;
	private int grade = 1;
	private int experience = 500;

	final Context context;

	public ShareFriendDialog(Context context) {
		this.context = context;
		// The context is cast to Activity, so a non-Activity context fails here with a
		// ClassCastException.
		dialog = new SafeDialog((Activity) context, R.style.signin_dialog);
	}

	public void show(ZhiyueApplication application, String shareCoode,
					 String productName, String shareUrl) {
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		View root = View.inflate(context,
				R.layout.dialog_share_friend, null);
		((TextView) root.findViewById(R.id.text_code)).setText(shareCoode);

		// The shown text leaves out the code because text_code already displays it on its own; the
		// URL is appended with no separator.
		final String shareShowContent = "用这个优惠码在" + application.getAppChName()
				+ "中下单" + productName + "可以获得减免。" + shareUrl;

		// The copied text starts with the code, so a pasted message still carries it without the
		// dialog.
		final String shareContent = "我的优惠码是" + shareCoode + "。用这个优惠码在"
				+ application.getAppChName() + "中下单" + productName
				+ "可以获得减免。" + shareUrl;

		((TextView) root.findViewById(R.id.text_dec))
				.setText(shareShowContent);
		
		((TextView) root.findViewById(R.id.btn_copy))
		.setOnClickListener(new View.OnClickListener() {
			
			// The suppression covers android.text.ClipboardManager, the older clipboard class used
			// below.
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(shareContent);
				// The clipboard is read back, and the success notice appears only when it matches
				// shareContent; the dialog is dismissed whether or not it matches.
				if(StringUtils.equals(cmb.getText().toString(), shareContent)) {
					Notice.notice(context, "复制成功");
				}
				dialog.dismiss();
			}
		});

		dialog.setContentView(root);
		// A touch outside the dialog closes it without copying.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
