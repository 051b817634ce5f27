/*
 * Adapts a no-argument query() that returns an ActionMessage to GenericAsyncTask, which stores
 * that value as the result for the callback.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;

/**
 * 在后台提交一个操作, 不关心结果
 */
public abstract class ActionTask extends GenericAsyncTask<ActionMessage> {

	protected abstract ActionMessage query() throws Exception;

	@Override
	protected void query(Result result) throws Exception {
		result.result = query();
	}
}
