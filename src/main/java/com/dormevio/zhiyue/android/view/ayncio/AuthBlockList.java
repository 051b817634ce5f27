/*
 * Sends block and unblock requests for a user id through the API on a background GenericAsyncTask,
 * and packs the reply and any exception into a CommitResult for one callback. blockAuth is static
 * and takes the model as a parameter; removeBlockAuth uses the model held by the instance.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.StringUtils;

/**
 * 屏蔽/取消屏蔽一个用户
 */
public class AuthBlockList {

	public interface CommitCallback {
		void handle(CommitResult result);
	}

	public static class CommitResult {
		public ActionMessage message;
		public Exception e;

		/**
		 * A message that is not blank wins; otherwise the exception's text is used. Example: a
		 * blank message with no exception gives null.
		 */
		public String errorMsg() {
			if (message != null && StringUtils.isNotBlank(message.getMessage())) {
				return message.getMessage();
			}
			return e == null ? null : e.getMessage();
		}
	}

	final ZhiyueModel zhiyueModel;

	public AuthBlockList(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
	}

	public static void blockAuth(final ZhiyueModel zhiyueModel, final String userId, CommitCallback callback) {
		commit(() -> zhiyueModel.getZhiyueApi().blockAuth(userId), callback);
	}

	public void removeBlockAuth(final String userId, CommitCallback callback) {
		commit(() -> zhiyueModel.getZhiyueApi().removeBlockAuth(userId), callback);
	}

	private static void commit(GenericAsyncTask.Query<ActionMessage> query, final CommitCallback callback) {
		GenericAsyncTask.run(query, new GenericAsyncTask.Callback<ActionMessage>() {
			@Override
			public void onBegin() {
			}

			@Override
			public void handle(Exception e, ActionMessage message, int totalCount) {
				CommitResult result = new CommitResult();
				result.message = message;
				result.e = e;
				// Both fields are passed even on failure. When the query throws, GenericAsyncTask
				// hands over a null message together with the exception.
				callback.handle(result);
			}
		});
	}
}
