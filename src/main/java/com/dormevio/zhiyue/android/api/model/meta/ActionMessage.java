/*
 * Result of a server action, holding a numeric code and a message. The no-argument constructor
 * leaves code at 0 and message null.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * 操作结果: code 为 0 表示成功
 */
public class ActionMessage {
    int code;
    String message;

    public ActionMessage() {
    }

    public ActionMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
