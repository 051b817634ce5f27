/*
 * Behaves exactly like ViewArticleCommiter: all five arguments are passed on unchanged and nothing
 * is added.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.model.ZhiyueModel;

/**
 * 提交商品浏览记录, 与文章浏览记录走同一接口
 */
public class ViewProductCommiter extends ViewArticleCommiter {

	public ViewProductCommiter(String type, String source, String articleId, String productId, ZhiyueModel zhiyueModel) {
		super(type, source, articleId, productId, zhiyueModel);
	}
}
