/*
 * Read-only itemId and title strings for the shop a product belongs to.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.io.Serializable;

/**
 * 商品所属店铺的简要信息
 */
public class SimpleShopMeta implements Serializable {
    String itemId;
    String title;

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }
}
