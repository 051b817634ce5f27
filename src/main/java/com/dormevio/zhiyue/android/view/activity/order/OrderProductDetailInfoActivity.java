/*
 * Shows one product's details, which are loaded asynchronously by product id, and lets the user
 * buy it, subscribe to a group sale or share it. onCreate reads the intent extras, hides the
 * product and buy views and calls loadMeta. On success, loadMeta stores the product in productMeta
 * and its shop in orderItemMeta, and initViewData binds both to a ProductDetailView, wires the
 * shop, buy and pull-to-refresh listeners, and starts a one-second ticker for group or rush
 * products. Buying opens an OrderProductDetailPlaceDialog, whose count is kept in buyCount and
 * countView. When an action needs a login, VipLoginActivity is started with a request code, and
 * onActivityResult resumes the confirm, notice or share action that asked for it.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.meta.order.OrderItemMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.ShareInfoMeta;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.NumberUtils;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.activity.factory.OrderPreviewActivityFactory;
import com.dormevio.zhiyue.android.view.activity.vip.VipLoginActivity;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;
import com.dormevio.zhiyue.android.view.widget.IncreaseDecreaseCountView;
import com.dormevio.zhiyue.android.view.widget.NLPullRefreshView;
import com.dormevio.zhiyue.android.view.widget.SlidingMenu;

import java.util.TreeMap;

/**
 * Keeps the loaded product and its shop in mutable fields that the async callbacks, click
 * listeners and ticker all read. The fields stay null until a load succeeds and are cleared again
 * at the start of each load.
 */
public class OrderProductDetailInfoActivity extends FrameActivity {

    /**
     * Pull-to-refresh root. loadMeta calls finishRefresh on it in both the success and the failure
     * branch, so the pull animation ends either way.
     */
    NLPullRefreshView mRefreshableView;

    /**
     * Intent extra keys, written by buildIntent and read back in onCreate.
     */
    static final String FromShop = "fromShop";
    static final String FromStreet = "fromStreet";
    static final String ProductId = "productId";
    static final String COMMITMENT = "commitment";
    static final String ShowAsNormalProduct = "showAsNormalProduct";
    /**
     * Keys into orderItemMeta.getParams(), read only when the order confirm screen is started
     * after a login.
     */
    private static final String ADDRESS = "address";
    private static final String MINAMOUNT = "minAmount";
    private static final String TO_HOME = "toHome";
    private static final String SELF = "self";

    /**
     * The three login codes tell onActivityResult which action to resume after VipLoginActivity
     * returns RESULT_LOGINED.
     */
    static final int REQUEST_LOGIN_FOR_CONFIRM = 0;
    static final int REQUEST_LOGIN_FOR_NOTICE = 1;
    static final int REQUEST_LOGIN_FOR_SHARE = 2;
    /**
     * Passed to the place dialog and the confirm activity. A RESULT_OK back with this code closes
     * the page.
     */
    static final int REQUEST_PLACE = 10;

    String productId;
    boolean fromShop = false;
    boolean fromStreet = false;
    /**
     * Always the opposite of fromStreet, as set in onCreate.
     */
    boolean showReview = true;
    /**
     * When true, initViewData does not start the countdown ticker, even for a group or rush
     * product.
     */
    boolean showAsNormalProduct = false;
    /**
     * Replaced on every buy click while stock is above zero. After a login for confirm,
     * onActivityResult dismisses whichever dialog was opened last.
     */
    OrderProductDetailPlaceDialog dialog;
    ProductDetailView productDetailView;
    DisplayMetrics displayMetrics;

    OrderItemMeta orderItemMeta;
    OrderProductMeta productMeta;
    Dialog loadingDialog;
    OrderAsyncTask orderAsyncTask;
    ZhiyueScopedImageFetcher imageFetcher;

    /**
     * Set to true by pull-to-refresh and passed to initView on each later bind.
     */
    boolean reload = false;
    String itemId;

    /**
     * Set by the place dialog's close callback. onActivityResult reads its count to build the cart
     * after a login for confirm.
     */
    IncreaseDecreaseCountView countView;

    /**
     * Ticker state: handler and runnable are non-null only while a countdown runs, and cancel
     * stops a tick that has already been dequeued.
     */
    Handler handler;
    Runnable runnable;
    boolean cancel;

    /**
     * Starts at 1 and is updated by the dialog's count callback. Each new place dialog is created
     * with it, so the chosen quantity carries over between openings.
     */
    int buyCount = 1;

    /**
     * Opens the page with a push-right-in enter and fade-out exit animation.
     */
    public static void start(Activity activity, String productId, boolean fromShop, boolean showAsNormalProduct, boolean fromStreet) {
        Intent intent = buildIntent(activity, productId, fromShop, showAsNormalProduct, fromStreet);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.fade_out);
    }

    /**
     * Same as the five-argument start with showAsNormalProduct set to false.
     */
    public static void start(Activity activity, String productId, boolean fromShop, boolean fromStreet) {
        start(activity, productId, fromShop, false, fromStreet);
    }

    /**
     * Returns null when StringUtils.isBlank reports the id as blank, so a caller gets no intent
     * for a missing product.
     */
    public static Intent buildIntent(Context context, String productId, boolean fromShop, boolean showAsNormalProduct, boolean fromStreet) {
        Intent intent = null;
        if (!StringUtils.isBlank(productId)) {
            intent = new Intent(context, OrderProductDetailInfoActivity.class);
            intent.putExtra(ProductId, productId);
            intent.putExtra(FromShop, fromShop);
            intent.putExtra(ShowAsNormalProduct, showAsNormalProduct);
            intent.putExtra(FromStreet, fromStreet);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail_info);
        super.initSlidingMenu();
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        // The extras default to false when absent. Only the product id has no default.
        Intent intent = getIntent();
        productId = intent.getStringExtra(ProductId);
        fromShop = intent.getBooleanExtra(FromShop, false);
        fromStreet = intent.getBooleanExtra(FromStreet, false);
        if (fromStreet) {
            showReview = false;
        } else {
            showReview = true;
        }
        showAsNormalProduct = intent.getBooleanExtra(ShowAsNormalProduct, false);

        imageFetcher = ((ZhiyueApplication) getApplication())
                .createScopedImageFetcher();

        displayMetrics = ((ZhiyueApplication) getApplication())
                .getDisplayMetrics();

        orderAsyncTask = new OrderAsyncTask(
                ((ZhiyueApplication) getApplicationContext()).getZhiyueModel());

        mRefreshableView = (NLPullRefreshView) findViewById(R.id.refresh_root);
        // A new instance has both fields null, so at creation this branch runs: the product and
        // buy views are hidden and the product is fetched. btn_buy is made INVISIBLE, so it keeps
        // its layout space, while the detail area is GONE.
        if (productMeta == null || orderItemMeta == null) {
            findViewById(R.id.product_detail).setVisibility(View.GONE);
            findViewById(R.id.btn_buy).setVisibility(View.INVISIBLE);

            loadMeta();
        }
    }

    /**
     * Stores the new dialog in loadingDialog so that the async callbacks that follow can dismiss
     * it.
     */
    private void showLoadingDialog(int textRes) {
        loadingDialog = CuttDialog.createLoadingDialog(getActivity(),
                getActivity().getLayoutInflater(), textRes);
        loadingDialog.show();
    }

    /**
     * Clears both fields and stops the ticker before fetching, so no scheduled tick renders an old
     * product during the reload. initGroupStatus also returns early while productMeta is null.
     */
    private void loadMeta() {
        productMeta = null;
        orderItemMeta = null;
        stopTimeChange();
        orderAsyncTask.productInfo(productId,
                new GenericAsyncTask.Callback<OrderProductMeta>() {
                    @Override
                    public void onBegin() {
                        showLoadingDialog(R.string.loading);
                    }

                    @Override
                    public void handle(Exception e, OrderProductMeta result,
                                       int newCount) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // A load counts as successful only with no exception, a result, and a shop
                        // on that result. A product without a shop takes the failure branch.
                        if (e == null && result != null && result.getShop() != null) {
                            productMeta = result;
                            orderItemMeta = result.getShop();
                            if (productMeta != null && orderItemMeta != null) {
                                mRefreshableView.finishRefresh();
                                // The views are bound before the product area and buy button are
                                // made visible again.
                                initActivityView();
                                findViewById(R.id.product_detail).setVisibility(
                                        View.VISIBLE);
                                findViewById(R.id.btn_buy).setVisibility(View.VISIBLE);
                            }

                        } else {
                            mRefreshableView.finishRefresh();
                            // the product is gone with the failed load: the page shows as it opens, without it
                            findViewById(R.id.product_detail).setVisibility(View.GONE);
                            findViewById(R.id.btn_buy).setVisibility(View.INVISIBLE);
                            // The failure notice appends the exception message when there is one.
                            notice(getString(R.string.load_data_failed)
                                    + (e != null ? e.getMessage() : ""));
                        }
                    }
                });
    }

    /**
     * Lets the detail view release its resources and cancels any pending tick, so the handler
     * stops posting once the page is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (productDetailView != null) {
            productDetailView.onDetroy();
        }

        stopTimeChange();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The confirm flow started with REQUEST_PLACE reported success, so this page closes itself
        // as well.
        if (requestCode == REQUEST_PLACE && resultCode == Activity.RESULT_OK) {
            finish();
        }
        // Resumes buying after a login. This relies on dialog and countView having been set
        // earlier by the buy dialog.
        if (requestCode == REQUEST_LOGIN_FOR_CONFIRM
                && resultCode == VipLoginActivity.RESULT_LOGINED) {
            dialog.dismiss();

            // The cart holds exactly one entry, keyed by the product id and carrying the quantity
            // from countView.
            TreeMap<String, ShopCartItem> shopCartProductInfo = new TreeMap<String, ShopCartItem>();
            ShopCartItem cartItem = new ShopCartItem(countView, productMeta);
            shopCartProductInfo.put(productMeta.getId(), cartItem);

            // A group limit of 0 or less means no limit. With limit 2 and count 3, the notice
            // shows 2 and the confirm screen is not opened, although the dialog is already
            // dismissed.
            if (productMeta.getProductTypeGroupOrRush() && productMeta.getGroupLimit() > 0 && countView.getCount() > productMeta.getGroupLimit()) {
                notice(String.format(getString(R.string.group_limit_notice), "" + productMeta.getGroupLimit()));
                return;
            }

            // The address comes from the "address" param or, when that param is null, from the
            // shop owner's address. The delivery area is the product's own when it is not blank,
            // otherwise the shop's param area.
            OrderProductPlaceConfirmActivity.startForResult(this.getActivity(),
                    orderItemMeta.getItemId(), orderItemMeta.getRev(), orderItemMeta.getTitle(),
                    orderItemMeta.getOwnerName(),
                    orderItemMeta.canPay(),
                    orderItemMeta.getParams().get(SELF),
                    orderItemMeta.getParams().get(ADDRESS) == null ? orderItemMeta
                            .getOwner().getAddress() : orderItemMeta.getParams()
                            .get(ADDRESS), orderItemMeta.getParams().get(TO_HOME),
                    StringUtils.isNotBlank(productMeta.getDeliveryArea()) ? productMeta.getDeliveryArea() : orderItemMeta.getParamArea(),
                    orderItemMeta.getParams().get(MINAMOUNT),
                    shopCartProductInfo,
                    REQUEST_PLACE);
        }
        // The user asked to subscribe to the group sale before logging in. That request is sent
        // now.
        if (requestCode == REQUEST_LOGIN_FOR_NOTICE
                && resultCode == VipLoginActivity.RESULT_LOGINED) {
            doRequestNotice();
        }
        // The user asked to share before logging in. The share dialog opens now.
        if (requestCode == REQUEST_LOGIN_FOR_SHARE
                && resultCode == VipLoginActivity.RESULT_LOGINED) {
            showShareDialog();
        }
    }

    public void onFinishClick(View v) {
        finish();
    }

    private void initActivityView() {
        initViewData();
    }

    /**
     * Creates the detail view only once, so reloads reuse it and re-run initView on it. Everything
     * below needs both metas, so nothing is bound while either is null.
     */
    private void initViewData() {
        if (productDetailView == null) {
            productDetailView = new ProductDetailView(productId, getActivity(), imageFetcher);
        }
        if (productMeta != null && orderItemMeta != null) {
            productDetailView.initView(productMeta.getName(), productMeta.getDesc(),
                    productMeta.getPrice(), productMeta.getRegularPrice(),
                    "" + productMeta.getStat().getFinishTotal(),
                    "" + productMeta.getStat().getTotal(),
                    productMeta.getStat().getRate(), orderItemMeta.getOwnerAvatar(),
                    orderItemMeta.getOwnerUserName(),
                    "" + orderItemMeta.getSellStat().getSells(),
                    orderItemMeta.getSellStat().getRate(),
                    orderItemMeta.getOwnerAddress(),
                    productMeta.getStat().getReviews(),
                    productMeta.getStat().getComments(),
                    productMeta.getReviews(), productMeta.getImages(),
                    productMeta.getComments(), null, reload, false, showReview,
                    productMeta.getType(), productMeta.getGroupPrice(),
                    productMeta.getGroupStartTime(), productMeta.getGroupCloseTime(),
                    productMeta.getGroupMinAmount(), productMeta.getGroupMaxAmount(), productMeta.getGroupNotice(),
                    productMeta.getCurrentGroupStatus(),
                    productMeta.getGroupWantAmount(),
                    productMeta.getGroupSellAmount(),
                    productMeta.getClientStartTime(), productMeta.getClientEndTime(),
                    productMeta.getRecommend(),
                    productMeta.getGroupUnpayAmount(), showAsNormalProduct,
                    fromStreet, productMeta.getData(), productMeta.getStock(), productMeta.getRelatedProducts());

            // Opened from the shop page, the link finishes this page to return there instead of
            // opening the shop a second time.
            productDetailView
                    .setShopInfoListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fromShop) {
                                finish();
                            } else {
                                OrderPreviewActivityFactory.start(getActivity(),
                                        orderItemMeta);
                            }
                        }
                    });

            // A new place dialog is built on each click with the current buyCount. With zero or
            // negative stock, only a notice is shown.
            productDetailView.setBuyButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (productMeta.getStock() > 0) {
                        dialog = new OrderProductDetailPlaceDialog(getActivity(), productMeta, orderItemMeta, REQUEST_PLACE, REQUEST_LOGIN_FOR_CONFIRM);
                        dialog.createDialog(getActivity().getLayoutInflater(), imageFetcher, buyCount, new IncreaseDecreaseCountView.CountViewCallback() {
                            @Override
                            public void handle(int count) {
                                buyCount = count;
                            }
                        });
                        dialog.intitBtn(new OrderProductDetailPlaceDialog.CloseCallback() {
                            @Override
                            public void onClosed(IncreaseDecreaseCountView view) {
                                countView = view;
                            }
                        });
                    } else {
                        notice(R.string.product_stock_not_enough);
                    }

                }
            });

            // Refreshing marks later binds as reloads and empties lay_assure_shop before fetching
            // again, so the next bind starts from an empty container.
            mRefreshableView
                    .setRefreshListener(new NLPullRefreshView.RefreshListener() {
                        @Override
                        public void onRefresh(final NLPullRefreshView view) {
                            reload = true;
                            ((LinearLayout) findViewById(R.id.lay_assure_shop))
                                    .removeAllViews();
                            loadMeta();
                        }
                    });

            // Each showImageShade call overwrites the shade text, so the last matching case wins.
            // For example, an offline product that is also sold out shows the sold-out text.
            if (NumberUtils.getHaveFlag(productMeta.getStatus(), OrderProductMeta.PRODUCT_STATUS_OFFLINE_FLAG)) {
                showImageShade(getString(R.string.product_del_text));
            }
            // For a closed group or rush sale, the end text matches the product type.
            if (productMeta.getProductTypeGroupOrRush() && productMeta.getCurrentGroupStatus() == OrderProductMeta.PRODUCT_GROUP_STATUS_CLOSED) {
                if (productMeta.getProductTypeGroup()) {
                    showImageShade(getString(R.string.product_group_end));
                }
                if (productMeta.getProductTypeRush()) {
                    showImageShade(getString(R.string.product_rush_end));
                }
            }
            if (productMeta.isSellOut()) {
                showImageShade(getString(R.string.product_sell_out));
            }

            // Offline or sold-out products switch the detail view to its off state with the
            // related products.
            if (NumberUtils.getHaveFlag(productMeta.getStatus(), OrderProductMeta.PRODUCT_STATUS_OFFLINE_FLAG) || productMeta.isSellOut()) {
                productDetailView.initOffView(productMeta.getRelatedProducts());
            }

            // Only group or rush products get the live status ticker, and only when they are not
            // shown as a normal product.
            if (productMeta.getProductTypeGroupOrRush() && !showAsNormalProduct) {
                doTimeChange();
            }
        }
    }

    /**
     * Shows the overlay with the given text and makes it a square as wide as the screen. On a
     * display 1080 px wide, it is 1080 by 1080 px.
     */
    private void showImageShade(String shadeStr) {
        ((TextView) findViewById(R.id.tv_shade)).setText(shadeStr);
        findViewById(R.id.images_root_shade).setVisibility(View.VISIBLE);
        int height = displayMetrics.widthPixels;
        ViewGroup.LayoutParams lp = ((LinearLayout) findViewById(R.id.images_root_shade))
                .getLayoutParams();
        lp.height = height;
        lp.width = height;
        ((LinearLayout) findViewById(R.id.images_root_shade))
                .setLayoutParams(lp);
    }

    /**
     * Renders the group status once right away. The ticker starts only if the current time in
     * milliseconds is before the product's client end time. Any earlier ticker is stopped first,
     * so at most one runnable is ever queued.
     */
    private void doTimeChange() {
        long now = System.currentTimeMillis();
        initGroupStatus();
        if (now < productMeta.getClientEndTime()) {
            stopTimeChange();
            cancel = false;
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (cancel == false) {
                        long now = System.currentTimeMillis();
                        initGroupStatus();

                        if (now < productMeta.getClientEndTime()) {
                            onEachSecond();
                        }
                    }

                }
            };

            onEachSecond();
        }
    }

    /**
     * Schedules one run of the runnable after 1000 ms. The runnable calls this again, which chains
     * the ticks. It does nothing once stopTimeChange has cleared the fields.
     */
    private void onEachSecond() {
        if (handler != null && runnable != null) {
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Can be called when no ticker exists. The cancel flag is set in either case, and the pending
     * tick is removed and the references dropped only when a ticker exists.
     */
    private void stopTimeChange() {
        cancel = true;
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
    }

    /**
     * Redraws the sale state from productMeta. The ticker runs it every second, so the listeners
     * and button texts set here are set again on each tick.
     */
    private void initGroupStatus() {

        if (productMeta != null) {
            // A sold-out product shows the closed status block and hides the waiting, doing,
            // shop-assurance, share-step and normal-info sections.
            if (productMeta.isSellOut()) {
                findViewById(R.id.lay_group_closed).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_group_status).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_group_waiting).setVisibility(View.GONE);
                findViewById(R.id.lay_group_doing).setVisibility(View.GONE);

                findViewById(R.id.lay_assure_shop).setVisibility(View.GONE);
                findViewById(R.id.lay_share_step).setVisibility(View.GONE);
                findViewById(R.id.lay_product_normal_info).setVisibility(View.GONE);

                // The integer part of the group price gets a 50 px span and the decimal point and
                // fraction a 34 px span. "128.50" renders "128" large and ".50" smaller, and 128
                // is below 10000, so the special-large font size is used. A price without "." is
                // shown as plain text.
                if (productMeta.getGroupPrice().contains(".")) {
                    Spannable spannable = new SpannableString(productMeta.getGroupPrice());
                    int index = productMeta.getGroupPrice().indexOf(".");
                    spannable.setSpan(new AbsoluteSizeSpan(50), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new AbsoluteSizeSpan(34), index, productMeta.getGroupPrice().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) findViewById(R.id.product_price_special_closed)).setText(spannable);

                    int price = Integer.valueOf(productMeta.getGroupPrice().split("\\.")[0]);
                    if (price >= 10000) {
                        ((TextView) findViewById(R.id.product_price_special_closed)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_size_puretext_card_title));
                    } else {
                        ((TextView) findViewById(R.id.product_price_special_closed)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_size_special_large));
                    }
                } else {
                    ((TextView) findViewById(R.id.product_price_special_closed)).setText(productMeta.getGroupPrice());
                }

                ((TextView) findViewById(R.id.text_product_price_original_closed)).setText(String.format(getActivity().getString(R.string.order_shop_amount), productMeta.getRegularPrice()));
                ((TextView) findViewById(R.id.text_product_price_original_closed)).getPaint().setStrikeThruText(true);
                ((TextView) findViewById(R.id.text_sell_amount_close)).setText(String.format(getActivity().getString(R.string.group_state_sell_amount), ("" + productMeta.getGroupSellAmount())));

            } else {
                // Status values other than waiting, doing or closed leave the view as it is.
                int status = productMeta.getCurrentGroupStatus();
                if (status == OrderProductMeta.PRODUCT_GROUP_STATUS_WAITING) {
                    productDetailView.initGroupStatusInfo(status, productMeta.getGroupWantAmount(),
                            productMeta.getGroupSellAmount(),
                            productMeta.getClientStartTime(), productMeta.getClientEndTime(),
                            productMeta.getGroupUnpayAmount(), productMeta.getGroupMinAmount(),
                            productMeta.getGroupMaxAmount(), productMeta.getType(),
                            productMeta.getRegularPrice(), productMeta.getPrice(),
                            productMeta.getGroupPrice(), productMeta.getStock(), productMeta.getRelatedProducts());
                    // During the waiting phase, the buy button toggles the start notice. An
                    // anonymous or missing user is offered a login that returns with
                    // REQUEST_LOGIN_FOR_NOTICE.
                    productDetailView.setBuyButtonListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            User user = ((ZhiyueApplication) getApplication())
                                    .getZhiyueModel().getUser();
                            if (user == null || user.isAnonymous()) {
                                CuttDialog.createConfirmDialog(
                                        getActivity(),
                                        getLayoutInflater(),
                                        getString(R.string.ask_login),
                                        getString(R.string.action_ask_login),
                                        getString(R.string.btn_login),
                                        true,
                                        new CuttDialog.ConfirmCallback() {
                                            @Override
                                            public void onClick(View view) {
                                                VipLoginActivity.startForResult(
                                                        getActivity(),
                                                        REQUEST_LOGIN_FOR_NOTICE);
                                            }
                                        });
                            } else {
                                doRequestNotice();
                            }
                        }
                    });


                    // The label follows the current subscription, and doRequestNotice redraws it
                    // after a toggle.
                    if (productMeta.checkGroupWanted()) {
                        productDetailView.setBuyButtonText(getString(R.string.group_notice_cancel));
                    } else {
                        productDetailView.setBuyButtonText(getString(R.string.group_notice_ask));
                    }

                    // The share button is shown only when the product data has shareDiscount equal
                    // to "1". An anonymous user is first asked to log in with
                    // REQUEST_LOGIN_FOR_SHARE.
                    if (StringUtils.equals(productMeta.getData().get("shareDiscount"), "1")) {
                        findViewById(R.id.btn_share_group_product).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_share_group_product).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                User user = ((ZhiyueApplication) getApplication())
                                        .getZhiyueModel().getUser();
                                if (user == null || user.isAnonymous()) {
                                    CuttDialog.createConfirmDialog(
                                            getActivity(),
                                            getLayoutInflater(),
                                            getString(R.string.ask_login),
                                            getString(R.string.action_ask_login),
                                            getString(R.string.btn_login),
                                            true,
                                            new CuttDialog.ConfirmCallback() {
                                                @Override
                                                public void onClick(View view) {
                                                    VipLoginActivity.startForResult(
                                                            getActivity(),
                                                            REQUEST_LOGIN_FOR_SHARE);
                                                }
                                            });
                                } else {
                                    showShareDialog();
                                }
                            }
                        });
                    }
                } else if (status == OrderProductMeta.PRODUCT_GROUP_STATUS_DOING) {
                    productDetailView.initGroupStatusInfo(status, productMeta.getGroupWantAmount(),
                            productMeta.getGroupSellAmount(),
                            productMeta.getClientStartTime(), productMeta.getClientEndTime(),
                            productMeta.getGroupUnpayAmount(), productMeta.getGroupMinAmount(),
                            productMeta.getGroupMaxAmount(), productMeta.getType(),
                            productMeta.getRegularPrice(), productMeta.getPrice(),
                            productMeta.getGroupPrice(), productMeta.getStock(), productMeta.getRelatedProducts());
                    // While the sale runs, the buy button gets the same stock-checked place dialog
                    // as in initViewData, which replaces the waiting-phase listener.
                    productDetailView.setBuyButtonListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (productMeta.getStock() > 0) {
                                dialog = new OrderProductDetailPlaceDialog(getActivity(), productMeta, orderItemMeta, REQUEST_PLACE, REQUEST_LOGIN_FOR_CONFIRM);
                                dialog.createDialog(getActivity().getLayoutInflater(), imageFetcher, buyCount, new IncreaseDecreaseCountView.CountViewCallback() {
                                    @Override
                                    public void handle(int count) {
                                        buyCount = count;
                                    }
                                });
                                dialog.intitBtn(new OrderProductDetailPlaceDialog.CloseCallback() {
                                    @Override
                                    public void onClosed(IncreaseDecreaseCountView view) {
                                        countView = view;
                                    }
                                });
                            } else {
                                notice(R.string.product_stock_not_enough);
                            }

                        }
                    });

                    // The generic label is replaced when the product is a group or rush type.
                    productDetailView.setBuyButtonText(getString(R.string.group_buy));
                    if (productMeta.getProductTypeGroup()) {
                        productDetailView.setBuyButtonText(getString(R.string.text_group_buy_product));
                    }
                    if (productMeta.getProductTypeRush()) {
                        productDetailView.setBuyButtonText(getString(R.string.text_rush_buy_product));
                    }
                    if (StringUtils.equals(productMeta.getData().get("shareDiscount"), "1")) {
                        findViewById(R.id.btn_share_group_product).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_share_group_product).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                User user = ((ZhiyueApplication) getApplication())
                                        .getZhiyueModel().getUser();
                                if (user == null || user.isAnonymous()) {
                                    CuttDialog.createConfirmDialog(
                                            getActivity(),
                                            getLayoutInflater(),
                                            getString(R.string.ask_login),
                                            getString(R.string.action_ask_login),
                                            getString(R.string.btn_login),
                                            true,
                                            new CuttDialog.ConfirmCallback() {
                                                @Override
                                                public void onClick(View view) {
                                                    VipLoginActivity.startForResult(
                                                            getActivity(),
                                                            REQUEST_LOGIN_FOR_SHARE);
                                                }
                                            });
                                } else {
                                    showShareDialog();
                                }
                            }
                        });
                    }
                } else if (status == OrderProductMeta.PRODUCT_GROUP_STATUS_CLOSED) {
                    productDetailView.initGroupStatusInfo(status, productMeta.getGroupWantAmount(),
                            productMeta.getGroupSellAmount(),
                            productMeta.getClientStartTime(), productMeta.getClientEndTime(),
                            productMeta.getGroupUnpayAmount(), productMeta.getGroupMinAmount(),
                            productMeta.getGroupMaxAmount(), productMeta.getType(),
                            productMeta.getRegularPrice(), productMeta.getPrice(),
                            productMeta.getGroupPrice(), productMeta.getStock(), productMeta.getRelatedProducts());

                    if (productMeta.getProductTypeRush()) {
                        // A closed rush sale points to the product in refId. That product opens as
                        // a normal product, not from the street, and this page closes. A blank
                        // refId makes the click do nothing.
                        productDetailView.setBuyButtonListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (StringUtils.isNotBlank(productMeta.getRefId())) {
                                    start(getActivity(), productMeta.getRefId(), fromShop, true, false);
                                    finish();
                                }
                            }
                        });
                        productDetailView.setBuyButtonText(getString(R.string.rush_buy_closed));
                    } else if (productMeta.getProductTypeGroup()) {
                        // A closed group sale has no click action and a disabled button.
                        productDetailView.setBuyButtonListener(null);
                        productDetailView.setBuyButtonEnable(false);
                        productDetailView.setBuyButtonText(getString(R.string.group_buy_closed));
                    }
                }
            }
        }
    }

    /**
     * Sends a subscribe or unsubscribe request for the group sale. A logged-in user who owns the
     * shop gets a notice instead, and nothing is sent.
     */
    private void doRequestNotice() {
        User user = ((ZhiyueApplication) getApplication())
                .getZhiyueModel().getUser();
        if (user != null && productMeta != null) {
            OrderItemMeta meta = productMeta.getShop();
            if (meta != null) {
                if (StringUtils.equals(user.getId(),
                        meta.getOwnerUserId())) {
                    notice(R.string.group_buy_mine_notice);
                    return;
                } else {
                    // The action is the opposite of the current state: a user who is already
                    // subscribed sends a cancel.
                    int action = productMeta.checkGroupWanted() ? 0 : 1;//0为cancel，1为ask

                    orderAsyncTask.productRequestNotice(productMeta.getId(), action,
                            new GenericAsyncTask.Callback<ActionMessage>() {
                                @Override
                                public void onBegin() {
                                    showLoadingDialog(R.string.order_doing_deal_text);
                                }

                                @Override
                                public void handle(Exception e,
                                                   ActionMessage result, int newCount) {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }

                                    // On success the page updates locally instead of reloading.
                                    // Asking adds 1 to the want count, and cancelling subtracts 1
                                    // but never goes below 0: a count of 0 becomes -1, then 0. The
                                    // wanted flag is then set to the action sent, and the status
                                    // is redrawn with the new label.
                                    if (e == null && result != null
                                            && result.getCode() == 0) {
                                        if (productMeta != null) {
                                            int count;
                                            if (action == 1) {
                                                count = productMeta.getGroupWantAmount() + 1;
                                                CuttDialog.createAlertDialog(
                                                        getActivity(),
                                                        getLayoutInflater(),
                                                        getString(R.string.group_rss_notice),
                                                        "",
                                                        getString(R.string.msg_ok),
                                                        false,
                                                        true,
                                                        null);
                                            } else {
                                                count = productMeta.getGroupWantAmount() - 1;
                                                CuttDialog.createAlertDialog(
                                                        getActivity(),
                                                        getLayoutInflater(),
                                                        getString(R.string.group_rss_unnotice),
                                                        "",
                                                        getString(R.string.msg_ok),
                                                        false,
                                                        true,
                                                        null);
                                                if (count < 0) {
                                                    count = 0;
                                                }
                                            }

                                            productMeta
                                                    .setGroupWantAmount(count);
                                            productMeta
                                                    .setGroupWanted(action);
                                            initGroupStatus();
                                        }

                                    } else {
                                        // The failure notice joins the exception message and the
                                        // server message, each one included only when present.
                                        notice(getString(R.string.action_fail)
                                                + (e != null ? e.getMessage()
                                                : "")
                                                + (result != null ? result
                                                .getMessage() : ""));
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Fetches share content for the product, using its own loading dialog and OrderAsyncTask so
     * the page's loadingDialog field is left as it is. Result code 0 counts as success. Any other
     * code, or a null result, shows a generic error.
     */
    private void showShareDialog() {
        if (productMeta != null) {
            final Dialog loadingDialog = CuttDialog
                    .createLoadingDialog(getActivity(), getActivity()
                            .getLayoutInflater(), R.string.get_share_loading_text);

            OrderAsyncTask orderAsyncTask = new OrderAsyncTask(
                    ((ZhiyueApplication) getApplication()).getZhiyueModel());

            orderAsyncTask.getShareInfo(productMeta.getId(),
                    new GenericAsyncTask.Callback<ShareInfoMeta>() {

                        @Override
                        public void onBegin() {
                            loadingDialog.show();
                        }

                        @Override
                        public void handle(Exception e, final ShareInfoMeta result,
                                           int newCount) {
                            loadingDialog.dismiss();
                            if (e != null) {
                                Notice.noticeException(getActivity(),
                                        e);
                            } else if (result != null && result.getResult() == 0) {
                                // The first product image, when there is one, is loaded at 100 by
                                // 100 into a throwaway ImageView only to get its bitmap for the
                                // share dialog.
                                String productImageId = "";
                                if (productMeta.getImages() != null
                                        && productMeta.getImages().size() > 0) {
                                    productImageId = productMeta.getImages().get(0)
                                            .getImageId();
                                }

                                imageFetcher.loadImage(productImageId,
                                        100, 100, new ImageView(getActivity()),
                                        new ImageWorker.ImageQuery.Callback() {

                                            @Override
                                            public void handle(
                                                    ImageWorker.ImageQuery query,
                                                    Bitmap bitmap) {

                                                // When no bitmap arrives, an immutable ARGB_8888
                                                // copy of the launcher icon is shared instead.
                                                if (bitmap == null) {
                                                    BitmapDrawable bd = (BitmapDrawable) getActivity().getResources()
                                                            .getDrawable(R.drawable.ic_launcher);
                                                    bitmap = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                                                }
                                                // The text, description, name, code and URL come
                                                // from the result's data map under the share keys.
                                                CuttDialog.createShareDialog(
                                                        (ZhiyueApplication) getActivity()
                                                                .getApplication(),
                                                        getActivity(),
                                                        getLayoutInflater(),
                                                        getActivity()
                                                                .getString(R.string.title_share_group_dialog),
                                                        result.getData()
                                                                .get("shareText"),
                                                        result.getData()
                                                                .get("shareDesc"),
                                                        result.getData()
                                                                .get("shareName"),
                                                        result.getData()
                                                                .get("shareCode"),
                                                        result.getData()
                                                                .get("shareUrl"),
                                                        bitmap);
                                            }
                                        });
                            } else {
                                notice(getActivity().getString(
                                        R.string.error_get_share_content));
                            }
                        }

                    });
        }
    }
}
