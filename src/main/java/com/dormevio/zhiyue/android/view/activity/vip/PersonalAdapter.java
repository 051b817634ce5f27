/*
 * Feeds a ListView with ArticleComment rows. setItems swaps in the whole list and asks for a
 * redraw. getView keeps one ProductMessageListItemViewHolder per row view in that view's tag, and
 * binds each comment through it with the image fetcher created once in the constructor.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.order.ProductMessageListItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人的留言列表
 */
public class PersonalAdapter extends BaseAdapter {

	public enum Type {
		user_comment
	}

	final Activity activity;
	final ZhiyueScopedImageFetcher imageFetcher;
	/**
	 * Starts empty, so getCount is 0 until setItems runs. setItems keeps the caller's list object,
	 * so later changes to that list show at the next redraw. The list must not be null, since
	 * getCount calls size() on it.
	 */
	List<ArticleComment> items = new ArrayList<ArticleComment>();

	public PersonalAdapter(Activity activity) {
		this.activity = activity;
		this.imageFetcher = ((ZhiyueApplication) activity.getApplication()).createScopedImageFetcher();
	}

	public void setItems(List<ArticleComment> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id names a slot in the current list, not a
		// particular comment.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A holder is built only for a freshly inflated row. A recycled row already carries its
		// holder in the tag, which the cast below relies on.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.product_message_list_item, parent, false);
			convertView.setTag(new ProductMessageListItemViewHolder(activity, convertView,
					((ZhiyueApplication) activity.getApplication()).getZhiyueModel()));
		}
		ProductMessageListItemViewHolder holder = (ProductMessageListItemViewHolder) convertView.getTag();
		holder.setItem(items.get(position), imageFetcher);
		holder.showItemLine(true);
		return convertView;
	}
}
