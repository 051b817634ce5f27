package com.dormevio.zhiyue.android.view.activity.vip;

import static com.dormevio.zhiyue.android.view.activity.vip.UserInfoActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.BindUser;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserActivity;
import com.dormevio.zhiyue.android.view.ayncio.UserBind;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	static String press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
		return toast();
	}

	/** the view showing the text or hint, as a person finds it */
	static View find(View view, String text) {
		if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
				|| text.contentEquals(String.valueOf(((TextView) view).getHint())))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	@Test
	public void socialButtonsSayWhatTheyCanDo() throws Exception {
		Servers.start();
		ZhiyueApplication application = (ZhiyueApplication) RuntimeEnvironment.getApplication();
		application.getZhiyueModel().loadAppConfig();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		SnsLoginViewContrller.SnsLoginView view = new SnsLoginViewContrller.SnsLoginView(root,
				application.getZhiyueModel(), activity.getLayoutInflater());
		new SnsLoginViewContrller(activity, view, new View(activity), 1, 2, 3, null, 4, 5);

		assertEquals(3, root.getChildCount());
		assertEquals(View.GONE, view.qq.getVisibility());
		view.weixin.performClick();
		assertEquals(activity.getString(R.string.login_weixin_not_install), toast());
		view.qq.performClick();
		assertEquals(QQSession.QQ_NOT_INSTALLED, toast());
		view.sinaWeibo.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(ZhiyueUrl.getSnsLoginUrl("sina", "768269", application.getDeviceId_2()),
				browser.getStringExtra("url"));
		assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void bindsAPhoneWithTheCodeSentToIt() throws Exception {
		Servers.start();
		ZhiyueModel model = ((ZhiyueApplication) RuntimeEnvironment.getApplication()).getZhiyueModel();
		final BindUser[] bound = new BindUser[1];
		new UserBind(model).bind("qq", "{\"nickname\":\"Qi\"}", "open-qi", "token", "3600", new UserBind.Callback() {
			@Override
			public void onBeginBind() {
			}

			@Override
			public void handle(Exception e, BindUser bindUser) {
				bound[0] = bindUser;
			}
		});
		settle();
		assertTrue(bound[0].isNeedBindPhone());

		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		VipSnsLoginBindPhoneVerifyActivity.startForResult(from, bound[0].getTargetId(), 7);
		Intent start = shadowOf(from).getNextStartedActivity();
		Activity verify = Robolectric.buildActivity(VipSnsLoginBindPhoneVerifyActivity.class, start).setup().get();
		assertEquals(verify.getString(R.string.error_mobile_num_format), press(verify, R.id.btn_phone_verify));
		type(verify, R.id.text_phone_num, "1390000");
		assertEquals(verify.getString(R.string.error_mobile_num_format), press(verify, R.id.lay_verify_send));

		type(verify, R.id.text_phone_num, "13900000001");
		press(verify, R.id.lay_verify_send);
		assertEquals(View.VISIBLE, verify.findViewById(R.id.lay_verify_wait).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(String.format(verify.getString(R.string.verify_code_waiting_second), 298),
				((TextView) verify.findViewById(R.id.text_verify_wait)).getText().toString());
		String code;
		try (InputStream in = new URL(System.getProperty("zhiyue.server") + "/sms/13900000001").openStream()) {
			code = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}

		assertEquals(verify.getString(R.string.error_verify_code_format), press(verify, R.id.btn_phone_verify));
		type(verify, R.id.text_verify_code, code.equals("123456") ? "654321" : "123456");
		assertEquals(verify.getString(R.string.error_check_verify_code), press(verify, R.id.btn_phone_verify));
		type(verify, R.id.text_phone_num, "13900000002");
		assertEquals("wrong code", press(verify, R.id.btn_phone_verify));

		type(verify, R.id.text_phone_num, "13900000001");
		type(verify, R.id.text_verify_code, code);
		press(verify, R.id.btn_phone_verify);
		Intent next = shadowOf(verify).getNextStartedActivity();
		assertEquals(VipSnsLoginBindPhonePasswordActivity.class.getName(), next.getComponent().getClassName());
		Activity password = Robolectric.buildActivity(VipSnsLoginBindPhonePasswordActivity.class, next).setup().get();
		View page = password.getWindow().getDecorView();
		((TextView) find(page, "密码(至少6位)")).setText("secret1");
		((TextView) find(page, "再次输入密码")).setText("secret1");
		find(page, verify.getString(R.string.btn_ok)).performClick();
		settle();
		assertTrue(password.isFinishing());
		assertEquals("Qi", model.getUser().getName());

		shadowOf(verify).receiveResult(next, Activity.RESULT_OK, null);
		settle();
		assertTrue(verify.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
	}
}
