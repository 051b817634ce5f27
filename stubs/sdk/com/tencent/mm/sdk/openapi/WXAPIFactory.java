// Stand-in for the WeChat SDK's factory. WeChat can't be had here: the API reports WeChat as not installed and sends
// nothing; handleIntent hands a request or response carried in the intent's extras to the handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;

public final class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent == null ? null : intent.getExtras();
				int type = extras == null ? 0 : extras.getInt("_wxapi_command_type");
				if (type == ShowMessageFromWX.TYPE) {
					handler.onReq(new ShowMessageFromWX.Req(extras));
				} else if (type == SendAuth.TYPE) {
					handler.onResp(new SendAuth.Resp(extras));
				} else {
					return false;
				}
				return true;
			}
		};
	}
}
