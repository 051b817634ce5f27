/*
 * Checked exception with a message and an optional cause; the API calls declare it when an answer
 * cannot be parsed.
 */
package com.dormevio.zhiyue.android.api.io.exception;

public class DataParserException extends Exception {

    public DataParserException(String message) {
        super(message);
    }

    public DataParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
