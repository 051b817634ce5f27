/*
 * Posts click records (phone calls, ads, links and push-notification results) to the server off
 * the main thread through zhiyueModel.commitUserClick. Each commit method builds a CommiterBase
 * subclass whose query() runs in doInBackground. Any exception is caught into an ActionResult, and
 * onPostExecute hands the exception or the returned message to an optional callback. Callbacks
 * must be attached with setCallback before execute(). traceSMS follows the same background pattern
 * through ActionTask and takes no callback.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.manager.SpItemsManager;
import com.dormevio.zhiyue.android.model.manager.SpLikedManager;
import com.dormevio.zhiyue.android.model.meta.sp.SpItem;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.AsyncTask;

/**
 * 用来提交电话/广告/链接等用户点击的记录
 */
public class UserClickCommiter {

    /**
     * Taken from the application once in the constructor and used by every query() that the inner
     * tasks run.
     */
    final ZhiyueModel zhiyueModel;
    final ZhiyueApplication application;

    public UserClickCommiter(ZhiyueApplication application) {
        this.application = application;
        this.zhiyueModel = application.getZhiyueModel();
    }

    /**
     * 缺省的AsyncTask，在后台提交点击数据，完成后回调
     */
    private abstract class CommiterBase extends AsyncTask<Void, Void, ActionResult> {
        /**
         * The four values are handed unchanged to commitUserClick, and callers reuse the slots: a
         * phone number or URL goes in num, and a notice id goes in articleId.
         */
        final String type;
        final String num;
        final String articleId;
        final String imageId;

        protected CommiterBase(String type, String num, String articleId, String imageId) {
            this.type = type;
            this.num = num;
            this.articleId = articleId;
            this.imageId = imageId;
        }

        /**
         * Null means the result is dropped; onPostExecute reads this field, so it has to be set
         * before execute().
         */
        UserClickCommiterCallback callback;

        /**
         * Returns this so calls can chain as new X(...).setCallback(cb).execute().
         */
        public CommiterBase setCallback(UserClickCommiterCallback callback) {
            this.callback = callback;
            return this;
        }

        @Override
        protected void onPostExecute(ActionResult result) {
            super.onPostExecute(result);
            // On failure e is set and message is null; on success e is null and message is
            // whatever query() returned.
            if (callback != null) {
                callback.handle(result.e, result.message);
            }
        }

        @Override
        protected ActionResult doInBackground(Void... params) {
            // Exceptions from query() are caught here, so failures reach onPostExecute as data
            // instead of escaping the worker thread.
            ActionResult result = new ActionResult();
            try {
                result.message = query();
            } catch (Exception e) {
                result.e = e;
            }
            return result;
        }

        public abstract ActionMessage query() throws Exception;
    }

    /**
     * Sent as ordinal(), so the declaration order is part of the data the server sees: BAN_OK goes
     * out as "3" and FAIL_PARSE_MESSAGE as "11". Inserting or reordering constants changes those
     * codes.
     */
    public enum MessageProcessResult {
        NOTIFICATION, NOTIFICATION_INAPP, IGNORED_FOR_INUSE, BAN_OK,

        PROCESSED_OK_ON_NEW_MESSAGE, PROCESSED_OK_WAKE_CHECKER,

        NOTIFICATION_NIGHT, NOTIFICATION_CLICKED,

        PROCESSED_OK_RESERVED_8, PROCESSED_OK_RESERVED_9,

        IGNORED_FOR_MESSAGE_NULL, FAIL_PARSE_MESSAGE, IGNORED_WRONG_TYPE, IGNORED_FOR_APPID, ARTICLE_WRONG_ID, ARTICLE_GET_FAIL, ARTICLE_JSON_FAIL, IGNORED_NOT_NEED_NOTIFY, IGNORED_NOT_NEED_NOTIFY_NIGHT, OTHER_JSON_FAIL, NULL_BUNDLE, NULL_BUNDLE_PAYLOAD
    }

    /**
     * Runs on the UI thread from onPostExecute with either the exception or the server's message.
     */
    public static interface UserClickCommiterCallback {
        void handle(Exception e, ActionMessage message);
    }

    /**
     * Plain task used by commit(); its query() only forwards the four fields.
     */
    private class Commiter extends CommiterBase {
        private Commiter(String type, String num, String articleId, String imageId) {
            super(type, num, articleId, imageId);
        }

        public ActionMessage query() throws Exception {
            return zhiyueModel.commitUserClick(type, num, articleId, imageId);
        }
    }

    public void commitMessageNofity(final String noticeId, final String msg,
                                    final MessageProcessResult result) {
        // Only reported when push debugging is on; otherwise the call does nothing. The result's
        // ordinal goes in num, noticeId in articleId and msg in imageId, and no callback is
        // attached.
        if (application.isDebugPush()) {
            new CommiterBase("MessageNotify", "" + result.ordinal(), noticeId, msg) {
                public ActionMessage query() throws Exception {
                    return zhiyueModel.commitUserClick(type, num, articleId, imageId);
                }
            }.execute();
        }
    }

    public void commitSpTel(final String phone, final String itemId, final String catId,
                            final SpItem spItem, UserClickCommiterCallback callback) {
        new CommiterBase("sp", phone, itemId, "") {
            public ActionMessage query() throws Exception {
                // The local call count below is bumped only after this returns, so a failed commit
                // throws out of query() and leaves the count untouched.
                ActionMessage actionMessage = zhiyueModel.commitUserClick(type, num, articleId, imageId);
				/*-********************************************
                 * 刷一下拨打次数
				 **********************************************/
                spItem.setTimes(spItem.getTimes() + 1);
                try {
                    // A non-blank catId saves the item through that category's SpItemsManager;
                    // otherwise it is saved through the liked-items manager.
                    if (StringUtils.isNotBlank(catId)) {
                        SpItemsManager spItemsManager = zhiyueModel.getSpManagers()
                                .getSpItemsManagers().grab(catId);
                        spItemsManager.updateItem(spItem);
                    } else {
                        SpLikedManager spLikedManager = zhiyueModel.getSpManagers()
                                .getSpLikedManager();
                        spLikedManager.updateItem(spItem);
                    }
                } catch (Exception e) {
                    // 本地次数更新失败不影响提交结果
                }
                return actionMessage;
            }
        }.setCallback(callback).execute();
    }

    public void commitShopTel(final String phone, final String itemId,
                              UserClickCommiterCallback callback) {
        // Same "sp" record as commitSpTel, but without touching any local call count.
        new CommiterBase("sp", phone, itemId, "") {
            @Override
            public ActionMessage query() throws Exception {
                return zhiyueModel.commitUserClick(type, num, articleId, imageId);
            }
        }.setCallback(callback).execute();
    }

    /**
     * The next three shortcuts pass no callback, so their results and errors are discarded.
     */
    public void commitTel(String num, String articleId, String imageId) {
        commit("tel", num, articleId, imageId, null);
    }

    public void commitAd(String articleId, String imageId) {
        // Ads carry no number, so num is sent as an empty string.
        commit("ad", "", articleId, imageId, null);
    }

    public void commitUrlClick(String url, String articleId) {
        // The URL travels in the num slot and imageId is null.
        commit("url", url, articleId, null, null);
    }

    public void commit(String type, String num, String articleId, String imageId,
                       UserClickCommiterCallback callback) {
        new Commiter(type, num, articleId, imageId).setCallback(callback).execute();
    }

    public void traceSMS(final String process, final String step, final String phoneNum, final String act) {
        // The task has no callback, so its outcome is not reported back to the caller.
        new ActionTask() {
            @Override
            protected ActionMessage query() throws Exception {
                return zhiyueModel.traceSMS(process, step, phoneNum, act);
            }
        }.execute();
    }

    /**
     * Carries the outcome from the background thread to onPostExecute.
     */
    class ActionResult {
        ActionMessage message;
        Exception e;
    }
}
