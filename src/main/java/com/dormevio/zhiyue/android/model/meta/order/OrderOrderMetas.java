/*
 * Pages OrderOrderMeta items together with a badge map of counts.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.util.Map;

/**
 * 订单列表, badge 为各查询状态(OrderOrderMetaStatus.QUERY_*)下待处理的订单数
 */
public class OrderOrderMetas extends PagedMetas<OrderOrderMeta> {
    Map<String, Integer> badge;

    public Map<String, Integer> getBadge() {
        return badge;
    }

    /**
     * Totals all badge values; a null map or a null value counts as 0, so {a=2, b=null, c=3} gives
     * 5.
     */
    public int getBadgeCount() {
        int count = 0;
        if (badge != null) {
            for (Integer n : badge.values()) {
                count += n == null ? 0 : n;
            }
        }
        return count;
    }
}
