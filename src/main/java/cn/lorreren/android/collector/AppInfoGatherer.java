package cn.lorreren.android.collector;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.lorreren.android.http.HttpHelper;
import cn.lorreren.android.info.AppInfo;
import cn.lorreren.android.support.Config;
import cn.lorreren.android.support.Logger;
import cn.lorreren.android.useragent.DeviceUtil;

/**
 * 应用信息采集
 */
public final class AppInfoGatherer implements Callable {
	/** 应用信息实体	*/
	static AppInfo appInfo = new AppInfo();
	/** 电量信息是否已就绪	*/
	public static boolean batteryReady = false;
	/** 电量广播接收器	*/
	public static BatteryReceiver batteryReceiver = null;
	/** 采集数据是否上传成功	*/
	public static boolean uploadSucceeded = false;
	/** 摘要信息	*/
	public static String summary = "XX";
	/** 会话ID	*/
	private String sessionId = "";
	/** 上下文	*/
	Context context = null;
	/** 存储信息	*/
	SharedPreferences prefs = null;
	/** 子线程	*/
	private Thread worker = null;
	/** 数据获取是否完成	*/
	boolean done = false;

	public AppInfoGatherer(Context context, String sessionId) {
		this.context = context;
		this.sessionId = sessionId;
		prefs = context.getApplicationContext().getSharedPreferences("fm_shared", Context.MODE_PRIVATE);
	}

	@Override
	public final Object call() {
		long startTime = System.currentTimeMillis();
		worker = new Thread(new AppInfoTask(this));
		worker.start();

		// 最多等待3秒
		long now;
		while (true) {
			now = System.currentTimeMillis();
			if (now - startTime >= 3000 || done) {
				break;
			}
		}

		if (!done) {
			worker.interrupt();
		}

		//摘要信息；获取应用列表，电池状态和电量信息。
		summary = DeviceUtil.nullIfEmpty(appInfo.installedApps) + "^^" + appInfo.batteryLevel + "^^" + appInfo.batteryUsage;

		String time = System.currentTimeMillis() + "";
		String dataToEncode = "" + sessionId + "" + time + "" + appInfo.toString();
		String dataEncoded = DeviceUtil.xorEncrypt(dataToEncode, sessionId);
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "5");
		params.put("session_id", sessionId);
		params.put("date", time);
		params.put("data", dataEncoded);
		String result = null;
		if (Config.enabled) {
			result = HttpHelper.post(
					HttpHelper.getProfileUrl(Config.useProduction), params);
		}

		if (result != null && DeviceUtil.isSuccess(result)) {
			uploadSucceeded = true;
		}

		Logger.log("AppInfoGatherer", "AppInfo Thread Reslut : " + result);
		Logger.log("AppInfoGatherer", (System.currentTimeMillis() - startTime) + "");
		return "5";
	}
}
