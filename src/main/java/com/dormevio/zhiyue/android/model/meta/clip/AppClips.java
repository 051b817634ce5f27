/*
 * Column settings that ZhiyueModel.loadAppConfig fetches from the server.
 */
package com.dormevio.zhiyue.android.model.meta.clip;

/**
 * 应用的栏目设置
 */
public class AppClips {
    boolean forbidContrib;// 关闭讨论区

    public boolean isForbidContrib() {
        return forbidContrib;
    }
}
