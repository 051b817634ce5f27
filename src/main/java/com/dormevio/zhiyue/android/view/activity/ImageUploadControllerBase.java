/*
 * The images list is what every change edits: reset, add, clear and tap-to-remove update it and
 * then call refresh, which rebuilds the thumbnails at the front of holder, shows or hides the add
 * button and reports the count. Subclasses add their own drafts through the protected addImage,
 * and thumbnails load through the given fetcher by each draft's path.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.utils.FileUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the images picked for an upload and shows them in a row; tap an image to remove it.
 */
public abstract class ImageUploadControllerBase {
	public interface ImageChangeCallback {
		void onNewCount(int maxImageCount, int count);
	}

	protected final Activity activity;
	protected final ZhiyueScopedImageFetcher imageFetcher;
	protected final LinearLayout holder;
	protected final View addButton;
	protected final int maxImageCount;
	protected final ImageChangeCallback callback;
	protected final List<ImageDraftImpl> images = new ArrayList<ImageDraftImpl>();
	/**
	 * Only the thumbnails this controller inserted, tracked so refresh can remove exactly them and
	 * leave holder's other children in place.
	 */
	final List<View> imageViews = new ArrayList<View>();

	protected ImageUploadControllerBase(Activity activity, ZhiyueScopedImageFetcher imageFetcher, LinearLayout holder,
			View addButton, int maxImageCount, ImageChangeCallback callback) {
		this.activity = activity;
		this.imageFetcher = imageFetcher;
		this.holder = holder;
		this.addButton = addButton;
		this.maxImageCount = maxImageCount;
		this.callback = callback;
		// Runs before any subclass field is initialised, so a subclass overriding refresh cannot
		// rely on its own fields here.
		refresh();
	}

	public List<ImageDraftImpl> getImageInfos() {
		// Returns the live list; changing it directly does not refresh the views.
		return images;
	}

	public boolean isEmpty() {
		return images.isEmpty();
	}

	public void resetImageInfos(List<ImageDraftImpl> newImages) {
		images.clear();
		images.addAll(newImages);
		refresh();
	}

	public void addRemoteImage(String imageId) {
		addImage(new ImageDraftImpl(imageId, false));
	}

	public void clearImages(boolean deleteFiles) {
		if (deleteFiles) {
			for (ImageDraftImpl image : images) {
				if (image.isLocal()) {
					FileUtils.deleteFile(new File(image.getPath()));
				}
			}
		}
		images.clear();
		refresh();
	}

	protected void addImage(ImageDraftImpl image) {
		// Once maxImageCount is reached further additions are dropped without a refresh or a
		// callback.
		if (images.size() < maxImageCount) {
			images.add(image);
			refresh();
		}
	}

	protected void refresh() {
		for (View view : imageViews) {
			holder.removeView(view);
		}
		imageViews.clear();
		// 60 dp in pixels: at a density of 2.0 each thumbnail is 120 by 120.
		int size = (int) (60 * activity.getResources().getDisplayMetrics().density);
		for (final ImageDraftImpl image : images) {
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the first element equal to this draft, then rebuilds every
					// thumbnail.
					images.remove(image);
					refresh();
				}
			});
			// Inserting at imageViews.size() keeps the thumbnails in list order ahead of any
			// children holder already had.
			holder.addView(imageView, imageViews.size(), new LinearLayout.LayoutParams(size, size));
			imageViews.add(imageView);
			imageFetcher.loadImage(image.getPath(), size, size, imageView);
		}
		// Hidden once the count reaches maxImageCount and shown again after a removal.
		addButton.setVisibility(images.size() < maxImageCount ? View.VISIBLE : View.GONE);
		if (callback != null) {
			callback.onNewCount(maxImageCount, images.size());
		}
	}
}
