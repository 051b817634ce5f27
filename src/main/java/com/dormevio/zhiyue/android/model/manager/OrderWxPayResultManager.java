/*
 * Thread-safe map from order id to ActionMessage.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 微信支付的结果, 按订单号暂存, 支付界面回到前台时取走
 */
public class OrderWxPayResultManager {

	final Map<String, ActionMessage> results = new ConcurrentHashMap<String, ActionMessage>();

	/**
	 * A second result for the same order replaces the first.
	 */
	public void setItem(String orderId, ActionMessage result) {
		results.put(orderId, result);
	}

	public ActionMessage getItem(String orderId) {
		// ConcurrentHashMap rejects null keys, so getItem returns null for a null orderId instead
		// of throwing. setItem and clear have no such check and throw NullPointerException on a
		// null key; setItem also throws on a null result.
		return orderId == null ? null : results.get(orderId);
	}

	public void clear(String orderId) {
		results.remove(orderId);
	}
}
