/*
 * Robolectric tests of the VIP social sign-in screens against the backend from Servers.start().
 * One checks the sign-in options the login screen offers and that a successful phone binding
 * closes it as logged in. The other binds a QQ account through the API, then drives the phone
 * verify screen through format errors, the resend wait and wrong codes, and finally uses the right
 * code read back from the server.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.settle;
import static com.dormevio.zhiyue.android.Servers.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {

	/**
	 * Clicks the view, lets queued work run through settle() and returns the newest toast text. A
	 * click that shows no toast returns the previous toast of the test, and String.valueOf turns
	 * no toast at all into the string null.
	 */
	static String press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginScreenOffersTheBackendsSocialSignIns() throws Exception {
		Servers.start();
		ZhiyueApplication application = (ZhiyueApplication) RuntimeEnvironment.getApplication();
		VipLoginActivity login = Robolectric.buildActivity(VipLoginActivity.class).setup().get();
		settle();

		assertEquals(View.GONE, Servers.find(login.getWindow().getDecorView(), "使用QQ登录").getVisibility());
		Servers.find(login.getWindow().getDecorView(), "使用微信账户登录").performClick();
		// The test requires the not-installed toast, so WeChat must be reported absent for it to
		// pass.
		assertEquals(login.getString(R.string.login_weixin_not_install), ShadowToast.getTextOfLatestToast());
		Servers.find(login.getWindow().getDecorView(), "使用新浪微博登录").performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(ZhiyueUrl.getSnsLoginUrl("sina", "768269", application.getAndroidId()),
				browser.getStringExtra("url"));

		// Called directly with null data: a RESULT_OK for the bind-phone request must be enough to
		// finish the screen with RESULT_LOGINED.
		login.onActivityResult(VipLoginActivity.REQUEST_CODE_SNS_BIND_PHONE, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(VipLoginActivity.RESULT_LOGINED, shadowOf(login).getResultCode());
	}

	@Test
	public void verifiesThePhoneWithTheCodeSentToIt() throws Exception {
		Servers.start();
		String targetId = ((ZhiyueApplication) RuntimeEnvironment.getApplication()).getZhiyueModel().getZhiyueApi()
				.userBind("qq", "{\"nickname\":\"Qi\"}", "open-qi", "token", "3600").getTargetId();
		Activity from = host();
		// The intent this starts is fed to buildActivity, so the verify screen gets the same
		// extras the app would give it.
		VipSnsLoginBindPhoneVerifyActivity.startForResult(from, targetId, 7);
		Activity verify = Robolectric.buildActivity(VipSnsLoginBindPhoneVerifyActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		assertEquals(verify.getString(R.string.error_mobile_num_format), press(verify, R.id.btn_phone_verify));
		type(verify, R.id.text_phone_num, "1390000");
		assertEquals(verify.getString(R.string.error_mobile_num_format), press(verify, R.id.lay_verify_send));

		type(verify, R.id.text_phone_num, "13900000001");
		press(verify, R.id.lay_verify_send);
		// Moves the main looper three virtual seconds ahead so the resend countdown has ticked
		// before its text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(String.format(verify.getString(R.string.verify_code_waiting_second), 298),
				((TextView) verify.findViewById(R.id.text_verify_wait)).getText().toString());
		assertEquals(verify.getString(R.string.msg_waiting_verify_code), press(verify, R.id.lay_verify_send));
		String code;
		// Reads the code the server sent to this number from its /sms path; the server URL comes
		// from the zhiyue.server system property.
		try (InputStream in = new URL(System.getProperty("zhiyue.server") + "/sms/13900000001").openStream()) {
			code = new String(in.readAllBytes(), "UTF-8");
		}

		assertEquals(verify.getString(R.string.error_verify_code_format), press(verify, R.id.btn_phone_verify));
		// Picks a six-digit code that differs from the real one, 654321 if the real code is 123456
		// and 123456 otherwise, so only the value check can fail.
		type(verify, R.id.text_verify_code, code.equals("123456") ? "654321" : "123456");
		assertEquals(verify.getString(R.string.error_check_verify_code), press(verify, R.id.btn_phone_verify));
		// Same wrong code, but with a number that was never sent one; the toast must then be the
		// literal text wrong code, not a resource string.
		type(verify, R.id.text_phone_num, "13900000002");
		assertEquals("wrong code", press(verify, R.id.btn_phone_verify));

		type(verify, R.id.text_phone_num, "13900000001");
		type(verify, R.id.text_verify_code, code);
		press(verify, R.id.btn_phone_verify);
		Intent next = shadowOf(verify).getNextStartedActivity();
		assertEquals(VipSnsLoginBindPhonePasswordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(code, next.getStringExtra("VERIFY_CODE"));
		// Hands back RESULT_OK as if the password screen had finished, and the verify screen must
		// then finish with OK too.
		shadowOf(verify).receiveResult(next, Activity.RESULT_OK, null);
		settle();
		assertTrue(verify.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
	}
}
