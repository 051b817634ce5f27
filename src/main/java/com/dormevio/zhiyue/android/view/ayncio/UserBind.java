/*
 * Signs in with a third-party account by sending the platform's login data to the API through
 * GenericAsyncTask.run, and stores the returned user on the model. The caller's Callback hears
 * when the bind begins, then gets the reply or an exception.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.api.model.meta.BindUser;
import com.dormevio.zhiyue.android.model.ZhiyueModel;

/**
 * 用第三方账号登录; 不需要再绑定手机号时模型记住该用户
 */
public class UserBind {

	public interface Callback {
		void onBeginBind();

		void handle(Exception e, BindUser bindUser);
	}

	final ZhiyueModel zhiyueModel;

	public UserBind(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
	}

	public void bind(final String target, final String userInfo, final String openId, final String token,
			final String expires, final Callback callback) {
		GenericAsyncTask.run(() -> {
			BindUser bindUser = zhiyueModel.getZhiyueApi().userBind(target, userInfo, openId, token, expires);
			// A user is stored only when the reply asks for no phone binding and carries a user.
			// Any other reply leaves the signed-in user unchanged and only reaches the caller.
			if (bindUser != null && !bindUser.isNeedBindPhone() && bindUser.getUser() != null) {
				zhiyueModel.getUserManager().setUser(bindUser.getUser());
			}
			return bindUser;
		}, new GenericAsyncTask.Callback<BindUser>() {
			@Override
			public void onBegin() {
				callback.onBeginBind();
			}

			@Override
			public void handle(Exception e, BindUser result, int totalCount) {
				callback.handle(e, result);
			}
		});
	}
}
