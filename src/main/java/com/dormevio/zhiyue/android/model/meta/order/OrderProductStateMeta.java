/*
 * Read-only product statistics: four int counts and a rating kept as a String, so any numeric use
 * of rate must parse it and cope with bad text.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.io.Serializable;

/**
 * 商品统计
 */
public class OrderProductStateMeta implements Serializable {
    int total;// 销量
    int finishTotal;// 成交量
    String rate;// 评分
    int reviews;// 评价数
    int comments;// 留言数

    public int getTotal() {
        return total;
    }

    public int getFinishTotal() {
        return finishTotal;
    }

    public String getRate() {
        return rate;
    }

    public int getReviews() {
        return reviews;
    }

    public int getComments() {
        return comments;
    }
}
