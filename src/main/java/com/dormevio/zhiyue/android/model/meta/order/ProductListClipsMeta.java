/*
 * Holds the status code, three ClipBasic lists and a long applyTime; the lists are returned as
 * stored, so any of them is null when unset and callers should check before iterating.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import com.dormevio.zhiyue.android.api.model.meta.ClipBasic;

import java.util.List;

/**
 * 商品申请上栏目的情况: status 0 申请中(clips), 1 已通过(approved), 2 未申请
 */
public class ProductListClipsMeta {
    int status;
    List<ClipBasic> all;
    List<ClipBasic> clips;
    List<ClipBasic> approved;
    long applyTime;

    public int getStatus() {
        return status;
    }

    public List<ClipBasic> getAll() {
        return all;
    }

    public List<ClipBasic> getClips() {
        return clips;
    }

    public List<ClipBasic> getApproved() {
        return approved;
    }

    public long getApplyTime() {
        return applyTime;
    }
}
