package cn.lorreren.android.collector;

import java.util.Map;

import cn.lorreren.android.support.Logger;
import cn.lorreren.android.useragent.AppListHelper;
import cn.lorreren.android.useragent.DeviceUtils;

/**
 * 应用信息采集线程
 */
final class AppInfoTask implements Runnable {
	/** 应用信息获取	*/
	private AppInfoGatherer gatherer;

	AppInfoTask(AppInfoGatherer gatherer) {
		this.gatherer = gatherer;
	}

	@Override
	public final void run() {
		try {
			long start = Logger.startTimer("AppInfoGatherer",
					"AppInfo 线程开始执行: ");

			// 应用扩展信息
			Map<String, String> extensionMap = DeviceUtils.getAppInfo(gatherer.context,
					"all");
			String extension = "";
			if (extensionMap != null && !extensionMap.isEmpty()) {
				extension = extensionMap.get("all");
			}
			AppInfoGatherer.appInfo.appMap = extension;
			// 设备标识
			AppInfoGatherer.appInfo.deviceTag = DeviceUtils.getDeviceTag(gatherer.context);
			// 应用列表
			AppListHelper appListHelper = new AppListHelper(gatherer.context);
			AppInfoGatherer.appInfo.installedApps = appListHelper.getInstalledApps();
			// 渠道号
			AppInfoGatherer.appInfo.channel = DeviceUtils.getChannel(gatherer.context);
			// 电量：最多等待500毫秒
			long waitStart = System.currentTimeMillis();
			while (!AppInfoGatherer.batteryReady
					&& System.currentTimeMillis() - waitStart <= 500) {
			}

			AppInfoGatherer.appInfo.batteryStatus = gatherer.prefs.getString("BatteyStatus", "");
			AppInfoGatherer.appInfo.batteryLevel = gatherer.prefs.getInt("BatteyLevel", 0);
			AppInfoGatherer.appInfo.batteryUsage = gatherer.prefs.getBoolean("isBatteryUsage", false);

			Logger.endTimer("AppInfoGatherer", "AppInfo Expend Time：",
					start);
		} catch (Exception e) {
			Logger.log("AppInfoGatherer", "");
			if (Logger.debug) {
				e.printStackTrace();
			}
		} finally {
			gatherer.done = true;
		}

	}

}
