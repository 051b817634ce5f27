/*
 * One product line of an order: id, name, price as text, a count and the image field.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.io.Serializable;

/**
 * 订单中的商品及数量, image 为逗号分隔的图片 id
 */
public class OrderProductCountMeta implements Serializable {
    String id;
    String name;
    String image;
    String price;
    int num;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    /**
     * Splits image on commas, so "a,b" gives [a, b] and "a,b," also gives [a, b] because split
     * drops trailing empty parts; null gives an empty array.
     */
    public String[] getImages() {
        return image == null ? new String[0] : image.split(",");
    }

    public String getPrice() {
        return price;
    }

    public int getNum() {
        return num;
    }
}
