/*
 * Keeps the extra keys for UserInfoActivity in one place: start writes all six values, and the
 * static getters read them back from the received Intent, so sender and receiver always use the
 * same keys.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;
import android.content.Intent;

import com.dormevio.zhiyue.android.view.activity.vip.UserInfoActivity;

public class UserInfoActivityFactory {
	static final String USER_ID = "userId";
	static final String AVATAR = "avatar";
	static final String USER_NAME = "userName";
	static final String REGION_NAME = "regionName";
	static final String ADDR = "addr";
	static final String SEND_AS_FINISH = "sendAsFinish";

	/**
	 * Each value is stored as given, nulls included, so the matching getter returns null for it.
	 */
	public static void start(Activity activity, String userId, String avatar, String userName, String regionName,
			String addr, boolean sendAsFinish) {
		Intent intent = new Intent(activity, UserInfoActivity.class);
		intent.putExtra(USER_ID, userId);
		intent.putExtra(AVATAR, avatar);
		intent.putExtra(USER_NAME, userName);
		intent.putExtra(REGION_NAME, regionName);
		intent.putExtra(ADDR, addr);
		intent.putExtra(SEND_AS_FINISH, sendAsFinish);
		activity.startActivity(intent);
	}

	/**
	 * The string getters return null when their extra is absent, for example when UserInfoActivity
	 * is opened without going through start.
	 */
	public static String getUserId(Intent intent) {
		return intent.getStringExtra(USER_ID);
	}

	public static String getAvatar(Intent intent) {
		return intent.getStringExtra(AVATAR);
	}

	public static String getUserName(Intent intent) {
		return intent.getStringExtra(USER_NAME);
	}

	public static String getRegionname(Intent intent) {
		return intent.getStringExtra(REGION_NAME);
	}

	public static String getAddr(Intent intent) {
		return intent.getStringExtra(ADDR);
	}

	/**
	 * Defaults to false when the flag was never set.
	 */
	public static boolean getSendAsFinish(Intent intent) {
		return intent.getBooleanExtra(SEND_AS_FINISH, false);
	}
}
