/*
 * Starts the collector from the host app. It stores the app's package name, the FM_PARTNER
 * meta-data value and a fresh session id in static fields. It then installs the crash handler on
 * the calling thread, registers a battery-change receiver and gives the two gatherers to a
 * two-thread pool that runs them in the background. The receiver is kept in a static field of
 * AppInfoGatherer so that unregisterBattery can remove it later, which needs init to have set the
 * application context first.
 */
package cn.lorreren.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.lorreren.android.collector.AppInfoGatherer;
import cn.lorreren.android.collector.BaseInfoGatherer;
import cn.lorreren.android.collector.BatteryReceiver;
import cn.lorreren.android.info.ClientInfo;
import cn.lorreren.android.support.CrashHandler;
import cn.lorreren.android.useragent.DeviceUtils;

/**
 * 采集入口：宿主应用启动时调用 init
 */
public final class FMAgent {
	/** 合作方标识（清单 meta-data FM_PARTNER）	*/
	public static String partner = "";
	/** 宿主应用包名	*/
	public static String bundle = "";
	/** 会话ID	*/
	private static String sessionId = "";
	private static Context appContext = null;

	public static void init(Context context) {
		// The application context is kept rather than the one passed in, so the static reference
		// does not hold on to a single activity.
		appContext = context.getApplicationContext();
		bundle = appContext.getPackageName();
		partner = DeviceUtils.getMetaData(appContext, "FM_PARTNER");
		// A random UUID with its four dashes removed leaves 32 hex characters; each call to init
		// replaces the previous session id.
		sessionId = UUID.randomUUID().toString().replace("-", "");
		CrashHandler.getInstance().install(Thread.currentThread());

		AppInfoGatherer.batteryReceiver = new BatteryReceiver(appContext);
		appContext.registerReceiver(AppInfoGatherer.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		ExecutorService executor = Executors.newFixedThreadPool(2);
		executor.submit(new BaseInfoGatherer(appContext, sessionId));
		executor.submit(new AppInfoGatherer(appContext, sessionId));
		// shutdown only refuses new tasks: both gatherers already submitted still run, and init
		// returns without waiting for them.
		executor.shutdown();
	}

	public static String getVersion() {
		return ClientInfo.sdkVersion;
	}

	public static String getSession_ID() {
		return sessionId;
	}

	/**
	 * Synchronized so that two callers cannot both see the receiver as non-null and unregister it
	 * twice; clearing the field makes a repeated call do nothing.
	 */
	public static synchronized void unregisterBattery() {
		if (AppInfoGatherer.batteryReceiver != null) {
			appContext.unregisterReceiver(AppInfoGatherer.batteryReceiver);
			AppInfoGatherer.batteryReceiver = null;
		}
	}
}
