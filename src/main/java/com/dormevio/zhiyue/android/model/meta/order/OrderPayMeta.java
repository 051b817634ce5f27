/*
 * Pairs an int payment type with a status message string, both read through getters.
 */
package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 订单支付信息, type 同 OrderOrderMeta.TYPE_CASH / TYPE_ONLINE_PAY
 */
public class OrderPayMeta {
    int type;
    String payStatusMessage;

    public int getType() {
        return type;
    }

    public String getPayStatusMessage() {
        return payStatusMessage;
    }
}
