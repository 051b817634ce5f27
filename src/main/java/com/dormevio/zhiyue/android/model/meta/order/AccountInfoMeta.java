/*
 * Three strings from the server. code is a String, so a success check compares it with "0" by
 * equals, not as a number.
 */
package com.dormevio.zhiyue.android.model.meta.order;

/**
 * 店铺收款账户信息, code 为 "0" 表示成功, account 为空表示未设置收款账户
 */
public class AccountInfoMeta {
    String code;
    String message;
    String account;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getAccount() {
        return account;
    }
}
