/*
 * Shows an order-confirmation screen for a shop's cart and submits the order. A caller uses
 * startForResult, which stores the cart map in ZhiyueBundle and passes only its id, plus shop and
 * delivery settings, as intent extras. onCreate reads these back and builds the buyer form, the
 * payment and delivery choices, the product rows and the totals. The shared fields amount,
 * discount, discountCode and the share-discount product fields are filled by setProductInfo and
 * the discount check, then read by setOrderSumInfo, initDispatchMode and doPlace, so
 * setProductInfo has to run before those. Tapping buy validates the form in checkPlace; doPlace
 * then sends the order and either opens online payment or the placed-order detail, returning
 * RESULT_OK to the caller.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.ZhiyueBundle;
import com.dormevio.zhiyue.android.model.meta.order.DiscountMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.PlaceProductData;
import com.dormevio.zhiyue.android.model.meta.order.ShareStatMeta;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;
import com.dormevio.zhiyue.android.view.widget.SlidingMenu;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds the running cart total and the accepted discount as instance state, so every total shown
 * is computed from these fields rather than read back from the views.
 */
public class OrderProductPlaceConfirmActivity extends FrameActivity {

    static final int ORDER_TYPE_GROUP = 1;

    /**
     * These keys name intent extras; SELF and TO_HOME are also used as keys in the buyer input
     * map, with value "1" when the matching delivery box is checked.
     */
    static final String SELF = "self";
    static final String TO_HOME = "toHome";
    static final String AREA = "area";
    static final String MINAMOUNT = "minAmount";
    static final String PAY_ONLINE = "PAY_ONLINE";

    /**
     * Request code passed to OrderPayActivity when the placed order needs online payment.
     */
    static final int REQUEST_PAY_ORDER = 1;
    static final String ITEM_ID = "ITEM_ID";
    static final String ITEM_REV = "ITEM_REV";
    static final String ITEM_NAME = "ITEM_NAME";
    static final String OWNER_NAME = "OWNER_NAME";
    static final String ADDRESS = "address";
    /**
     * This extra holds the long id under which the cart map was stored in ZhiyueBundle, not the
     * map itself.
     */
    static final String PRODUCT_LIST = "PRODUCT_LIST";
    static final String USER_INFO = "USER_INFO";
    /**
     * Keys used in the saved-instance bundle so that an accepted discount survives recreation of
     * the activity.
     */
    static final String ORDER_DISCOUNT = "ORDER_DISCOUNT";
    static final String ORDER_DISCOUNT_CODE = "ORDER_DISCOUNT_CODE";

    /**
     * Created by showLoadingDialog while a discount code is checked, and dismissed in that check's
     * callback when present.
     */
    Dialog loadingDialog;

    /**
     * Undiscounted cart total, summed in setProductInfo and read by setOrderSumInfo and by the
     * minimum-amount test in initDispatchMode.
     */
    private double amount = new Double(0);
    /**
     * Set by setProductInfo when a group or rush item's count exceeds its positive group limit;
     * productLimit keeps that limit for the message shown by checkPlace.
     */
    boolean isOutLimit = false;
    int productLimit = 0;
    /**
     * Discount amount returned by the server for an accepted code, subtracted from amount in the
     * totals that are shown.
     */
    private double discount = new Double(0);
    /**
     * Stored only after the server accepts the code and its discount parses; doPlace sends this
     * field, so text typed into the field without a successful check is not sent.
     */
    private String discountCode;
    /**
     * Id of the share-discount item found in the cart; productAmount is its count. Both are sent
     * with the discount and share-stat requests.
     */
    private String productId;
    private int productAmount;
    private boolean isShareDiscountProduct;

    /**
     * Opens this screen for a result. The shop id and revision are needed later by doPlace. The
     * dispatch strings use "1" to mean the option is offered, and minAmount must be numeric text
     * when toHome is "1".
     */
    public static void startForResult(Activity context, String itemId,
                                      String rev, String itemName, String ownerAlias, boolean payOnline,
                                      String self, String address, String toHome, String area, String minAmount,
                                      TreeMap<String, ShopCartItem> orderList, int requestCodeOrderPayAddress) {
        Intent intent = new Intent(context, OrderProductPlaceConfirmActivity.class);
        intent.putExtra(ITEM_ID, itemId);
        intent.putExtra(ITEM_REV, rev);
        intent.putExtra(ITEM_NAME, itemName);
        intent.putExtra(OWNER_NAME, ownerAlias);
        intent.putExtra(PAY_ONLINE, payOnline);
        intent.putExtra(SELF, self);
        intent.putExtra(ADDRESS, address);
        intent.putExtra(TO_HOME, toHome);
        intent.putExtra(AREA, area);
        intent.putExtra(MINAMOUNT, minAmount);

        // The map is carried as a long id from ZhiyueBundle rather than as a serialized extra;
        // onCreate looks it up again with the same id.
        long eventId = ZhiyueBundle.getInstance().put(orderList);
        intent.putExtra(PRODUCT_LIST, eventId);
        context.startActivityForResult(intent, requestCodeOrderPayAddress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_order_custormer_confirm_order);

        // menu is set up by initSlidingMenu, so that call has to come before the touch mode is
        // set.
        super.initSlidingMenu();
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        ((TextView) findViewById(R.id.header_title))
                .setText(R.string.order_place_confirm);

        // Ordering needs a signed-in account: for a missing or anonymous user the screen closes
        // before the rest of it is built.
        User user = (((ZhiyueApplication) getApplication()).getZhiyueModel()
                .getUser());
        if (user == null || user.isAnonymous()) {
            this.finish();
            return;
        }
        // Restores a previously accepted discount and its code, so that setOrderSumInfo below
        // shows them again.
        if (savedInstanceState != null) {
            discount = savedInstanceState.getDouble(ORDER_DISCOUNT);
            discountCode = savedInstanceState.getString(ORDER_DISCOUNT_CODE);
        }

        final OrderPreviewBuyerView buyerView = new OrderPreviewBuyerView(this, user);
        UserSettings userSettings = ((ZhiyueApplication) getApplication()).getUserSettings();
        // Prefills the buyer phone from the account when it is set, otherwise from the last phone
        // stored for this user id; the stored order data map for the user fills the other buyer
        // fields.
        if (StringUtils.isNotBlank(user.getPhone()))
            buyerView.initView(user.getPhone(),userSettings.getOrderUserDataMap(user.getId()));
        else {
            buyerView.initView(userSettings.getLastBuyerPhone(user.getId()),userSettings.getOrderUserDataMap(user.getId()));
        }
        // Online payment is selectable only when both the shop (this extra) and the app parameters
        // allow it. Cash is checked by default in both cases.
        boolean payOnline = getIntent().getBooleanExtra(PAY_ONLINE, false);

        boolean appPayOnline = ((ZhiyueApplication) getApplication()).getAppParams().isPayEnabled();
        if (payOnline && appPayOnline) {
            findViewById(R.id.lay_pay_online).setVisibility(View.VISIBLE);
            ((CheckBox) findViewById(R.id.check_select_cash)).setChecked(true);
            ((CheckBox) findViewById(R.id.check_select_online)).setChecked(false);

            // The two payment rows act as a radio pair: tapping one checks its own box, clears the
            // other and hides the keyboard.
            findViewById(R.id.lay_pay_cash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CheckBox) findViewById(R.id.check_select_online)).setChecked(false);
                    ((CheckBox) findViewById(R.id.check_select_cash)).setChecked(true);
                    ViewUtils.hideSoftInputMode(v, getApplicationContext(), true);
                }
            });

            findViewById(R.id.lay_pay_online).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CheckBox) findViewById(R.id.check_select_online)).setChecked(true);
                    ((CheckBox) findViewById(R.id.check_select_cash)).setChecked(false);
                    ViewUtils.hideSoftInputMode(v, getApplicationContext(), true);
                }
            });
        } else {
            // Here the online row stays visible but greyed out and gets no click listeners, so the
            // selection stays on cash. The suffix text tells whether the shop or the app has
            // online payment turned off.
            findViewById(R.id.lay_pay_online).setVisibility(View.VISIBLE);
            ((CheckBox) findViewById(R.id.check_select_cash)).setChecked(true);
            ((CheckBox) findViewById(R.id.check_select_online)).setChecked(false);
            ((TextView) findViewById(R.id.text_online_pay)).setTextColor(getResources().getColor(R.color.iOS7_c));
            if (appPayOnline) {
                ((TextView) findViewById(R.id.text_online_pay)).setText(getString(R.string.pay_mode_on_line) + getString(R.string.pay_mode_on_line_shop_disable));
            } else {
                ((TextView) findViewById(R.id.text_online_pay)).setText(getString(R.string.pay_mode_on_line) + getString(R.string.pay_mode_on_line_app_disable));
            }
        }

        ((TextView) findViewById(R.id.text_shop_name)).setText(getIntent().getStringExtra(ITEM_NAME));

        // Falls back to id 0 when the extra is absent.
        long eventId = getIntent().getLongExtra(PRODUCT_LIST, 0);

        // Unchecked cast: the bundle entry must be the Map<String, ShopCartItem> stored by
        // startForResult.
        final Map<String, ShopCartItem> productInfo = (Map<String, ShopCartItem>) ZhiyueBundle.getInstance().peek(eventId);
        // Order matters here. setProductInfo fills amount, the limit flags and the share-discount
        // fields that setOrderSumInfo, initDispatchMode and initShareState read. It also runs
        // after the payment setup, so its switch to online-only payment for group or rush items
        // overrides the cash default.
        setProductInfo(productInfo);
        setOrderSumInfo();
        // 收货方式
        initDispatchMode();
        initShareState();

        // The discount-code row and its check button are set up only when some cart item has a
        // share discount.
        if (isShareDiscountProduct) {
            findViewById(R.id.lay_discount_code).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_check_discount_code).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String tmpDiscountCode = ((EditText) findViewById(R.id.text_discount_code)).getText().toString();
                    // Blank codes are rejected locally, without sending a request.
                    if (StringUtils.isBlank(tmpDiscountCode)) {
                        notice(R.string.order_need_discount_code);
                    } else {
                        // Sends the share-discount item's id, the typed code and that item's
                        // count, all taken from what setProductInfo recorded.
                        new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).orderGetDiscount(productId, tmpDiscountCode, productAmount, new GenericAsyncTask.Callback<DiscountMeta>() {
                            @Override
                            public void onBegin() {
                                showLoadingDialog(R.string.order_loading_discount);
                            }

                            @Override
                            public void handle(Exception e, DiscountMeta message, int totalCount) {
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();
                                if (e != null) {
                                    Notice.noticeException(getActivity(), e);
                                } else if (message == null) {
                                    notice(R.string.error_unknown);
                                } else {
                                    // A non-zero result means the server rejected the code: its
                                    // message is shown and the earlier discount stays in place.
                                    if (message.getResult() != 0) {
                                        notice(message.getMessage());
                                    } else {
                                        // The discount text is parsed as a double, so "3.5" gives
                                        // discount 3.5 and, with an amount of 20, a total of
                                        // 16.50. Text that does not parse shows an unknown error
                                        // and leaves discount and discountCode unchanged.
                                        try {
                                            discount = Double.valueOf(message.getDiscount());
                                        } catch (Exception ex) {
                                            notice(R.string.error_unknown);
                                            return;
                                        }
                                        // The code is stored only after parsing succeeds, and the
                                        // totals are then redrawn.
                                        discountCode = tmpDiscountCode;
                                        setOrderSumInfo();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        findViewById(R.id.lay_btn_buy).setVisibility(View.VISIBLE);

        //点击购买
        findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that repeated taps cannot send the order twice. The failure
                // branches below re-enable it, and success finishes the activity.
                findViewById(R.id.btn_buy).setEnabled(false);

                String custormerPhone = buyerView.getCustormerPhone();
                Set<String> unfinishField = buyerView.getUnfinishedFields();
                TreeMap<String, String> userInput = buyerView.getUserInput();
                // The delivery choice is sent as SELF or TO_HOME set to "1" inside the buyer input
                // map.
                if (((CheckBox) findViewById(R.id.check_select_self)).isChecked()) {
                    userInput.put(SELF, "1");
                }
                if (((CheckBox) findViewById(R.id.check_select_to_home)).isChecked()) {
                    userInput.put(TO_HOME, "1");
                }
                // Pay method "0" means cash and "1" means online; doPlace relies on "1" when the
                // cart holds group items.
                String payMethod = "0";
                if (((CheckBox) findViewById(R.id.check_select_online)).isChecked()) {
                    payMethod = "1";
                }

                if (!checkPlace(custormerPhone, unfinishField, userInput)){
                    findViewById(R.id.btn_buy).setEnabled(true);
                } else {
                    doPlace(getIntent().getStringExtra(ITEM_ID), getIntent().getStringExtra(ITEM_REV), productInfo, userInput, payMethod);
                }
            }
        });

        // Tapping anywhere in the body hides the keyboard. Returning false leaves the touch
        // unconsumed, so other handlers still receive it.
        findViewById(R.id.body).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideSoftInputMode(v,
                            getApplicationContext(), true);
                }
                return false;
            }
        });
    }

    /**
     * Runs the checks in order and stops at the first failure, each with its own notice: a blank
     * phone, then any unfinished buyer field, then the group purchase limit. For example, a limit
     * of 2 with a count of 3 sets isOutLimit, so the message reports 2.
     */
    private boolean checkPlace(String custormerPhone, Set<String> unfinishField, TreeMap<String, String> userInput) {
        //check
        if (StringUtils.isBlank(custormerPhone)) {
            notice(R.string.pay_order_custormer_verify_phone_notice);
            return false;
        }

        if (unfinishField.size() > 0) {
            notice(R.string.pay_order_custormer_addr_notice);
            return false;
        }
        if (isOutLimit) {
            notice(String.format(getString(R.string.product_out_limit), "" + productLimit));
            return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble(ORDER_DISCOUNT, discount);
        outState.putString(ORDER_DISCOUNT_CODE, discountCode);
    }

    /**
     * Reads the dispatch extras and shows self pickup when self is "1", and home delivery when
     * toHome is "1" and the cart reaches the minimum amount. It depends on amount, so it must run
     * after setProductInfo.
     */
    private void initDispatchMode() {
        String self = getIntent().getStringExtra(SELF);
        String address = getIntent().getStringExtra(ADDRESS);
        String toHome = getIntent().getStringExtra(TO_HOME);
        String area = getIntent().getStringExtra(AREA);
        String minAmount = getIntent().getStringExtra(MINAMOUNT);

        //我的地址
        if (self != null && "1".equals(self)) {
            findViewById(R.id.lay_dispatch_self).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_dispatch_address)).setText(address);
        } else {
            findViewById(R.id.lay_dispatch_self).setVisibility(View.GONE);
        }

        if (toHome != null && "1".equals(toHome)) {
            // minAmount must parse when toHome is "1", since Double.valueOf throws on null or
            // non-numeric text. Home delivery is hidden while amount is below the minimum, for
            // example a minimum of 30 with an amount of 25.5.
            double minAmountValue = Double.valueOf(minAmount);
            if (minAmountValue - amount > 0) {
                //限制最小金额
                findViewById(R.id.lay_dispatch_to_home).setVisibility(View.GONE);
            } else {
                findViewById(R.id.lay_dispatch_to_home).setVisibility(View.VISIBLE);
                // A non-blank area shows the delivery area, with a notice text chosen by whether
                // self pickup is also offered.
                if (StringUtils.isNotBlank(area)) {
                    findViewById(R.id.lay_dispatch_area).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.text_dispatch_area)).setText(area);

                    if (self != null && "1".equals(self)) {
                        ((TextView) findViewById(R.id.text_dispatch_area_notice)).setText(R.string.dispatch_area_notice_2);
                    } else {
                        ((TextView) findViewById(R.id.text_dispatch_area_notice)).setText(R.string.dispatch_area_notice_3);
                    }
                } else {
                    findViewById(R.id.lay_dispatch_area).setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.lay_dispatch_to_home).setVisibility(View.GONE);
        }

        // Default selection: self pickup whenever it is offered, otherwise home delivery only if
        // its row stayed visible after the minimum check. If neither applies, this code checks no
        // box.
        if ("1".equals(self) && "1".equals(toHome)) {
            ((CheckBox) findViewById(R.id.check_select_self)).setChecked(true);
        } else if ("1".equals(self)) {
            ((CheckBox) findViewById(R.id.check_select_self)).setChecked(true);
        } else if ("1".equals(toHome) && findViewById(R.id.lay_dispatch_to_home).getVisibility() == View.VISIBLE) {
            ((CheckBox) findViewById(R.id.check_select_to_home)).setChecked(true);
        }

        // The delivery rows use the same radio-pair behaviour as the payment rows.
        findViewById(R.id.lay_dispatch_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox) findViewById(R.id.check_select_to_home)).setChecked(false);
                ((CheckBox) findViewById(R.id.check_select_self)).setChecked(true);
                ViewUtils.hideSoftInputMode(v, getApplicationContext(), true);
            }
        });

        findViewById(R.id.lay_dispatch_to_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox) findViewById(R.id.check_select_to_home)).setChecked(true);
                ((CheckBox) findViewById(R.id.check_select_self)).setChecked(false);
                ViewUtils.hideSoftInputMode(v, getApplicationContext(), true);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        View root = findViewById(R.id.lay_order_goods_root);
        ImageWorker.recycleImageViewChilds(root);//释放所有的图片
    }

    /**
     * Turns the cart into a map from product id to PlaceProductData built from the count and type
     * as strings, blocks group products unless payment is online, and then submits the order with
     * the accepted discount code. Keys are meta ids, so cart entries sharing an id keep only the
     * last one.
     */
    private void doPlace(String itemId, String rev, Map<String, ShopCartItem> productInfo, Map<String, String> userInfo, String payMethod) {
        TreeMap<String, PlaceProductData> productData = new TreeMap<>();

        Iterator<Map.Entry<String, ShopCartItem>> iter = productInfo.entrySet().iterator();
        boolean haveGroupProduct = false;
        while (iter.hasNext()) {
            Map.Entry<String, ShopCartItem> entry = iter.next();
            OrderProductMeta meta = entry.getValue().getOrderProductMeta();
            Integer number = entry.getValue().getProductCount();
            meta.getCurrentGroupStatus();
            int type = meta.getType();
            if (meta.getProductTypeGroup()) haveGroupProduct = true;
            productData.put(meta.getId(), new PlaceProductData("" + number, "" + type));
        }

        // Group products require online payment. The button is re-enabled so the user can switch
        // the payment method and tap buy again.
        if (haveGroupProduct && !StringUtils.equals("1", payMethod)) {
            notice(R.string.group_online_pay_notice);
            findViewById(R.id.btn_buy).setEnabled(true);
            return;
        }

        new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).placeOrder(
                itemId, rev, userInfo,
                productData, discountCode, payMethod,
                new OrderAsyncTask.OrderOrderCallback() {

                    @Override
                    public void onBegin() {
                        findViewById(R.id.header_progress).setVisibility(
                                View.VISIBLE);
                    }

                    @Override
                    public void handle(Exception ex, OrderOrderMeta orderMeta) {
                        findViewById(R.id.header_progress).setVisibility(
                                View.INVISIBLE);
                        // Success needs no exception, a result and code 0. Online-pay orders open
                        // OrderPayActivity with the amounts parsed as floats; other orders show a
                        // success notice and open the order detail. Both paths then return
                        // RESULT_OK and close this screen.
                        if (ex == null && orderMeta != null && orderMeta.getCode() == 0) {
                            if (orderMeta.getPay() != null && orderMeta.getPay().getType() == OrderOrderMeta.TYPE_ONLINE_PAY){
                                OrderPayActivity.startForResult(getActivity(), orderMeta.getOrderId(), Float.valueOf(orderMeta.getAmount()),
                                        Float.valueOf(orderMeta.getTurnover()), Float.valueOf(orderMeta.getDiscount()),orderMeta.getIsShareDiscount(), true, REQUEST_PAY_ORDER);
                            } else {
                                notice(R.string.order_place_success);
                                OrderPlacedDetailActivity.start(getActivity(), orderMeta.getOrderId(), "1");
                            }
                            setResult(RESULT_OK);
                            finish();
                        } else if (orderMeta != null && orderMeta.getCode() != 0) {
                            notice(orderMeta.getMessage());
                            findViewById(R.id.btn_buy).setEnabled(true);
                        } else {
                            Notice.noticeException(getActivity(), ex);
                            findViewById(R.id.btn_buy).setEnabled(true);
                        }
                    }
                });
    }

    /**
     * Keeps the dialog in loadingDialog so that the discount callback can dismiss it.
     */
    private void showLoadingDialog(int msg) {
        loadingDialog = CuttDialog.createLoadingDialog(getActivity(), getLayoutInflater(), msg);
        loadingDialog.show();
    }

    /**
     * Walks the cart once, adding a row for each item and adding to amount at the group price for
     * group or rush items, else at the regular price. For example, 2 × 10.00 plus 1 × group price
     * "8.5" gives 28.5. Only the first item over its limit is recorded, and the last
     * share-discount item sets productId and productAmount.
     */
    private void setProductInfo(Map<String, ShopCartItem> productInfo) {
        Integer productCount = 0;
        boolean groupOrRush = false;
        Iterator<Map.Entry<String, ShopCartItem>> iter = productInfo.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ShopCartItem> entry = iter.next();
            insertProduct(entry.getValue().getOrderProductMeta(), entry.getValue().getProductCount());
            productCount += entry.getValue().getProductCount();
            int groupLimit = entry.getValue().getOrderProductMeta().getGroupLimit();
            if (entry.getValue().getOrderProductMeta().getProductTypeGroupOrRush() && !isOutLimit && groupLimit > 0 && entry.getValue().getProductCount() > groupLimit){
                isOutLimit = true;
                productLimit = groupLimit;
            }

            if (entry.getValue().getOrderProductMeta().getProductTypeGroupOrRush()) {
                // The group price is text parsed here; a non-numeric value throws.
                amount += entry.getValue().getProductCount() * Double.valueOf(entry.getValue().getOrderProductMeta().getGroupPrice());
            } else {
                amount += entry.getValue().getProductCount() * entry.getValue().getOrderProductMeta().getDoublePrice();
            }

            if (entry.getValue().getOrderProductMeta().getProductTypeGroup() ||
                    entry.getValue().getOrderProductMeta().getProductTypeRush()) {
                groupOrRush = true;
            }

            if (entry.getValue().getOrderProductMeta().getIsShareDiscount()) {
                isShareDiscountProduct = true;
                productId = entry.getValue().getOrderProductMeta().getId();
                productAmount = entry.getValue().getProductCount();
            }
        }
        // Any group or rush item hides the cash row and checks online, which forces online
        // payment.
        if (groupOrRush) {
            findViewById(R.id.lay_pay_cash)
                    .setVisibility(View.GONE);
            ((CheckBox) findViewById(R.id.check_select_online)).setChecked(true);
        }
    }

    /**
     * Redrawn whenever the discount changes. The subtotal and discount rows appear only for
     * share-discount carts. The total is amount minus discount to two decimals, so 28.5 − 3 gives
     * 25.50, and the summary discount row appears only when discount is positive.
     */
    private void setOrderSumInfo() {
        if (isShareDiscountProduct) {
            findViewById(R.id.lay_order_amount).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.lay_order_discount)
                    .setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_order_amount)).setText(String.format(
                    getString(R.string.order_shop_amount),
                    String.format("%.2f", amount)));
            ((TextView) findViewById(R.id.text_order_discount)).setText("-" + String.format(
                    getString(R.string.order_shop_amount),
                    String.format("%.2f", discount)));
        } else {
            findViewById(R.id.lay_order_amount).setVisibility(
                    View.GONE);
            findViewById(R.id.lay_order_discount)
                    .setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.text_order_total)).setText(String
                .format(getString(R.string.order_shop_amount),
                        String.format("%.2f", amount - discount)));

        ((TextView) findViewById(R.id.text_total)).setText(String
                .format("%.2f", amount - discount));
        if (discount > 0) {
            findViewById(R.id.lay_order_sum_discount)
                    .setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_discount)).setText(String
                    .format("%.2f", discount));
        } else {
            findViewById(R.id.lay_order_sum_discount)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Runs only for share-discount carts: it fetches invite stats for productId and shows the
     * rebate line, filled with the invite count and amount, when at least one invite exists.
     */
    private void initShareState() {
        if (isShareDiscountProduct) {
            new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).orderGetShareStat(productId, new GenericAsyncTask.Callback<ShareStatMeta>() {
                @Override
                public void onBegin() {
                    findViewById(R.id.header_progress).setVisibility(
                            View.VISIBLE);
                }

                @Override
                public void handle(Exception ex, ShareStatMeta message, int totalCount) {
                    findViewById(R.id.header_progress).setVisibility(
                            View.INVISIBLE);
                    if (ex != null) {
                        Notice.noticeException(getActivity(), ex);
                    } else if (message == null) {
                        notice(R.string.error_unknown);
                    } else {
                        if (message.getInviteCount() > 0){
                            findViewById(R.id.lay_order_rebate).setVisibility(
                                    View.VISIBLE);
                            ((TextView) findViewById(R.id.text_order_rebate)).setText(String.format(getString(R.string.order_discount_rebate_help), "" + message.getInviteCount(), message.getInviteAmount()));
                        } else{
                            findViewById(R.id.lay_order_rebate).setVisibility(
                                    View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Inflates one row with no parent and fills in the name, the price (the group price for group
     * or rush items) and "x" followed by the count. The row is appended to the goods container,
     * which onDestroy later walks to release images.
     */
    private void insertProduct(OrderProductMeta orderProductMeta, Integer number) {
        View view = getLayoutInflater().inflate(R.layout.pay_order_custormer_goods_list_item,null);

        ((TextView) view.findViewById(R.id.text_product_name)).setText(orderProductMeta
                .getName());
        if (orderProductMeta.getProductTypeGroupOrRush()){
            ((TextView) view.findViewById(R.id.text_product_price)).setText("￥ " + orderProductMeta.getGroupPrice());
        } else{
            ((TextView) view.findViewById(R.id.text_product_price)).setText("￥ " + orderProductMeta.getPrice());
        }
        ((TextView) view.findViewById(R.id.text_product_count)).setText("x" + number.toString());

        ((LinearLayout) findViewById(R.id.lay_order_goods_root)).addView(view);
    }
}
