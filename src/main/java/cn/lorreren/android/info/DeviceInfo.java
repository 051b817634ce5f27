package cn.lorreren.android.info;

import org.json.JSONArray;

import cn.lorreren.android.useragent.DeviceUtil;

/**
 * 设备信息
 */
public final class DeviceInfo {
    /** 设备名称	*/
    public String deviceName = "";
    /** 硬件制造商  */
    public String manufacturer = "";
    /** 手机型号  */
    public String model = "";
    /** 产品名称  */
    public String product = "";
    /** 主板  */
    public String board = "";
    /** 硬件名称  */
    public String hardwareName = "";
    public String host = "";
    public String bootloader = "";
    public String fingerprint = "";
    public String buildId = "";
    public String buildTime = "";
    public String radio = "";
    /** 网关  */
    public int gateway;
    /** 总内存  */
    public long memTotal;
    /** 剩余内存  */
    public long memFree;
    /** 总共容量  */
    public long storageTotal;
    /** 内核版本  */
    public String kernelVersion = "";
    /** 显示ID  */
    public String displayId = "";
    public int sdkVersion;
    /** 系统增量版本  */
    public String incremental = "";
    /** wifi列表  */
    public WifiInfo[] wifiList = null;
    /** 编译元标签  */
    public String buildTags = "";
    /** 编译类型  */
    public String buildType = "";
    /** 编译用户名  */
    public String buildUser = "";

    /**
     * 将Wifi信息的列表转换为JSON
     * @return
     *      返回wifi信息列表的JSON，列表为空时返回null
     */
    private String wifiListToJson() {
        String result = null;
        if (wifiList != null) {
            JSONArray wifiJsonArr = new JSONArray();
            for (int i = 0; i < wifiList.length; i++) {
                wifiJsonArr.put(wifiList[i].toJson());
            }
            String tmp = wifiJsonArr.toString();
            tmp = tmp.replaceAll("", "");
            result = tmp;
        }
        return result;
    }

    /**
     * 将该实体对象转换为字符串
     *
     * @return 返回该实体对象转换后的字符串，字段顺序：
     * "API版本号、设备名称、硬件制造商、手机型号、产品名称、主板、硬件名称、主机名、
     * 引导程序、指纹、编译ID、编译时间、基带版本、网关、总内存、剩余内存、总共容量、内核版本、
     * 显示ID、增量版本号、wifi列表、编译元标签、编译类型、编译用户名"
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(sdkVersion).append("");
        sb.append(DeviceUtil.nullIfEmpty(deviceName)).append("");
        sb.append(DeviceUtil.nullIfEmpty(manufacturer)).append("");
        sb.append(DeviceUtil.nullIfEmpty(model)).append("");
        sb.append(DeviceUtil.nullIfEmpty(product)).append("");
        sb.append(DeviceUtil.nullIfEmpty(board)).append("");
        sb.append(DeviceUtil.nullIfEmpty(hardwareName)).append("");
        sb.append(DeviceUtil.nullIfEmpty(host)).append("");
        sb.append(DeviceUtil.nullIfEmpty(bootloader)).append("");
        sb.append(DeviceUtil.nullIfEmpty(fingerprint)).append("");
        sb.append(DeviceUtil.nullIfEmpty(buildId)).append("");
        sb.append(DeviceUtil.nullIfEmpty(buildTime)).append("");
        sb.append(DeviceUtil.nullIfEmpty(radio)).append("");
        sb.append(gateway).append("");
        sb.append(memTotal).append("");
        sb.append(memFree).append("");
        sb.append(storageTotal).append("");
        sb.append(DeviceUtil.nullIfEmpty(kernelVersion)).append("");
        sb.append(DeviceUtil.nullIfEmpty(displayId)).append("");
        sb.append(DeviceUtil.nullIfEmpty(incremental)).append("");
        sb.append(wifiListToJson()).append("");
        sb.append(DeviceUtil.nullIfEmpty(buildTags)).append("");
        sb.append(DeviceUtil.nullIfEmpty(buildType)).append("");
        sb.append(DeviceUtil.nullIfEmpty(buildUser));
        return sb.toString();
    }
}
