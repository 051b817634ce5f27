/*
 * Feeds WeChat callback bundles to WXEntryActivity and checks what each one leads to. A
 * shared-message request must open the article screen for the id carried in its extInfo. A
 * successful sign-in response must store its code as the user's WeChat token, while a failed one
 * leaves the earlier token in place. Every hand-over must end with the activity finishing at once.
 */
package com.dormevio.zhiyue.android.app768269.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.manager.UserManager;
import com.dormevio.zhiyue.android.view.activity.factory.InfoActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	/**
	 * Runs the activity through setup with the bundle as extras and requires it to be finishing,
	 * since it only forwards the callback.
	 */
	static Activity handOver(Bundle fromWeChat) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(fromWeChat);
		Activity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		return activity;
	}

	/**
	 * Serialises a SendAuth response into a bundle the same way the WeChat SDK passes one in.
	 */
	static Bundle auth(int errCode, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		return bundle;
	}

	@Test
	public void opensSharedArticlesAndKeepsTheSignInToken() {
		WXAppExtendObject object = new WXAppExtendObject();
		object.extInfo = "a42";
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage(object);
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		Intent article = shadowOf(handOver(bundle)).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("a42", article.getStringExtra("articleId"));

		UserManager users = ((ZhiyueApplication) RuntimeEnvironment.getApplication()).getZhiyueModel().getUserManager();
		handOver(auth(0, "wx-code-1"));
		assertEquals("wx-code-1", users.getWeiXinToken());
		// Error code -2 is not a success, so the token from the first sign-in stays.
		handOver(auth(-2, "wx-code-2"));
		assertEquals("wx-code-1", users.getWeiXinToken());
	}
}
