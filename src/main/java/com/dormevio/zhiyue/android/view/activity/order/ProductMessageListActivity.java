/*
 * Shows every message left on a product and lets the user post a new one. load fetches the full
 * product info, turns its comments into ArticleComment items and rebuilds the scrolling column
 * from scratch. A successful post clears the input and calls load again, so the new message
 * appears once the server returns it. The WRITE flag only moves focus to the input on open.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.manager.ArticleBuilder;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;

/**
 * 商品留言: 查看全部留言, 写留言
 */
public class ProductMessageListActivity extends FrameActivityBase {
	static final String PRODUCT_ID = "productId";
	static final String WRITE = "write";

	/**
	 * productId, zhiyueModel and imageFetcher are set once in onCreate and shared by the send
	 * action and load.
	 */
	String productId;
	ZhiyueModel zhiyueModel;
	ZhiyueScopedImageFetcher imageFetcher;
	/**
	 * The column inside the ScrollView that load empties and refills; all messages are inflated at
	 * once rather than recycled.
	 */
	LinearLayout messagesRoot;

	public static void start(Activity activity, String productId, boolean write) {
		Intent intent = new Intent(activity, ProductMessageListActivity.class);
		intent.putExtra(PRODUCT_ID, productId);
		intent.putExtra(WRITE, write);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		productId = getIntent().getStringExtra(PRODUCT_ID);
		zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
		imageFetcher = ((ZhiyueApplication) getApplication()).createScopedImageFetcher();
		LinearLayout root = SimplePage.create(this, "留言");
		ScrollView scrollView = new ScrollView(this);
		messagesRoot = new LinearLayout(this);
		messagesRoot.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(messagesRoot);
		// Height 0 with weight 1 gives the scroll area the space left above the input and the
		// button.
		root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		final EditText text = SimplePage.addEdit(root, "写留言", InputType.TYPE_CLASS_TEXT);
		SimplePage.addButton(root, "发送", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String message = text.getText().toString().trim();
				// Blank or whitespace-only messages are rejected without a request.
				if (StringUtils.isBlank(message)) {
					notice("请输入留言");
					return;
				}
				// runAction disables the send button while the request runs and calls the Runnable
				// only on a zero result code.
				SimplePage.runAction(getActivity(), v, new SimplePage.Action() {
					@Override
					public ActionMessage run() throws Exception {
						return zhiyueModel.getZhiyueApi().productComment(productId, message);
					}
				}, new Runnable() {
					@Override
					public void run() {
						text.setText("");
						load();
					}
				});
			}
		});
		// When writing is requested, focus goes straight to the input.
		if (getIntent().getBooleanExtra(WRITE, false)) {
			text.requestFocus();
		}
		load();
	}

	private void load() {
		new OrderAsyncTask(zhiyueModel).productInfo(productId, new GenericAsyncTask.Callback<OrderProductMeta>() {
			@Override
			public void onBegin() {
			}

			@Override
			public void handle(Exception e, OrderProductMeta result, int count) {
				if (e != null) {
					Notice.noticeException(getActivity(), e);
				} else {
					// Clearing first keeps a reload from stacking a second copy of every message.
					messagesRoot.removeAllViews();
					for (ArticleComment comment : ArticleBuilder.transform(result.getComments())) {
						View view = getLayoutInflater().inflate(R.layout.product_message_list_item, messagesRoot, false);
						// A new holder is made for each message because views are not reused;
						// zhiyueModel lets the holder mark the user's own messages.
						ProductMessageListItemViewHolder holder = new ProductMessageListItemViewHolder(getActivity(), view,
								zhiyueModel);
						holder.setItem(comment, imageFetcher);
						// Every row shows its divider line.
						holder.showItemLine(true);
						messagesRoot.addView(view);
					}
				}
			}
		});
	}
}
