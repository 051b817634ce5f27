/*
 * Fetches one user's profile by id from the API as a GenericAsyncTask. setCallback adapts the
 * caller's two-method Callback to the generic one.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.user.User;

/**
 * 在后台读取一个用户的资料
 */
public class UserInfoLoader extends GenericAsyncTask<User> {

	public interface Callback {
		void onBeginLoad();

		void handle(Exception e, User user);
	}

	final ZhiyueModel zhiyueModel;
	final String userId;

	public UserInfoLoader(ZhiyueModel zhiyueModel, String userId) {
		this.zhiyueModel = zhiyueModel;
		this.userId = userId;
	}

	/**
	 * Returns this so the call can be chained; the generic callback's total count is dropped.
	 */
	public UserInfoLoader setCallback(final Callback callback) {
		setCallback(new GenericAsyncTask.Callback<User>() {
			@Override
			public void onBegin() {
				callback.onBeginLoad();
			}

			@Override
			public void handle(Exception e, User result, int totalCount) {
				callback.handle(e, result);
			}
		});
		return this;
	}

	@Override
	protected void query(Result result) throws Exception {
		// The fetched user, null included, becomes the task's result; an exception leaves query as
		// thrown.
		result.result = zhiyueModel.getZhiyueApi().userInfo(userId);
	}
}
