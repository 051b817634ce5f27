/*
 * Static image helpers plus ImageQuery, the source-and-size request that ZhiyueScopedImageFetcher
 * builds, fetches and returns to callbacks. recycleImageViewChilds clears image drawables across a
 * view tree, and bmpToByteArray encodes a Bitmap as PNG bytes, recycling it afterwards on request.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public class ImageWorker {
	public static class ImageQuery {
		public interface Callback {
			void handle(ImageQuery query, Bitmap bitmap);
		}

		final String source;
		final int width;
		final int height;

		public ImageQuery(String source, int width, int height) {
			this.source = source;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Depth-first: an ImageView loses its drawable, a ViewGroup recurses into each child, and any
	 * other view is left alone.
	 */
	public static void recycleImageViewChilds(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recycleImageViewChilds(group.getChildAt(i));
			}
		}
	}

	public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
