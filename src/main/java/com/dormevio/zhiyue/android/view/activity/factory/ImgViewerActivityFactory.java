/*
 * Shows the given images in a PagerImagesDialog over the calling activity, opening at offset,
 * rather than starting a new activity.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;

import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.view.widget.PagerImagesDialog;

import java.util.List;

public class ImgViewerActivityFactory {
	public static void start(Activity activity, List<ImageDraftImpl> images, int offset, String articleId,
			String title, String shareUrl, boolean canSave, int width) {
		PagerImagesDialog.createDialog(activity, activity.getLayoutInflater(), images, offset, null);
	}
}
