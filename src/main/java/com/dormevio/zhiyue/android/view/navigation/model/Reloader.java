/*
 * Opens the info screen for a user: load starts InfoActivity with the given title, a userId extra,
 * and the data type's enum name as the dataType extra.
 */
package com.dormevio.zhiyue.android.view.navigation.model;

import android.app.Activity;

import com.dormevio.zhiyue.android.view.activity.factory.InfoActivity;
import com.dormevio.zhiyue.android.view.activity.main.IReLoadableMainActivity;

public class Reloader {
	final Activity activity;

	public Reloader(Activity activity) {
		this.activity = activity;
	}

	public void load(int showType, String title, IReLoadableMainActivity.DataType dataType, String clipId,
			int subType, boolean showMenu, boolean showPost, boolean canBack, String tag, String userId) {
		InfoActivity.start(activity, title, "userId", userId, "dataType", dataType.name());
	}
}
