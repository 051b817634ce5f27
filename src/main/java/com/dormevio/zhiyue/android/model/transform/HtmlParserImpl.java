/*
 * Converts html to plain text; null html gives an empty string.
 */
package com.dormevio.zhiyue.android.model.transform;

import android.text.Html;

/**
 * 把文章的 html 正文转为纯文本
 */
public class HtmlParserImpl {

	public String toText(String html) {
		if (html == null) {
			return "";
		}
		// Drops the U+FFFC object placeholders that fromHtml leaves for embedded objects, then
		// trims.
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim();
	}
}
