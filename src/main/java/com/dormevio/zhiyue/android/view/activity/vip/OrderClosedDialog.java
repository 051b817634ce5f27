/*
 * Lets a seller close an order with a reason and an optional remark. show first loads past cancel
 * reasons in the background, and only after they arrive does showReasons build the dialog. There,
 * picking a listed reason copies it into the editable reason field. Confirming sends both trimmed
 * texts through OrderAsyncTask.orderCancel and calls the CloseCallback only when the server
 * returns code 0.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;

import java.util.List;

/**
 * 商家关闭订单: 填写(或从以往的原因中选择)关闭原因和备注
 */
public class OrderClosedDialog {

	/**
	 * Called only after the server accepts the close.
	 */
	public interface CloseCallback {
		void onClosed();
	}

	final Activity activity;
	final OrderOrderMeta meta;
	final CloseCallback callback;
	final ZhiyueModel zhiyueModel;

	public OrderClosedDialog(Activity activity, OrderOrderMeta meta, CloseCallback callback) {
		this.activity = activity;
		this.meta = meta;
		this.callback = callback;
		// The model is resolved once from the activity's application and used by both requests.
		this.zhiyueModel = ((ZhiyueApplication) activity.getApplication()).getZhiyueModel();
	}

	public void show() {
		GenericAsyncTask<List<String>> task = new GenericAsyncTask<List<String>>() {
			@Override
			protected void query(GenericAsyncTask<List<String>>.Result result) throws Exception {
				result.result = zhiyueModel.getOrderManagers().getOrderPlacedListManager().getCancelReasons();
			}
		};
		task.setCallback(new GenericAsyncTask.Callback<List<String>>() {
			@Override
			public void onBegin() {
			}

			@Override
			public void handle(Exception e, List<String> reasons, int count) {
				// A failed load shows the error, and no dialog opens.
				if (e != null) {
					Notice.noticeException(activity, e);
				} else {
					// Converted to an array because setSingleChoiceItems takes one.
					showReasons(reasons.toArray(new String[reasons.size()]));
				}
			}
		});
		task.execute();
	}

	private void showReasons(final String[] reasons) {
		LinearLayout fields = new LinearLayout(activity);
		fields.setOrientation(LinearLayout.VERTICAL);
		final EditText reason = new EditText(activity);
		reason.setHint("关闭原因");
		fields.addView(reason);
		final EditText remark = new EditText(activity);
		remark.setHint("备注(选填)");
		fields.addView(remark);
		new AlertDialog.Builder(activity).setTitle(R.string.oreder_close_text).setView(fields)
				.setSingleChoiceItems(reasons, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reason.setText(reasons[which]);
					}
				}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both fields are read at tap time, so edits typed after choosing a listed
						// reason are what get sent.
						close(reason.getText().toString().trim(), remark.getText().toString().trim());
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();
	}

	private void close(String reason, String remark) {
		new OrderAsyncTask(zhiyueModel).orderCancel(meta.getOrderId(), reason, remark,
				new GenericAsyncTask.Callback<ActionMessage>() {
					@Override
					public void onBegin() {
					}

					@Override
					public void handle(Exception e, ActionMessage result, int count) {
						// Same success rule as SimplePage.runAction: no exception, a non-null
						// result and code 0. Otherwise the failure text joins action_fail with
						// whichever messages exist.
						if (e == null && result != null && result.getCode() == 0) {
							Notice.notice(activity, "订单已关闭");
							callback.onClosed();
						} else {
							Notice.notice(activity, activity.getString(R.string.action_fail)
									+ (e != null ? e.getMessage() : "") + (result != null ? result.getMessage() : ""));
						}
					}
				});
	}
}
