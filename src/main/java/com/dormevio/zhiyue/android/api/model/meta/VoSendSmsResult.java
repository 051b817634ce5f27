/*
 * Read-only holder for an int result, a message, the verify string and othUser. Nothing here
 * computes or checks verify; getVerify only returns it.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * 发送验证码短信的结果; verify = md5(验证码 + message), othUser 为已绑定该手机号的用户
 */
public class VoSendSmsResult {
    int result;
    String message;
    String verify;
    VoUserMe othUser;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getVerify() {
        return verify;
    }

    public VoUserMe getOthUser() {
        return othUser;
    }
}
