/*
 * Group-buy information with start and close times as longs and participant counts as strings.
 */
package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 团购订单的团购信息
 */
public class OrderGroupMeta {
    long startTime;
    long closeTime;
    /**
     * Both counts are strings, so comparing them as numbers needs parsing first.
     */
    String minAmount;// 成团人数
    String sellAmount;// 已参团人数
    String notice;

    public long getStartTime() {
        return startTime;
    }

    public long getCloseTime() {
        return closeTime;
    }

    public String getMinAmount() {
        return minAmount;
    }

    public String getSellAmount() {
        return sellAmount;
    }

    public String getNotice() {
        return notice;
    }
}
