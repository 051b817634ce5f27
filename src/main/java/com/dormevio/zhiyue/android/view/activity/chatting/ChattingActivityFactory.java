/*
 * Opens a chat by starting InfoActivity with the user id and the task type as string extras; the
 * shorter form uses the ordinal of ChattingTask.TaskType.USER as the type.
 */
package com.dormevio.zhiyue.android.view.activity.chatting;

import android.app.Activity;

import com.dormevio.zhiyue.android.model.meta.chatting.ChattingTask;
import com.dormevio.zhiyue.android.view.activity.factory.InfoActivity;

public class ChattingActivityFactory {
	public static void startChatting(Activity activity, String userName, String userId) {
		startChatting(activity, userName, userId, ChattingTask.TaskType.USER.ordinal());
	}

	public static void startChatting(Activity activity, String userName, String userId, int taskType) {
		InfoActivity.start(activity, userName, "userId", userId, "taskType", String.valueOf(taskType));
	}
}
