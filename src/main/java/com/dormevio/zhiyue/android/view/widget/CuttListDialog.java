/*
 * Builds a titled AlertDialog that lists items. A tap on an item goes to listener, and backing out
 * goes to cancelListener.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;

public class CuttListDialog {
	public static Dialog createDialog(Activity activity, LayoutInflater inflater, String title, CharSequence[] items,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The dialog is created but not shown; the caller must call show().
		return new AlertDialog.Builder(activity).setTitle(title).setItems(items, listener)
				.setOnCancelListener(cancelListener).create();
	}
}
