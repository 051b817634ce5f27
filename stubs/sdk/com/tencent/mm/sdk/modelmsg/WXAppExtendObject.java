// Stand-in for the WeChat SDK's app message object (WeChat can't be had here).
package com.tencent.mm.sdk.modelmsg;

public final class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}
