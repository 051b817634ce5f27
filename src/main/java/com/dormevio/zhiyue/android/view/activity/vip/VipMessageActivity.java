/*
 * Shows one user's comments in a list that fills the page. The title and user id come from the
 * Intent extras that start sets. A background task fetches the comments from the API, and on
 * success ArticleBuilder.transform turns them into the rows PersonalAdapter shows. A failure shows
 * the exception as a notice and leaves the list empty.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.manager.ArticleBuilder;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.activity.order.SimplePage;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;

import java.util.List;

/**
 * 用户的留言
 */
public class VipMessageActivity extends FrameActivityBase {
	static final String TITLE = "title";
	static final String USER_ID = "userId";

	public static void start(Activity activity, PersonalAdapter.Type type, String title, String userId) {
		Intent intent = new Intent(activity, VipMessageActivity.class);
		intent.putExtra(TITLE, title);
		intent.putExtra(USER_ID, userId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PersonalAdapter adapter = new PersonalAdapter(this);
		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		// A height of 0 with weight 1 lets the list take whatever space is left in the page's
		// LinearLayout.
		SimplePage.create(this, getIntent().getStringExtra(TITLE)).addView(listView,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		final ZhiyueModel zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
		GenericAsyncTask<List<CommentBvo>> task = new GenericAsyncTask<List<CommentBvo>>() {
			@Override
			protected void query(GenericAsyncTask<List<CommentBvo>>.Result result) throws Exception {
				// Runs on the worker thread. The USER_ID extra is passed to getUserComments as it
				// is, null included.
				result.result = zhiyueModel.getZhiyueApi().getUserComments(getIntent().getStringExtra(USER_ID));
			}
		};
		task.setCallback(new GenericAsyncTask.Callback<List<CommentBvo>>() {
			@Override
			public void onBegin() {
			}

			@Override
			public void handle(Exception e, List<CommentBvo> result, int count) {
				if (e != null) {
					Notice.noticeException(getActivity(), e);
				} else {
					// count is always 0 here, because this query never sets totalCount; only the
					// transformed list matters.
					adapter.setItems(ArticleBuilder.transform(result));
				}
			}
		});
		task.execute();
	}
}
