/*
 * Wires social-login buttons. SnsLoginView inflates one row for each known vendor id in the
 * model's vendor list, in list order, and the controller gives each present row a click handler. A
 * QQ click logs in through the application's QQSession and then binds the account with UserBind;
 * the bind result shows a failure notice, opens phone verification, or calls QQLoginCallback. A
 * weixin click sends an auth request through the WeChat SDK. Every other vendor opens the internal
 * browser at a server login URL for a result under its own request code.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.BindUser;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.user.Vender;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserFactory;
import com.dormevio.zhiyue.android.view.ayncio.UserBind;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class SnsLoginViewContrller {

	final SnsLoginView view;
	final Activity activity;
	final QQSession qqSession;
	final QQLoginCallback qqLoginCallback;
	final View loadingField;
	/**
	 * The request code used when a bound QQ account still has to verify a phone number.
	 */
	final int requestCodeSnsBindPhone;

	/**
	 * Called only after a QQ bind that had no error, returned a BindUser and needed no phone
	 * verification.
	 */
	public static interface QQLoginCallback {
		void onSuccess();
	}

	public SnsLoginViewContrller(Activity activity, SnsLoginView view,
			View loadingField, int requestCodeSina, int requestCodeTengxun,
			int requestCodeQQ, QQLoginCallback qqLoginCallback,
			int requestCodeRenren, int requestCodeSnsBindPhone) {
		this.view = view;
		this.activity = activity;
		ZhiyueApplication application = (ZhiyueApplication) activity
				.getApplication();
		qqSession = application.getQqSession();
		this.loadingField = loadingField;
		this.qqLoginCallback = qqLoginCallback;
		this.requestCodeSnsBindPhone = requestCodeSnsBindPhone;

		// The QQ row is hidden when the application has a blank QQ key; the other rows stay as
		// inflated.
		if (view.qq != null) {
			view.qq.setVisibility(StringUtils.isNotBlank(application.qqKey()) ? View.VISIBLE
					: View.GONE);
		}

		// The vendor tag chooses the click branch, and the static string becomes the browser
		// title; a row that SnsLoginView did not inflate is null and gets no listener.
		setLoginButton(view.qq, Vender.QQ_TAG, loginQQ, requestCodeQQ,
				Vender.needCookie(Vender.QQ_TAG));
		setLoginButton(view.sinaWeibo, Vender.SINA_WEIBO_TAG, loginSinaWeibo,
				requestCodeSina, Vender.needCookie(Vender.SINA_WEIBO_TAG));
		setLoginButton(view.tengxunWeibo, Vender.TENGXUN_WEIBO_TAG,
				loginTengxunWeibo, requestCodeTengxun,
				Vender.needCookie(Vender.TENGXUN_WEIBO_TAG));
		setLoginButton(view.renren, Vender.RENREN_TAG, loginRenren,
				requestCodeRenren, Vender.needCookie(Vender.RENREN_TAG));
		// Weixin never reaches the browser branch, so its request code 0 and cookie flag false are
		// not used.
		setLoginButton(view.weixin, Vender.WEIXIN_TAG, loginWeixin, 0, false);

	}

	private void setLoginButton(View view, final String target,
			final String title, final int requestCode, final boolean needCookie) {
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The binding notice appears before every branch, even when the weixin app
					// turns out to be missing or no QQ session exists.
					Notice.notice(activity, R.string.binding);
					if (Vender.QQ_TAG.equals(target)) {
						qqLogin();
					} else if (Vender.WEIXIN_TAG.equals(target)) {
						weixinLogin();
					} else {
						ZhiyueApplication application = (ZhiyueApplication) activity
								.getApplication();
						// The login URL is built from the vendor tag, the application id and the
						// device's Android id; the browser result then returns under requestCode.
						String url = ZhiyueUrl.getSnsLoginUrl(target,
								application.getAppId(),
								application.getAndroidId());
						InternalBrowserFactory.startForResult(activity, title,
								url, requestCode, needCookie);
					}
				}
			});
		}
	}

	private void qqLogin() {
		// With no QQ session, the click only shows the binding notice.
		if (qqSession != null) {
			qqSession.login(activity, new QQSession.LoginCallback() {
				@Override
				public void onBeginGetUserInfo() {
					// The loading view stays visible through the user-info fetch and the bind, and
					// is hidden again in the bind's handle or in onError.
					loadingField.setVisibility(View.VISIBLE);
				}

				@Override
				public void onEndGetUserInfo(String accessToken, String openid,
						long expires, String userInfo) {
					ZhiyueApplication application = (ZhiyueApplication) activity
							.getApplication();
					ZhiyueModel zhiyueModel = application.getZhiyueModel();

					// The expiry goes to the server as a decimal string, so 7776000 becomes
					// "7776000".
					new UserBind(zhiyueModel).bind(Vender.QQ_TAG, userInfo,
							openid, accessToken, expires + "",
							new UserBind.Callback() {

								@Override
								public void onBeginBind() {
								}

								@Override
								public void handle(Exception ex,
										BindUser bindUser) {
									loadingField.setVisibility(View.GONE);
									// An exception and a missing BindUser are treated the same
									// way, as a failed login.
									if (ex != null || bindUser == null) {
										Notice.notice(activity,
												R.string.login_fail);
									} else if (bindUser.isNeedBindPhone()) {
										// The bound account's target id goes to phone
										// verification, and its result comes back under
										// requestCodeSnsBindPhone.
										VipSnsLoginBindPhoneVerifyActivity
												.startForResult(
														activity,
														bindUser.getTargetId(),
														requestCodeSnsBindPhone);
									} else if (qqLoginCallback != null) {
										qqLoginCallback.onSuccess();
									}
								}
							});
				}

				@Override
				public void onError(Exception e, String msg) {
					loadingField.setVisibility(View.GONE);
				}

				@Override
				public void onCancel() {
				}
			});

		}

	}

	/**
	 * The app key is the token of the weixin vendor in the model; if the vendor list, the vendor,
	 * its key or a non-blank token is missing, the method does nothing.
	 */
	private void weixinLogin() {
		ZhiyueApplication application = (ZhiyueApplication) activity
				.getApplication();
		ZhiyueModel zhiyueModel = application.getZhiyueModel();
		Vendors vendors = zhiyueModel.getVendors();
		if (vendors != null) {
			Vender vender = vendors.getVendor(Vender.WEIXIN_TAG);
			if (vender != null && vender.getKey() != null
					&& StringUtils.isNotBlank(vender.getKey().getToken())) {
				String wxKey = vender.getKey().getToken();
				// The true argument asks the SDK to check the app signature; the app must be
				// registered under the same key before any request is sent.
				IWXAPI api = WXAPIFactory.createWXAPI(activity, wxKey, true);
				api.registerApp(wxKey);
				if (!api.isWXAppInstalled()) {
					Notice.notice(activity, R.string.login_weixin_not_install);
				} else {
					SendAuth.Req req = new SendAuth.Req();
					// The snsapi_userinfo scope asks for user-info access, and the WeChat SDK
					// returns state unchanged in its auth response.
					req.scope = "snsapi_userinfo";
					req.state = "wxdemo";
					api.sendReq(req);
				}
			}
		}
	}

	/**
	 * These strings are the browser titles for the vendors that log in through the web view.
	 */
	static final String loginSinaWeibo = "使用新浪微博登录";
	static final String loginTengxunWeibo = "使用腾讯微博登录";
	static final String loginQQ = "使用QQ登录";
	static final String loginRenren = "使用人人账户登录";
	static final String loginWeixin = "使用微信账户登录";

	/**
	 * Each field stays null unless the vendor list contains that vendor's id, and the controller
	 * treats null as "no button".
	 */
	public static class SnsLoginView {
		View sinaWeibo = null;
		View tengxunWeibo = null;
		View qq = null;
		View renren = null;
		View weixin = null;

		public SnsLoginView(ViewGroup root, ZhiyueModel zhiyueModel,
				LayoutInflater inflater) {
			Vendors vendors = zhiyueModel.getVendors();
			// A null root or vendor list inflates nothing, so no buttons are wired.
			if (root != null && vendors != null) {
				// Vendor order sets button order; an unknown id is skipped, and a repeated id adds
				// a second row while the field keeps only the last one.
				for (Vender vender : vendors) {
					String id = vender.getId();
					if (StringUtils.equals(id, Vender.SINA_WEIBO_TAG)) {
						sinaWeibo = inflater.inflate(
								R.layout.login_sns_sina_item, null);
						root.addView(sinaWeibo);
					} else if (StringUtils.equals(id, Vender.TENGXUN_WEIBO_TAG)) {
						tengxunWeibo = inflater.inflate(
								R.layout.login_sns_tengxun_item, null);
						root.addView(tengxunWeibo);
					} else if (StringUtils.equals(id, Vender.QQ_TAG)) {
						qq = inflater.inflate(R.layout.login_sns_qq_item, null);
						root.addView(qq);
					} else if (StringUtils.equals(id, Vender.RENREN_TAG)) {
						renren = inflater.inflate(
								R.layout.login_sns_renren_item, null);
						root.addView(renren);
					} else if (StringUtils.equals(id, Vender.WEIXIN_TAG)) {
						weixin = inflater.inflate(
								R.layout.login_sns_weixin_item, null);
						root.addView(weixin);
					}
				}
			}
		}
	}
}
