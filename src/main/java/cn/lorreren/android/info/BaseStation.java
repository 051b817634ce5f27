package cn.lorreren.android.info;

import org.json.JSONException;
import org.json.JSONObject;

import cn.lorreren.android.support.Logger;

/**
 * 基站信息
 *
 */
public class BaseStation {
    /** 小区ID	*/
    private int cellId;
    /** 区域码	*/
    private int lac;
    /** 信号强度	*/
    private int rssi;
    /** 日志显示TAG	*/
    private final String TAG = BaseStation.class.getSimpleName();

    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", cellId);
            jsonObject.put("", lac);
            jsonObject.put("bs_rssi", rssi);
        } catch (JSONException e) {
            Logger.log(TAG, "baseStation转JSON出错");
            if (Logger.debug) {
                e.printStackTrace();
            }
            return null;
        }

        return jsonObject;
    }

    public final void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public final void setLac(int lac) {
        this.lac = lac;
    }

    public final void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
