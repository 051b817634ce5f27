/*
 * A read-only invite count as an int and an invite amount as a string.
 */
package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 分享邀请统计
 */
public class ShareStatMeta {
    int inviteCount;
    String inviteAmount;

    public int getInviteCount() {
        return inviteCount;
    }

    public String getInviteAmount() {
        return inviteAmount;
    }
}
