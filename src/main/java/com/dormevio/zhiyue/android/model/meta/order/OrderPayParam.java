/*
 * One entry of OrderPayParams.queryParams, kept as the strings k and v.
 */
package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 支付参数的一项
 */
public class OrderPayParam {
    String k;
    String v;

    public String getK() {
        return k;
    }

    public String getV() {
        return v;
    }
}
