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

	AppInfoTask(AppInfoGatherer thread) {
		this.gatherer = thread;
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
			String deviceTag = DeviceUtils.getDeviceTag(gatherer.context);
			AppInfoGatherer.appInfo.deviceTag = deviceTag;
			// 应用列表
			AppListHelper appListHelper = new AppListHelper(gatherer.context);
			String installedApps = appListHelper.getInstalledApps();
			AppInfoGatherer.appInfo.installedApps = installedApps;
			// 渠道号
			String channel = DeviceUtils.getChannel(gatherer.context);
			AppInfoGatherer.appInfo.channel = channel;
			// 电量：最多等待500毫秒
			long count = System.currentTimeMillis();
			while (!AppInfoGatherer.batteryReady
					&& System.currentTimeMillis() - count <= 500) {
			}

			String status = gatherer.prefs.getString("BatteyStatus", "");
			AppInfoGatherer.appInfo.batteryStatus = status;
			int level = gatherer.prefs.getInt("BatteyLevel", 0);
			AppInfoGatherer.appInfo.batteryLevel = level;
			boolean usage = gatherer.prefs.getBoolean("isBatteryUsage", false);
			AppInfoGatherer.appInfo.batteryUsage = usage;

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
