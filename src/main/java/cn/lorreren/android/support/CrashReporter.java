/*
 * Runnable started by CrashHandler that sends the fields the handler filled in, namely the session
 * id, the current time in epoch milliseconds, the device info and the formatted stack, to the
 * production or test crash endpoint chosen by Config.useProduction.
 */
package cn.lorreren.android.support;

import cn.lorreren.android.FMAgent;
import cn.lorreren.android.http.HttpHelper;

import java.util.HashMap;
import java.util.Map;

final class CrashReporter implements Runnable {
	private CrashHandler crashHandler;
	
	CrashReporter(CrashHandler crashHandler){
		this.crashHandler = crashHandler;
	}
	
	@Override
	public final void run() {
		String resultInfo = "null";
		Logger.d("CrashHandler", "--->" + crashHandler.crashStack);
		Map params = new HashMap();
		params.put("session_id", FMAgent.getSession_ID());
		params.put("date", System.currentTimeMillis() + "");
		params.put("deviceinfo", crashHandler.deviceInfo);
		params.put("data", crashHandler.crashStack);
		if (Config.useProduction) {
			HttpHelper.post("https://api.example/ErAndroid", params);
		} else {
			HttpHelper.post("https://api-test.example/ErAndroid", params);
		}
		Logger.d("CrashHandler", new StringBuilder("crash 信息: ").append(resultInfo).toString());
	}
}
