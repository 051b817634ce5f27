package com.dormevio.zhiyue.android.model.meta.app;

/**
 * 在线支付渠道: id 为支付方式(101 支付宝, 102 微信)
 */
public class AppPayItem {
    String id;
    String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
