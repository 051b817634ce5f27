/*
 * Article detail with id, item id, title, content and creation time. ArticleBuilder.make copies
 * id, item id and title, and runs content through an HTML-to-text step to make the summary.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * 服务端的文章详情
 */
public class VoArticleDetail {
    String id;
    String itemId;
    String title;
    String content;
    long createTime;

    public String getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }
}
