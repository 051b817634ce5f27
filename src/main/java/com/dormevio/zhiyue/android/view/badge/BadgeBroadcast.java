/*
 * Sends user-center badge counts as app-local broadcasts that carry one extra each. A receiver
 * must therefore check which of the shops or orders extras is present.
 */
package com.dormevio.zhiyue.android.view.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the user center how many new shop orders and own orders there are.
 */
public class BadgeBroadcast {
	public static final String ACTION_USER_CENTER_BADGE = "com.dormevio.zhiyue.android.USER_CENTER_BADGE";
	public static final String EXTRA_SHOPS = "shops";
	public static final String EXTRA_ORDERS = "orders";

	public static void setUserCenterShops(Context context, int count) {
		send(context, EXTRA_SHOPS, count);
	}

	public static void setUserCenterOrders(Context context, int count) {
		send(context, EXTRA_ORDERS, count);
	}

	static void send(Context context, String name, int count) {
		Intent intent = new Intent(ACTION_USER_CENTER_BADGE);
		// Limiting the intent to this app's package keeps the counts from reaching receivers in
		// other apps.
		intent.setPackage(context.getPackageName());
		intent.putExtra(name, count);
		context.sendBroadcast(intent);
	}
}
