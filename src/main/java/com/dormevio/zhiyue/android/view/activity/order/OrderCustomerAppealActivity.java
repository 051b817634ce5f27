/*
 * Builds its form with SimplePage: an explanation, a multi-line reason field and a submit button.
 * A non-blank reason is sent with refundComplain for the orderId extra through
 * SimplePage.runAction, and the success step notifies, sets RESULT_OK and finishes, so the caller
 * learns the appeal went through.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;

/**
 * 商家拒绝退款后, 买家填写理由向平台申诉
 */
public class OrderCustomerAppealActivity extends FrameActivityBase {
	static final String ORDER_ID = "orderId";

	/**
	 * Only the order id goes into the Intent; the caller gets RESULT_OK back under requestCode
	 * after a successful submit.
	 */
	public static void startForResult(Activity activity, String orderId, String payType, int requestCode) {
		Intent intent = new Intent(activity, OrderCustomerAppealActivity.class);
		intent.putExtra(ORDER_ID, orderId);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = SimplePage.create(this, "申诉");
		SimplePage.addText(root, "商家拒绝了你的退款申请。请写明申诉理由，平台核实后会处理。");
		final EditText reason = SimplePage.addEdit(root, "申诉理由", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		SimplePage.addButton(root, "提交申诉", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed before both the check and the request, so a reason of only
				// spaces counts as empty and shows a notice without any request.
				final String text = reason.getText().toString().trim();
				if (StringUtils.isBlank(text)) {
					notice("请填写申诉理由");
					return;
				}
				// Casting the application object means the app has to run under ZhiyueApplication.
				final ZhiyueModel zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
				SimplePage.runAction(getActivity(), v, new SimplePage.Action() {
					@Override
					public ActionMessage run() throws Exception {
						return zhiyueModel.getOrderManagers().getOrderPlacedListManager().refundComplain(
								getIntent().getStringExtra(ORDER_ID), text);
					}
				}, new Runnable() {
					@Override
					public void run() {
						notice("申诉已提交");
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		});
	}
}
