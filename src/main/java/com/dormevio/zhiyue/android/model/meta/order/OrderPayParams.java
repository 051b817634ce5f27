/*
 * Holds a result code, a message and the ordered list of OrderPayParam entries; getQueryParams
 * returns that list itself, which is null if never set.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.util.List;

/**
 * 发起在线支付所需的参数, code 为 0 表示成功
 */
public class OrderPayParams {
    int code;
    String message;
    List<OrderPayParam> queryParams;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<OrderPayParam> getQueryParams() {
        return queryParams;
    }
}
