/*
 * Shop delivery settings held entirely as strings. Only area has a setter; the other fields are
 * fixed by the full constructor or left null by the no-argument one.
 * ZhiyueModel.updateOrderDelivery passes an instance to DeliveryProvider.
 */
package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 店铺配送设置, self/toHome 为 "1" 表示开启
 */
public class OrderDeliveryMeta {
    String self;// 到店自取
    String address;// 自取地址
    String toHome;// 配送到家
    /**
     * A string, so any numeric comparison has to parse it first.
     */
    String minAmount;// 起送金额
    String area;// 配送区域

    public OrderDeliveryMeta() {
    }

    public OrderDeliveryMeta(String self, String address, String toHome, String minAmount, String area) {
        this.self = self;
        this.address = address;
        this.toHome = toHome;
        this.minAmount = minAmount;
        this.area = area;
    }

    public String getSelf() {
        return self;
    }

    public String getAddress() {
        return address;
    }

    public String getToHome() {
        return toHome;
    }

    public String getMinAmount() {
        return minAmount;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
