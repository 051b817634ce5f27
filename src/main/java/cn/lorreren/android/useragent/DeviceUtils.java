/*
 * Static helpers that read details of the host app and the device: package info, a device tag,
 * manifest meta-data, OS version, model and carrier. getChannel and the partner lookup in FMAgent
 * both go through getMetaData, which returns null instead of throwing when the package or the
 * value is missing.
 */
package cn.lorreren.android.useragent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.lorreren.android.support.Logger;
import cn.lorreren.android.support.PermissionUtil;

/**
 * 设备与应用信息
 */
public final class DeviceUtils {

	/**
	 * @param key 信息名，"all"为全部信息（JSON）
	 */
	public static Map<String, String> getAppInfo(Context context, String key) {
		// Insertion-ordered, so the "all" JSON lists the fields in the order they are put.
		Map<String, String> info = new LinkedHashMap<String, String>();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			info.put("packageName", pi.packageName);
			info.put("appName", String.valueOf(pi.applicationInfo.loadLabel(pm)));
			info.put("versionName", pi.versionName);
			info.put("versionCode", String.valueOf(pi.versionCode));
			info.put("firstInstallTime", String.valueOf(pi.firstInstallTime));
		} catch (PackageManager.NameNotFoundException e) {
			Logger.d("DeviceUtils", "应用信息获取失败");
		}
		Map<String, String> result = new HashMap<String, String>();
		// The result always holds exactly one entry, under the requested key; a key that was not
		// collected, such as "foo", maps to null.
		result.put(key, "all".equals(key) ? new JSONObject(info).toString() : info.get(key));
		return result;
	}

	/**
	 * 设备标识：有READ_PHONE_STATE权限时为IMEI，否则为Android ID
	 */
	public static String getDeviceTag(Context context) {
		String tag = null;
		// The IMEI is read only when the permission is granted; both a null result and a
		// SecurityException fall back to the Android ID.
		if (PermissionUtil.hasPermission(context, PermissionUtil.READ_PHONE_STATE)) {
			try {
				tag = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (SecurityException e) {
				Logger.d("DeviceUtils", "IMEI获取失败");
			}
		}
		return tag != null ? tag : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 渠道号：清单中 application 的 meta-data FM_CHANNEL
	 */
	public static String getChannel(Context context) {
		return getMetaData(context, "FM_CHANNEL");
	}

	public static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Bundle.get returns whatever type was stored, so a numeric meta-data value such as 12
			// comes back as "12" through toString.
			Object value = ai.metaData == null ? null : ai.metaData.get(name);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			Logger.d("DeviceUtils", "meta-data获取失败");
			return null;
		}
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		// Brand and model joined by a single space.
		return Build.BRAND + " " + Build.MODEL;
	}

	/**
	 * 运营商信息：名称,代码
	 */
	public static String getCarrierInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Operator name and numeric operator code joined by a comma; either part may be empty.
		return tm.getNetworkOperatorName() + "," + tm.getNetworkOperator();
	}
}
