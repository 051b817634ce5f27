/*
 * Discount lookup result. result is an int and is 0 when unset; discount is kept as a string, not
 * a number.
 */
package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 优惠码查询结果, result 为 0 表示可用
 */
public class DiscountMeta {
    int result;
    String message;
    String discount;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getDiscount() {
        return discount;
    }
}
