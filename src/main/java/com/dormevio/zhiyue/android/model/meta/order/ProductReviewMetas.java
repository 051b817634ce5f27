package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 商品评价列表
 */
public class ProductReviewMetas extends PagedMetas<ProductReviewMeta> {
}
