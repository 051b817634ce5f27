/*
 * Asks twice for a password for the phone number passed in, then submits the target id, phone,
 * verify code and the password's MD5 through MemberAsyncTask.snsBindPhone. The finishOnLogin
 * callback disables the button during the request. When the reply carries a user it returns
 * RESULT_OK; otherwise it shows action_fail plus any exception message. VipLoginActivity treats
 * RESULT_OK for REQUEST_CODE_SNS_BIND_PHONE as a completed sign-in.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.MD5String;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.activity.order.SimplePage;
import com.dormevio.zhiyue.android.view.ayncio.MemberAsyncTask;

/**
 * sns 登录绑定手机号的最后一步: 为手机号设置登录密码
 */
public class VipSnsLoginBindPhonePasswordActivity extends FrameActivityBase {
	static final String TARGET_ID = "TARGET_ID";
	static final String PHONE_NUM = "PHONE_NUM";
	static final String VERIFY_CODE = "VERIFY_CODE";

	/**
	 * All three strings travel as extras. targetId and verifyCode are read back only when the
	 * button is pressed; phoneNum is also shown in the page text.
	 */
	public static void startForResult(Activity activity, String targetId, String phoneNum, String verifyCode,
			int requestCode) {
		Intent intent = new Intent(activity, VipSnsLoginBindPhonePasswordActivity.class);
		intent.putExtra(TARGET_ID, targetId);
		intent.putExtra(PHONE_NUM, phoneNum);
		intent.putExtra(VERIFY_CODE, verifyCode);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String phoneNum = getIntent().getStringExtra(PHONE_NUM);
		LinearLayout root = SimplePage.create(this, getString(R.string.vip_bind_phone_num));
		// A missing PHONE_NUM extra shows up as "null" in this text, because string concatenation
		// prints a null reference that way.
		SimplePage.addText(root, "为手机号 " + phoneNum + " 设置登录密码");
		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		final EditText password = SimplePage.addEdit(root, "密码(至少6位)", inputType);
		final EditText confirm = SimplePage.addEdit(root, "再次输入密码", inputType);
		SimplePage.addButton(root, getString(R.string.btn_ok), new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String pwd = password.getText().toString();
				// The length is counted in chars with no trim, so six spaces pass. Example:
				// "abc12" (5) is refused, while "abc123" (6) moves on to the match check.
				if (pwd.length() < 6) {
					notice("密码至少6位");
				} else if (!StringUtils.equals(pwd, confirm.getText().toString())) {
					notice("两次输入的密码不一致");
				} else {
					// Passes RESULT_OK rather than RESULT_LOGINED, so success here reports plain
					// OK to the screen that started this one.
					new MemberAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).snsBindPhone(
							getIntent().getStringExtra(TARGET_ID), phoneNum, getIntent().getStringExtra(VERIFY_CODE),
							MD5String.getMD5(pwd), VipLoginActivity.finishOnLogin(
									VipSnsLoginBindPhonePasswordActivity.this, v, RESULT_OK, R.string.action_fail));
				}
			}
		});
	}
}
