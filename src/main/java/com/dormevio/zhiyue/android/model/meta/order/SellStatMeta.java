/*
 * An int sells count and a rate kept as text, exposed read-only.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.io.Serializable;

/**
 * 店铺购买统计
 */
public class SellStatMeta implements Serializable {
    int sells;
    String rate;

    public int getSells() {
        return sells;
    }

    public String getRate() {
        return rate;
    }
}
