/*
 * Lists the item's group-type products in a load-more list and lets the user open the product
 * editor for a new or an existing product. onCreate copies the shop details from the intent that
 * start builds into fields, because every editor launch passes them on. It then builds a
 * GenericLoadMoreListController whose two load callbacks both call
 * OrderAsyncTask.loadOrderProducts with fixed filter constants and share one result callback.
 * Opening the editor finishes this page. On finishing, the page always returns RESULT_OK with the
 * current online-pay flag, which onActivityResult may update from the editor's result.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMetas;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.commen.GenericListController;
import com.dormevio.zhiyue.android.view.commen.GenericLoadMoreListController;
import com.dormevio.zhiyue.android.view.commen.LoadMoreListView;

import java.util.List;

public class OrderGroupListActivity extends FrameActivity {

    /**
     * Extra keys written by start and read back in onCreate.
     */
    static final String OrderProductId = "orderProductId";
    static final String OrderProductItemId = "orderProductItemId";

    static final String ShopImageId = "shopImageId";
    static final String ShopName = "shopName";
    static final String ShopSalesVolume = "shopSalesVolume";
    static final String ShopScore = "shopScore";
    static final String ShopCanPayOnline = "ShopCanPayOnline";
    static final String ShopCashPayEnable = "ShopCashPayEnable";
    String orderProductId;
    String itemId;

    String shopImageId;
    String shopName;
    String shopSalesVolume;
    String shopScore;
    boolean shopCanPayOnline;
    boolean shopCashPayEnable;
    /**
     * Fixed values passed positionally to loadOrderProducts by both load callbacks.
     */
    static final String ORDER_STATUS_OVER = "3";
    static final String ORDER_TYPE_GROUP = "2";
    static final String ORDER_TAG_DEFAULT = "0";
    static final String ORDER_LIST_SEQUENCE = "1";

    /**
     * Request codes handed to the editor; onActivityResult reacts only to
     * REQUEST_CODE_EDIT_PRODUCT.
     */
    static final int REQUEST_CODE_ADD_PRODUCT = 1;
    static final int REQUEST_CODE_EDIT_PRODUCT = 2;

    ZhiyueScopedImageFetcher imageFetcher;
    GenericLoadMoreListController listController;

    /**
     * Opens the list for a result under requestCode, so the caller receives the online-pay flag
     * that this page sets in finish.
     */
    public static void start(Activity context, String orderProductId, String itemId, String shopImageId,
                             String shopName,
                             String shopSalesVolume,
                             String shopScore,
                             boolean shopCanPayOnline,
                             boolean shopCashPayEnable, int requestCode) {
        Intent intent = new Intent(context, OrderGroupListActivity.class);
        intent.putExtra(OrderProductId, orderProductId);
        intent.putExtra(OrderProductItemId, itemId);
        intent.putExtra(ShopImageId, shopImageId);
        intent.putExtra(ShopName, shopName);
        intent.putExtra(ShopSalesVolume, shopSalesVolume);
        intent.putExtra(ShopScore, shopScore);
        intent.putExtra(ShopCanPayOnline, shopCanPayOnline);
        intent.putExtra(ShopCashPayEnable, shopCashPayEnable);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_group_list);
        initSlidingMenu(true);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.shop_group_create_text);
        // Fetcher scoped to this page; row images load through it, and onDestroy recycles the
        // list's image views.
        imageFetcher = ((ZhiyueApplication) getApplication()).createScopedImageFetcher();
        orderProductId = getIntent().getStringExtra(OrderProductId);
        shopImageId = getIntent().getStringExtra(ShopImageId);
        itemId = getIntent().getStringExtra(OrderProductItemId);
        shopName = getIntent().getStringExtra(ShopName);
        shopSalesVolume = getIntent().getStringExtra(ShopSalesVolume);
        shopScore = getIntent().getStringExtra(ShopScore);
        // Both pay flags default to false when the extra is absent.
        shopCanPayOnline = getIntent().getBooleanExtra(ShopCanPayOnline,false);
        shopCashPayEnable = getIntent().getBooleanExtra(ShopCashPayEnable,false);
        // Shared by loadNew and loadMore. It hides the header spinner and clears the list's
        // loading state. On success it replaces the list data with result.getItems() and shows the
        // body only when at least one item came back. On failure the notice joins get_fail with
        // the exception's message, or with nothing when the result was null without an exception.
        final GenericAsyncTask.Callback<OrderProductMetas> callback = new GenericAsyncTask.Callback<OrderProductMetas>() {
            @Override
            public void onBegin() {
                findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
            }

            @Override
            public void handle(Exception ex, OrderProductMetas result, int total) {
                findViewById(R.id.header_progress).setVisibility(View.GONE);
                listController.destoryLoading();
                if (ex == null && result != null) {
                    listController.setData(result.getItems());
                    if (result.getItems() != null && result.getItems().size() > 0) {
                        findViewById(R.id.lay_body).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.lay_body).setVisibility(View.GONE);
                    }
                } else {
                    notice(getString(R.string.get_fail) + (ex != null ? ex.getMessage() : ""));
                }
            }
        };
        // Starts the editor with a null product id, the shop fields and REQUEST_CODE_ADD_PRODUCT.
        // It then finishes this page, which runs the overridden finish and returns the online-pay
        // flag.
        findViewById(R.id.create_group_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderProductDetailEditActivity.start(getActivity(), null, itemId, shopImageId, shopName,
                        shopSalesVolume, shopScore, shopCanPayOnline, shopCashPayEnable, true,REQUEST_CODE_ADD_PRODUCT);
                finish();
            }
        });
        // The controller inflates shop_product_list_item rows, binds each one with the setData
        // callback below, and asks the LoadCallBack for data.
        listController = new GenericLoadMoreListController<OrderProductMeta>(
                getActivity(),
                R.layout.shop_product_list_item,
                (LoadMoreListView) findViewById(R.id.group_product_list),
                null,
                new GenericListController.SetViewCallBack<OrderProductMeta>() {
                    @Override
                    public void setData(final View view, final OrderProductMeta orderProductMeta) {
                        // A null entry leaves the inflated row untouched.
                        if (orderProductMeta != null) {
                            ((TextView) view.findViewById(R.id.text_product_name)).setText(orderProductMeta.getName());
                            // Group products show getGroupPrice and others show getPrice, both
                            // through the same order_shop_amount format.
                            if (orderProductMeta.getProductTypeGroup()) {
                                ((TextView) view.findViewById(R.id.text_product_price)).setText(String.format(getString(R.string.order_shop_amount), orderProductMeta.getGroupPrice()));
                            } else {
                                ((TextView) view.findViewById(R.id.text_product_price)).setText(String.format(getString(R.string.order_shop_amount), orderProductMeta.getPrice()));
                            }
                            ((TextView) view.findViewById(R.id.text_sales_volume)).setText(String.format(getString(R.string.product_sales_volume), orderProductMeta.getStat().getTotal()));
                            // Stock above zero shows the count in the sub-text color. Zero or less
                            // shows the no-stock text in the other color; for example, stock 5
                            // shows the count and stock 0 shows the no-stock text.
                            int stock = orderProductMeta.getStock();
                            if (stock > 0) {
                                ((TextView) view.findViewById(R.id.text_product_stock)).setText(String.format(getString(R.string.product_stock), orderProductMeta.getStock()));
                                ((TextView) view.findViewById(R.id.text_product_stock)).setTextColor(getResources().getColor(R.color.text_sub));
                            } else {
                                ((TextView) view.findViewById(R.id.text_product_stock)).setText(R.string.product_stock_none);
                                ((TextView) view.findViewById(R.id.text_product_stock)).setTextColor(getResources().getColor(R.color.iOS7_f0));
                            }
                            // 隐藏选项按钮
                            view.findViewById(R.id.img_option).setVisibility(View.INVISIBLE);
                            // 设置图片
                            if (orderProductMeta.getImages() != null && orderProductMeta.getImages().size() > 0) {
                                // With at least one image, the first image's id is loaded at 150
                                // by 150 into image_product while the spinner shows, and the
                                // callback hides the spinner once the fetch reports back. Without
                                // images, image_null is shown instead.
                                view.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.image_product).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.image_loading).setVisibility(View.GONE);
                                view.findViewById(R.id.image_null).setVisibility(View.GONE);
                                imageFetcher.loadImage(orderProductMeta.getImages().get(0).getImageId(), 150, 150, (ImageView) view.findViewById(R.id.image_product),
                                        new ImageWorker.ImageQuery.Callback() {
                                            @Override
                                            public void handle(ImageWorker.ImageQuery query, Bitmap bitmap) {
                                                view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                            }
                                        });
                            } else {
                                view.findViewById(R.id.image_null).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                view.findViewById(R.id.image_product).setVisibility(View.GONE);
                            }
                            // Tapping a row opens the editor with this product's id and fields,
                            // and the page then finishes. The stock is passed as a string, and two
                            // type flags come from comparing getType with PRODUCT_TYPE_GROUP and
                            // PRODUCT_TYPE_RUSH.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    OrderProductDetailEditActivity.start(getActivity(), orderProductMeta.getId(), itemId, shopImageId,
                                            shopName, shopSalesVolume, shopScore,
                                            shopCanPayOnline,shopCashPayEnable,orderProductMeta.getImages(), orderProductMeta.getName(),
                                            orderProductMeta.getDesc(), orderProductMeta.getPrice(), orderProductMeta.getRegularPrice(),
                                            "" + orderProductMeta.getStock(), orderProductMeta.isProductPin(), orderProductMeta.getType() == OrderProductMeta.PRODUCT_TYPE_GROUP,
                                            orderProductMeta.getType() == OrderProductMeta.PRODUCT_TYPE_RUSH, orderProductMeta.getGroupPrice(), orderProductMeta.getGroupMinAmount(),
                                            orderProductMeta.getGroupMaxAmount(), orderProductMeta.getGroupLimit(), orderProductMeta.getGroupStartTime(),
                                            orderProductMeta.getGroupCloseTime(), orderProductMeta.getGroupNotice(), orderProductMeta.getDeliveryTime(),
                                            orderProductMeta.getDeliveryArea(), orderProductMeta.getGroupStatus(), orderProductMeta.isProductEditable(), true,REQUEST_CODE_EDIT_PRODUCT);
                                    finish();
                                }
                            });
                        }
                    }
                }, new GenericLoadMoreListController.LoadCallBack() {
            @Override
            public void loadNew(boolean forceRemote) {
                // A fresh load passes forceRemote through and true as the third argument.
                new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).loadOrderProducts(
                        itemId,
                        true,
                        true,
                        forceRemote,
                        ORDER_TAG_DEFAULT,
                        ORDER_LIST_SEQUENCE,
                        ORDER_TYPE_GROUP,
                        ORDER_STATUS_OVER,
                        callback
                );
            }

            @Override
            public void loadMore(List<Object> old) {
                // Paging passes false for both of those arguments and otherwise uses the same
                // filters and callback as loadNew.
                new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).loadOrderProducts(
                        itemId,
                        true,
                        false,
                        false,
                        ORDER_TAG_DEFAULT,
                        ORDER_LIST_SEQUENCE,
                        ORDER_TYPE_GROUP,
                        ORDER_STATUS_OVER,
                        callback
                );
            }
        });
        listController.resetFooter(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit result updates shopCanPayOnline, read from the same
        // ONLINE_PAY_ENABLE key this page returns. Add results and other result codes change
        // nothing.
        if (requestCode == REQUEST_CODE_EDIT_PRODUCT) {
            if (resultCode == RESULT_OK) {
                shopCanPayOnline = data.getBooleanExtra("ONLINE_PAY_ENABLE", false);
            }
        }
    }

    @Override
    public void finish() {
        // Every exit returns RESULT_OK with the current online-pay flag. For example, a page
        // launched with false and then updated to true by an edit result makes the caller receive
        // true.
        Intent intent = new Intent();
        intent.putExtra("ONLINE_PAY_ENABLE", shopCanPayOnline);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the superclass teardown, hands the product list's view tree to
        // ImageWorker.recycleImageViewChilds to recycle the row images.
        ImageWorker.recycleImageViewChilds(findViewById(R.id.group_product_list));
    }
}
