/*
 * One phone entry; every field is read-only except times, which setTimes replaces outright rather
 * than incrementing.
 */
package com.dormevio.zhiyue.android.model.meta.sp;

/**
 * 便民电话条目, times 为拨打次数
 */
public class SpItem {
    String itemId;
    String name;
    String phone;
    int times;

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
