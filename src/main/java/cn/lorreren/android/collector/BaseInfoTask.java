package cn.lorreren.android.collector;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

import cn.lorreren.android.support.Logger;
import cn.lorreren.android.useragent.DeviceUtils;
import cn.lorreren.android.useragent.UserAgentHelper;

/**
 * 手机基本信息采集线程
 *
 */

final class BaseInfoTask implements Runnable {
	/** 采集数据的子线程	*/
	private BaseInfoGatherer gatherer;

	BaseInfoTask(BaseInfoGatherer gatherer) {
		this.gatherer = gatherer;
	}

	@Override
	public final void run() {
		try {
			long start = Logger.startTimer("BaseInfoGatherer",
					"BaseInfo 线程开始执行：");
			//  Android ID
			BaseInfoGatherer.baseInfo.androidId = Settings.Secure.getString(gatherer.context
					.getContentResolver(), Settings.Secure.ANDROID_ID);
			//  屏幕尺寸
			WindowManager windowManager = (WindowManager) gatherer.context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			BaseInfoGatherer.baseInfo.screenSize = display.getWidth() + "*" + display.getHeight();
			// 设备设置信息
			 ActivityManager activityManager = (ActivityManager) gatherer.context
					.getSystemService(Context.ACTIVITY_SERVICE);
			 BaseInfoGatherer.baseInfo.deviceConfig = activityManager.getDeviceConfigurationInfo().toString();
			// 可用内存大小
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			BaseInfoGatherer.baseInfo.availMemory = memoryInfo.availMem;
			//Android版本号
			BaseInfoGatherer.baseInfo.osVersion = DeviceUtils.getOsVersion();
			// 语言
			Locale locale = Locale.getDefault();
			BaseInfoGatherer.baseInfo.language = locale.getLanguage();
			// 手机品牌和型号
			BaseInfoGatherer.baseInfo.deviceModel = DeviceUtils.getDeviceModel();
			// 用户代理
			BaseInfoGatherer.baseInfo.userAgent = UserAgentHelper
					.getUserAgent(gatherer.context);
			// CPU信息
			BaseInfoGatherer.getCpuInfo();
			//运营商信息
			BaseInfoGatherer.baseInfo.carrierInfo = DeviceUtils.getCarrierInfo(gatherer.context);
			Logger.endTimer("BaseInfoGatherer", "BaseInfo Expend Time ：",
					start);
		} catch (Exception e) {
			Logger.log("BaseInfoGatherer", "");
			if (Logger.debug) {
				e.printStackTrace();
			}
			return;
		} finally {
			gatherer.done = true;
		}

	}

}
