/*
 * App-side comment with id, text, creation time and author, set only through the constructor.
 * ArticleBuilder.transform makes one per CommentBvo and keeps the same UserInfo reference rather
 * than a copy.
 */
package com.dormevio.zhiyue.android.model.meta.article;

import com.dormevio.zhiyue.android.api.model.meta.UserInfo;

public class ArticleComment {
    String id;
    String text;
    long createTime;
    UserInfo user;

    public ArticleComment(String id, String text, long createTime, UserInfo user) {
        this.id = id;
        this.text = text;
        this.createTime = createTime;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public long getCreateTime() {
        return createTime;
    }

    public UserInfo getUser() {
        return user;
    }
}
