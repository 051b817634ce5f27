package com.dormevio.zhiyue.android.model.meta.order;

import java.util.Map;

/**
 * 商品分享内容, result 为 0 表示成功; data 含 shareText/shareDesc/shareName/shareCode/shareUrl
 */
public class ShareInfoMeta {
    int result;
    Map<String, String> data;

    public int getResult() {
        return result;
    }

    public Map<String, String> getData() {
        return data;
    }
}
