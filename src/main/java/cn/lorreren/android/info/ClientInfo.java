package cn.lorreren.android.info;

import cn.lorreren.android.useragent.DeviceUtil;

/**
 * 客户端信息
 */
public final class ClientInfo {
	/** SDK版本号	*/
	public static String sdkVersion = "2.0.5";
	/** 平台	*/
	public static String platform = "Android";
	/** 会话ID	*/
	private String sessionId = "";
	/** 时间戳	*/
	private long timestamp;
	/** 客户密钥	*/
	private String appKey = "";
	/** 国际设备标识码	*/
	private String imei = "";
	/** 用户识别码	*/
	private String imsi = "";
	/** 运行时间	*/
	private long uptime;
	/** 启动总时间	*/
	private long totalTime;
	/** 启动经过时间	*/
	private long elapsedTime;
	/**  是否在Root环境	*/
	private boolean root;
	/**  手机Wi-Fi的Mac地址	*/
	private String mac = "";
	/** Wi-Fi连接的ssid	*/
	private String ssid = "";
	/** Android ID	*/
	private String androidId = "";

	/**
	* 将该实体对象转换为字符串
	* @return
	*      返回该实体对象转换后的字符串（以^^分隔）：
	*      "SDK版本号^^平台^^会话ID^^时间戳^^国际设备标识码^^是否root^^运行时间^^
	*      启动总时间^^启动经过时间^^用户识别码^^mac地址^^ssid^^客户密钥^^Android ID"
	*/
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(sdkVersion).append("^^");
		sb.append(platform).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(sessionId)).append("^^");
		sb.append(timestamp).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(imei)).append("^^");
		sb.append(root).append("^^");
		sb.append(uptime).append("^^");
		sb.append(totalTime).append("^^");
		sb.append(elapsedTime).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(imsi)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(mac)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(ssid)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(appKey)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(androidId));
		return sb.toString();
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public final void setRoot(boolean root) {
		this.root = root;
	}

	public final void setUptime(long uptime) {
		this.uptime = uptime;
	}

	public final void setImei(String imei) {
		this.imei = imei;
	}

	public final void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public final void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public final String getImei() {
		return DeviceUtil.nullIfEmpty(imei);
	}

	public final void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public final void setMac(String mac) {
		this.mac = mac;
	}

	public final String getSsid() {
		return DeviceUtil.nullIfEmpty(ssid);
	}

	public final void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public final String getAndroidId() {
		return DeviceUtil.nullIfEmpty(androidId);
	}

	public final void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public final boolean isRoot() {
		return root;
	}
}
