/*
 * Builds a comma-separated list of the package names of installed apps whose system flag is not
 * set.
 */
package cn.lorreren.android.useragent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * 已安装应用列表
 */
public final class AppListHelper {
	private Context context;

	public AppListHelper(Context context) {
		this.context = context;
	}

	/**
	 * @return 非系统应用的包名，以逗号分隔
	 */
	public String getInstalledApps() {
		StringBuilder sb = new StringBuilder();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			// Tests only the FLAG_SYSTEM bit, and skips apps that have it set.
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				// A comma goes only between names, so two apps give "a,b" and no apps give an
				// empty string.
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(info.packageName);
			}
		}
		return sb.toString();
	}
}
