/*
 * init replaces root's content with a RadioGroup holding one button per pay item, leaving out the
 * PAY_WEIXIN item when weixinInstalled is false. Checking a button stores its item in
 * selectPayItem, which getSelectPayItem returns.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dormevio.zhiyue.android.model.meta.app.AppPayItem;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.util.List;

/**
 * 在线支付渠道选择, 未安装微信时不提供微信支付
 */
public class OrderPayOnlineChannelSelectView {
	static final String PAY_WEIXIN = "102";

	final LayoutInflater inflater;
	/**
	 * Null until a button is checked, either by the user or through selectFirst.
	 */
	AppPayItem selectPayItem;

	public OrderPayOnlineChannelSelectView(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void init(List<AppPayItem> items, ViewGroup root, boolean selectFirst, boolean weixinInstalled) {
		Context context = inflater.getContext();
		RadioGroup group = new RadioGroup(context);
		for (AppPayItem item : items) {
			if (StringUtils.equals(PAY_WEIXIN, item.getId()) && !weixinInstalled) {
				continue;
			}
			RadioButton button = new RadioButton(context);
			button.setText(item.getName());
			button.setTag(item);
			group.addView(button);
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each button carries its AppPayItem as its tag, so the checked id maps straight
				// back to the item.
				selectPayItem = (AppPayItem) group.findViewById(checkedId).getTag();
			}
		});
		// The first button is the first item left after filtering; if every item was filtered out
		// nothing gets selected.
		if (selectFirst && group.getChildCount() > 0) {
			group.check(group.getChildAt(0).getId());
		}
		root.removeAllViews();
		root.addView(group);
	}

	public AppPayItem getSelectPayItem() {
		return selectPayItem;
	}
}
