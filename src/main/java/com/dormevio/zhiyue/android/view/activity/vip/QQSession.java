/*
 * Offers a callback-style login whose login method shows the QQ_NOT_INSTALLED notice and then
 * reports onError with a null exception and that same text; the other callback methods are never
 * called from here.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;

import com.dormevio.zhiyue.android.utils.Notice;

/**
 * QQ 登录服务的替身 (stand-in): 应用未集成 QQ 登录 SDK, 登录时总是提示未安装 QQ
 */
public class QQSession {
	static final String QQ_NOT_INSTALLED = "没有安装QQ";

	public interface LoginCallback {
		void onBeginGetUserInfo();

		void onEndGetUserInfo(String accessToken, String openid, long expires, String userInfo);

		void onError(Exception e, String msg);

		void onCancel();
	}

	public void login(Activity activity, LoginCallback callback) {
		Notice.notice(activity, QQ_NOT_INSTALLED);
		callback.onError(null, QQ_NOT_INSTALLED);
	}
}
