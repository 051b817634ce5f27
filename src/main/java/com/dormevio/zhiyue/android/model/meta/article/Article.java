/*
 * Article with id, item id, title and summary, set once in the constructor and read through
 * getters; there are no setters. ArticleBuilder.make builds it from VoArticleDetail, deriving the
 * summary from the content.
 */
package com.dormevio.zhiyue.android.model.meta.article;

public class Article {
    String id;
    String itemId;
    String title;
    String summary;

    public Article(String id, String itemId, String title, String summary) {
        this.id = id;
        this.itemId = itemId;
        this.title = title;
        this.summary = summary;
    }

    public String getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }
}
