/*
 * Serializable user summary with id, name and avatar. It is attached to each CommentBvo and passed
 * on unchanged into ArticleComment.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.io.Serializable;

public class UserInfo implements Serializable {
    String id;
    String name;
    String avatar;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
