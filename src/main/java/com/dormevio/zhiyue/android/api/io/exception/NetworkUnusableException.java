/*
 * Checked exception that carries a message and, through its second constructor, an underlying
 * cause.
 */
package com.dormevio.zhiyue.android.api.io.exception;

public class NetworkUnusableException extends Exception {

    public NetworkUnusableException(String message) {
        super(message);
    }

    public NetworkUnusableException(String message, Throwable cause) {
        super(message, cause);
    }
}
