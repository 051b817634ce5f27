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
			String androidId = Settings.Secure.getString(gatherer.context
					.getContentResolver(), Settings.Secure.ANDROID_ID);
			BaseInfoGatherer.baseInfo.androidId = androidId;
			//  屏幕尺寸
			WindowManager windowManager = (WindowManager) gatherer.context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			String screen = display.getWidth() + "*" + display.getHeight();
			BaseInfoGatherer.baseInfo.screenSize = screen;
			// 设备设置信息
			 ActivityManager activityManager = (ActivityManager) gatherer.context
					.getSystemService(Context.ACTIVITY_SERVICE);
			 String deviceConfig = activityManager.getDeviceConfigurationInfo().toString();
			 BaseInfoGatherer.baseInfo.deviceConfig = deviceConfig;
			// 可用内存大小
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			long availableMemory = memoryInfo.availMem;
			BaseInfoGatherer.baseInfo.availMemory = availableMemory;
			//Android版本号
			String version = DeviceUtils.getOsVersion();
			BaseInfoGatherer.baseInfo.osVersion = version;
			// 语言
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			BaseInfoGatherer.baseInfo.language = language;
			// 手机品牌和型号
			String deviceModel = DeviceUtils.getDeviceModel();
			BaseInfoGatherer.baseInfo.deviceModel = deviceModel;
			// 用户代理
			String userAgent = UserAgentHelper
					.getUserAgent(gatherer.context);
			BaseInfoGatherer.baseInfo.userAgent = userAgent;
			// CPU信息
			BaseInfoGatherer.getCpuInfo();
			//运营商信息
			String carrierInfo = DeviceUtils.getCarrierInfo(gatherer.context);
			BaseInfoGatherer.baseInfo.carrierInfo = carrierInfo;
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
