/*
 * Serializable view, like and comment counts for a clipping. Each int stays 0 when nothing sets
 * it.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.io.Serializable;

/**
 * 剪报的流行数据
 */
public class ArticleStatBvo implements Serializable {
    int views;
    int likes;
    int comments;

    public int getViews() {
        return views;
    }

    public int getLikes() {
        return likes;
    }

    public int getComments() {
        return comments;
    }
}
