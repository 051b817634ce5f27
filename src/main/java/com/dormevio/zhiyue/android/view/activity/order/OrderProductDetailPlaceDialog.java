/*
 * Builds a quantity-picker dialog for buying one product. On confirm it either sends a missing or
 * anonymous user to login, or starts order confirmation with that single product. createDialog
 * must run first, because it creates the dialog, count view and buy button that intitBtn, place
 * and dismiss all use. The caller's CloseCallback gets the count view on every tap of the buy
 * button, before the login check runs.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.order.OrderItemMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.vip.VipLoginActivity;
import com.dormevio.zhiyue.android.view.widget.IncreaseDecreaseCountView;

import java.util.Map;
import java.util.TreeMap;

/**
 * 选择购买数量并下单, 未登录时先去登录(登录后由调用的界面继续下单)
 */
public class OrderProductDetailPlaceDialog {

	/**
	 * Receives the count view when the buy button is tapped, whether or not the user is logged in.
	 */
	public interface CloseCallback {
		void onClosed(IncreaseDecreaseCountView view);
	}

	final Activity activity;
	final OrderProductMeta productMeta;
	final OrderItemMeta orderItemMeta;
	/**
	 * requestCodePlace goes to the order confirmation screen and requestCodeLogin to the login
	 * screen, so the calling activity can tell the two results apart.
	 */
	final int requestCodePlace;
	final int requestCodeLogin;
	Dialog dialog;
	IncreaseDecreaseCountView countView;
	Button btnBuy;

	public OrderProductDetailPlaceDialog(Activity activity, OrderProductMeta productMeta, OrderItemMeta orderItemMeta,
			int requestCodePlace, int requestCodeLogin) {
		this.activity = activity;
		this.productMeta = productMeta;
		this.orderItemMeta = orderItemMeta;
		this.requestCodePlace = requestCodePlace;
		this.requestCodeLogin = requestCodeLogin;
	}

	public void createDialog(LayoutInflater inflater, ZhiyueScopedImageFetcher imageFetcher, int count,
			IncreaseDecreaseCountView.CountViewCallback countViewCallback) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(30, 30, 30, 30);
		// The product image is added only when an image id is set; it is loaded at 200 by 200
		// pixels to match the size of its layout.
		if (StringUtils.isNotBlank(productMeta.getImageId())) {
			ImageView image = new ImageView(activity);
			imageFetcher.loadImage(productMeta.getImageId(), 200, 200, image);
			root.addView(image, new LinearLayout.LayoutParams(200, 200));
		}
		TextView info = new TextView(activity);
		// Group and rush products show the group price; every other product shows the normal
		// price.
		String price = productMeta.getProductTypeGroupOrRush() ? productMeta.getGroupPrice() : productMeta.getPrice();
		info.setText(productMeta.getName() + "\n￥ " + price + "\n库存 " + productMeta.getStock());
		root.addView(info);
		// The upper bound starts at the stock and is lowered only by a positive group limit.
		// Example: stock 10 with group limit 3 gives max 3, so a requested count of 5 starts at 3;
		// a limit of 0 leaves max at 10.
		int max = productMeta.getStock();
		if (productMeta.getProductTypeGroupOrRush() && productMeta.getGroupLimit() > 0) {
			max = Math.min(max, productMeta.getGroupLimit());
		}
		countView = new IncreaseDecreaseCountView(activity, Math.min(count, max), max, countViewCallback);
		root.addView(countView);
		btnBuy = new Button(activity);
		btnBuy.setText("确定");
		root.addView(btnBuy);
		dialog = new Dialog(activity);
		dialog.setTitle(orderItemMeta.getTitle());
		dialog.setContentView(root);
		dialog.show();
	}

	public void intitBtn(final CloseCallback closeCallback) {
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCallback.onClosed(countView);
				// Login is checked at tap time. A missing or anonymous user is sent to login and
				// the dialog stays open; only a logged-in user dismisses it and places the order.
				User user = ((ZhiyueApplication) activity.getApplication()).getZhiyueModel().getUser();
				if (user == null || user.isAnonymous()) {
					VipLoginActivity.startForResult(activity, requestCodeLogin);
				} else {
					dismiss();
					place();
				}
			}
		});
	}

	private void place() {
		// The cart holds just this product, keyed by its id, with the count read from the count
		// view at this moment.
		TreeMap<String, ShopCartItem> shopCart = new TreeMap<String, ShopCartItem>();
		shopCart.put(productMeta.getId(), new ShopCartItem(countView, productMeta));
		// The address falls back to the owner's address when params has no address entry. The
		// delivery area comes from the product when it is non-blank, otherwise from the item.
		Map<String, String> params = orderItemMeta.getParams();
		OrderProductPlaceConfirmActivity.startForResult(activity, orderItemMeta.getItemId(), orderItemMeta.getRev(),
				orderItemMeta.getTitle(), orderItemMeta.getOwnerName(), orderItemMeta.canPay(), params.get("self"),
				params.get("address") == null ? orderItemMeta.getOwner().getAddress() : params.get("address"),
				params.get("toHome"), StringUtils.isNotBlank(productMeta.getDeliveryArea()) ? productMeta
						.getDeliveryArea() : orderItemMeta.getParamArea(), params.get("minAmount"), shopCart,
				requestCodePlace);
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
