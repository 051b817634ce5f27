/*
 * Fills one product message row with avatar, author name, formatted time and text. The current
 * user's own messages are signed "我" by comparing the comment's user id with the model's user id.
 * showItemLine toggles the row's divider separately from the data.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

/**
 * 商品留言列表项, 自己的留言署名为"我"
 */
public class ProductMessageListItemViewHolder {
	final Activity activity;
	final ZhiyueModel zhiyueModel;
	final ImageView avatar;
	final TextView userName;
	final TextView time;
	final TextView text;
	final View line;

	public ProductMessageListItemViewHolder(Activity activity, View view, ZhiyueModel zhiyueModel) {
		this.activity = activity;
		this.zhiyueModel = zhiyueModel;
		avatar = (ImageView) view.findViewById(R.id.avatar_user);
		userName = (TextView) view.findViewById(R.id.ueser_name);
		time = (TextView) view.findViewById(R.id.comment_time);
		text = (TextView) view.findViewById(R.id.product_comment_text);
		line = view.findViewById(R.id.line_space);
	}

	public void setItem(ArticleComment comment, ZhiyueScopedImageFetcher imageFetcher) {
		// A non-blank avatar is loaded cropped; otherwise the default avatar drawable is set.
		if (StringUtils.isNotBlank(comment.getUser().getAvatar())) {
			imageFetcher.loadCroppedAvatar(comment.getUser().getAvatar(), 0, 0, avatar);
		} else {
			avatar.setImageResource(R.drawable.default_avatar_ios7);
		}
		// Only a matching id shows "我"; any other author keeps their own name.
		userName.setText(StringUtils.equals(comment.getUser().getId(), zhiyueModel.getUserId()) ? "我"
				: comment.getUser().getName());
		time.setText(DateUtils.formatDate(comment.getCreateTime()));
		text.setText(comment.getText());
	}

	public void showItemLine(boolean show) {
		// GONE removes the divider's space entirely rather than just hiding it.
		line.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
