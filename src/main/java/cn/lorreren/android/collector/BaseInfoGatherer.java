package cn.lorreren.android.collector;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.lorreren.android.http.HttpHelper;
import cn.lorreren.android.info.BaseInfo;
import cn.lorreren.android.support.Config;
import cn.lorreren.android.support.FileUtil;
import cn.lorreren.android.support.Logger;
import cn.lorreren.android.useragent.DeviceUtil;

/**
 * 手机基本信息采集
 */
public final class BaseInfoGatherer implements Callable {
	/** 手机基本信息实体	*/
	static BaseInfo baseInfo = new BaseInfo();
	/** 采集数据是否上传成功	*/
	public static boolean uploadSucceeded = false;
	/** SDK上下文	*/
	Context context = null;
	/** 摘要信息 androidId */
	public static String summary = "XX";
	/** 会话ID	*/
	private String sessionId = "";
	/** 子线程	*/
	private Thread worker = null;
	/** 数据获取是否完成	*/
	boolean done = false;

	public BaseInfoGatherer(Context context, String sessionId) {
		this.context = context;
		this.sessionId = sessionId;
	}

	/**
	 * 从/proc/cpuinfo读取CPU信息
	 */
	static void getCpuInfo() {
		try {
			String[] keys = {"Processor", "BogoMIPS", "Hardware", "Serial"};
			ArrayList<String> keyList = new ArrayList<String>();
			Collections.addAll(keyList, keys);
			Map cpuInfo = FileUtil.readKeyValues("/proc/cpuinfo", keyList, ":");
			if (!cpuInfo.isEmpty() && cpuInfo.size() > 3) {
				baseInfo.processor = (String) cpuInfo.get(keys[0]);
				baseInfo.bogoMips = (String) cpuInfo.get(keys[1]);
				baseInfo.hardware = (String) cpuInfo.get(keys[2]);
				baseInfo.serial = (String) cpuInfo.get(keys[3]);
			}
		} catch (Exception e) {
			Logger.log("BaseInfoGatherer", "");
			if (Logger.debug) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final Object call() {
		long startTime = System.currentTimeMillis();
		worker = new Thread(new BaseInfoTask(this));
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

		summary = DeviceUtil.nullIfEmpty(baseInfo.androidId);

		String time = System.currentTimeMillis() + "";
		String dataToEncode = "" + sessionId + "" + time + "" + baseInfo.toString();
		String dataEncoded = DeviceUtil.xorEncrypt(dataToEncode, sessionId);
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "4");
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

		Logger.log("BaseInfoGatherer", "BaseInfo Thread Reslut : " + result);
		Logger.log("BaseInfoGatherer", (System.currentTimeMillis() - startTime) + "");
		return "4";
	}
}
