/*
 * Links an id to an Article, the Clip it belongs to and an ArticleType, whose only value is
 * HEADLINE. HeadLine carries one through setAtom.
 */
package com.dormevio.zhiyue.android.model.meta.card;

import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.clip.Clip;

/**
 * 卡片中的一条文章
 */
public class CardMetaAtom {
    public enum ArticleType {
        HEADLINE
    }

    /**
     * All fields are final, so changing any part means creating a new atom.
     */
    final String id;
    final Article article;
    final Clip clip;
    final ArticleType articleType;

    public CardMetaAtom(String id, Article article, Clip clip, ArticleType articleType) {
        this.id = id;
        this.article = article;
        this.clip = clip;
        this.articleType = articleType;
    }

    public String getId() {
        return id;
    }

    public Article getArticle() {
        return article;
    }

    public Clip getClip() {
        return clip;
    }

    public ArticleType getArticleType() {
        return articleType;
    }
}
