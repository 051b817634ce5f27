/*
 * Describes a third-party login provider by a string id, plus a nested Key holding a token.
 */
package com.dormevio.zhiyue.android.model.meta.user;

/**
 * 第三方登录提供方
 */
public class Vender {
    public static final String SINA_WEIBO_TAG = "sina";
    public static final String TENGXUN_WEIBO_TAG = "tengxun";
    public static final String QQ_TAG = "qq";
    public static final String RENREN_TAG = "renren";
    public static final String WEIXIN_TAG = "weixin";

    String id;
    Key key;

    /** 网页登录时是否需要保留 cookie */
    public static boolean needCookie(String id) {
        // Only the three tags SINA_WEIBO_TAG, TENGXUN_WEIBO_TAG and RENREN_TAG give true; calling
        // equals on the constants makes a null id return false.
        return SINA_WEIBO_TAG.equals(id) || TENGXUN_WEIBO_TAG.equals(id) || RENREN_TAG.equals(id);
    }

    public String getId() {
        return id;
    }

    public Key getKey() {
        return key;
    }

    public static class Key {
        String token;

        public String getToken() {
            return token;
        }
    }
}
