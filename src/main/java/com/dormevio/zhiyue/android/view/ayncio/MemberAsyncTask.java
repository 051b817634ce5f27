/*
 * Runs member API calls on GenericAsyncTask and adapts their results to Callback, whose handle is
 * overloaded for ActionMessage and AppStartup replies. memberVerify reports through the
 * ActionMessage handler. memberLogin and snsBindPhone share login, which reports through the
 * AppStartup handler. memberSendSms takes a plain GenericAsyncTask callback instead.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.api.model.meta.VoSendSmsResult;
import com.dormevio.zhiyue.android.model.ZhiyueModel;

/**
 * 会员的后台操作: 验证码短信, 手机号验证, 登录; 登录成功后模型记住该用户
 */
public class MemberAsyncTask {

	public interface Callback {
		void onBegin();

		void handle(Exception e, ActionMessage result);

		void handle(Exception e, AppStartup result);
	}

	final ZhiyueModel zhiyueModel;

	public MemberAsyncTask(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
	}

	public void memberSendSms(final int type, final String phone, final String send,
			GenericAsyncTask.Callback<VoSendSmsResult> callback) {
		GenericAsyncTask.run(() -> zhiyueModel.getZhiyueApi().memberSendSms(type, phone, send), callback);
	}

	public void memberVerify(final String phone, final String verifyCode, final Callback callback) {
		GenericAsyncTask.run(() -> zhiyueModel.getZhiyueApi().memberVerify(phone, verifyCode),
				new GenericAsyncTask.Callback<ActionMessage>() {
					@Override
					public void onBegin() {
						callback.onBegin();
					}

					@Override
					public void handle(Exception e, ActionMessage result, int totalCount) {
						// result is typed ActionMessage, so overload resolution picks that
						// handler; totalCount is dropped.
						callback.handle(e, result);
					}
				});
	}

	public void memberLogin(final String phone, final String password, Callback callback) {
		login(() -> zhiyueModel.getZhiyueApi().memberLogin(phone, password), callback);
	}

	public void snsBindPhone(final String targetId, final String phone, final String verifyCode,
			final String password, Callback callback) {
		login(() -> zhiyueModel.getZhiyueApi().snsBindPhone(targetId, phone, verifyCode, password), callback);
	}

	/**
	 * The user from the reply is stored in the user manager on the worker thread, so the model
	 * holds that user before handle runs. A reply without a user leaves the model as it was.
	 */
	private void login(final GenericAsyncTask.Query<AppStartup> query, final Callback callback) {
		GenericAsyncTask.run(() -> {
			AppStartup startup = query.query();
			if (startup != null && startup.getUser() != null) {
				zhiyueModel.getUserManager().setUser(startup.getUser());
			}
			return startup;
		}, new GenericAsyncTask.Callback<AppStartup>() {
			@Override
			public void onBegin() {
				callback.onBegin();
			}

			@Override
			public void handle(Exception e, AppStartup result, int totalCount) {
				// result is typed AppStartup, so the AppStartup overload is called; exceptions
				// from the query or from setUser arrive here as e.
				callback.handle(e, result);
			}
		});
	}
}
