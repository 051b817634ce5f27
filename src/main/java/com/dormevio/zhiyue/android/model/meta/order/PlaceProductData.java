/*
 * Carries a count and a type, both strings, set only through the constructor from outside the
 * package; code in the package can still write the fields.
 */
package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 下单时一种商品的数量和类型
 */
public class PlaceProductData {
    String num;
    String type;

    public PlaceProductData(String num, String type) {
        this.num = num;
        this.type = type;
    }

    public String getNum() {
        return num;
    }

    public String getType() {
        return type;
    }
}
