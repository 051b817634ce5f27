/*
 * Opens a full-screen black dialog holding a PagerImages sized to the display. It starts at index
 * and closes on any tap.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

import java.util.List;

/**
 * Full screen images; tap one to close.
 */
public class PagerImagesDialog {
	public static Dialog createDialog(Activity activity, LayoutInflater inflater, List<ImageDraftImpl> images,
			int index, DialogInterface.OnDismissListener dismissListener) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// No contact view is given, and the scroll and contact callbacks do nothing. Fit-center
		// scaling keeps each whole image on screen.
		PagerImages pagerImages = new PagerImages(activity, width, height, new ZhiyueScopedImageFetcher(), null,
				new PagerImages.Listerner() {
					@Override
					public void onPageScrollStateChanged(int state, int currentPosition) {
					}

					@Override
					public void onPageClick(int offset) {
						dialog.dismiss();
					}

					@Override
					public void onContactClick() {
					}
				}, true);
		pagerImages.setData(images);
		// setData has already shown the first image; an index outside the list leaves that image
		// in place.
		pagerImages.show(index);
		View view = pagerImages.getView();
		view.setBackgroundColor(Color.BLACK);
		dialog.setContentView(view);
		// The dismiss listener runs however the dialog closes, by a tap or by the back key.
		dialog.setOnDismissListener(dismissListener);
		// The dialog is already showing when it is returned.
		dialog.show();
		return dialog;
	}
}
