/*
 * Holds two permission names and checks whether the calling process or this app has been granted a
 * given permission.
 */
package cn.lorreren.android.support;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限检查
 */
public final class PermissionUtil {
	public static final String BATTERY_STATS = "android.permission.BATTERY_STATS";
	public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

	public static boolean hasPermission(Context context, String permission) {
		// The check returns either PERMISSION_GRANTED or PERMISSION_DENIED, so any result other
		// than granted gives false.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
