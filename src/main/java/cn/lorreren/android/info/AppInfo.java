package cn.lorreren.android.info;

import cn.lorreren.android.useragent.DeviceUtil;

/**
 * 应用信息
 */
public final class AppInfo {
	/** 设备标识	*/
	public String deviceTag = "";
	/** 渠道号 */
	public String channel = "";
	/**安装应用列表*/
	public String installedApps = "";
	/** 应用扩展信息 */
	public String appMap;
	/** 电池信息	*/
	public String batteryStatus = "";
	public int batteryLevel;
	/** 是否能获得电池信息 */
	public boolean batteryUsage;

	/**
	 * 将该实体对象转换为字符串
	 * @return
	 * 		返回该实体对象转换后的字符串（以^^分隔）：
	 * 		"设备标识^^渠道号^^安装应用列表^^电池状态^^电池剩余量^^电量信息是否可用^^应用扩展信息"
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(DeviceUtil.nullIfEmpty(deviceTag)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(channel)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(installedApps)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(batteryStatus)).append("^^");
		sb.append(batteryLevel).append("^^");
		sb.append(batteryUsage).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(appMap));
		return sb.toString();
	}
}
