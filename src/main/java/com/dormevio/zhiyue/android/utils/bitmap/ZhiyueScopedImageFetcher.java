/*
 * Loads bitmaps off the main thread and shows them in ImageViews. Each public load variant funnels
 * into load, which tags the view with a fresh ImageQuery, runs fetch on a shared pool, optionally
 * crops the result through ImageResizer, and posts back to the main looper to set the bitmap and
 * call the callback. fetch resolves the source as a local file, a full http(s) URL or an id turned
 * into a URL by ZhiyueUrl. loadCroppedAppIcon works synchronously on the calling thread.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZhiyueScopedImageFetcher extends ImageWorker {
	/**
	 * Static, so every instance shares it: at most three fetches run at once and further loads
	 * wait in its queue.
	 */
	static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	final Handler handler = new Handler(Looper.getMainLooper());

	public void loadImage(String imageId, int width, int height, ImageView imageView) {
		loadImage(imageId, width, height, imageView, null);
	}

	public void loadImage(String imageId, int width, int height, ImageView imageView, ImageQuery.Callback callback) {
		load(imageId, width, height, imageView, false, callback);
	}

	public void loadImageByUrl(String url, ImageView imageView, ImageQuery.Callback callback) {
		// Both sizes are 0; an http(s) source is decoded at full size, since fetch passes the
		// sizes only to file decoding and to ZhiyueUrl.
		load(url, 0, 0, imageView, false, callback);
	}

	public void loadCroppedAvatar(String imageId, int width, int height, ImageView imageView) {
		load(imageId, width, height, imageView, true, null);
	}

	public void loadCroppedImage(String imageId, int width, int height, ImageView imageView) {
		load(imageId, width, height, imageView, true, null);
	}

	public void loadCroppedAppIcon(Context context, ImageView imageView) {
		Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
		// An icon with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
		// the floor of 1 keeps this from throwing.
		int size = Math.max(1, Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, size, size);
		icon.draw(new Canvas(bitmap));
		imageView.setImageBitmap(ImageResizer.getCroppedBitmap(bitmap));
	}

	private void load(final String source, int width, int height, final ImageView imageView, final boolean cropped,
			final ImageQuery.Callback callback) {
		final ImageQuery query = new ImageQuery(source, width, height);
		// The tag marks this view's latest request; a newer load replaces it, so an older result
		// fails the identity check in the posted runnable and is not shown.
		imageView.setTag(query);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap fetched = fetch(query);
				final Bitmap bitmap = fetched != null && cropped ? ImageResizer.getCroppedBitmap(fetched) : fetched;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The callback still runs for a stale or null result and receives the
						// query, so the caller can tell which request finished.
						if (imageView.getTag() == query && bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
						if (callback != null) {
							callback.handle(query, bitmap);
						}
					}
				});
			}
		});
	}

	static Bitmap fetch(ImageQuery query) {
		String source = query.source;
		if (StringUtils.isBlank(source)) {
			return null;
		}
		if (new File(source).isFile()) {
			return ImageResizer.decodeSampledBitmapFromFile(source, query.width, query.height);
		}
		String url = source.startsWith("http://") || source.startsWith("https://") ? source
				: ZhiyueUrl.genImageUrl(source, query.width, query.height);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// A non-200 response, a malformed URL or any I/O error all come back as null, so
				// callers only handle a missing bitmap.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				return BitmapFactory.decodeStream(in);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
