/*
 * Shows the page at the url extra in a WebView with JavaScript enabled, titled from the title
 * extra.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InternalBrowserActivity extends Activity {
	static final String TITLE = "title";
	static final String URL = "url";
	static final String NEED_COOKIE = "needCookie";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(TITLE));
		// CookieManager is one instance for the whole process, so this setting also applies to the
		// app's other WebViews.
		CookieManager.getInstance().setAcceptCookie(getIntent().getBooleanExtra(NEED_COOKIE, false));
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(URL));
	}
}
