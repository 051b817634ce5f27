/*
 * Result of binding a third-party account: the target id, a flag for whether a phone number must
 * be bound, and the user.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * 第三方账号绑定结果
 */
public class BindUser {
    String targetId;
    boolean needBindPhone;
    VoUserMe user;

    public String getTargetId() {
        return targetId;
    }

    public boolean isNeedBindPhone() {
        return needBindPhone;
    }

    public VoUserMe getUser() {
        return user;
    }
}
