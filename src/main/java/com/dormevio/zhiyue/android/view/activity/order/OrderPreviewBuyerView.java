/*
 * initView rebuilds lay_order_buyer with four SimplePage edit fields: the contact name comes from
 * the last input and falls back to the user's name, the phone comes from phoneNum, the address
 * from the last input, and the memo starts empty. The getters read trimmed field text, and the
 * NAME, TEL, ADDR and MEMO keys are shared between lastInput and getUserInput, so one call's
 * output can prefill the next.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 下单时填写的买家信息: 联系人, 手机号, 地址, 留言
 */
public class OrderPreviewBuyerView {
	static final String NAME = "name";
	static final String TEL = "tel";
	static final String ADDR = "addr";
	static final String MEMO = "memo";

	final Activity activity;
	final User user;
	/**
	 * Null until initView runs; every getter needs initView to have been called first.
	 */
	EditText name, phone, addr, memo;

	public OrderPreviewBuyerView(Activity activity, User user) {
		this.activity = activity;
		this.user = user;
	}

	public void initView(String phoneNum, Map<String, String> lastInput) {
		String lastName = lastInput == null ? null : lastInput.get(NAME);
		LinearLayout root = (LinearLayout) activity.findViewById(R.id.lay_order_buyer);
		root.removeAllViews();
		name = SimplePage.addEdit(root, "联系人", InputType.TYPE_CLASS_TEXT);
		name.setText(StringUtils.isNotBlank(lastName) ? lastName : user.getName());
		phone = SimplePage.addEdit(root, "手机号", InputType.TYPE_CLASS_PHONE);
		phone.setText(phoneNum);
		addr = SimplePage.addEdit(root, "收货地址", InputType.TYPE_CLASS_TEXT);
		addr.setText(lastInput == null ? null : lastInput.get(ADDR));
		memo = SimplePage.addEdit(root, "留言(选填)", InputType.TYPE_CLASS_TEXT);
	}

	public String getCustormerPhone() {
		return phone.getText().toString().trim();
	}

	/**
	 * Only a blank name or a blank address is reported; phone and memo are not checked here.
	 */
	public Set<String> getUnfinishedFields() {
		Set<String> fields = new HashSet<String>();
		if (StringUtils.isBlank(name.getText().toString().trim())) {
			fields.add(NAME);
		}
		if (StringUtils.isBlank(addr.getText().toString().trim())) {
			fields.add(ADDR);
		}
		return fields;
	}

	/**
	 * The TreeMap orders keys alphabetically as addr, memo, name, tel; memo is included only when
	 * it is not blank.
	 */
	public TreeMap<String, String> getUserInput() {
		TreeMap<String, String> input = new TreeMap<String, String>();
		input.put(NAME, name.getText().toString().trim());
		input.put(TEL, getCustormerPhone());
		input.put(ADDR, addr.getText().toString().trim());
		if (StringUtils.isNotBlank(memo.getText().toString().trim())) {
			input.put(MEMO, memo.getText().toString().trim());
		}
		return input;
	}
}
