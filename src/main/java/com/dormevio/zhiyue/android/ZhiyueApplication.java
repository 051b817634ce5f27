/*
 * On creation, reads the manifest meta-data once and builds the app parameters, system managers,
 * user settings and data model, then starts the FMAgent collector. Most getters read "zhiyue."
 * keys from the cached bundle through meta, which turns missing values into null. getWxKey prefers
 * a key the server delivers through the model's vendor list. The model needs the app id from
 * meta-data, so onCreate must read meta-data before it builds the model.
 */
package com.dormevio.zhiyue.android;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.user.Vender;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.vip.QQSession;

/**
 * 应用入口: 建立数据模型, 启动设备信息采集; 应用的配置(app id, 微信/QQ key 等)取自 manifest 的 meta-data
 */
public class ZhiyueApplication extends Application {

	SystemManagers systemManagers;
	UserSettings userSettings;
	ZhiyueModel zhiyueModel;
	AppParams appParams;
	/**
	 * Cached once in onCreate; it is null when the package lookup fails, and then every meta
	 * lookup returns null.
	 */
	Bundle metaData;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			metaData = null;
		}
		// Boolean.parseBoolean treats null, and any value other than "true" in any case, as false,
		// so both flags default to off.
		appParams = new AppParams(Boolean.parseBoolean(meta("zhiyue.order_enabled")),
				Boolean.parseBoolean(meta("zhiyue.pay_enabled")));
		systemManagers = new SystemManagers(this);
		userSettings = new UserSettings(this);
		zhiyueModel = new ZhiyueModel(systemManagers, userSettings, getAppId());
		cn.lorreren.android.FMAgent.init(this);
	}

	private String meta(String key) {
		// A value may be stored as a non-string, such as an integer, so toString is used instead
		// of a cast.
		Object value = metaData == null ? null : metaData.get(key);
		return value == null ? null : value.toString();
	}

	public ZhiyueModel getZhiyueModel() {
		return zhiyueModel;
	}

	public SystemManagers getSystemManager() {
		return systemManagers;
	}

	public UserSettings getUserSettings() {
		return userSettings;
	}

	public AppParams getAppParams() {
		return appParams;
	}

	public String getAppId() {
		return meta("zhiyue.app_id");
	}

	public String getAppChName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public String getBaseWxKey() {
		return meta("zhiyue.wx_key");
	}

	/** 服务端下发的微信 key 优先, 没有时用 manifest 中的 */
	public String getWxKey() {
		// The vendor list may be null, and that also leads to the manifest key.
		Vendors vendors = zhiyueModel.getVendors();
		Vender weixin = vendors == null ? null : vendors.getVendor(Vender.WEIXIN_TAG);
		// The server key is used only when the vendor, its key object and a non-blank token all
		// exist; otherwise the manifest value is returned.
		if (weixin != null && weixin.getKey() != null && StringUtils.isNotBlank(weixin.getKey().getToken())) {
			return weixin.getKey().getToken();
		}
		return getBaseWxKey();
	}

	public String qqKey() {
		return meta("zhiyue.qq_key");
	}

	public QQSession getQqSession() {
		return new QQSession();
	}

	public String getAddrText() {
		return meta("zhiyue.addr_text");
	}

	public int getDefaultShowType() {
		String type = meta("zhiyue.default_show_type");
		// A blank or missing value gives 0; a non-numeric value such as "a" throws
		// NumberFormatException.
		return StringUtils.isBlank(type) ? 0 : Integer.parseInt(type);
	}

	public boolean isDebugPush() {
		return Boolean.parseBoolean(meta("zhiyue.debug_push"));
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public Class<?> getCurMainActivity() {
		// Gives null when the package has no launch intent, and also when the launcher class
		// cannot be loaded.
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		try {
			return launch == null ? null : Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	public ZhiyueScopedImageFetcher createScopedImageFetcher() {
		return new ZhiyueScopedImageFetcher();
	}

	/**
	 * Immutable pair of feature flags, read from meta-data at startup.
	 */
	public static class AppParams {
		final boolean orderEnabled;
		final boolean payEnabled;

		AppParams(boolean orderEnabled, boolean payEnabled) {
			this.orderEnabled = orderEnabled;
			this.payEnabled = payEnabled;
		}

		public boolean isOrderEnabled() {
			return orderEnabled;
		}

		public boolean isPayEnabled() {
			return payEnabled;
		}
	}
}
