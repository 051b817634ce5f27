/*
 * Reports one article view to the server in the background through zhiyueModel.viewArticle and
 * turns the two expected failure types into a status code.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.os.AsyncTask;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.model.ZhiyueModel;

import org.apache.http.HttpException;

/**
 * 用来提交文章浏览记录
 */
public class ViewArticleCommiter extends AsyncTask<Void, Void, Integer> {

    final String type;
    final String source;
    final String articleId;
    final String productId;
    final ZhiyueModel zhiyueModel;

    public ViewArticleCommiter(String type, String source, String articleId, String productId, ZhiyueModel zhiyueModel) {
        this.type = type;
        this.source = source;
        this.articleId = articleId;
        this.productId = productId;
        this.zhiyueModel = zhiyueModel;
    }
    
    @Override
    protected Integer doInBackground(Void... params) {
    	// 0 means success, -1 an HttpException and -2 a DataParserException; any other exception
    	// is not caught and propagates out of doInBackground.
    	Integer result = 0;
    	try {
    		zhiyueModel.viewArticle(type, source, articleId, productId);
        } catch (HttpException e) {
            result = -1;
        } catch (DataParserException e) {
            result = -2;
        }
        return result;
    }
}
