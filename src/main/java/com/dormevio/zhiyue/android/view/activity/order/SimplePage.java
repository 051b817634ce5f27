/*
 * Helpers that build simple pages in code and run one server action from a button. create makes a
 * padded vertical column with a title, sets it as the activity's content and returns it, so
 * addText, addEdit and addButton can append to it. runAction performs an Action on a
 * GenericAsyncTask and reports the outcome.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;

/**
 * 代码生成的简单页面: 标题 + 竖排内容, 以及提交一个操作
 */
public class SimplePage {

	public interface Action {
		ActionMessage run() throws Exception;
	}

	public static LinearLayout create(Activity activity, String title) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 0, 24, 24);
		TextView header = addText(root, title);
		header.setTextSize(18);
		header.setPadding(0, 24, 0, 24);
		// The returned root is already the content view, so callers only need to add children.
		activity.setContentView(root);
		return root;
	}

	public static TextView addText(LinearLayout root, String text) {
		TextView view = new TextView(root.getContext());
		view.setText(text);
		root.addView(view);
		return view;
	}

	public static EditText addEdit(LinearLayout root, String hint, int inputType) {
		EditText edit = new EditText(root.getContext());
		edit.setHint(hint);
		edit.setInputType(inputType);
		root.addView(edit);
		return edit;
	}

	public static Button addButton(LinearLayout root, String text, View.OnClickListener listener) {
		Button button = new Button(root.getContext());
		button.setText(text);
		button.setOnClickListener(listener);
		root.addView(button);
		return button;
	}

	/**
	 * The button is disabled from onBegin until handle, which blocks repeat taps while the request
	 * runs.
	 */
	public static void runAction(final Activity activity, final View button, final Action action,
			final Runnable onSuccess) {
		GenericAsyncTask<ActionMessage> task = new GenericAsyncTask<ActionMessage>() {
			@Override
			protected void query(GenericAsyncTask<ActionMessage>.Result result) throws Exception {
				result.result = action.run();
			}
		};
		task.setCallback(new GenericAsyncTask.Callback<ActionMessage>() {
			@Override
			public void onBegin() {
				button.setEnabled(false);
			}

			@Override
			public void handle(Exception e, ActionMessage result, int count) {
				button.setEnabled(true);
				// Success needs no exception, a non-null message and code 0. Anything else shows
				// action_fail followed by the exception message and the result message, each added
				// only when present. For example, code 2 with message "busy" shows action_fail
				// followed by "busy".
				if (e == null && result != null && result.getCode() == 0) {
					onSuccess.run();
				} else {
					Notice.notice(activity, activity.getString(R.string.action_fail) + (e != null ? e.getMessage() : "")
							+ (result != null ? result.getMessage() : ""));
				}
			}
		});
		task.execute();
	}
}
