/*
 * Serializable comment from the server: id, text, creation time as a long, and the poster's
 * UserInfo. ArticleBuilder.transform copies all four into an ArticleComment.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.io.Serializable;

/**
 * 留言
 */
public class CommentBvo implements Serializable {
    String id;
    String text;
    long createTime;
    UserInfo user;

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
