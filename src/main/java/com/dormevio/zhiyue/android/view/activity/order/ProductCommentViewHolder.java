/*
 * Binds one product review to a reused list row: creator name and avatar, star rating, formatted
 * time, optional review text and a grid of thumbnail slots. The constructor looks up the child
 * views once, and setItemView fills them for each review, hiding the text and image areas when
 * they are empty. For image slots, initShopPics wraps each ImageInfo in an ImageDraftImpl and
 * passes each one to showImage, which loads the thumbnail and opens a pager dialog over the whole
 * image list when the slot is tapped.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMeta;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.widget.PagerImagesDialog;

import java.util.ArrayList;
import java.util.List;

public class ProductCommentViewHolder {
	final ImageView avatar;
	final TextView userName;
	final RatingBar score;
	final TextView reviewTime;
	final TextView reviewText;
	final View reviewImgs;

	Activity activity;

	public ProductCommentViewHolder(View convertView, Activity activity) {
		avatar = (ImageView) convertView.findViewById(R.id.avatar_user);
		userName = (TextView) convertView.findViewById(R.id.ueser_name);
		score = (RatingBar) convertView.findViewById(R.id.product_comment_score);
		reviewTime = (TextView) convertView.findViewById(R.id.comment_time);
		reviewText = (TextView) convertView.findViewById(R.id.product_comment_text);
		reviewImgs = convertView.findViewById(R.id.comment_pic);

		this.activity = activity;
	}

	public void setItemView(ProductReviewMeta reviewMeta, final ZhiyueScopedImageFetcher imageFetcher, Activity mContext) {
		userName.setText(reviewMeta.getCreator().getName());
		if (StringUtils.isNotBlank(reviewMeta.getCreator().getAvatar())) {
			// An avatar is fetched only when its URL is not blank; otherwise the bundled default
			// drawable is set, so a recycled row never keeps the previous reviewer's picture.
			imageFetcher.loadCroppedAvatar(reviewMeta.getCreator().getAvatar(), 0, 0, avatar);
        } else {
        	avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_avatar_ios7));
        }

		score.setRating(reviewMeta.getRating());
		reviewTime.setText(DateUtils.formatDate(reviewMeta.getCreateTime()));

		if (StringUtils.isBlank(reviewMeta.getReview()))
			reviewText.setVisibility(View.GONE);
		else {
			reviewText.setVisibility(View.VISIBLE);
			reviewText.setText(reviewMeta.getReview());
		}

		if (reviewMeta.getImages() == null || reviewMeta.getImages().size() == 0)
			reviewImgs.setVisibility(View.GONE);
		else {
			reviewImgs.setVisibility(View.VISIBLE);
			initShopPics(reviewMeta.getImages(), reviewImgs, imageFetcher, mContext);
		}

		// When the review has neither text nor images, both areas are set to GONE; the two checks
		// above already reach this same state.
		if (StringUtils.isBlank(reviewMeta.getReview()) && (reviewMeta.getImages() == null || reviewMeta.getImages().size() == 0)) {
			reviewImgs.setVisibility(View.GONE);
			reviewText.setVisibility(View.GONE);
		}

	}

	private void initShopPics(List<ImageInfo> pics, View view, ZhiyueScopedImageFetcher imageFetcher, Activity mContext) { // 初始化点评图片
		
		if(pics == null || pics.size() == 0) {
			// The caller passes reviewImgs, whose own id is comment_pic, so View.findViewById
			// returns that view itself here.
			view.findViewById(R.id.comment_pic).setVisibility(View.GONE);
			return;
		}
		
		view.findViewById(R.id.comment_pic).setVisibility(View.VISIBLE);
		
		int[] picIds = { R.id.comment_pics_inc1, R.id.comment_pics_inc2, R.id.comment_pics_inc3, R.id.comment_pics_inc4, R.id.comment_pics_inc5, R.id.comment_pics_inc6, R.id.comment_pics_inc7, R.id.comment_pics_inc8 };
		List<ImageDraftImpl> images = new ArrayList<ImageDraftImpl>();

		for (ImageInfo imageInfo : pics) {
			ImageDraftImpl imageDraft = new ImageDraftImpl(imageInfo);
			images.add(imageDraft);
		}

		// Every slot is hidden first because the row is recycled; otherwise slots left over from
		// an earlier review with more images would stay visible.
		for (int pid : picIds)
			view.findViewById(pid).setVisibility(View.GONE);

		for (int i = 0; i < images.size(); ++i) {
			// Image i always goes into slot picIds[i], so the slots are filled in list order and
			// unused trailing slots stay hidden.
			int picId = picIds[i];
			ImageDraftImpl imageDraft = images.get(i);
			showImage(view.findViewById(picId), i, imageDraft, images, imageFetcher, mContext);
		}
	}

	private void showImage(final View viewRoot, final int index, ImageDraftImpl imageDraft, final List<ImageDraftImpl> pics, ZhiyueScopedImageFetcher imageFetcher, final Activity activity) {
		viewRoot.setVisibility(View.VISIBLE);
		// Converts 50 dp to pixels, and the result is used as both the requested width and the
		// height. For example, at density 2.0 this gives 100 px, and at 1.5 it gives 75 px.
		int picHeight = (int) (50 * ((ZhiyueApplication) activity.getApplication()).getDisplayMetrics().density);
		viewRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { // 显示全屏图片
				// The dialog receives the full draft list and this slot's index, so the pager
				// opens on the tapped image and the user can swipe through the others.
				PagerImagesDialog.createDialog(activity, activity.getLayoutInflater(), pics, index, null);
			}
		});
		ImageView imageView = (ImageView) viewRoot.findViewById(R.id.shop_pics1);
		imageFetcher.loadImage(imageDraft.getPath(), picHeight, picHeight, imageView, new ImageWorker.ImageQuery.Callback() {

			@Override
			public void handle(ImageWorker.ImageQuery query, Bitmap bitmap) {
				// The slot's progress bar is hidden only when a bitmap actually arrives, so a
				// failed load keeps the spinner showing.
				if (bitmap != null) {
					viewRoot.findViewById(R.id.progress_bar).setVisibility(View.GONE);
				}
			}
		});
	}

}
