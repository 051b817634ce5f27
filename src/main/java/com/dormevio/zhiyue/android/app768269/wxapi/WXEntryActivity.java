/*
 * Receives callbacks from the WeChat SDK. onCreate registers the app with the key held by the
 * application and hands the launching intent to the SDK, which calls back onReq or onResp on this
 * activity. A show-message request opens the article whose id is carried in the message's
 * extension info. A successful response has its auth code saved as the user's WeChat token.
 */
package com.dormevio.zhiyue.android.app768269.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.app768269.R;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.ArticleJumper;
import com.dormevio.zhiyue.android.utils.Log;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		// A splash layout shows while the intent is handled; onResp always finishes the activity,
		// while onReq finishes it only after opening an article.
		setContentView(R.layout.splash);

		String wxKey = ((ZhiyueApplication) getApplication()).getBaseWxKey();
		api = WXAPIFactory.createWXAPI(this, wxKey, true);
		api.registerApp(wxKey);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		Log.d(TAG, "onReq");
		switch (baseReq.getType()) {
		case 4: // show-message request coming from WeChat
			WXMediaMessage wxMsg = ((ShowMessageFromWX.Req) baseReq).message;
			WXAppExtendObject extendObject = (WXAppExtendObject) wxMsg.mediaObject;
			String articleId = extendObject.extInfo;
			new ArticleJumper(this).gotoArticleAction(articleId);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.d(TAG, "onResp");
		Bundle bundle = new Bundle();
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// The generic response is copied into a bundle and rebuilt as SendAuth.Resp to read
			// its code field; any error code other than ERR_OK stores nothing.
			baseResp.toBundle(bundle);
			SendAuth.Resp authResp = new SendAuth.Resp(bundle);
			String token = authResp.code;
			ZhiyueModel zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
			zhiyueModel.getUserManager().setWeiXinToken(token);
			break;
		default:
			break;
		}

		finish();
	}
}
