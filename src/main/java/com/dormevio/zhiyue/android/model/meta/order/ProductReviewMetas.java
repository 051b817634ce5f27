package com.dormevio.zhiyue.android.model.meta.order;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品评价列表
 */
public class ProductReviewMetas {
    List<ProductReviewMeta> items = new ArrayList<ProductReviewMeta>();
    String next;

    public List<ProductReviewMeta> getItems() {
        return items;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }
}
