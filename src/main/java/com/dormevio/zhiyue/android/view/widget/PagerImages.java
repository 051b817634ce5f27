/*
 * Builds a fixed-size frame that shows one ImageDraftImpl at a time, with a position label and an
 * optional contact view. A GestureDetector reads the frame's touches: a horizontal fling moves one
 * image forward or back, and a tap reports the current position. Every move goes through show. It
 * ignores positions outside the list; otherwise it loads the image through the fetcher and reports
 * the new position to the Listerner.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one image at a time: swipe to the next or previous one, tap to open it.
 */
public class PagerImages {
	public interface Listerner {
		void onPageScrollStateChanged(int state, int currentPosition);

		void onPageClick(int offset);

		void onContactClick();
	}

	final int width;
	final int height;
	final ZhiyueScopedImageFetcher imageFetcher;
	final Listerner listener;
	final FrameLayout root;
	final ImageView imageView;
	final TextView indexText;
	/**
	 * Holds the list passed to setData itself, not a copy, so later changes to that list affect
	 * paging.
	 */
	List<ImageDraftImpl> images = new ArrayList<ImageDraftImpl>();
	/**
	 * Index of the image on screen; only show changes it.
	 */
	int current;

	public PagerImages(Context context, int width, int height, ZhiyueScopedImageFetcher imageFetcher,
			View contactView, Listerner listener, boolean fitCenter) {
		this.width = width;
		this.height = height;
		this.imageFetcher = imageFetcher;
		this.listener = listener;
		root = new FrameLayout(context);
		root.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		imageView = new ImageView(context);
		imageView.setScaleType(fitCenter ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
		// The image view has the frame's size, which is also the size requested from the fetcher.
		root.addView(imageView, new FrameLayout.LayoutParams(width, height));
		indexText = new TextView(context);
		root.addView(indexText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		if (contactView != null) {
			root.addView(contactView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
			contactView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerImages.this.listener.onContactClick();
				}
			});
		}
		final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes the frame receive the rest of the gesture, so the
				// tap and fling callbacks can fire.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				PagerImages.this.listener.onPageClick(current);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Mostly vertical flings are ignored. A leftward fling (negative velocityX) goes
				// to the next image and a rightward one to the previous. At either end, show
				// leaves the page as it is.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					show(velocityX < 0 ? current + 1 : current - 1);
				}
				return true;
			}
		});
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
	}

	public void setData(List<ImageDraftImpl> images) {
		// With null or an empty list, show(0) returns early, so the earlier image and label stay
		// on screen.
		this.images = images != null ? images : new ArrayList<ImageDraftImpl>();
		show(0);
	}

	public View getView() {
		return root;
	}

	void show(int position) {
		if (position < 0 || position >= images.size()) {
			return;
		}
		current = position;
		// The label counts from one: position 2 of 5 images reads 3/5.
		indexText.setText((position + 1) + "/" + images.size());
		imageFetcher.loadImage(images.get(position).getPath(), width, height, imageView);
		// The state passed to the listener is always 0.
		listener.onPageScrollStateChanged(0, current);
	}
}
