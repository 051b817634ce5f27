// Stand-in for the WeChat SDK's request from WeChat to show a shared message in the app (WeChat can't be had here).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class ShowMessageFromWX {
	public static final int TYPE = 4;

	public static class Req extends BaseReq {
		public WXMediaMessage message;

		public Req() {
		}

		public Req(Bundle bundle) {
			fromBundle(bundle);
		}

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("_wxobject_title", message.title);
			bundle.putString("_wxobject_description", message.description);
			if (message.mediaObject instanceof WXAppExtendObject) {
				bundle.putString("_wxappextendobject_extInfo", ((WXAppExtendObject) message.mediaObject).extInfo);
			}
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			// Always rebuilds an app message object; the SDK restores whatever media object type
			// was sent.
			WXAppExtendObject object = new WXAppExtendObject();
			object.extInfo = bundle.getString("_wxappextendobject_extInfo");
			message = new WXMediaMessage(object);
			message.title = bundle.getString("_wxobject_title");
			message.description = bundle.getString("_wxobject_description");
		}
	}
}
