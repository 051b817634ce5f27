/*
 * Fades a header's background in as a scroll view moves, reaching full opacity once the scroll has
 * covered one screen width.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.dormevio.zhiyue.android.view.widget.VerticalScrollView;

/**
 * 商品详情滚动时, 标题栏背景随滚过商品图片(屏幕宽度的正方形)的距离由透明变为不透明
 */
public class ProductScrollController {
	final Drawable headerBackground;
	final int imageHeight;

	public ProductScrollController(ViewGroup header, VerticalScrollView scrollView) {
		// mutate keeps alpha changes on this drawable from reaching other views that share its
		// state; a header without a background is left alone.
		headerBackground = header.getBackground() == null ? null : header.getBackground().mutate();
		imageHeight = header.getResources().getDisplayMetrics().widthPixels;
		setHeaderAlpha(scrollView.getScrollY());
		scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				setHeaderAlpha(scrollY);
			}
		});
	}

	private void setHeaderAlpha(int scrollY) {
		if (headerBackground != null) {
			// Example on a screen 1080 pixels wide: scrollY 540 gives 255*540/1080 = 127, and
			// scrollY 2160 gives 510, which is capped to 255.
			headerBackground.setAlpha(Math.min(255, 255 * scrollY / imageHeight));
		}
	}
}
