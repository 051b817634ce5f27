/*
 * Opens an article by id through InfoActivity.start, passing "article" and the key "articleId"
 * with the id.
 */
package com.dormevio.zhiyue.android.utils;

import android.app.Activity;

import com.dormevio.zhiyue.android.view.activity.factory.InfoActivity;

public class ArticleJumper {
	final Activity activity;

	public ArticleJumper(Activity activity) {
		this.activity = activity;
	}

	public void gotoArticleAction(String articleId) {
		InfoActivity.start(activity, "article", "articleId", articleId);
	}
}
