package cn.lorreren.android.collector;

import cn.lorreren.android.FMAgent;
import cn.lorreren.android.support.Logger;
import cn.lorreren.android.useragent.DeviceUtil;

/**
 * 电量信息
 */
final class BatteryTask implements Runnable {
	/** 接受广播信息	*/
	private BatteryReceiver receiver = null;

	BatteryTask(BatteryReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		try {
			// 取消监听电池的消息
			FMAgent.unregisterBattery();

			// 判断是否能够得到数据
			DeviceUtil deviceUtil = new DeviceUtil(receiver.context);
			if (DeviceUtil.batteryStats == null) {
				DeviceUtil.batteryStats = deviceUtil
						.getBatteryStats();
			}

			boolean isBatteryUsage = true;
			if (DeviceUtil.batteryStats == null) {
				isBatteryUsage = false;
			}

			Logger.log("BatteryReceiver", "电量信息是否可用：" + isBatteryUsage);

			receiver.editor.putBoolean("isBatteryUsage", isBatteryUsage);
			receiver.editor.commit();
			// ready only once the usage flag is stored, for AppInfoTask reads it then
			AppInfoGatherer.batteryReady = true;
			Logger.log("BatteryReceiver", "" + AppInfoGatherer.batteryReady);
		} catch (Exception e) {
			Logger.log("BatteryReceiver", "电量信息是否可用异常！");
			if (Logger.debug) {
				e.printStackTrace();
			}
		}

	}

}
