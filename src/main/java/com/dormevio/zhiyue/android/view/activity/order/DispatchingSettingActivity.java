/*
 * Lets the user choose home delivery, in-store pickup or both for one item, with a minimum amount
 * and an area for delivery and an address for pickup. onCreate reads the item id from the intent
 * that start builds, and initView binds the widgets. initView then loads the saved settings
 * through OrderAsyncTask and wires the two checkboxes so that at least one stays checked. Leaving
 * the page goes through the overridden finish, which requires a delivery area when home delivery
 * is on, builds an OrderDeliveryMeta and saves it. The save callback then closes the page with
 * back, and each checkbox shows or hides its related rows.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;

/**
 * 配送设置页面
 */
public class DispatchingSettingActivity extends FrameActivityBase {
    /**
     * Extra key written by start and read back in onCreate.
     */
    private static final String ITEM_ID = "itemId";
    private String itemId;
    /**
     * 配送到家、到店自提单选框
     */
    private CheckBox dispatch_selector_1, dispatch_selector_2;
    /**
     * 配送最低消费
     */
    private EditText et_dispatch_price;
    /**
     * 自提地址
     */
    private EditText et_dispatch_address;
    /**
     * 配送区域
     */
    private EditText et_dispatch_area;
    /**
     * 配送最低消费、配送区域、自提地址根布局
     */
    private RelativeLayout root_dispatch_price, root_dispatch_address, root_dispatch_area;


    // 加载框
    private Dialog loadingDialog;
    public static void start(Activity activity, String itemId) {
        Intent intent = new Intent(activity, DispatchingSettingActivity.class);
        intent.putExtra(ITEM_ID, itemId);
        activity.startActivity(intent);
    }

    private ZhiyueModel zhiyueModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dispatching_setting);
        initSlidingMenu(false);
        ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.dispatch_setting));
        itemId = getIntent().getStringExtra(ITEM_ID);
        ZhiyueApplication application = (ZhiyueApplication) getApplication();
        zhiyueModel = application.getZhiyueModel();
        initView();
    }

    /**
     * 界面初始化
     */
    private void initView() {
        root_dispatch_price = (RelativeLayout) findViewById(R.id.root_dispatch_price);
        root_dispatch_address = (RelativeLayout) findViewById(R.id.root_dispatch_address);
        root_dispatch_area = (RelativeLayout) findViewById(R.id.root_dispatch_area);

        dispatch_selector_1 = (CheckBox) findViewById(R.id.dispatch_selector_1);
        dispatch_selector_2 = (CheckBox) findViewById(R.id.dispatch_selector_2);

        et_dispatch_price = (EditText) findViewById(R.id.et_dispatch_price);
        et_dispatch_address = (EditText) findViewById(R.id.et_dispatch_address);
        et_dispatch_area = (EditText) findViewById(R.id.et_dispatch_area);

//        配送区域长度限制
        ViewUtils.setInputLimit(et_dispatch_area,100);

//        初始化数据
        initData();

        // Applies row visibility from the checkboxes' current states, because initData's result
        // arrives through a callback and the change listeners are only attached below.
        isShowAddress();
        isShowPriceAndArea();

//        配送至家
        dispatch_selector_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking this box while the other is also unchecked is undone and a notice is
                // shown. The setChecked(true) call fires this listener again with isChecked true,
                // which then takes the else branch and refreshes the rows.
                if (!isChecked && !dispatch_selector_2.isChecked()) {
//                    两种方式至少选中一种
                    notice(getString(R.string.dispatch_setting_notice));
                    dispatch_selector_1.setChecked(true);
                } else {
                    isShowPriceAndArea();
                }
            }
        });

//        到店自提
        dispatch_selector_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same rule as the home delivery box, mirrored: pickup cannot be the last box
                // unchecked, and any accepted change refreshes the address row.
                if (!isChecked && !dispatch_selector_1.isChecked()) {
//                    两种方式至少选中一种
                    notice(getString(R.string.dispatch_setting_notice));
                    dispatch_selector_2.setChecked(true);
                } else {
                    isShowAddress();
                }
            }
        });
    }

    /**
     * 给页面赋数据
     */
    private void initData() {
        // LOCAL_FIRST is passed for the fetch. The loading dialog opened in onBegin is kept in
        // loadingDialog so that handle can cancel it before reading the result.
        new OrderAsyncTask(zhiyueModel).getOrderDelivery(ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST, itemId, new GenericAsyncTask.Callback<OrderDeliveryMeta>() {
            @Override
            public void onBegin() {
                showLoadingDialog(R.string.loading);
            }

            @Override
            public void handle(Exception ex, OrderDeliveryMeta result, int total) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                if (ex != null) {
                    Notice.noticeException(getActivity(), ex);
                } else {
                    if (result != null) {
//                        初始化页面上控件的值
                        dispatch_selector_1.setChecked(result.getToHome() != null && "1".equals(result.getToHome()) ? true : false);
                        et_dispatch_price.setText(result.getMinAmount() != null && !"0.00".equals(result.getMinAmount()) ? result.getMinAmount() : null);
                        et_dispatch_area.setText(result.getArea() != null ? result.getArea() : null);
                        dispatch_selector_2.setChecked(result.getSelf() != null && "1".equals(result.getSelf()) ? true : false);
                        et_dispatch_address.setText(result.getAddress() != null ? result.getAddress() : null);
                    }
                }
            }
        });
    }

    /**
     * 保存数据
     */
    private void setData(final OrderDeliveryMeta orderDeliveryMeta) {
        // Saves through setOrderDelivery. Only a result code of 0 copies the new settings into
        // zhiyueModel, but any non-null result's message is shown whatever its code. A rejected
        // save therefore still shows the returned message and closes the page.
        new OrderAsyncTask(zhiyueModel).setOrderDelivery(itemId, orderDeliveryMeta, new GenericAsyncTask.Callback<ActionMessage>() {

                    @Override
                    public void onBegin() {
                        showLoadingDialog(R.string.setting_save);
                    }

                    @Override
                    public void handle(Exception ex, ActionMessage result, int total) {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        if (ex != null) {
                            // On an exception the error is shown and the page still closes;
                            // zhiyueModel is left unchanged.
                            Notice.noticeException(getActivity(), ex);
                            back();
                        } else {
                            if (result != null) {
                                switch (result.getCode()) {
                                    case 0:
//                                        修改zhiyueModel中的配送设置数据
                                        zhiyueModel.updateOrderDelivery(orderDeliveryMeta, itemId);
                                        break;
                                    default:
                                        break;
                                }
                                notice(result.getMessage());
                            }
                            back();
                        }
                    }
                }
        );
    }

    /**
     * Calls the superclass finish directly, skipping the validating and saving override below.
     * This is how the save callback closes the page without starting another save.
     */
    private void back(){
        super.finish();
    }

    /**
     * Overridden so that any path calling finish saves first, and the page only closes once
     * setData's callback calls back. If home delivery is checked with a blank area, an alert is
     * shown, the sliding menu is closed if open, and the page stays.
     */
    @Override
    public void finish() {
//        配送至家的配送区域为空时，不能保存
        if (dispatch_selector_1.isChecked() && StringUtils.isBlank(et_dispatch_area.getText().toString())) {
            CuttDialog.createAlertDialog(getActivity(), getLayoutInflater(), getString(R.string.dispatch_no_area_alert), null, getString(R.string.msg_ok), true, true, null);
            if (menu.isMenuShowing()) {
                menu.toggle();
            }
        } else {
//            保存配送设置后退出
            String toHome = dispatch_selector_1.isChecked() ? "1" : "0";
            String minAmount = et_dispatch_price.getText().toString();
            String area = et_dispatch_area.getText().toString();
            String self = dispatch_selector_2.isChecked() ? "1" : "0";
            String address = et_dispatch_address.getText().toString();
            OrderDeliveryMeta orderDeliveryMeta = new OrderDeliveryMeta(self, address, toHome, minAmount, area);
            setData(orderDeliveryMeta);
        }
    }

//    配送至家相关控件是否展示
    private void isShowPriceAndArea() {
        // Shows the minimum amount and area rows with their divider lines only while home delivery
        // is checked. A price field holding exactly "0" is emptied when the rows appear.
        if (dispatch_selector_1.isChecked()) {
            root_dispatch_price.setVisibility(View.VISIBLE);

//            清空默认值0
            if ("0".equals(et_dispatch_price.getText().toString())) {
                et_dispatch_price.setText(null);
            }

            findViewById(R.id.line_dispatch_price).setVisibility(View.VISIBLE);
            root_dispatch_area.setVisibility(View.VISIBLE);
            findViewById(R.id.line_dispatch_area).setVisibility(View.VISIBLE);
        } else {
            root_dispatch_price.setVisibility(View.GONE);
            findViewById(R.id.line_dispatch_price).setVisibility(View.GONE);
            root_dispatch_area.setVisibility(View.GONE);
            findViewById(R.id.line_dispatch_area).setVisibility(View.GONE);
        }
    }

//    到店自提
    private void isShowAddress() {
        // Shows or hides the pickup address row and its divider together with the pickup box.
        if (dispatch_selector_2.isChecked()) {
            root_dispatch_address.setVisibility(View.VISIBLE);
            findViewById(R.id.line_dispatch_address).setVisibility(View.VISIBLE);
        } else {
            root_dispatch_address.setVisibility(View.GONE);
            findViewById(R.id.line_dispatch_address).setVisibility(View.GONE);
        }
    }

    /**
     * 弹出进度条
     */
    private void showLoadingDialog(int id) {
        // Replaces loadingDialog with a new dialog on each call, and the callbacks cancel
        // whichever one was stored last.
        loadingDialog = CuttDialog.createLoadingDialog(getActivity(), getActivity().getLayoutInflater(), id);
        loadingDialog.show();
    }
}
