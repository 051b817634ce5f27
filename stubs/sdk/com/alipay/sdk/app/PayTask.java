// Stand-in for the Alipay SDK's pay task (Alipay can't be had here): every payment answers unpaid, cancelled by the
// user, in Alipay's result format resultStatus={..};memo={..};result={..}.
package com.alipay.sdk.app;

import android.app.Activity;

public final class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
