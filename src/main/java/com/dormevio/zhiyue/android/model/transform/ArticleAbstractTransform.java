/*
 * Turns body text into a length-capped, single-line summary.
 */
package com.dormevio.zhiyue.android.model.transform;

/**
 * 由文章正文生成摘要: 合并空白, 截到 maxLength 个字
 */
public class ArticleAbstractTransform {

	final int maxLength;

	public ArticleAbstractTransform(int maxLength) {
		this.maxLength = maxLength;
	}

	public String transform(String text) {
		String summary = text == null ? "" : text.replaceAll("\\s+", " ").trim();
		// With maxLength 5, "ab  c\n def" becomes "ab c def", is cut to "ab c " and gets "…"
		// appended; null text gives an empty summary.
		return summary.length() <= maxLength ? summary : summary.substring(0, maxLength) + "…";
	}
}
