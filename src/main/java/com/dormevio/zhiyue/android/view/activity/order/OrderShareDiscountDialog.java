/*
 * Wraps a dialog that, after a successful order, asks the user to share a discount code; it is
 * built once in the constructor and shown on demand. Only the positive button calls back, and the
 * negative one just closes the dialog.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class OrderShareDiscountDialog {

	public interface CallBack {
		void onShare();
	}

	final AlertDialog dialog;

	public OrderShareDiscountDialog(Activity activity, final CallBack callBack) {
		dialog = new AlertDialog.Builder(activity).setTitle("分享优惠")
				.setMessage("下单成功！把优惠码分享给好友，好友下单时可以减免，你也能得到返利。")
				.setPositiveButton("去分享", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						callBack.onShare();
					}
				}).setNegativeButton("以后再说", null).create();
	}

	public void show() {
		dialog.show();
	}
}
