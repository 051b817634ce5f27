/*
 * Static helpers that turn server article and comment objects into app models.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.api.model.meta.VoArticleDetail;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;

import java.util.ArrayList;
import java.util.List;

public class ArticleBuilder {

	/**
	 * The summary is built from plain text: content goes through htmlParser.toText first and then
	 * through abstractTransform. Id, itemId and title are copied as they are.
	 */
	public static Article make(VoArticleDetail detail, ArticleAbstractTransform abstractTransform,
			HtmlParserImpl htmlParser, int maxImageWidthPixels) {
		String summary = abstractTransform.transform(htmlParser.toText(detail.getContent()));
		return new Article(detail.getId(), detail.getItemId(), detail.getTitle(), summary);
	}

	/**
	 * A null list gives an empty list, never null. Comments map one to one in order, and each
	 * ArticleComment shares the same UserInfo reference as its source.
	 */
	public static List<ArticleComment> transform(List<CommentBvo> comments) {
		List<ArticleComment> result = new ArrayList<ArticleComment>();
		if (comments != null) {
			for (CommentBvo comment : comments) {
				result.add(new ArticleComment(comment.getId(), comment.getText(), comment.getCreateTime(),
						comment.getUser()));
			}
		}
		return result;
	}
}
