/*
 * Four read-only strings about who recommends a product and what they wrote; all fields are
 * Strings, so Java serialization needs nothing further.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.io.Serializable;

/**
 * 商品推荐人信息
 */
public class ProductRecommendInfoMeta implements Serializable {
    String avatar;
    String name;
    String regionName;
    String words;

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getWords() {
        return words;
    }
}
