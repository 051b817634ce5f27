/*
 * Builds a phone-and-password sign-in page, and below it a container for other sign-in buttons
 * that is filled once the app config is present. The login button checks the input and hands the
 * password's MD5 to MemberAsyncTask.memberLogin; the callback from finishOnLogin disables the
 * button while the request runs. The other buttons are handed to SnsLoginViewContrller together
 * with the request codes. onActivityResult picks up what the phone-binding screen returns:
 * RESULT_OK ends this screen with RESULT_LOGINED, and RESULT_CODE_PHONE_NUM_LOGIN copies the
 * returned number into the phone field.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.MD5String;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.activity.order.SimplePage;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.MemberAsyncTask;

/**
 * 手机号 + 密码登录, 以及第三方账号登录; 登录成功时结果码为 RESULT_LOGINED
 */
public class VipLoginActivity extends FrameActivityBase {
	public static final int RESULT_LOGINED = 1;
	/**
	 * Request codes passed to SnsLoginViewContrller. Only REQUEST_CODE_SNS_BIND_PHONE is checked
	 * in onActivityResult, so the values must stay distinct to tell the replies apart.
	 */
	static final int REQUEST_CODE_SINA = 1, REQUEST_CODE_TENGXUN = 2, REQUEST_CODE_QQ = 3, REQUEST_CODE_RENREN = 4,
			REQUEST_CODE_SNS_BIND_PHONE = 5;

	/**
	 * Kept as a field, unlike the password box, so onActivityResult can fill in a number sent back
	 * by the phone-binding screen.
	 */
	EditText phone;

	public static void startForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, VipLoginActivity.class), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = SimplePage.create(this, "手机号登录");
		phone = SimplePage.addEdit(root, "手机号", InputType.TYPE_CLASS_PHONE);
		final EditText password = SimplePage.addEdit(root, "密码", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		SimplePage.addButton(root, getString(R.string.btn_login), new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The phone number is trimmed but the password is not, so spaces typed in a
				// password count as part of it.
				String phoneNum = phone.getText().toString().trim();
				String pwd = password.getText().toString();
				if (!StringUtils.isMobileNumber(phoneNum)) {
					notice(R.string.error_mobile_num_format);
				} else if (StringUtils.isBlank(pwd)) {
					notice("请输入密码");
				} else {
					// Only the MD5 digest of the password is sent. finishOnLogin turns a reply
					// that carries a user into RESULT_LOGINED, and any other outcome into a
					// login_fail notice.
					new MemberAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).memberLogin(phoneNum,
							MD5String.getMD5(pwd),
							finishOnLogin(VipLoginActivity.this, v, RESULT_LOGINED, R.string.login_fail));
				}
			}
		});
		// The other sign-in buttons go in this container, which sits between the login button and
		// the progress bar. It stays empty until the config task below completes.
		final LinearLayout sns = new LinearLayout(this);
		sns.setOrientation(LinearLayout.VERTICAL);
		root.addView(sns);
		final View loading = new ProgressBar(this);
		loading.setVisibility(View.GONE);
		root.addView(loading);
		final ZhiyueModel zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
		// Calls loadAppConfig on the worker thread only when getVendors() is null, so a config
		// that is already loaded is not fetched again.
		GenericAsyncTask<Void> task = new GenericAsyncTask<Void>() {
			@Override
			protected void query(GenericAsyncTask<Void>.Result result) throws Exception {
				if (zhiyueModel.getVendors() == null) {
					zhiyueModel.loadAppConfig();
				}
			}
		};
		task.setCallback(new GenericAsyncTask.Callback<Void>() {
			@Override
			public void onBegin() {
			}

			@Override
			public void handle(Exception e, Void result, int count) {
				new SnsLoginViewContrller(VipLoginActivity.this, new SnsLoginViewContrller.SnsLoginView(sns, zhiyueModel,
						getLayoutInflater()), loading, REQUEST_CODE_SINA, REQUEST_CODE_TENGXUN, REQUEST_CODE_QQ,
						new SnsLoginViewContrller.QQLoginCallback() {
							@Override
							public void onSuccess() {
								setResult(RESULT_LOGINED);
								finish();
							}
						}, REQUEST_CODE_RENREN, REQUEST_CODE_SNS_BIND_PHONE);
			}
		});
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Phone binding that returns RESULT_OK counts as a full sign-in for this screen's caller.
		if (requestCode == REQUEST_CODE_SNS_BIND_PHONE && resultCode == RESULT_OK) {
			setResult(RESULT_LOGINED);
			finish();
		} else if (requestCode == REQUEST_CODE_SNS_BIND_PHONE
				&& resultCode == VipSnsLoginBindPhoneVerifyActivity.RESULT_CODE_PHONE_NUM_LOGIN) {
			// Reads PHONE_NUM from data without a null check, so this result code must come with
			// an Intent.
			phone.setText(data.getStringExtra(VipSnsLoginBindPhoneVerifyActivity.PHONE_NUM));
		}
	}

	/** keeps the button off while signing in; a signed-in user ends the screen with the result code */
	static MemberAsyncTask.Callback finishOnLogin(final Activity activity, final View button, final int resultCode,
			final int failText) {
		// Also used by VipSnsLoginBindPhonePasswordActivity with RESULT_OK. MemberAsyncTask's
		// login path calls only the AppStartup handler, so the ActionMessage handler has no work
		// here.
		return new MemberAsyncTask.Callback() {
			@Override
			public void onBegin() {
				button.setEnabled(false);
			}

			@Override
			public void handle(Exception ex, ActionMessage res) {
			}

			@Override
			public void handle(Exception ex, AppStartup res) {
				// Re-enabled before the outcome is checked, so a failed attempt can be retried at
				// once.
				button.setEnabled(true);
				// Success needs all three: no exception, a reply, and a user in that reply. A
				// reply without a user gets the failure notice with nothing appended.
				if (ex == null && res != null && res.getUser() != null) {
					activity.setResult(resultCode);
					activity.finish();
				} else {
					// Example: an exception with message "timeout" gives the failText string
					// followed by ":timeout". With no exception, only the failText string is
					// shown.
					Notice.notice(activity, activity.getString(failText) + (ex != null ? ":" + ex.getMessage() : ""));
				}
			}
		};
	}
}
