/*
 * Starts InfoActivity with the given title, passing userId and the name of contribType as extras;
 * contribType must not be null, since name() is called on it.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;

import com.dormevio.zhiyue.android.api.provider.ContribProvider;

public class CommunityActivityFactory {
	public static void start(Activity activity, String title, boolean showHeader, boolean canPost, boolean canBack,
			String userId, ContribProvider.ContribType contribType, boolean fromMain) {
		InfoActivity.start(activity, title, "userId", userId, "contribType", contribType.name());
	}
}
