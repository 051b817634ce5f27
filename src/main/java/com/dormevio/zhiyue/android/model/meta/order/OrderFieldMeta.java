/*
 * Serializable description of one field on the order form, given by name, title and type, with
 * getters only.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.io.Serializable;

/**
 * 店铺下单时需要填写的字段
 */
public class OrderFieldMeta implements Serializable {
    String name;
    String title;
    String type;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
