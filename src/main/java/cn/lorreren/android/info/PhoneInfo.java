package cn.lorreren.android.info;

import org.json.JSONArray;

import cn.lorreren.android.useragent.DeviceUtil;

/**
 * 电话信息
 */
public final class PhoneInfo {

	/** SIM卡的ICCID号	*/
	public String iccid = "";
	/** 设备ID */
	public String deviceId = "";
	/** 用户ID */
	public String subscriberId = "";
	/** SIM卡序列号	*/
	public String simSerial = "";
	/** 电话号码	*/
	public String phoneNumber = "";
	/** 国际设备标识码	*/
	public String imei = "";
	/** 运营商名称	*/
	public String carrierName = "";
	/** 已登记的运营商代码	*/
	public String networkOperator = "";
	/** 语音信箱	*/
	public String voiceMail = "";
	/** ISO国家代码	*/
	public String countryIso = "";
	/** 手机名称	*/
	public String phoneName = "";
	/** 用户识别码	*/
	public String imsi = "";
	/** 当前使用的网络类型	*/
	public int networkType;
	/** SIM卡的提供商信息	*/
	public String simOperator = "";
	/** 线路号码	*/
	public String lineNumber = "";
	/** 基站信息	*/
	public BaseStation[] cellList = null;
	/** 手机类型 */
	public String phoneType = "";

	/**
	 * 将基站信息的列表转换为JSON
	 * @return
	 *     返回基站信息列表的JSON，列表为空时返回null
	 */
	private JSONArray cellsToJson() {
		JSONArray cellsJsonArr = null;
		if (cellList != null) {
			cellsJsonArr = new JSONArray();
			for (int i = 0; i < cellList.length; i++) {
				cellsJsonArr.put(cellList[i].toJson());
			}
		}
		return cellsJsonArr;
	}

	/**
	 * 将该实体对象转换为字符串
	 * @return
	 * 		返回该实体对象转换后的字符串（以^^分隔）：
	 * 		"用户识别码^^国际设备标识码^^ICCID^^网络类型^^SIM卡的提供商信息^^
	 * 		运营商代码^^ISO国家代码^^语音信箱^^电话号码^^线路号码^^基站信息^^
	 * 		设备ID^^用户ID^^手机类型^^手机名称^^运营商名称^^SIM卡序列号"
	 *
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(DeviceUtil.nullIfEmpty(imsi)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(imei)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(iccid)).append("^^");
		sb.append(networkType).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(simOperator)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(networkOperator)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(countryIso)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(voiceMail)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(phoneNumber)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(lineNumber)).append("^^");
		sb.append(cellsToJson()).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(deviceId)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(subscriberId)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(phoneType)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(phoneName)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(carrierName)).append("^^");
		sb.append(DeviceUtil.nullIfEmpty(simSerial));
		return sb.toString();
	}
}
