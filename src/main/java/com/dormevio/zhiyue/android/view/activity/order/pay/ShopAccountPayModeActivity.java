/*
 * Lets a shop owner choose which payment kinds a shop accepts (online, cash or both) and save the
 * choice. The check boxes start from the Intent values, and an account field is shown only when
 * the shop has no account yet. Saving validates the choice, sends it through SimplePage.runAction
 * and returns RESULT_OK with the new online flag.
 */
package com.dormevio.zhiyue.android.view.activity.order.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.activity.order.SimplePage;

/**
 * 店铺收款方式: 在线支付(需要收款账号) / 现金支付
 */
public class ShopAccountPayModeActivity extends FrameActivityBase {
	/**
	 * These are the extra keys; ONLINE_PAY_ENABLE is also the key used in the result Intent.
	 */
	static final String ITEM_ID = "ITEM_ID";
	static final String ONLINE_PAY_ENABLE = "ONLINE_PAY_ENABLE";
	static final String CASH_PAY_ENABLE = "CASH_PAY_ENABLE";
	static final String HAS_ACCOUNT = "HAS_ACCOUNT";

	public static void startForResult(Activity activity, String itemId, boolean onlinePayEnable, boolean cashPayEnable,
			boolean hasAccount, int requestCode) {
		Intent intent = new Intent(activity, ShopAccountPayModeActivity.class);
		intent.putExtra(ITEM_ID, itemId);
		intent.putExtra(ONLINE_PAY_ENABLE, onlinePayEnable);
		intent.putExtra(CASH_PAY_ENABLE, cashPayEnable);
		intent.putExtra(HAS_ACCOUNT, hasAccount);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean hasAccount = getIntent().getBooleanExtra(HAS_ACCOUNT, false);
		LinearLayout root = SimplePage.create(this, "收款方式");
		final CheckBox online = new CheckBox(this);
		online.setText("在线支付");
		online.setChecked(getIntent().getBooleanExtra(ONLINE_PAY_ENABLE, false));
		root.addView(online);
		final CheckBox cash = new CheckBox(this);
		cash.setText("现金支付");
		cash.setChecked(getIntent().getBooleanExtra(CASH_PAY_ENABLE, false));
		root.addView(cash);
		final EditText account = SimplePage.addEdit(root, "支付宝收款账号", InputType.TYPE_CLASS_TEXT);
		// A shop with a saved account gets no account field, so that field's text stays empty.
		account.setVisibility(hasAccount ? View.GONE : View.VISIBLE);
		SimplePage.addButton(root, "保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean payOnline = online.isChecked();
				final boolean payCash = cash.isChecked();
				final String accountText = account.getText().toString().trim();
				// At least one payment method must stay checked.
				if (!payOnline && !payCash) {
					notice("请至少选择一种收款方式");
					return;
				}
				// Online payment needs an account only when none is saved yet. Online checked with
				// no saved account and a blank field is refused; the same choice with a saved
				// account goes through.
				if (payOnline && !hasAccount && StringUtils.isBlank(accountText)) {
					notice("开通在线支付需要填写收款账号");
					return;
				}
				final ZhiyueModel zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
				SimplePage.runAction(getActivity(), v, new SimplePage.Action() {
					@Override
					public ActionMessage run() throws Exception {
						// A blank account, including the hidden field's, is sent as null rather
						// than as an empty string.
						return zhiyueModel.getZhiyueApi().setShopPayMode(getIntent().getStringExtra(ITEM_ID), payOnline,
								payCash, StringUtils.isBlank(accountText) ? null : accountText);
					}
				}, new Runnable() {
					@Override
					public void run() {
						// Only the online flag goes back to the caller.
						setResult(RESULT_OK, new Intent().putExtra(ONLINE_PAY_ENABLE, payOnline));
						finish();
					}
				});
			}
		});
	}
}
