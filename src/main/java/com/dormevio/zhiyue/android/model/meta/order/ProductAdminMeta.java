/*
 * Two int permission values, editable and cliped, read through getters; no constants for their
 * values are defined here.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.io.Serializable;

/**
 * 当前用户对商品的管理权限
 */
public class ProductAdminMeta implements Serializable {
    int editable;
    int cliped;

    public int getEditable() {
        return editable;
    }

    public int getCliped() {
        return cliped;
    }
}
