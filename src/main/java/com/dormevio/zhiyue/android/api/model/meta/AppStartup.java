/*
 * Startup data returned after login, carrying only the logged-in user's VoUserMe.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * 登录后的启动信息
 */
public class AppStartup {
    VoUserMe user;

    public VoUserMe getUser() {
        return user;
    }
}
