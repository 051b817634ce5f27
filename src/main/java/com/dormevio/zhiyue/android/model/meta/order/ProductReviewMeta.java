/*
 * One review: its own id, the product id, the creator, a float rating, a long createTime, the text
 * and a list of ImageInfo. Since it is Serializable, the creator and each image must also be
 * serializable whenever they are present.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;

import java.io.Serializable;
import java.util.List;

/**
 * 商品评价
 */
public class ProductReviewMeta implements Serializable {
    String id;
    String productId;
    VoUserMe creator;
    float rating;
    long createTime;
    String review;
    List<ImageInfo> images;

    public String getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public VoUserMe getCreator() {
        return creator;
    }

    public float getRating() {
        return rating;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getReview() {
        return review;
    }

    public List<ImageInfo> getImages() {
        return images;
    }
}
