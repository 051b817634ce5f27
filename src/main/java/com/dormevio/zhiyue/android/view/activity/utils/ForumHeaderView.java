/*
 * Binds the header of a forum post or reply to views looked up once in the constructor.
 * setDataOwner fills the original post's header: avatar, name, time, location line and owner
 * level. When the post has products, it also fills a banner for the first product, sized from the
 * screen width, that reports a view and opens the product detail page on click. setDataReplayer
 * fills a reply header instead: it shows the comment number, flags replies whose name matches the
 * owner's and hides the banner. Both setters set visibility of the comment number, divider, level
 * labels and banner, so one instance can switch between the two forms.
 */
package com.dormevio.zhiyue.android.view.activity.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.UserInfo;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.meta.clip.Clip;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.region.PortalRegion;
import com.dormevio.zhiyue.android.utils.DensityUtil;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.order.OrderProductDetailInfoActivity;
import com.dormevio.zhiyue.android.view.ayncio.ViewProductCommiter;

import java.util.List;

/**
 * 圈子Header
 */

public class ForumHeaderView {

	final View root;
	final TextView name;
	final ImageView avatar;
	final TextView owner;
	final TextView time;
	final TextView commentNo;
	final TextView loc;
	final TextView ownerLevel;
	final TextView replyLevel;

	final RelativeLayout layout_owner_group_product;
	final RelativeLayout layout_group_content;
	final ImageView image_group_product;
	TextView text_group_product_name;
	TextView text_group_product_price;
	TextView btn_to_group_product;
	View line_forum_header;
	/**
	 * Card the header belongs to, read only on a banner click to get the clip and article ids for
	 * the view report. It may be null.
	 */
	final CardMetaAtom curAtom;

	/**
	 * The setters dereference these views without null checks, so root's layout must contain every
	 * one of these ids.
	 */
	public ForumHeaderView(View root, CardMetaAtom curAtom) {
		this.root = root;
		this.curAtom = curAtom;

		name = (TextView) root.findViewById(R.id.creatorName);
		avatar = (ImageView) root.findViewById(R.id.creatorAvatar);
		owner = (TextView) root.findViewById(R.id.creatorFlag);
		time = (TextView) root.findViewById(R.id.publish_date);
		commentNo = (TextView) root.findViewById(R.id.text_comment_no);
		loc = (TextView) root.findViewById(R.id.creatorLoc);
		ownerLevel = (TextView) root.findViewById(R.id.owner_user_level);
		replyLevel = (TextView) root.findViewById(R.id.reply_user_level);

		layout_owner_group_product = (RelativeLayout) root.findViewById(R.id.layout_owner_group_product);
		layout_group_content = (RelativeLayout) root.findViewById(R.id.layout_group_content);
		image_group_product = (ImageView) root.findViewById(R.id.image_group_product);
		text_group_product_name = (TextView) root.findViewById(R.id.text_group_product_name);
		text_group_product_price = (TextView) root.findViewById(R.id.text_group_product_price);
		btn_to_group_product = (TextView) root.findViewById(R.id.btn_to_group_product);
		line_forum_header = root.findViewById(R.id.line_forum_header);

	}

	/**
	 * product may be null or empty. Only its first element is shown.
	 */
	public void setDataOwner(final Activity activity, final ZhiyueModel zhiyueModel,
			ZhiyueScopedImageFetcher imageFetcher, String name, String avatar, String time, PortalRegion region,
			String addr, int userLevel, List<OrderProductMeta> product) {

		commentNo.setVisibility(View.GONE);
		line_forum_header.setVisibility(View.VISIBLE);
		// A blank avatar falls back to the app icon.
		if (StringUtils.isNotBlank(avatar))
			imageFetcher.loadCroppedAvatar(avatar, 0, 0, this.avatar);
		else
			imageFetcher.loadCroppedAppIcon(this.avatar.getContext(), this.avatar);
		this.name.setText(name);
		this.time.setText(time);

		// The line is the from-label plus the region name, with "-addr" appended when addr is not
		// blank. When there is no region name, the location view keeps whatever text it had.
		if (region != null && StringUtils.isNotBlank(region.getName())) {
			String locStr = root.getContext().getString(R.string.flag_from);
			locStr += region.getName();
			if (StringUtils.isNotBlank(addr)) {
				locStr += "-" + addr;
			}

			this.loc.setText(locStr);

		}

		// Level 0 hides both level labels. Any other value is shown in the owner label through the
		// level_text format.
		if (userLevel != 0) {
			ownerLevel.setVisibility(View.VISIBLE);
			ownerLevel.setText(String.format(root.getContext().getString(R.string.level_text), userLevel));
			replyLevel.setVisibility(View.GONE);
		} else {
			ownerLevel.setVisibility(View.GONE);
			replyLevel.setVisibility(View.GONE);
		}

		layout_owner_group_product.setVisibility(View.VISIBLE);
		if (product != null && product.size() > 0) {
			setGroupProduct(activity, zhiyueModel, imageFetcher, product.get(0));
		} else {
			layout_owner_group_product.setVisibility(View.GONE);
		}

	}

	private void setGroupProduct(final Activity activity, final ZhiyueModel zhiyueModel,
			ZhiyueScopedImageFetcher imageFetcher, final OrderProductMeta orderProductMeta) {
		// The banner width is the screen width less 25 dp, and its height is about 0.2548 of that
		// width. For example, a 1080 px screen at density 3 gives 1080 - 75 = 1005 px wide and
		// (int) 256.07 = 256 px high.
		DisplayMetrics displayMetrics = ((ZhiyueApplication) activity.getApplication()).getDisplayMetrics();
		int layout_width = displayMetrics.widthPixels - DensityUtil.dp2px(activity, 25);
		float layout_height = layout_width * 0.2547993F;
		ViewGroup.LayoutParams lp = layout_owner_group_product.getLayoutParams();
		lp.height = (int) layout_height;
		lp.width = layout_width;
		layout_owner_group_product.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp_content = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The text block is indented by a sixth of the banner width plus 10 dp and centered
		// vertically. For example, 1005 / 6 = 167 px plus 30 px at density 3 gives 197 px.
		lp_content.setMargins(layout_width / 6 + DensityUtil.dp2px(activity, 10), 0, 0, 0);
		lp_content.addRule(RelativeLayout.CENTER_VERTICAL);
		layout_group_content.setLayoutParams(lp_content);

		if (orderProductMeta != null) {
			if (StringUtils.isNotBlank(orderProductMeta.getImageId())) {
				// The image is requested square, with a side 20 dp less than the banner height,
				// for example 256 - 60 = 196 px at density 3. A blank image id skips loading and
				// leaves the image view as it was.
				double imageHeight = layout_height - DensityUtil.dp2px(activity, 20);
				imageFetcher.loadImage(orderProductMeta.getImageId(), (int) imageHeight, (int) imageHeight,
						image_group_product);
			}

			text_group_product_name.setText(orderProductMeta.getName());
			text_group_product_price.setText(String.format(activity.getString(R.string.order_shop_amount),
					orderProductMeta.getGroupPrice()));

			layout_owner_group_product.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The view report is sent only when the card has a clip, and the item id stays
					// an empty string if the clip has no meta. The product page opens whether or
					// not a report was sent.
					if (curAtom != null) {
						Clip clip = curAtom.getClip();
						Article article = curAtom.getArticle();
						if (clip != null) {
							String clipId = "";
							if (clip.getMeta() != null)
								clipId = clip.getMeta().getItemId();
							new ViewProductCommiter("c", clipId, article.getId(), orderProductMeta.getProductId(),
									zhiyueModel).execute();
						}
					}
					OrderProductDetailInfoActivity.start(activity, orderProductMeta.getProductId(), false, false);
				}
			});

		}

	}

	/**
	 * no is shown unchanged in the comment number view.
	 */
	public void setDataReplayer(ZhiyueScopedImageFetcher imageFetcher, UserInfo ownerInfo, String name, String avatar,
			String time, String no, PortalRegion region, String addr, int userLevel) {

		commentNo.setVisibility(View.VISIBLE);
		line_forum_header.setVisibility(View.GONE);

		// The owner flag shows only when ownerInfo is present and its name matches this reply's
		// name.
		if (ownerInfo != null && StringUtils.equals(ownerInfo.getName(), name)) {
			owner.setVisibility(View.VISIBLE);
		} else {
			owner.setVisibility(View.GONE);
		}

		// With a blank avatar, the app icon is loaded only when the name is blank too. Otherwise
		// the avatar view keeps its previous image.
		if (StringUtils.isNotBlank(avatar))
			imageFetcher.loadCroppedAvatar(avatar, 0, 0, this.avatar);
		else if (StringUtils.isBlank(name))
			imageFetcher.loadCroppedAppIcon(this.avatar.getContext(), this.avatar);
		this.name.setText(name);
		this.time.setText(time);
		this.commentNo.setText(no);

		if (region != null && StringUtils.isNotBlank(region.getName())) {

			String locStr = root.getContext().getString(R.string.flag_from);
			locStr += region.getName();
			if (StringUtils.isNotBlank(addr)) {
				locStr += "-" + addr;
			}
			this.loc.setText(locStr);
		}

		// Same level rule as for the owner, but shown in the reply label.
		if (userLevel != 0) {
			replyLevel.setVisibility(View.VISIBLE);
			replyLevel.setText(String.format(root.getContext().getString(R.string.level_text), userLevel));
			ownerLevel.setVisibility(View.GONE);
		} else {
			ownerLevel.setVisibility(View.GONE);
			replyLevel.setVisibility(View.GONE);
		}

		// Reply headers always hide the product banner.
		layout_owner_group_product.setVisibility(View.GONE);
	}
}
