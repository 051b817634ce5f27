/*
 * Keeps per-user settings in one private SharedPreferences file: the order data and last SMS keys
 * are a prefix plus a user id or a phone, and the other keys are fixed. Writes use apply, so they
 * return before the data reaches disk.
 */
package com.dormevio.zhiyue.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.util.Map;

/**
 * 保存在本机的用户设置
 */
public class UserSettings {

	static final String ORDER_USER_DATA = "order_user_data_";
	static final String LAST_SMS = "last_sms_";
	static final String USER = "user";
	static final String SP_LIKED = "sp_liked";
	static final String BUYER_TEL = "tel";

	final SharedPreferences preferences;

	public UserSettings(Context context) {
		preferences = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
	}

	public void setOrderUserData(String userId, String data) {
		preferences.edit().putString(ORDER_USER_DATA + userId, data).apply();
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getOrderUserDataMap(String userId) {
		String data = preferences.getString(ORDER_USER_DATA + userId, null);
		try {
			// Blank data, or any exception from JsonParser.getValueEx, gives null; because of the
			// unchecked cast, the map's values are not verified to be strings.
			return StringUtils.isBlank(data) ? null : JsonParser.getValueEx(data, Map.class);
		} catch (Exception e) {
			return null;
		}
	}

	public String getLastBuyerPhone(String userId) {
		Map<String, String> data = getOrderUserDataMap(userId);
		// Reads the "tel" entry of that map, or null when nothing is stored.
		return data == null ? null : data.get(BUYER_TEL);
	}

	public long getLastSms(String phone) {
		// Returns 0 when no time was ever saved for that phone.
		return preferences.getLong(LAST_SMS + phone, 0);
	}

	public void setLastSms(String phone, long time) {
		preferences.edit().putLong(LAST_SMS + phone, time).apply();
	}

	public String getUser() {
		return preferences.getString(USER, null);
	}

	public void setUser(String user) {
		preferences.edit().putString(USER, user).apply();
	}

	public String getSpLiked() {
		return preferences.getString(SP_LIKED, null);
	}

	public void setSpLiked(String items) {
		preferences.edit().putString(SP_LIKED, items).apply();
	}
}
