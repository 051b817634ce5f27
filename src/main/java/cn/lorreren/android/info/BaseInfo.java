package cn.lorreren.android.info;

import cn.lorreren.android.useragent.DeviceUtil;

/**
 * 手机基本信息
 */
public final class BaseInfo {

	/** Android ID	*/
	public String androidId = "";
	/** CPU信息	*/
	public String processor = "";
	public String bogoMips = "";
	public String hardware = "";
	public String serial = "";
	/** 屏幕尺寸	*/
	public String screenSize = "";
	/** 设备配置信息	*/
	public String deviceConfig = "";
	/** 运营商信息	*/
	public String carrierInfo = "";
	/** 语言	*/
	public String language = "";
	/** 操作系统版本号	*/
	public String osVersion = "";
	/** 手机品牌和型号	*/
	public String deviceModel = "";
	/** 可用内存大小	*/
	public long availMemory;
	/** 用户代理	*/
	public String userAgent = "";

	/**
	* 将该实体对象转换为字符串
	* @return
	* 		返回该实体对象转换后的字符串（以^^分隔）：
	* 		"androidId^^processor^^bogoMips^^hardware^^serial^^screenSize^^deviceConfig^^
	* 		carrierInfo^^language^^osVersion^^deviceModel^^availMemory^^userAgent"
	*/
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(DeviceUtil.nullIfEmpty(androidId)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(processor)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(bogoMips)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(hardware)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(serial)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(screenSize)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(deviceConfig)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(carrierInfo)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(language)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(osVersion)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(deviceModel)).append("^^");
		sb.append(availMemory).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(userAgent));
		return sb.toString();
	}
}
