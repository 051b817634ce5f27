/*
 * Lets a subclass fill a Result in query on the worker thread. onPreExecute calls
 * Callback.onBegin, doInBackground catches any Exception into the Result, and onPostExecute passes
 * the error, value and totalCount to handle. run builds such a task from a Query lambda, and that
 * form of task never sets totalCount, so its callbacks get 0.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.os.AsyncTask;

/**
 * 在后台执行 query, 开始时和结束后在主线程回调
 */
public abstract class GenericAsyncTask<T> extends AsyncTask<Void, Void, Void> {

	public interface Callback<T> {
		void onBegin();

		void handle(Exception e, T result, int totalCount);
	}

	public class Result {
		public T result;
		public int totalCount;
		Exception e;
	}

	interface Query<T> {
		T query() throws Exception;
	}

	static <T> void run(final Query<T> query, Callback<T> callback) {
		new GenericAsyncTask<T>() {
			@Override
			protected void query(Result result) throws Exception {
				result.result = query.query();
			}
		}.setCallback(callback).execute();
	}

	/**
	 * One Result per task. An AsyncTask can execute only once, so the Result never needs
	 * resetting.
	 */
	final Result result = new Result();
	Callback<T> callback;

	public GenericAsyncTask<T> setCallback(Callback<T> callback) {
		this.callback = callback;
		return this;
	}

	protected abstract void query(Result result) throws Exception;

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onBegin();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Only Exception is caught; an Error thrown by query is not stored and leaves the
			// task.
			query(result);
		} catch (Exception e) {
			result.e = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		if (callback != null) {
			callback.handle(result.e, result.result, result.totalCount);
		}
	}
}
