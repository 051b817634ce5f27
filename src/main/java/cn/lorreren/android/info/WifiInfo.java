package cn.lorreren.android.info;

import org.json.JSONException;
import org.json.JSONObject;

import cn.lorreren.android.support.Logger;

/**
 * Wifi信息
 */
public class WifiInfo {
    /** wifi强度	*/
    private int rssi;
    /** 日志显示TAG	*/
    private final String TAG = WifiInfo.class.getSimpleName();
    /** wifi的BSSID	*/
    private String bssid = "";
    /** wifi的SSID	*/
    private String ssid = "";

    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("wifi_bbsid", bssid);
            jsonObject.put("wifi_rssi", rssi);
            jsonObject.put("wifi_ssid", ssid);
        } catch (JSONException e) {
            Logger.log(TAG, "wifiBean转JSON出错");
            if (Logger.debug) {
                e.printStackTrace();
            }
            return null;
        }

        return jsonObject;
    }

    public final void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public final void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public final void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
