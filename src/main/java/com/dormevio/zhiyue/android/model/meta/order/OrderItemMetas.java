package com.dormevio.zhiyue.android.model.meta.order;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺列表
 */
public class OrderItemMetas {
    List<OrderItemMeta> items = new ArrayList<OrderItemMeta>();
    String next;

    public List<OrderItemMeta> getItems() {
        return items;
    }

    public String getNext() {
        return next;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }
}
