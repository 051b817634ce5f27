/*
 * Builds absolute server URLs by putting the base address from getServer in front of a path.
 * getServer reads the zhiyue.server system property on every call and uses a built-in default when
 * the property is unset.
 */
package com.dormevio.zhiyue.android.api.io.net;

import android.net.Uri;

public class ZhiyueUrl {

	public static String getServer() {
		return System.getProperty("zhiyue.server", "https://api.zhiyue.dormevio.com");
	}

	public static String api(String path) {
		return getServer() + "/api/" + path;
	}

	public static String genImageUrl(String imageId, int width, int height) {
		// Uri.encode percent-encodes imageId, so characters such as '/' or '?' stay inside one
		// path segment. Width and height go into the query string as plain integers.
		return getServer() + "/img/" + Uri.encode(imageId) + "?w=" + width + "&h=" + height;
	}

	public static String getSnsLoginUrl(String target, String appId, String deviceId) {
		return getServer() + "/sns/login?target=" + Uri.encode(target) + "&appId=" + Uri.encode(appId) + "&deviceId="
				+ Uri.encode(deviceId);
	}
}
