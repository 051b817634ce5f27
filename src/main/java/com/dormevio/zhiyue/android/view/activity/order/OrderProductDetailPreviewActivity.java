/*
 * Shows a product detail page for a product still being edited, filled from values passed in
 * rather than loaded. start wraps the values in a Binder closure and stores it in the process-wide
 * ZhiyueBundle. Only the returned key, read back as a long, goes into the Intent. onCreate looks
 * the binder up and lets it fill a ProductDetailView.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.ZhiyueBundle;
import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;

import java.util.List;

/**
 * 商品编辑时预览商品详情页
 */
public class OrderProductDetailPreviewActivity extends FrameActivity {
	static final String PREVIEW = "preview";

	/**
	 * Applies the captured preview values to a view, which keeps the image list and the other
	 * values out of the Intent.
	 */
	interface Binder {
		void bind(ProductDetailView view);
	}

	public static void start(Activity activity, final String productId, final String name, final String desc,
			final double price, final double originalPrice, final String shopImageId, final String shopName,
			final String shopSalesVolume, final String shopScore, final List<ImageDraftImpl> images, final int type,
			final double groupPrice, final String groupStart, final String groupClose, final int groupMinAmount,
			final String groupNotice, final int groupStatus, final int groupWantAmount, final int groupSellAmount,
			final long clientStartTime, final long clientEndTime, final int groupUnpayAmount) {
		Binder binder = new Binder() {
			@Override
			public void bind(ProductDetailView view) {
				// Prices are shown with two decimals, so 12.5 becomes "12.50"; the other literal
				// arguments are the same for every preview.
				view.initView(name, desc, String.format("%.2f", price), String.format("%.2f", originalPrice), "0", "0",
						"", shopImageId, shopName, shopSalesVolume, shopScore, "", 0, 0, null, null, null, images,
						false, true, true, type, String.format("%.2f", groupPrice), groupStart, groupClose,
						groupMinAmount, 0, groupNotice, groupStatus, groupWantAmount, groupSellAmount, clientStartTime,
						clientEndTime, null, groupUnpayAmount, false, false, null, 0, null);
			}
		};
		Intent intent = new Intent(activity, OrderProductDetailPreviewActivity.class);
		intent.putExtra(PREVIEW, ZhiyueBundle.getInstance().put(binder));
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_info);
		// A missing extra yields key 0.
		Binder binder = (Binder) ZhiyueBundle.getInstance().peek(getIntent().getLongExtra(PREVIEW, 0));
		if (binder == null) { // the process was started anew: the product shown is gone with it
			finish();
			return;
		}
		// The view is built on the layout set just above, so setContentView must come before this
		// call.
		binder.bind(new ProductDetailView(null, this, ((ZhiyueApplication) getApplication()).createScopedImageFetcher()));
	}

	public void onFinishClick(View v) {
		finish();
	}
}
