package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 店铺列表
 */
public class OrderItemMetas extends PagedMetas<OrderItemMeta> {
}
