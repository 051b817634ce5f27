/*
 * Binds one shop row: picture, name, optional owner name, address, sales count and rating. Tapping
 * the row opens that shop's preview. The holder finds its views once in the constructor, so it can
 * stay with a recycled row while setData is called again for each item.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.meta.order.OrderItemMeta;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.factory.OrderPreviewActivityFactory;

/**
 * 店铺列表项: 店铺图, 店名, 店主, 地址, 销量和评分
 */
public class OrderShopAdapterViewHolder {
	final View view;
	final ImageView shopIcon;
	final TextView shopName;
	final TextView ownerName;
	final TextView address;
	final TextView salesVolume;
	final TextView score;

	public OrderShopAdapterViewHolder(View view) {
		this.view = view;
		shopIcon = (ImageView) view.findViewById(R.id.image_shop_icon);
		shopName = (TextView) view.findViewById(R.id.text_shop_name);
		ownerName = (TextView) view.findViewById(R.id.user_name);
		address = (TextView) view.findViewById(R.id.user_addr);
		salesVolume = (TextView) view.findViewById(R.id.text_shop_sales_volume);
		score = (TextView) view.findViewById(R.id.text_shop_score);
	}

	public void setData(final OrderItemMeta item, final Activity activity, boolean showOwner,
			ZhiyueScopedImageFetcher imageFetcher) {
		// The picture is chosen in this order: shop image, then the owner's avatar cropped, then
		// the default avatar drawable. Each branch writes to the image view.
		if (StringUtils.isNotBlank(item.getImageId())) {
			imageFetcher.loadImage(item.getImageId(), 100, 100, shopIcon);
		} else if (StringUtils.isNotBlank(item.getOwnerAvatar())) {
			imageFetcher.loadCroppedAvatar(item.getOwnerAvatar(), 0, 0, shopIcon);
		} else {
			shopIcon.setImageResource(R.drawable.default_avatar_ios7);
		}
		shopName.setText(item.getTitle());
		ownerName.setText(item.getOwnerUserName());
		// GONE rather than INVISIBLE, so a hidden owner name takes no space.
		ownerName.setVisibility(showOwner ? View.VISIBLE : View.GONE);
		address.setText(item.getOwnerAddress());
		// The sell count is turned into a string and passed into the localized sales-volume
		// format.
		salesVolume.setText(String.format(activity.getString(R.string.product_sales_volume),
				"" + item.getSellStat().getSells()));
		// A blank rate shows the no_any text instead of an empty score.
		if (StringUtils.isBlank(item.getSellStat().getRate())) {
			score.setText(R.string.no_any);
		} else {
			score.setText(String.format(activity.getString(R.string.vip_score), item.getSellStat().getRate()));
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderPreviewActivityFactory.start(activity, item);
			}
		});
	}
}
