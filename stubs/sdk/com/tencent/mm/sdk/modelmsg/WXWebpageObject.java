// Stand-in for the WeChat SDK's web page object (WeChat sharing can't be had here).
package com.tencent.mm.sdk.modelmsg;

public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
