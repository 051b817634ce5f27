/*
 * Lets the user pay for an existing order online through either the Alipay SDK or the WeChat SDK,
 * and reports the outcome back to the calling screen. Order id and amounts arrive as intent
 * extras, which show() reads into fields before loading the available pay channels and wiring the
 * pay button. A button tap fetches signed pay parameters for the order from the model, then hands
 * them to Alipay on a worker thread or to the WeChat app. Alipay results come back through
 * mHandler, while WeChat results are picked up in onResume from a manager keyed by order id. Both
 * paths end in handlePayedSuccess, which confirms with the server, or in handlePayedFailed, and
 * finish() turns paySuccess into RESULT_OK.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.manager.OrderWxPayResultManager;
import com.dormevio.zhiyue.android.model.meta.app.AppPayItem;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderPayParam;
import com.dormevio.zhiyue.android.model.meta.order.OrderPayParams;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.alipay.PayResult;
import com.dormevio.zhiyue.android.utils.bitmap.AsyncTask;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

public class OrderPayActivity extends FrameActivityBase {

    /**
     * Intent extra keys written by startForResult and read back in show(). If the two sides
     * disagree on a key, show() silently falls back to 0 or false.
     */
    static final String ORDERID = "ORDERID";
    static final String ITEM_TOTAL = "ITEM_TOTAL";
    static final String ITEM_TURN_OVER = "ITEM_TURN_OVER";
    static final String ITEM_DISCOUNT = "ITEM_DISCOUNT";
    static final String ITEM_IS_SHARE_DISCOUNT = "ITEM_IS_SHARE_DISCOUNT";
    static final String SHOW_ORDER_DETAIL = "SHOW_ORDER_DETAIL";

    /**
     * Set in show() from the intent. It keys the WeChat result lookup in onResume and is sent with
     * every server call. onCreate runs show() before the first onResume, so it is filled by then.
     */
    String orderId;
    float total;
    float turnOver;
    float discount;
    boolean isShareDiscount;
    IWXAPI msgApi;
    /**
     * Set to true only after the server confirms payment in handlePayedSuccess. finish() reads it
     * to decide whether to report RESULT_OK.
     */
    boolean paySuccess;
    /**
     * When true, finish() opens the order detail screen after closing this one, whether or not
     * payment succeeded.
     */
    boolean showOrderDetail;

    /**
     * Convenience overload that never shows the order detail afterwards.
     */
    public static void startForResult(Activity activity, String orderId, float total, float turnOver, float discount,
                                      boolean isShareDiscount, int requestCode) {
        startForResult(activity, orderId, total, turnOver, discount, isShareDiscount, false, requestCode);
    }

    /**
     * Packs every argument into an extra under the keys above, so the caller receives the outcome
     * in onActivityResult with the given requestCode.
     */
    public static void startForResult(Activity activity, String orderId, float total, float turnOver, float discount,
                                      boolean isShareDiscount, boolean showOrderDetail, int requestCode) {
        Intent intent = new Intent(activity, OrderPayActivity.class);
        intent.putExtra(ORDERID, orderId);
        intent.putExtra(ITEM_TOTAL, total);
        intent.putExtra(ITEM_TURN_OVER, turnOver);
        intent.putExtra(ITEM_DISCOUNT, discount);
        intent.putExtra(ITEM_IS_SHARE_DISCOUNT, isShareDiscount);
        intent.putExtra(SHOW_ORDER_DETAIL, showOrderDetail);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pay_order_custormer_pay_online_channel_select);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.pay_order_custormer_pay_order);
        initSlidingMenu(true);
        show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        OrderWxPayResultManager manager = ((ZhiyueApplication) getApplication()).getZhiyueModel().getOrderManagers()
                .getOrderWxPayResultManager();
        // A stored WeChat result for this order is consumed exactly once. Clearing it before
        // handling keeps a later resume, for example after a dialog or another app, from reporting
        // the same payment twice.
        ActionMessage item = manager.getItem(orderId);
        if (item != null) {
            manager.clear(orderId);
            // Code 0 is treated as success. Any other code is turned into text for the WeChat
            // table in handlePayedFailed, e.g. -2 becomes "-2" and picks the user-cancelled
            // reason.
            if (item.getCode() == 0) {
                handlePayedSuccess("102");
            } else {
                handlePayedFailed(item.getCode() + "", "102");
            }
        }
    }

    @Override
    public void btnActionHeaderLeft(View v) {
        // Only the confirm callback closes the screen. The cancel callback is null, so dismissing
        // keeps the user on the pay page.
        CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(), getString(R.string.pay_cancel), "",
                getString(R.string.pay_cancel_confirm), getString(R.string.btn_cancel), false,
                new CuttDialog.ConfirmCallback() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted so leaving needs the same confirmation as the header button.
        // Returning true consumes the key, so the default back handling never finishes the
        // activity. Other keys fall through to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(), getString(R.string.pay_cancel), "",
                    getString(R.string.pay_cancel_confirm), getString(R.string.btn_cancel), false,
                    new CuttDialog.ConfirmCallback() {

                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The message "what" value the Alipay worker thread uses when posting its result string to
     * mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Built in a field initializer while the activity is constructed on the main thread, so the
     * no-argument Handler binds to the main looper. handleMessage can therefore show dialogs and
     * touch views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the raw string returned by PayTask.pay in aplipay. PayResult
                    // parses it into its parts.
                    PayResult payResult = new PayResult((String) msg.obj);

                    // 支付宝返回此次支付结果及加签
                    payResult.getResult();

                    // Only the status decides the branch. Any non-success status, including an
                    // unknown one, goes to handlePayedFailed with the Alipay method id "101".
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        handlePayedSuccess("101");
                    } else {
                        handlePayedFailed(resultStatus, "101");
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Maps a status code to a readable reason, starting from the generic unknown reason. payMethod
     * picks which code table applies: "101" uses Alipay codes and "102" uses WeChat codes. A code
     * missing from its table, such as Alipay "5000", keeps the generic text.
     */
    private void handlePayedFailed(String resultStatus, String payMethod) {
        // 判断resultStatus 为非“9000”则代表可能支付失败
        String reason = getString(R.string.order_pay_fail_unknow);
        if (StringUtils.equals("101", payMethod)) {
            // 8000：正在处理中 4000：订单支付失败 6001：操作已经取消 6002：网络连接出错
            if (StringUtils.equals("8000", resultStatus)) {
                reason = getString(R.string.order_pay_fail_apli_doing);
            } else if (StringUtils.equals("4000", resultStatus)) {
                reason = getString(R.string.order_pay_fail_apli_error);
            } else if (StringUtils.equals("6001", resultStatus)) {
                reason = getString(R.string.order_pay_fail_apli_cancel);
            } else if (StringUtils.equals("6002", resultStatus)) {
                reason = getString(R.string.order_pay_fail_apli_network);
            }
        } else if (StringUtils.equals("102", payMethod)) {
            // -1：错误 -2：用户取消
            if (StringUtils.equals("-1", resultStatus)) {
                reason = getString(R.string.order_pay_fail_wx_error);
            } else if (StringUtils.equals("-2", resultStatus)) {
                reason = getString(R.string.order_pay_fail_wx_cancel);
            }
        }
        // The retry callback is empty, so the user stays on this screen with the pay button still
        // wired to try again. The cancel callback finishes the activity.
        CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(), getString(R.string.pay_payed_failed),
                getString(R.string.pay_failed_reason) + ":" + reason, getString(R.string.pay_retry),
                getString(R.string.btn_cancel), false, new CuttDialog.ConfirmCallback() {

                    @Override
                    public void onClick(View v) {
                    }
                }, new CuttDialog.ConfirmCallback() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    /**
     * A client-side success is not final. The order id and method id are sent to the server
     * through OrderAsyncTask.orderPayResult, and the reply decides what the user sees. The pay
     * button is hidden while this call runs.
     */
    private void handlePayedSuccess(final String payMethod) {
        new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).orderPayResult(orderId, payMethod,
                new GenericAsyncTask.Callback<ActionMessage>() {

            @Override
            public void onBegin() {
                findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_pay).setVisibility(View.GONE);
            }

            @Override
            public void handle(Exception ex, ActionMessage result, int totalCount) {
                findViewById(R.id.header_progress).setVisibility(View.GONE);
                // A transport error or a missing reply closes the screen without setting
                // paySuccess, so the caller does not get RESULT_OK.
                if (ex != null) {
                    notice(getString(R.string.action_fail) + ex.getMessage());
                    finish();
                } else if (result == null) {
                    notice(getString(R.string.action_fail));
                    finish();
                } else {
                    findViewById(R.id.btn_pay).setVisibility(View.VISIBLE);
                    // Codes 0 and 1 both count as confirmed. Any other code shows the server's
                    // message with the same retry-or-cancel choice used for client-side failures.
                    if (result.getCode() != 0 && result.getCode() != 1) {
                        CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(),
                                getString(R.string.pay_payed_failed),
                                getString(R.string.pay_failed_reason) + ":" + result.getMessage(),
                                getString(R.string.pay_retry), getString(R.string.btn_cancel), false,
                                new CuttDialog.ConfirmCallback() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                }, new CuttDialog.ConfirmCallback() {

                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                    } else {
                        // Set before the alert appears, so whichever way the screen closes
                        // afterwards, finish() reports RESULT_OK.
                        paySuccess = true;
                        CuttDialog.createAlertDialog(getActivity(), getLayoutInflater(), result.getMessage(), "",
                                getString(R.string.btn_ok), false, false, new CuttDialog.ConfirmCallback() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Overridden so every exit path, whether dialogs, failures or back, goes through one place
     * that sets the result.
     */
    @Override
    public void finish() {
        // setResult must come before super.finish() to be delivered. Without success the result
        // stays at the platform default of RESULT_CANCELED.
        if (paySuccess) {
            setResult(RESULT_OK);
        }
        super.finish();
        // The detail screen is launched from this finishing activity after super.finish(), so it
        // appears in its place. It gets the order id, a fixed "1", and isShareDiscount.
        if (showOrderDetail) {
            OrderPlacedDetailActivity.start(getActivity(), orderId, "1", isShareDiscount);
        }

    }

    /**
     * Reads the intent, prepares the WeChat API, renders the amounts, then loads pay channels
     * asynchronously. The pay button stays hidden until the channel list arrives.
     */
    private void show() {
        orderId = getIntent().getStringExtra(ORDERID);
        total = getIntent().getFloatExtra(ITEM_TOTAL, 0);
        turnOver = getIntent().getFloatExtra(ITEM_TURN_OVER, 0);
        discount = getIntent().getFloatExtra(ITEM_DISCOUNT, 0);
        isShareDiscount = getIntent().getBooleanExtra(ITEM_IS_SHARE_DISCOUNT, false);
        showOrderDetail = getIntent().getBooleanExtra(SHOW_ORDER_DETAIL, false);
        String wxKey = ((ZhiyueApplication) getApplication()).getBaseWxKey();
        // Created here so that msgApi exists both for the installed-app check when building the
        // channel list and for wxpay.
        msgApi = WXAPIFactory.createWXAPI(this, wxKey);

        ((TextView) findViewById(R.id.text_order_total)).setText(String.format(
                getString(R.string.order_shop_amount), StringUtils.formatPrice(total)));
        // The turnover and discount rows appear only for share-discount orders. The discount is
        // shown with a leading "- ", e.g. discount 5 becomes "- " plus the formatted 5.
        if (isShareDiscount) {
            findViewById(R.id.lay_order_turn_over).setVisibility(View.VISIBLE);
            findViewById(R.id.lay_order_discount).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_order_turn_over)).setText(String.format(
                    getString(R.string.order_shop_amount), StringUtils.formatPrice(turnOver)));
            ((TextView) findViewById(R.id.text_order_discount)).setText("- "
                    + String.format(getString(R.string.order_shop_amount), StringUtils.formatPrice(discount)));
        } else {
            findViewById(R.id.lay_order_turn_over).setVisibility(View.GONE);
            findViewById(R.id.lay_order_discount).setVisibility(View.GONE);
        }

        final ZhiyueApplication application = (ZhiyueApplication) getApplication();
        // The query runs inside GenericAsyncTask. Its result is delivered to the callback's handle
        // together with any exception thrown by getAppPay.
        GenericAsyncTask<List<AppPayItem>> asyncTask = new GenericAsyncTask<List<AppPayItem>>() {

            @Override
            protected void query(GenericAsyncTask<List<AppPayItem>>.Result result) throws Exception {
                result.result = application.getZhiyueModel()
                        .getAppPay(ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST);
            }
        };
        asyncTask.setCallback(new GenericAsyncTask.Callback<List<AppPayItem>>() {

            @Override
            public void onBegin() {
                findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_pay).setVisibility(View.GONE);
            }

            @Override
            public void handle(Exception ex, final List<AppPayItem> result, int totalCount) {
                findViewById(R.id.header_progress).setVisibility(View.GONE);
                if (ex != null) {
                    notice(getString(R.string.action_fail) + ex.getMessage());
                    finish();
                } else if (result == null || result.size() <= 0) {
                    notice(getString(R.string.action_fail));
                    finish();
                } else {
                    findViewById(R.id.btn_pay).setVisibility(View.VISIBLE);

                    final OrderPayOnlineChannelSelectView payChannelView = new OrderPayOnlineChannelSelectView(
                            getLayoutInflater());
                    // The last argument tells the channel view whether the WeChat app is installed
                    // on the device.
                    payChannelView.init(result, ((ViewGroup) findViewById(R.id.lay_pay_channel_select)), true,
                            msgApi.isWXAppInstalled());

                    findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ViewUtils.setViewPause(v);
                            AppPayItem selectPayItem = payChannelView.getSelectPayItem();
                            // With no channel selected, the user only gets a notice and nothing is
                            // requested.
                            if (selectPayItem == null) {
                                notice(R.string.pay_order_channel_no_selectd);
                            } else {
                                // The selected item's id doubles as the pay method id that pay()
                                // compares with "101" and "102".
                                pay(selectPayItem.getId());
                            }
                        }
                    });
                }
            }
        });
        asyncTask.execute();
    }

    /**
     * Fetches signed pay parameters for this order and method off the main thread. onPostExecute
     * then dispatches to the matching SDK.
     */
    private void pay(final String payMethod) {
        new AsyncTask<Void, Void, OrderPayParams>() {

            @Override
            protected OrderPayParams doInBackground(Void... params) {
                // Any exception from getPayParams leaves appPay null, which onPostExecute reports
                // as a fetch failure.
                OrderPayParams appPay = null;
                try {
                    appPay = ((ZhiyueApplication) getApplication()).getZhiyueModel().getPayParams(orderId, payMethod);
                } catch (Exception e) {
                }
                return appPay;
            }

            @Override
            protected void onPostExecute(OrderPayParams appPay) {
                super.onPostExecute(appPay);
                if (appPay == null) {
                    Notice.notice(getActivity(), "获取支付参数失败");
                } else {
                    // A non-zero code carries a server message that is shown as is. Parameters are
                    // only used when the code is 0 and the query-parameter list is present.
                    if (appPay.getCode() != 0) {
                        Notice.notice(getActivity(), appPay.getMessage());
                    } else {
                        if (appPay.getQueryParams() == null) {
                            Notice.notice(getActivity(), "获取支付参数出现未知错误");
                        } else {
                            // Channel ids other than "101" and "102" fall through, and nothing
                            // happens after the fetch.
                            if (StringUtils.equals("101", payMethod)) {
                                aplipay(null, appPay);
                            } else if (StringUtils.equals("102", payMethod)) {
                                wxpay(orderId, appPay);
                            }
                        }
                    }
                }
            }
        }.execute();

    }

    /**
     * Joins the server parameters into the order string the Alipay SDK expects. PayTask.pay runs
     * on a new thread and its result string is posted to mHandler, since the call does not return
     * until the user finishes in the Alipay flow.
     */
    private void aplipay(OrderOrderMeta order, OrderPayParams payParams) {
        final String payInfo = getOrderInfo(payParams);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(getActivity());
                // 调用支付接口
                String result = alipay.pay(payInfo);
                // 构造Message 对象
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // 发送此消息到handler
                mHandler.sendMessage(msg);
            }
        };

        // 开啓支付宝支付线程
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void wxpay(final String orderId, OrderPayParams payParams) {
        String appid = null;
        String partnerid = null;
        String noncestr = null;
        String prepayid = null;
        String packageValue = null;
        String timestamp = null;
        String sign = null;
        // Picks the WeChat fields out of the key/value list by exact, case-sensitive key. Unknown
        // keys are ignored, and if a key repeats, the later value wins.
        for (OrderPayParam item : payParams.getQueryParams()) {
            if ("appid".equals(item.getK())) {
                appid = item.getV();
            } else if ("noncestr".equals(item.getK())) {
                noncestr = item.getV();
            } else if ("package".equals(item.getK())) {
                packageValue = item.getV();
            } else if ("partnerid".equals(item.getK())) {
                partnerid = item.getV();
            } else if ("prepayid".equals(item.getK())) {
                prepayid = item.getV();
            } else if ("timestamp".equals(item.getK())) {
                timestamp = item.getV();
            } else if ("sign".equals(item.getK())) {
                sign = item.getV();
            }
        }
        // All seven fields must be non-blank, otherwise no request is sent and only a notice
        // appears.
        if (!StringUtils.isBlank(appid) && !StringUtils.isBlank(noncestr) && !StringUtils.isBlank(packageValue)
                && !StringUtils.isBlank(sign) && !StringUtils.isBlank(partnerid) && !StringUtils.isBlank(prepayid)
                && !StringUtils.isBlank(timestamp)) {
            PayReq payReq = genPayReq(appid, partnerid, noncestr, prepayid, packageValue, timestamp, sign, orderId);
            // The app is registered with the appid from the server's parameters before sending.
            // The outcome is not returned here and is read later from the result manager in
            // onResume.
            msgApi.registerApp(appid);
            msgApi.sendReq(payReq);
        } else {
            notice("获取支付参数失败");
        }
    }

    /**
     * Copies the fields into a PayReq. extData carries the order id so it can be matched back to
     * this order.
     */
    private PayReq genPayReq(String appId, String partnerId, String nonceStr, String prepayId, String packageValue,
            String timeStamp, String sign, String extData) {
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        req.extData = extData;
        return req;
    }

    /**
     * Builds key="value" pairs joined by "&" in list order. For example, pairs (a,1) and (b,2)
     * give a="1"&b="2". Values are wrapped in double quotes without escaping.
     */
    public String getOrderInfo(OrderPayParams payParams) {
        List<OrderPayParam> qparam = payParams.getQueryParams();

        String orderInfo = "";
        for (OrderPayParam nameValuePair : qparam) {
            // 将商品信息拼接成字符串
            if (StringUtils.isNotBlank(orderInfo)) {
                orderInfo += "&";
            }
            orderInfo += nameValuePair.getK() + "=" + "\"" + nameValuePair.getV() + "\"";
        }

        return orderInfo;
    }
}
