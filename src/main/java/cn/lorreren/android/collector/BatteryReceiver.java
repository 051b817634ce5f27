package cn.lorreren.android.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import cn.lorreren.android.support.Logger;

/**
 * 电量信息
 *
 */
public final class BatteryReceiver extends BroadcastReceiver {
	/** 上下文管理	*/
	Context context;
	/** 检测线程是否已启动	*/
	private boolean started = false;
	/** 存储方法	*/
	private SharedPreferences prefs = null;
	/** 获取存储对象	*/
	SharedPreferences.Editor editor = null;

	public BatteryReceiver(Context context) {
		this.context = context;
		this.prefs = this.context.getApplicationContext()
				.getSharedPreferences("fm_shared", Context.MODE_PRIVATE);
		this.editor = prefs.edit();
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String status = "unknown";
		int level = 0;
		switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)) {
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				status = "unknown";
				break;
			case BatteryManager.BATTERY_STATUS_CHARGING:
				status = "charging";
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				status = "discharging";
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				status = "full";
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				status = "not charging";
				break;
			default:
				break;
		}

		// 电池电量
		level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

		editor.putString("BatteyStatus", status);
		editor.putInt("BatteyLevel", level);
		editor.commit();
		Logger.log("BatteryReceiver", "");

		if (!started) {
			new Thread(new BatteryTask(this)).start();
			started = true;
		}
	}

}
