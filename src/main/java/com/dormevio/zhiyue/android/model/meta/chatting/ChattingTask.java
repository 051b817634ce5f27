/*
 * Holds only the TaskType enum, whose single value is USER.
 */
package com.dormevio.zhiyue.android.model.meta.chatting;

public class ChattingTask {
    public enum TaskType {
        USER
    }
}
