/*
 * Lets a shop create, edit or clone a product in one of two forms chosen by the group extra: a
 * group-buy form, or a normal form with an optional rush-sale section. The static start methods
 * pack product and shop data into extras; onCreate reads them, builds the form through
 * initActivityView and restores saved images. Confirm validates the fields and sends them through
 * submit to OrderAsyncTask.createProduct, whose callbacks set updated and finish, and finish turns
 * that state into the activity result. Picked or taken pictures pass through ImageCropController,
 * which crops each non-square local image in turn.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.model.meta.order.AccountInfoMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.service.draft.DraftImageController;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.FileUtils;
import com.dormevio.zhiyue.android.utils.ImageCrop;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageResizer;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.activity.ImageUploadControllerBase;
import com.dormevio.zhiyue.android.view.activity.order.pay.ShopAccountPayModeActivity;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.widget.AutoHideSoftInputEditView;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;
import com.dormevio.zhiyue.android.view.widget.SlidingMenu;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrderProductDetailEditActivity extends FrameActivity {

    /**
     * Intent extra keys shared by both start methods, onCreate, initGroupView, initRushView and
     * finish. Some are also reused as Bundle keys in onSaveInstanceState, as ShopCanPayOnline is.
     */
    static final String OrderProductId = "orderProductId";
    static final String OrderProductItemId = "orderProductItemId";
    static final String OrderProductPrice = "orderProductPrice";
    static final String OrderProductRegularPrice = "orderProductRegularPrice";
    static final String OrderProductTitle = "orderProductTitle";
    static final String OrderProductDesc = "orderProductDesc";
    static final String OrderProductTop = "OrderProductTop";
    static final String IsGroup = "IsGroup";
    static final String IsClone = "IsClone";
    static final String IsEditable = "IsEditable";
    static final String RushType = "RushType";
    static final String GroupPrice = "GroupPrice";
    static final String GroupMinAmount = "GroupMinAmount";
    static final String GroupMaxAmount = "GroupMaxAmount";
    static final String GroupLimit = "GroupLimit";
    static final String GroupStart = "GroupStart";
    static final String GroupClose = "GroupClose";
    static final String GroupNotice = "GroupNotice";
    static final String GroupStatus = "GroupStatus";
    static final String DeliveryTime = "DeliveryTime";
    static final String DeliveryArea = "DeliveryArea";
    static final String OrderProductImageId = "orderProductImageId";
    static final String OrderProductStock = "orderProductStock";
    static final String ShopImageId = "shopImageId";
    static final String ShopName = "shopName";
    static final String ShopSalesVolume = "shopSalesVolume";
    static final String ShopScore = "shopScore";
    static final String ShopCanPayOnline = "ShopCanPayOnline";
    static final String ShopCashPayEnable = "ShopCashPayEnable";
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on TAKE_PICTURE_FLAG
     * and PEEK_PICTURE_FLAG, which are handed to DraftImageController, on REQUEST_CODE_CROP_IMAGE,
     * which ImageCropController uses for its crop launches, and on REQUEST_SHOP_SET_PAY_MODE,
     * which is used for ShopAccountPayModeActivity. REQUEST_CODE_CLIP_PRODUCT is the code finish
     * passes to ShopProductApplyClipActivity.
     */
    static final int REQUEST_PREVIEW = 0;
    static final int PRODUCT_CLIPED_CODE = 1;
    static final int TAKE_PICTURE_FLAG = 1;
    static final int PEEK_PICTURE_FLAG = 2;
    static final int REQUEST_CODE_CLIP_PRODUCT = 3;
    static final int REQUEST_CODE_CROP_IMAGE = 4;
    static final int REQUEST_SHOP_SET_PAY_MODE = 5;
    /**
     * Character limits handed to ViewUtils.addTextCountUpdater and written into the fixed hint
     * counters under the name and description fields.
     */
    static final int product_Name_Max_Length = 30;
    static final int product_Desc_Max_Length = 150;
    /**
     * Bundle keys used only by onSaveInstanceState and by the restore branch of onCreate.
     */
    private static final String CropList = "CropList";
    private static final String Updated = "Updated";
    private static final String ImageControllerTag = "ImageControllerTag";
    private static final String ImageCropControllerTag = "ImageCropControllerTag";
    private static final String TakenUri = "TakenUri";
    /**
     * Created when pictures come back or when state is restored. It is read by the crop-result
     * branch of onActivityResult and serialized in onSaveInstanceState, and its context becomes
     * null once a crop run completes.
     */
    ImageCropController imageCropController;
    ZhiyueModel zhiyueModel;
    DraftImageController imageController;
    AutoHideSoftInputEditView textProductName;
    AutoHideSoftInputEditView textProductDesc;
    AutoHideSoftInputEditView textProductOriginalPrice;
    AutoHideSoftInputEditView textProductStock;
    AutoHideSoftInputEditView textDeliveryArea;
    TextView textProductNameFixedHint;
    TextView textProductDescFixedHint;
    CheckBox checkRush;
    AutoHideSoftInputEditView textGroupPrice;
    AutoHideSoftInputEditView textGroupMinAmount;
    AutoHideSoftInputEditView textGroupLimit;
    AutoHideSoftInputEditView textGroupNotice;
    TextView textGroupStart;
    TextView textGroupClose;
    TextView textDeliveryDeadLine;
    /**
     * Holds the last time picker opened by the rush start or close field; it is only created and
     * shown inside timeClickListener.
     */
    MyTimePickerDialog timeDialog;
    /**
     * year, strMonth, strDay, hourStr and minStr are shared by the two dialogs that
     * timeClickListener opens. The date dialog's listener overwrites the date parts, and the time
     * dialog's listener reads them to write the final text, so they must outlive a single listener
     * call.
     */
    Integer year;
    /**
     * Becomes true after a successful submit or pin change. finish reports RESULT_OK only when it
     * is set, and it survives recreation through the Updated bundle key.
     */
    boolean updated = false;
    String orderProductId;
    String itemId;
    /**
     * Taken from the submit response. When it is false after an update, finish also opens
     * ShopProductApplyClipActivity.
     */
    boolean cliped;
    boolean isGroup;
    boolean isEditable;
    String strMonth;
    String strDay;
    String hourStr;
    String minStr;
    String shopImageId;
    String shopName;
    String shopSalesVolume;
    String shopScore;
    boolean shopCanPayOnline;
    boolean shopCashPayEnable;
    /**
     * Delivery settings loaded by initDelivery. The field stays null until that load succeeds, and
     * checkIsOverrideShopAndSubmit tests it for null before comparing areas.
     */
    private OrderDeliveryMeta orderDeliveryMeta;
    /**
     * Paths of crop output files that were written into the controller's live image list.
     * clearCropedImage deletes them after a successful submit.
     */
    private ArrayList<String> cropedImages;

    /**
     * Passes only ids, shop data and the group flag, and leaves every product-field extra unset.
     * The form builders fill fields from extras only when orderProductId is not blank.
     */
    public static void start(Activity context, String orderProductId, String itemId, String shopImageId, String shopName,
                             String shopSalesVolume, String shopScore, boolean shopCanPayOnline, boolean shopCashEnable, boolean isGroup,
                             int requestCode) {
        Intent it = new Intent(context, OrderProductDetailEditActivity.class);
        it.putExtra(OrderProductId, orderProductId);
        it.putExtra(OrderProductItemId, itemId);
        it.putExtra(ShopImageId, shopImageId);
        it.putExtra(ShopName, shopName);
        it.putExtra(ShopSalesVolume, shopSalesVolume);
        it.putExtra(ShopScore, shopScore);
        it.putExtra(ShopCanPayOnline, shopCanPayOnline);
        it.putExtra(ShopCashPayEnable, shopCashEnable);
        it.putExtra(IsGroup, isGroup);
        context.startActivityForResult(it, requestCode);

    }

    /**
     * Passes a full product so the form can be filled in. isEditable decides whether the type
     * selector is enabled. isClone decides whether the group dates restart from tomorrow.
     */
    public static void start(Activity context, String orderProductId, String itemId, String shopImageId, String shopName,
                             String shopSalesVolume, String shopScore, boolean shopCanPayOnline, boolean shopCashPayEnable,
                             List<ImageInfo> images, String title, String desc, String price, String regularPrice, String stock,
                             boolean top, boolean isGroup, boolean isRush, String groupPrice, int groupMinAmount, int groupMaxAmount,
                             int groupLimit, String groupStart, String groupClose, String groupNotice, int deliveryTime,
                             String deliveryArea, int groupStatus, boolean isEditable, boolean isClone, int requestCode) {
        Intent it = new Intent(context, OrderProductDetailEditActivity.class);
        it.putExtra(OrderProductId, orderProductId);
        it.putExtra(OrderProductItemId, itemId);
        it.putExtra(ShopImageId, shopImageId);
        it.putExtra(ShopName, shopName);
        it.putExtra(ShopSalesVolume, shopSalesVolume);
        it.putExtra(ShopScore, shopScore);
        it.putExtra(ShopCanPayOnline, shopCanPayOnline);
        it.putExtra(ShopCashPayEnable, shopCashPayEnable);
        // Image ids are joined with a trailing separator; for example, ids a and b give "a;b;".
        // setImages splits on ';', and String.split drops the trailing empty piece. Null entries
        // and a null list are skipped.
        String imageIds = "";
        if (images != null) {
            for (ImageInfo info : images) {
                if (info != null) {
                    imageIds += info.getImageId();
                    imageIds += ";";
                }
            }
        }
        it.putExtra(OrderProductImageId, imageIds);
        it.putExtra(OrderProductTitle, title);
        it.putExtra(OrderProductDesc, desc);
        it.putExtra(OrderProductPrice, price);
        it.putExtra(OrderProductRegularPrice, regularPrice);
        it.putExtra(OrderProductStock, stock);
        it.putExtra(OrderProductTop, top);
        it.putExtra(IsGroup, isGroup);
        it.putExtra(RushType, isRush);
        it.putExtra(GroupPrice, groupPrice);
        it.putExtra(GroupMinAmount, groupMinAmount);
        it.putExtra(GroupMaxAmount, groupMaxAmount);
        it.putExtra(GroupLimit, groupLimit);
        it.putExtra(GroupStart, groupStart);
        it.putExtra(GroupClose, groupClose);
        it.putExtra(GroupNotice, groupNotice);
        it.putExtra(DeliveryTime, deliveryTime);
        it.putExtra(DeliveryArea, deliveryArea);
        it.putExtra(GroupStatus, groupStatus);
        it.putExtra(IsEditable, isEditable);
        it.putExtra(IsClone, isClone);
        context.startActivityForResult(it, requestCode);

    }

    @Override
    public void btnActionHeaderLeft(View v) {
        // The header back button and the hardware back key both go through checkAndConfirmFinish,
        // so both ask before entered data is dropped.
        checkAndConfirmFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean monitored = false;
        // Only the down event of the back key is consumed. Any other key, and the back key's up
        // event, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            checkAndConfirmFinish();
            monitored = true;
        }

        return (monitored) ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes at once when nothing is entered. Otherwise it shows a confirm dialog whose first
     * callback finishes; the second callback is null.
     */
    private void checkAndConfirmFinish() {
        if (checkProductModified()) {
            CuttDialog.createConfirmDialog(OrderProductDetailEditActivity.this.getActivity(), getLayoutInflater(),
                    getString(R.string.order_confirm_cancel), "", getString(R.string.btn_ok),
                    getString(R.string.btn_cancel), false, new CuttDialog.ConfirmCallback() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }, null);
        } else {
            finish();
        }
    }

    /**
     * Counts the form as modified when it has any image or any non-blank key field. It does not
     * compare against the values the form was opened with, so an edited product that has a title
     * always asks for confirmation. The fields read depend on isGroup, because each layout has its
     * own price and amount views.
     */
    private boolean checkProductModified() {
        // image
        if (!imageController.isEmpty()) {
            return true;
        }

        if (isGroup) {
            // title
            if (StringUtils.isNotBlank(textProductName.getText().toString()))
                return true;
            if (StringUtils.isNotBlank(textProductDesc.getText().toString()))
                return true;
            if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_product_original_price)).getText().toString()))
                return true;
            if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_group_price)).getText().toString()))
                return true;
            if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_group_count)).getText().toString()))
                return true;

        } else {
            // title
            if (StringUtils.isNotBlank(textProductName.getText().toString()))
                return true;
            if (StringUtils.isNotBlank(textProductDesc.getText().toString()))
                return true;
            if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_order_product_original_price)).getText()
                    .toString()))
                return true;
            if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_rush_price)).getText().toString()))
                return true;

            if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_rush_max_amount)).getText().toString()))
                return true;

        }
        return false;
    }

    @Override
    public void finish() {
        // The result always carries orderProductId and the current online-pay flag. A successful
        // submit has replaced orderProductId with the returned id, and the flag may have changed
        // through the pay-mode screen.
        Intent it = new Intent();
        it.putExtra(OrderProductId, orderProductId);
        if (updated) {
            // Cases: not updated gives RESULT_CANCELED. Updated and cliped gives RESULT_OK.
            // Updated and not cliped gives RESULT_OK and also launches
            // ShopProductApplyClipActivity for the product before this activity closes.
            if (cliped) {
                it.putExtra("ONLINE_PAY_ENABLE", shopCanPayOnline);
                setResult(RESULT_OK, it);
            } else {
                it.putExtra("ONLINE_PAY_ENABLE", shopCanPayOnline);
                setResult(RESULT_OK, it);
                ShopProductApplyClipActivity.start(OrderProductDetailEditActivity.this.getActivity(), orderProductId,
                        shopCanPayOnline, REQUEST_CODE_CLIP_PRODUCT);
            }
        } else {
            it.putExtra("ONLINE_PAY_ENABLE", shopCanPayOnline);
            setResult(RESULT_CANCELED, it);
        }
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The image list and the crop context are stored as JSON. A serialization failure is
        // swallowed, so the bundle entries after the try are still saved.
        try {
            String json = JsonWriter.writeValue(imageController.getImageInfos());
            outState.putString(ImageControllerTag, json);
            String cropInfoJson = JsonWriter.writeValue(imageCropController.context);
            outState.putString(ImageCropControllerTag, cropInfoJson);
        } catch (Exception e) {
        }

        outState.putStringArrayList(CropList, cropedImages);
        outState.putParcelable(TakenUri, imageController.getTakenUri());
        outState.putBoolean(Updated, updated);
        outState.putBoolean(ShopCanPayOnline, shopCanPayOnline);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a gallery pick with RESULT_OK, the current images are cleared first, so the picked
        // set replaces the list; a taken picture is added to it instead. In both cases a fresh
        // ImageCropController is built over the whole list and starts cropping from index 0.
        if (requestCode == PEEK_PICTURE_FLAG || requestCode == TAKE_PICTURE_FLAG) {
            if (requestCode == PEEK_PICTURE_FLAG && resultCode == Activity.RESULT_OK) {
                imageController.clearImages(false);
            }

            imageController.onActivityResult(requestCode, resultCode, data);

            imageCropController = new ImageCropController(imageController.getImageInfos(), null);
            imageCropController.goOn();
        } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
            // The controller can be null when no picture result has arrived and none was restored;
            // the crop result is then dropped.
            if (imageCropController != null) {
                imageCropController.onCroped(data);
            }
        } else if (requestCode == REQUEST_SHOP_SET_PAY_MODE) {
            // Only RESULT_OK updates the flag, and a missing extra reads as false.
            if (resultCode == RESULT_OK) {
                shopCanPayOnline = data.getBooleanExtra("ONLINE_PAY_ENABLE", false);
            }
            if (isGroup) {
                // the group screen, shown before anything is entered, is built again: its notice comes back while
                // the shop still has no online pay
                imageController.clearImages(false);
                initActivityView();
            } else if (resultCode == RESULT_OK && shopCanPayOnline) {
                checkRush.setChecked(true);
                findViewById(R.id.lay_rush).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties the controller's list. It then deletes each recorded file whose path contains the
     * crop- prefix that ImageCropController gives its output files, ignoring delete failures.
     */
    private void clearCropedImage() {
        imageController.clearImages(false);

        for (String path : cropedImages) {
            if (path != null && path.contains("crop-")) {
                try {
                    FileUtils.deleteFile(new File(path));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads the delivery settings for itemId, local copy first, and stores them in
     * orderDeliveryMeta. A to-home value of "1" shows the deadline and area rows and fills the
     * area from the settings. Any other value hides both rows, which also turns off their checks
     * in checkIsProductInfoValid. A failed load shows the exception.
     */
    private void initDelivery() {
        new OrderAsyncTask(zhiyueModel).getOrderDelivery(ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST, itemId,
                new GenericAsyncTask.Callback<OrderDeliveryMeta>() {

                    @Override
                    public void onBegin() {
                        findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void handle(Exception ex, OrderDeliveryMeta result, int resultCode) {
                        findViewById(R.id.header_progress).setVisibility(View.GONE);
                        if (ex != null) {
                            Notice.noticeException(OrderProductDetailEditActivity.this.getActivity(), ex);
                        } else if (result != null) {
                            orderDeliveryMeta = result;
                            if (StringUtils.equals(result.getToHome(), String.valueOf(1))) {
                                OrderProductDetailEditActivity.this.findViewById(R.id.layout_delivery_deadline)
                                        .setVisibility(View.VISIBLE);
                                OrderProductDetailEditActivity.this.findViewById(R.id.layout_delivery_area)
                                        .setVisibility(View.VISIBLE);
                                textDeliveryArea.setText(result.getArea() != null ? result.getArea() : null);
                            } else {
                                OrderProductDetailEditActivity.this.findViewById(R.id.layout_delivery_deadline)
                                        .setVisibility(View.GONE);
                                OrderProductDetailEditActivity.this.findViewById(R.id.layout_delivery_area)
                                        .setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Performs the same load as initDelivery but fills the rows from the product being edited. A
     * non-null passed area wins over the saved one, and a deadline of 0 leaves the deadline field
     * empty.
     */
    private void initDelivery(final int deliveryTime, final String deliveryArea) {
        new OrderAsyncTask(zhiyueModel).getOrderDelivery(ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST, itemId,
                new GenericAsyncTask.Callback<OrderDeliveryMeta>() {

                    @Override
                    public void onBegin() {
                        findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void handle(Exception ex, OrderDeliveryMeta result, int resultCode) {
                        findViewById(R.id.header_progress).setVisibility(View.GONE);
                        if (ex != null) {
                            Notice.noticeException(OrderProductDetailEditActivity.this.getActivity(), ex);
                        } else if (result != null) {
                            orderDeliveryMeta = result;
                            if (StringUtils.equals(result.getToHome(), String.valueOf(1))) {
                                OrderProductDetailEditActivity.this.findViewById(R.id.layout_delivery_deadline)
                                        .setVisibility(View.VISIBLE);
                                OrderProductDetailEditActivity.this.findViewById(R.id.layout_delivery_area)
                                        .setVisibility(View.VISIBLE);
                                textDeliveryArea.setText(
                                        deliveryArea != null ? deliveryArea : orderDeliveryMeta.getArea());
                                textDeliveryDeadLine.setText(deliveryTime == 0 ? null : String.valueOf(deliveryTime));
                            } else {
                                OrderProductDetailEditActivity.this.findViewById(R.id.layout_delivery_deadline)
                                        .setVisibility(View.GONE);
                                OrderProductDetailEditActivity.this.findViewById(R.id.layout_delivery_area)
                                        .setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_product_detail_edit);
        // The sliding menu only reacts to touches at the margin, so swipes inside the form stay
        // with the form.
        super.initSlidingMenu();
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();

        orderProductId = getIntent().getStringExtra(OrderProductId);
        itemId = getIntent().getStringExtra(OrderProductItemId);
        shopImageId = getIntent().getStringExtra(ShopImageId);
        shopName = getIntent().getStringExtra(ShopName);
        shopSalesVolume = getIntent().getStringExtra(ShopSalesVolume);
        shopScore = getIntent().getStringExtra(ShopScore);
        shopCanPayOnline = getIntent().getBooleanExtra(ShopCanPayOnline, false);
        shopCashPayEnable = getIntent().getBooleanExtra(ShopCashPayEnable, false);
        // The check box is looked up before initActivityView, because initRushView attaches its
        // listener to it and setRushData sets its state.
        checkRush = (CheckBox) findViewById(R.id.check_rush);
        // initActivityView creates imageController, so it must run before the restore below, which
        // writes the saved images and the taken-picture Uri into it.
        initActivityView();

        cropedImages = new ArrayList<>();

        // On recreation, the saved image drafts replace any images added from extras, and the crop
        // controller is rebuilt over them with its saved position. A JSON parse failure leaves the
        // current state as it is.
        if (savedInstanceState != null) {
            cropedImages = savedInstanceState.getStringArrayList(CropList);
            imageController.setTakenUri((Uri) savedInstanceState.getParcelable(TakenUri));
            updated = savedInstanceState.getBoolean(Updated);
            shopCanPayOnline = savedInstanceState.getBoolean(ShopCanPayOnline, shopCanPayOnline);
            String imageJson = savedInstanceState.getString(ImageControllerTag);
            try {
                List<ImageDraftImpl> savedImageList = JsonParser.getArrayEx(imageJson, ImageDraftImpl.class);
                if (savedImageList != null) {
                    imageController.resetImageInfos(savedImageList);
                }
            } catch (Exception e) {
            }

            String imageCropJson = savedInstanceState.getString(ImageCropControllerTag);
            try {
                ImageCropContext savedContext = JsonParser.getValueEx(imageCropJson, ImageCropContext.class);
                imageCropController = new ImageCropController(imageController.getImageInfos(), savedContext);
            } catch (Exception e) {
            }
        }
        // Runs after initActivityView, so for group products this title replaces the edit title
        // set there.
        if (isGroup) {
            ((TextView) findViewById(R.id.text_header_title)).setText(R.string.shop_group_create_text);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles the bitmaps held by the image holder's child views once the activity is
        // destroyed.
        ImageWorker.recycleImageViewChilds(findViewById(R.id.post_img_holder));
    }

    private void initActivityView() {
        // Tapping the form body hides the keyboard. Returning false leaves the touch for other
        // handlers.
        findViewById(R.id.body).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideSoftInputMode(v, getApplicationContext(), true);
                }

                return false;
            }
        });
        textProductNameFixedHint = (TextView) findViewById(R.id.text_order_product_name_fixed_hint);
        textProductDescFixedHint = (TextView) findViewById(R.id.text_order_product_desc_fixed_hint);
        textProductName = (AutoHideSoftInputEditView) findViewById(R.id.text_order_product_name);
        ViewUtils.addTextCountUpdater(textProductName, textProductNameFixedHint, product_Name_Max_Length,
                getActivity());
        textProductDesc = (AutoHideSoftInputEditView) findViewById(R.id.text_order_product_desc);
        ViewUtils.addTextCountUpdater(textProductDesc, textProductDescFixedHint, product_Desc_Max_Length,
                getActivity());
        // 不允许换行
        textProductDesc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returns true only for a key event carrying Enter. Editor actions that arrive
                // without a key event are left to default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        // Sets both counters once up front, so they show the current length against the limit
        // before any typing.
        textProductNameFixedHint.setText(String.format(getString(R.string.text_char_count_hint),
                textProductName.getText().toString().length(), product_Name_Max_Length));
        textProductDescFixedHint.setText(String.format(getString(R.string.text_char_count_hint),
                textProductDesc.getText().toString().length(), product_Desc_Max_Length));

        // The controller owns the image strip and the add button, and launches camera and gallery
        // with the two picture codes. It calls onNewCount so the hint shows the count against the
        // maximum.
        imageController = new DraftImageController(this, ((ZhiyueApplication) getApplication()).getSystemManager(),
                ((ZhiyueApplication) getApplication()).createScopedImageFetcher(),
                (LinearLayout) findViewById(R.id.post_img_holder), findViewById(R.id.btn_add_img),
                TAKE_PICTURE_FLAG, PEEK_PICTURE_FLAG, false, 8,
                new ImageUploadControllerBase.ImageChangeCallback() {

                    @Override
                    public void onNewCount(int maxImageCount, int count) {
                        ((TextView) findViewById(R.id.text_image_hint)).setText(
                                String.format(getString(R.string.image_count_hint), count, maxImageCount));
                    }
                });

        // isGroup is read from the intent on every call, including the rebuild after the pay-mode
        // screen, and chooses between the group and rush layouts.
        isGroup = getIntent().getBooleanExtra(IsGroup, false);

        if (isGroup) {
            initGroupView();
        } else {
            initRushView();
        }
        initActivityBtn();
        // Without a product id, the pin buttons are hidden. With one, the header switches to the
        // edit title and both pin buttons get handlers.
        if (StringUtils.isBlank(orderProductId)) {
            findViewById(R.id.btn_top).setVisibility(View.GONE);
            findViewById(R.id.btn_untop).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.text_header_title)).setText(R.string.order_product_edit);
            findViewById(R.id.btn_top).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pins the product. Success (code 0) hides both buttons and sets updated, so
                    // finish returns RESULT_OK. Failure shows the exception text and the server
                    // message when they are present.
                    new OrderAsyncTask(((ZhiyueApplication) getApplicationContext()).getZhiyueModel())
                            .productPin(itemId, orderProductId, true, new GenericAsyncTask.Callback<ActionMessage>() {

                                @Override
                                public void onBegin() {
                                    findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void handle(Exception ex, ActionMessage result, int resultCode) {
                                    findViewById(R.id.header_progress).setVisibility(View.GONE);
                                    if (ex == null && result != null && result.getCode() == 0) {
                                        longNotice(R.string.top_success);
                                        findViewById(R.id.btn_top).setVisibility(View.GONE);
                                        findViewById(R.id.btn_untop).setVisibility(View.GONE);
                                        updated = true;
                                    } else {
                                        longNotice(getString(R.string.action_fail) + (ex != null ? ex.getMessage() : "")
                                                + (result != null ? result.getMessage() : ""));
                                    }
                                }
                            });
                }
            });
            findViewById(R.id.btn_untop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follows the same flow as the pin handler, but with false, which unpins the
                    // product.
                    new OrderAsyncTask(((ZhiyueApplication) getApplicationContext()).getZhiyueModel()).productPin(
                            itemId, orderProductId, false, new GenericAsyncTask.Callback<ActionMessage>() {

                                @Override
                                public void onBegin() {
                                    findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void handle(Exception ex, ActionMessage result, int resultCode) {
                                    findViewById(R.id.header_progress).setVisibility(View.GONE);
                                    if (ex == null && result != null && result.getCode() == 0) {
                                        longNotice(R.string.untop_success);
                                        findViewById(R.id.btn_top).setVisibility(View.GONE);
                                        findViewById(R.id.btn_untop).setVisibility(View.GONE);
                                        updated = true;
                                    } else {
                                        longNotice(getString(R.string.action_fail) + (ex != null ? ex.getMessage() : "")
                                                + (result != null ? result.getMessage() : ""));
                                    }
                                }
                            });
                }
            });

            // Both branches hide both buttons, so the pin buttons start hidden whatever the top
            // extra holds.
            if (getIntent().getBooleanExtra(OrderProductTop, false)) {
                findViewById(R.id.btn_top).setVisibility(View.GONE);
                findViewById(R.id.btn_untop).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_top).setVisibility(View.GONE);
                findViewById(R.id.btn_untop).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the group-buy form. When the shop has no online pay, a dialog is shown first. Its
     * first callback loads account info and, on code "0", opens the pay-mode screen, telling it
     * whether an account is set. Its second callback finishes the activity.
     */
    private void initGroupView() {
        findViewById(R.id.lay_select_group).setVisibility(View.VISIBLE);
        findViewById(R.id.lay_select_rush).setVisibility(View.GONE);

        if (!shopCanPayOnline) {
            CuttDialog.createConfirmDialog(OrderProductDetailEditActivity.this.getActivity(), getLayoutInflater(),
                    getString(R.string.order_product_group_pay_online_notice_tilte),
                    getActivity().getString(R.string.order_product_group_pay_online_notice),
                    getActivity().getString(R.string.msg_clear_confirm),
                    getActivity().getString(R.string.msg_clear_cancel), false, new CuttDialog.ConfirmCallback() {
                        @Override
                        public void onClick(View view) {
                            new OrderAsyncTask(((ZhiyueApplication) getApplicationContext()).getZhiyueModel())
                                    .getAccountInfo(itemId, new GenericAsyncTask.Callback<AccountInfoMeta>() {

                                        @Override
                                        public void onBegin() {
                                            longNotice(R.string.loading);
                                        }

                                        @Override
                                        public void handle(Exception ex, AccountInfoMeta result, int resultCode) {
                                            if (ex == null && result != null
                                                    && StringUtils.equals(result.getCode(), "0")) {
                                                ShopAccountPayModeActivity.startForResult(
                                                        OrderProductDetailEditActivity.this.getActivity(), itemId,
                                                        shopCanPayOnline, shopCashPayEnable,
                                                        StringUtils.isNotBlank(result.getAccount()),
                                                        REQUEST_SHOP_SET_PAY_MODE);
                                            } else {
                                                longNotice(getString(R.string.load_data_failed)
                                                        + (ex != null ? ex.getMessage() : "")
                                                        + (result != null ? result.getMessage() : ""));
                                            }
                                        }
                                    });
                        }
                    }, new CuttDialog.ConfirmCallback() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
        }

        // Field references used by validation, submit and delivery handling. Each of these fields,
        // plus the price and count fields, gets the same size-change setting.
        textGroupPrice = ((AutoHideSoftInputEditView) findViewById(R.id.text_group_price));
        textGroupMinAmount = (AutoHideSoftInputEditView) findViewById(R.id.text_group_min_amount);
        textGroupLimit = (AutoHideSoftInputEditView) findViewById(R.id.text_group_limit);
        textGroupStart = (TextView) findViewById(R.id.text_group_start);
        textGroupClose = (TextView) findViewById(R.id.text_group_close);
        textGroupNotice = (AutoHideSoftInputEditView) findViewById(R.id.text_group_notice);
        textDeliveryDeadLine = (TextView) findViewById(R.id.text_delivery_deadline);
        textDeliveryArea = (AutoHideSoftInputEditView) findViewById(R.id.text_delivery_area);
        ViewUtils.setTextSizeChange(textGroupPrice, 12, 17);
        ViewUtils.setTextSizeChange(textGroupMinAmount, 12, 17);
        ViewUtils.setTextSizeChange(textGroupLimit, 12, 17);
        ViewUtils.setTextSizeChange(textGroupStart, 12, 17);
        ViewUtils.setTextSizeChange(textGroupClose, 12, 17);
        ViewUtils.setTextSizeChange(textGroupNotice, 12, 17);
        ViewUtils.setTextSizeChange(textDeliveryDeadLine, 12, 17);
        ViewUtils.setTextSizeChange(textDeliveryArea, 12, 17);

        ViewUtils.setTextSizeChange(
                (AutoHideSoftInputEditView) findViewById(R.id.text_product_original_price),
                12, 17);

        ViewUtils.setTextSizeChange(
                (AutoHideSoftInputEditView) findViewById(R.id.text_group_count),
                12, 17);

        // isNew stays true for a new product and for a clone, so those forms get a start date of
        // tomorrow and a close date of the day after. Editing an existing product keeps the dates
        // setGroupData filled in.
        boolean isNew = true;

        if (StringUtils.isNotBlank(orderProductId)) {
            setGroupData(getIntent().getStringExtra(OrderProductTitle), getIntent().getStringExtra(OrderProductDesc),
                    getIntent().getStringExtra(OrderProductImageId), getIntent().getStringExtra(OrderProductRegularPrice),
                    getIntent().getIntExtra(GroupMaxAmount, 0), getIntent().getStringExtra(GroupPrice),
                    getIntent().getIntExtra(GroupMinAmount, 0), getIntent().getIntExtra(GroupLimit, 0),
                    getIntent().getStringExtra(GroupStart), getIntent().getStringExtra(GroupClose),
                    getIntent().getStringExtra(GroupNotice), getIntent().getIntExtra(DeliveryTime, 0),
                    getIntent().getStringExtra(DeliveryArea), getIntent().getIntExtra(GroupStatus, 1),
                    getIntent().getBooleanExtra(IsEditable, false));
            isNew = getIntent().getBooleanExtra(IsClone, false);

        } else {
            // A new product has no saved delivery values, so the rows are filled from the shop's
            // settings alone.
            findViewById(R.id.lay_group).setVisibility(View.VISIBLE);
            initDelivery();
        }
        if (isNew) {
            // Calendar.add moves by whole days across month ends; for example, from a month's last
            // day, the start lands on the 1st of the next month and the close on the 2nd.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date curDate = new Date(System.currentTimeMillis());
            Calendar calender = Calendar.getInstance();
            calender.setTime(curDate);
            calender.add(Calendar.DATE, 1);
            textGroupStart.setText(df.format(calender.getTime()));
            calender.add(Calendar.DATE, 1);
            textGroupClose.setText(df.format(calender.getTime()));
        }
    }

    /**
     * Fills the group form from the passed product. Blank or non-positive values become empty
     * fields. Blank dates become today and one month from today. A closed group disables only the
     * name field.
     */
    private void setGroupData(String title, String desc, String imageIds, String price, int groupMaxAmount,
                              String groupPrice, int groupMinAamunt, int groupLimit, String groupStart, String groupClose, String groupNotice,
                              int deliveryTime, String deliveryArea, int groupStatus, boolean isEditable) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        Calendar calender = Calendar.getInstance();
        calender.setTime(curDate);
        calender.add(Calendar.MONTH, 1);

        textProductName.setText(title);
        if(groupStatus==OrderProductMeta.PRODUCT_GROUP_STATUS_CLOSED){	   	
	    	textProductName.setEnabled(false);
	    }
        ((TextView) findViewById(R.id.text_product_original_price)).setText(price);
        ((TextView) findViewById(R.id.text_group_price))
                .setText(StringUtils.isBlank(groupPrice) ? "" : groupPrice);
        ((TextView) findViewById(R.id.text_group_min_amount))
                .setText(groupMinAamunt <= 0 ? "" : "" + groupMinAamunt);
        ((TextView) findViewById(R.id.text_group_limit))
                .setText(groupLimit <= 0 ? "" : "" + groupLimit);
        ((TextView) findViewById(R.id.text_group_count))
                .setText(groupMaxAmount <= 0 ? "" : "" + groupMaxAmount);
        ((TextView) findViewById(R.id.text_group_start))
                .setText(StringUtils.isBlank(groupStart) ? df.format(curDate) : groupStart);
        ((TextView) findViewById(R.id.text_group_close))
                .setText(StringUtils.isBlank(groupClose) ? df.format(calender.getTime()) : groupClose);
        ((TextView) findViewById(R.id.text_group_notice))
                .setText(StringUtils.isBlank(groupNotice) ? "" : groupNotice);
        ((TextView) findViewById(R.id.text_order_product_desc)).setText(desc == null ? "" : desc);

        // The delivery rows are filled asynchronously, after this method returns.
        initDelivery(deliveryTime, deliveryArea);
        setImages(imageIds);

        // A non-editable product has its type selector layout disabled; the group form is then
        // made visible in every case.
        if (!isEditable) {
            findViewById(R.id.lay_select_group).setEnabled(false);
        }
        findViewById(R.id.lay_group).setVisibility(View.VISIBLE);
    }

    /**
     * Builds the normal form with its rush option. Ticking rush shows the rush section only when
     * the shop can pay online. Otherwise the box is unticked right after the dialog opens, and the
     * pay-mode result decides whether it is ticked again.
     */
    private void initRushView() {
        findViewById(R.id.lay_select_rush).setVisibility(View.VISIBLE);
        findViewById(R.id.lay_select_group).setVisibility(View.GONE);
        checkRush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shopCanPayOnline) {
                    if (OrderProductDetailEditActivity.this.checkRush.isChecked()) {
                        findViewById(R.id.lay_rush).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.lay_rush).setVisibility(View.GONE);
                    }
                } else {
                    CuttDialog.createConfirmDialog(OrderProductDetailEditActivity.this.getActivity(), getLayoutInflater(),
                            getString(R.string.order_product_group_pay_online_notice_tilte),
                            getActivity().getString(R.string.order_product_rush_pay_online_notice),
                            getActivity().getString(R.string.msg_clear_confirm),
                            getActivity().getString(R.string.msg_clear_cancel), false, new CuttDialog.ConfirmCallback() {
                                @Override
                                public void onClick(View view) {
                                    new OrderAsyncTask(((ZhiyueApplication) getApplicationContext()).getZhiyueModel())
                                            .getAccountInfo(itemId, new GenericAsyncTask.Callback<AccountInfoMeta>() {

                                                @Override
                                                public void onBegin() {
                                                    longNotice(R.string.loading);
                                                }

                                                @Override
                                                public void handle(Exception ex, AccountInfoMeta result, int resultCode) {
                                                    if (ex == null && result != null
                                                            && StringUtils.equals(result.getCode(), "0")) {
                                                        ShopAccountPayModeActivity.startForResult(
                                                                OrderProductDetailEditActivity.this.getActivity(), itemId,
                                                                shopCanPayOnline, shopCashPayEnable,
                                                                StringUtils.isNotBlank(result.getAccount()),
                                                                REQUEST_SHOP_SET_PAY_MODE);
                                                    } else {
                                                        longNotice(getString(R.string.load_data_failed)
                                                                + (ex != null ? ex.getMessage() : "")
                                                                + (result != null ? result.getMessage() : ""));
                                                    }
                                                }
                                            });
                                }
                            }, new CuttDialog.ConfirmCallback() {
                                @Override
                                public void onClick(View view) {
                                    // The second callback goes through the unsaved-data check
                                    // instead of closing outright.
                                    checkAndConfirmFinish();
                                }
                            });
                    // Runs immediately after the dialog is shown, not when it is answered.
                    checkRush.setChecked(false);
                }
            }
        });
        ViewUtils.setTextSizeChange(
                (AutoHideSoftInputEditView) findViewById(R.id.text_order_product_original_price), 12, 17);
        ViewUtils.setTextSizeChange(
                (AutoHideSoftInputEditView) findViewById(R.id.text_order_product_stock), 12, 17);
        ViewUtils.setTextSizeChange((AutoHideSoftInputEditView) findViewById(R.id.text_rush_price), 12, 17);
        ViewUtils.setTextSizeChange((AutoHideSoftInputEditView) findViewById(R.id.text_rush_limit), 12, 17);
        ViewUtils.setTextSizeChange((AutoHideSoftInputEditView) findViewById(R.id.text_rush_max_amount), 12,
                17);
        ViewUtils.setTextSizeChange((TextView) findViewById(R.id.text_rush_start), 12, 17);
        ViewUtils.setTextSizeChange((TextView) findViewById(R.id.text_rush_close), 12, 17);

        if (StringUtils.isNotBlank(orderProductId)) {
            setRushData(getIntent().getStringExtra(OrderProductTitle), getIntent().getStringExtra(OrderProductDesc),
                    getIntent().getStringExtra(OrderProductImageId), getIntent().getStringExtra(OrderProductPrice),
                    getIntent().getStringExtra(OrderProductStock), getIntent().getBooleanExtra(RushType, false),
                    getIntent().getStringExtra(GroupPrice), getIntent().getIntExtra(GroupMaxAmount, 0),
                    getIntent().getIntExtra(GroupLimit, 0), getIntent().getStringExtra(GroupStart),
                    getIntent().getStringExtra(GroupClose), getIntent().getIntExtra(GroupStatus, 1),
                    getIntent().getBooleanExtra(IsEditable, false));
        } else {
            // A new product starts with the rush section hidden and both rush times set to now, in
            // the same yyyy-MM-dd HH:mm:ss form that timeClickListener splits.
            findViewById(R.id.lay_rush).setVisibility(View.GONE);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calender = Calendar.getInstance();
            ((TextView) findViewById(R.id.text_rush_start)).setText(df.format(calender.getTime()));
            ((TextView) findViewById(R.id.text_rush_close)).setText(df.format(calender.getTime()));
        }
    }

    /**
     * Fills the normal form. Rush fields are filled only when isRush is set, using the same empty
     * and default rules as setGroupData. The rush times always get values, so the pickers open on
     * a parsable time.
     */
    private void setRushData(String title, String desc, String imageIds, String price, String stock, boolean isRush,
                             String rushPrice, int rushMaxAmount, int rushLimit, String rushStart, String rushClose, int rushStatus,
                             boolean isEditable) {
        textProductName.setText(title);
        ((TextView) findViewById(R.id.text_order_product_original_price)).setText(price);
        ((TextView) findViewById(R.id.text_order_product_stock)).setText(stock == null ? "" : stock);
        textProductDesc.setText(desc == null ? "" : desc);

        setImages(imageIds);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        Calendar calender = Calendar.getInstance();
        calender.setTime(curDate);
        calender.add(Calendar.MONTH, 1);

        if (isRush) {
            checkRush.setChecked(true);
            findViewById(R.id.lay_rush).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_rush_price))
                    .setText(StringUtils.isBlank(rushPrice) ? "" : rushPrice);
            ((TextView) findViewById(R.id.text_rush_max_amount))
                    .setText(rushMaxAmount <= 0 ? "" : "" + rushMaxAmount);
            ((TextView) findViewById(R.id.text_rush_limit))
                    .setText(rushLimit <= 0 ? "" : "" + rushLimit);
            ((TextView) findViewById(R.id.text_rush_start))
                    .setText(StringUtils.isBlank(rushStart) ? df.format(curDate) : rushStart);
            ((TextView) findViewById(R.id.text_rush_close))
                    .setText(StringUtils.isBlank(rushClose) ? df.format(calender.getTime()) : rushClose);

        } else {
            findViewById(R.id.lay_rush).setVisibility(View.GONE);
            checkRush.setChecked(false);
            ((TextView) findViewById(R.id.text_rush_start)).setText(df.format(curDate));
            ((TextView) findViewById(R.id.text_rush_close)).setText(df.format(calender.getTime()));
        }

        if (!isEditable) {
            findViewById(R.id.lay_select_rush).setEnabled(false);
        }
    }

    /**
     * Adds each id from the joined string as a remote image. ImageCropController skips remote
     * images, since it only crops local ones.
     */
    private void setImages(String imageIds) {
        String imageIdList[] = imageIds.split(";");
        for (int i = 0; i < imageIdList.length; i++) {
            imageController.addRemoteImage(imageIdList[i]);
        }
    }

    /**
     * Wires the preview and confirm buttons and the four date and time fields; it must run after
     * both form builders have set up their views.
     */
    private void initActivityBtn() {
        ((Button) findViewById(R.id.btn_preview)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Preview needs only valid fields; confirm also needs at least one image.
                List<ImageDraftImpl> imageDraftList = imageController.getImageInfos();
                if (checkIsProductInfoValid()) {
                    double originalPrice = 0;
                    double originalPriceVirtual;

                    double groupPrice = 0;
                    int amountType = OrderProductMeta.PRODUCT_TYPE_NORMAL;
                    int groupMinAmount = 0;
                    String groupStart = "";
                    String groupClose = "";
                    String grourpNotice = "";

                    // Group forms send originalPrice as 0 and the entered price as
                    // originalPriceVirtual. Normal forms send the same value in both. For example,
                    // a group original price of 100 and a group price of 80 give originalPrice 0,
                    // originalPriceVirtual 100.0 and groupPrice 80.0.
                    if (isGroup) {
                        originalPriceVirtual = Double.valueOf(((TextView) findViewById(R.id.text_product_original_price)).getText().toString());
                        groupPrice = (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_group_price)).getText().toString()))
                                ? Double.valueOf(((TextView) findViewById(R.id.text_group_price)).getText().toString()) :
                                originalPriceVirtual;
                        amountType = OrderProductMeta.PRODUCT_TYPE_GROUP;
                        groupMinAmount = (StringUtils
                                .isNotBlank(((TextView) findViewById(R.id.text_group_min_amount)).getText().toString()))
                                ? Integer.valueOf(((TextView) findViewById(R.id.text_group_min_amount)).getText().toString())
                                : 0;
                        groupStart = ((TextView) findViewById(R.id.text_group_start)).getText().toString();
                        groupClose = ((TextView) findViewById(R.id.text_group_close)).getText().toString();
                        grourpNotice = ((TextView) findViewById(R.id.text_group_notice)).getText().toString();
                    } else {
                        originalPrice = Double.valueOf(((TextView) findViewById(R.id.text_order_product_original_price)).getText().toString());
                        originalPriceVirtual = originalPrice;
                        if (checkRush.isChecked()) {
                            amountType = OrderProductMeta.PRODUCT_TYPE_RUSH;
                            groupPrice = StringUtils
                                    .isNotBlank(((TextView) findViewById(R.id.text_rush_price)).getText().toString())
                                    ? Double
                                    .valueOf(((TextView) findViewById(R.id.text_rush_price)).getText().toString())
                                    : originalPriceVirtual;
                            groupStart = ((TextView) findViewById(R.id.text_rush_start)).getText().toString();
                            groupClose = ((TextView) findViewById(R.id.text_rush_close)).getText().toString();
                        }
                    }

                    // Group dates are parsed as days, with the close date running to the end of
                    // its day. Rush times are parsed with their time of day, and only when rush is
                    // ticked and both are set; otherwise both stay TIME_VALID. Any parse error
                    // shows the format message instead of opening the preview.
                    try {
                        long validStartTime = OrderProductMeta.TIME_VALID;
                        long validCloseTime = OrderProductMeta.TIME_VALID;
                        if (isGroup) {
                            validStartTime = DateUtils.genTimeMillis(groupStart);
                            validCloseTime = DateUtils.genDayMaxMillis(groupClose);
                        } else if (checkRush.isChecked() && StringUtils.isNotBlank(groupStart)
                                && StringUtils.isNotBlank(groupClose)) {
                            validStartTime = DateUtils.genTimeMillisForDateTime(groupStart);
                            validCloseTime = DateUtils.genTimeMillisForDateTime(groupClose);
                        }
                        OrderProductDetailPreviewActivity.start(OrderProductDetailEditActivity.this.getActivity(), null,
                                textProductName.getText().toString(), textProductDesc.getText().toString(),
                                originalPrice, originalPriceVirtual, shopImageId, shopName, shopSalesVolume, shopScore,
                                imageDraftList, amountType, groupPrice, groupStart, groupClose, groupMinAmount,
                                grourpNotice, 1, 0, 0, validStartTime, validCloseTime, 0);
                    } catch (Exception ex) {
                        longNotice(R.string.error_data_format);
                    }
                }
            }
        });
        ((Button) findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                List<ImageDraftImpl> imageDraftList = imageController.getImageInfos();
                // An empty image list stops the submit before validation and moves focus to the
                // add button.
                if (imageDraftList.size() == 0) {
                    longNotice(R.string.order_product_img_necessary);
                    ((ImageView) findViewById(R.id.btn_add_img)).requestFocus();
                } else if (checkIsProductInfoValid()) {
                    double originalPrice = 0;
                    double originalPriceVirtual = 0;
                    double groupPrice = 0;
                    int amountType = OrderProductMeta.PRODUCT_TYPE_NORMAL;
                    int groupMaxAmount = 0;
                    int groupLimit = 0;
                    int groupMinAmount = 0;
                    int stock = 0;
                    String groupStart = "";
                    String groupClose = "";
                    String grourpNotice = "";
                    // Group submits leave stock at 0 and send the count field as groupMaxAmount.
                    // They go through checkIsOverrideShopAndSubmit, since only the group form sets
                    // up the delivery rows.
                    if (isGroup) {
                        originalPriceVirtual = Double.valueOf(
                                ((TextView) findViewById(R.id.text_product_original_price)).getText().toString());
                        groupPrice = (StringUtils
                                .isNotBlank(((TextView) findViewById(R.id.text_group_price)).getText().toString()))
                                ? Double
                                .valueOf(((TextView) findViewById(R.id.text_group_price)).getText().toString())
                                : originalPriceVirtual;
                        amountType = OrderProductMeta.PRODUCT_TYPE_GROUP;
                        groupMinAmount = (StringUtils
                                .isNotBlank(((TextView) findViewById(R.id.text_group_min_amount)).getText().toString()))
                                ? Integer
                                .valueOf(
                                        ((TextView) findViewById(R.id.text_group_min_amount)).getText().toString())
                                : 0;
                        groupMaxAmount = (StringUtils
                                .isNotBlank(((TextView) findViewById(R.id.text_group_count)).getText().toString()))
                                ? Integer
                                .valueOf(((TextView) findViewById(R.id.text_group_count)).getText().toString())
                                : 0;
                        groupLimit = (StringUtils
                                .isNotBlank(((TextView) findViewById(R.id.text_group_limit)).getText().toString()))
                                ? Integer
                                .valueOf(((TextView) findViewById(R.id.text_group_limit)).getText().toString())
                                : 0;
                        groupStart = ((TextView) findViewById(R.id.text_group_start)).getText().toString();
                        groupClose = ((TextView) findViewById(R.id.text_group_close)).getText().toString();

                        grourpNotice = ((TextView) findViewById(R.id.text_group_notice)).getText().toString();
                        checkIsOverrideShopAndSubmit(originalPrice, originalPriceVirtual, stock, amountType, groupPrice,
                                groupMinAmount, groupMaxAmount, groupLimit, groupStart, groupClose, grourpNotice);
                    } else {
                        originalPrice = Double.valueOf(
                                ((TextView) findViewById(R.id.text_order_product_original_price)).getText().toString());
                        // Normal submits always send stock and skip the delivery check, passing
                        // deadline 0, no area and override 0. Rush amounts and times stay at their
                        // defaults unless rush is ticked.
                        originalPriceVirtual = originalPrice;
                        stock = Integer.valueOf(
                                ((TextView) findViewById(R.id.text_order_product_stock)).getText().toString());

                        if (checkRush.isChecked()) {
                            amountType = OrderProductMeta.PRODUCT_TYPE_RUSH;
                            groupPrice = StringUtils
                                    .isNotBlank(((TextView) findViewById(R.id.text_rush_price)).getText().toString())
                                    ? Double
                                    .valueOf(((TextView) findViewById(R.id.text_rush_price)).getText().toString())
                                    : originalPriceVirtual;
                            groupMaxAmount = (StringUtils
                                    .isNotBlank(((TextView) findViewById(R.id.text_rush_max_amount)).getText().toString()))
                                    ? Integer.valueOf(((TextView) findViewById(R.id.text_rush_max_amount)).getText()
                                    .toString())
                                    : 0;
                            groupLimit = (StringUtils
                                    .isNotBlank(((TextView) findViewById(R.id.text_rush_limit)).getText().toString()))
                                    ? Integer
                                    .valueOf(((TextView) findViewById(R.id.text_rush_limit)).getText().toString())
                                    : 0;
                            groupStart = ((TextView) findViewById(R.id.text_rush_start)).getText().toString();
                            groupClose = ((TextView) findViewById(R.id.text_rush_close)).getText().toString();
                        }

                        // String.valueOf turns the double into text; for example, 80 becomes
                        // "80.0".
                        submit(orderProductId, itemId, imageController.getImageInfos(),
                                textProductName.getText().toString(), textProductDesc.getText().toString(),
                                originalPrice, originalPriceVirtual, stock, amountType, String.valueOf(groupPrice),
                                groupMinAmount, groupMaxAmount, groupLimit, groupStart, groupClose, grourpNotice, 0, null,
                                0);
                    }
                }
            }
        });

        // Opens a date picker seeded from the field's yyyy-MM-dd text. Unparsable text, including
        // a missing part, falls back to today. Months are 1-based in the text and 0-based in the
        // dialog, hence the minus one here and the plus one on return.
        View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] strs = ((TextView) v).getText().toString().split("-");
                int year;
                int month;
                int day;
                try {
                    year = Integer.parseInt(strs[0]);
                    month = Integer.parseInt(strs[1]);
                    day = Integer.parseInt(strs[2]);
                } catch (Exception ex) {
                    Calendar curDate = Calendar.getInstance();
                    year = curDate.get(Calendar.YEAR);
                    month = curDate.get(Calendar.MONTH) + 1;
                    day = curDate.get(Calendar.DATE);
                }
                month = month - 1;
                new DatePickerDialog(OrderProductDetailEditActivity.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
                        String day;
                        String month = Integer.toString(monthOfYear + 1);
                        if (monthOfYear + 1 < 10)
                            month = "0" + month;
                        day = Integer.toString(dayOfMonth);
                        // Day and month are zero-padded so the text keeps the yyyy-MM-dd form that
                        // the parser above and DateUtils read; for example, 3 becomes "03".
                        if (dayOfMonth < 10)
                            day = "0" + day;
                        ((TextView) v).setText(selectedYear + "-" + month + "-" + day);
                    }
                }, year, month, day).show();
            }
        };

        // Rush times use two dialogs. The time dialog is shown first and the date dialog on top of
        // it, so the date is picked first. The date listener stores its parts in the shared
        // fields, and the time listener writes date, time and zero seconds into the clicked field.
        View.OnClickListener timeClickListener = new View.OnClickListener() {
            public void onClick(final View v) {
                // Splitting on dash, space or colon turns yyyy-MM-dd HH:mm:ss into six parts, of
                // which only the first five are read. A shorter result falls back to the current
                // date and time.
                String[] strs = ((TextView) v).getText().toString().split("[- :]");
                int month;
                int day;
                int hour;
                int minute;
                try {
                    OrderProductDetailEditActivity.this.year = Integer.parseInt(strs[0]);
                    month = Integer.parseInt(strs[1]) - 1;
                    day = Integer.parseInt(strs[2]);
                    hour = Integer.parseInt(strs[3]);
                    minute = Integer.parseInt(strs[4]);
                } catch (Exception ex) {
                    Calendar curDate = Calendar.getInstance();
                    OrderProductDetailEditActivity.this.year = curDate.get(Calendar.YEAR);
                    month = curDate.get(Calendar.MONTH);
                    day = curDate.get(Calendar.DATE);
                    hour = curDate.get(Calendar.HOUR_OF_DAY);
                    minute = curDate.get(Calendar.MINUTE);
                }
                // the date stays as it is when only the time is set
                strMonth = (month < 9 ? "0" : "") + (month + 1);
                // month is 0-based here, so the month test uses 9: month 8 gives "09" and month 9
                // gives "10". The day is 1-based and is tested against 10.
                strDay = (day < 10 ? "0" : "") + day;

                TimePickerDialog.OnTimeSetListener TimePickerListener = new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        hourStr = Integer.toString(hourOfDay);
                        minStr = Integer.toString(minute);
                        if (hourOfDay < 10) {
                            hourStr = "0" + hourStr;
                        }
                        if (minute < 10) {
                            minStr = "0" + minStr;
                        }
                        ((TextView) v).setText(year + "-" + strMonth + "-" + strDay + " "
                                + hourStr + ":" + minStr + ":" + "00");
                    }
                };
                // The time dialog is cancelable and closes on outside taps. Cancelling it leaves
                // the field unchanged even if a date was picked.
                timeDialog = new MyTimePickerDialog(OrderProductDetailEditActivity.this.getActivity(),
                        TimePickerListener, hour, minute, true);
                timeDialog.setCancelable(true);
                timeDialog.setCanceledOnTouchOutside(true);
                timeDialog.show();
                // The date dialog starts from the parsed date. It only updates the shared fields,
                // so a date picked here reaches the field only through the later time choice.
                new MyDatePickerDialog(OrderProductDetailEditActivity.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int currYear, int monthOfYear, int dayOfMonth) {
                        monthOfYear = monthOfYear + 1;
                        // This assignment updates the activity's year field, which the time
                        // listener reads.
                        year = currYear;
                        strMonth = Integer.toString(monthOfYear);
                        if (monthOfYear < 10)
                            strMonth = "0" + strMonth;
                        strDay = Integer.toString(dayOfMonth);
                        if (dayOfMonth < 10)
                            strDay = "0" + strDay;
                    }

                }, year, month, day).show();
            }
        };

        findViewById(R.id.text_group_start).setOnClickListener(dateClickListener);
        findViewById(R.id.text_group_close).setOnClickListener(dateClickListener);
        findViewById(R.id.text_rush_start).setOnClickListener(timeClickListener);
        findViewById(R.id.text_rush_close).setOnClickListener(timeClickListener);
    }

    /**
     * Time picker whose onStop does nothing, so the base class's stop handling is skipped.
     */
    class MyTimePickerDialog extends TimePickerDialog {

        public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                                  boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onStop() {

        }
    }

    /**
     * Date picker subclass whose onStop only defers to the base class.
     */
    class MyDatePickerDialog extends DatePickerDialog {

        public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                                  int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onStop() {
            super.onStop();
        }
    }

    /**
     * Compares the saved shop area with the field text. orderDeliveryMeta must be non-null, which
     * its one caller checks first.
     */
    private boolean checkIsDeliveryAreaChange() {
        if (!StringUtils.equals(orderDeliveryMeta.getArea(), textDeliveryArea.getText().toString())) {
            return true;
        }
        return false;
    }

    /**
     * Validates the form in a fixed order and stops at the first failure, showing a notice and
     * usually focusing the field. It returns true only when every check for the current form
     * passes.
     */
    private boolean checkIsProductInfoValid() {
        if (StringUtils.isBlank(textProductName.getText().toString())) {
            longNotice(R.string.order_product_name_necessary);
            textProductName.setFocusable(true);
            textProductName.requestFocus();
            return false;
        } else {
            if (isGroup) {
                //团购判断
                if (StringUtils
                        .isBlank(((TextView) findViewById(R.id.text_product_original_price)).getText().toString())) {
                    longNotice(R.string.order_product_price_necessary);
                    findViewById(R.id.text_product_original_price).setFocusable(true);
                    findViewById(R.id.text_product_original_price).requestFocus();
                    return false;
                }
                double originalPrice;
                double groupPrice;
                try {
                    originalPrice = Double
                            .valueOf(((TextView) findViewById(R.id.text_product_original_price)).getText().toString());
                } catch (Exception ex) {
                    longNotice(R.string.order_product_price_invalid);
                    return false;
                }

                // Prices must be above 0 and at most 9999999; for example, 0 and 10000000 are both
                // rejected.
                if (originalPrice <= 0 || originalPrice > 9999999d) {
                    longNotice(R.string.order_product_price_invalid);
                    findViewById(R.id.text_product_original_price).setFocusable(true);
                    findViewById(R.id.text_product_original_price).requestFocus();
                    return false;
                }
                if (StringUtils.isBlank(((TextView) findViewById(R.id.text_group_price)).getText().toString())) {
                    longNotice(R.string.group_product_price_necessary);
                    findViewById(R.id.text_group_price).setFocusable(true);
                    findViewById(R.id.text_group_price).requestFocus();
                    return false;
                } else {
                    try {
                        groupPrice = Double
                                .valueOf(((TextView) findViewById(R.id.text_group_price)).getText().toString());
                    } catch (Exception ex) {
                        longNotice(R.string.group_product_price_invalid);
                        return false;
                    }
                    if (groupPrice <= 0 || groupPrice > 9999999d) {
                        longNotice(R.string.group_product_price_invalid_larger);
                        findViewById(R.id.text_group_price).setFocusable(true);
                        findViewById(R.id.text_group_price).requestFocus();
                        return false;
                    }
                    // The group price must be strictly below the original price, so equal prices
                    // fail.
                    if (originalPrice <= groupPrice) {
                        longNotice(R.string.group_product_price_invalid_text);
                        return false;
                    }

                }
                //库存
                int stock = 0;
                // The count field is optional. When it is blank, stock stays 0 and the limit and
                // minimum checks below skip their upper bound. For example, a count of 20 rejects
                // a limit of 50, while a blank count accepts it.
                if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_group_count)).getText().toString())) {
                    try {
                        stock = Integer.valueOf(((TextView) findViewById(R.id.text_group_count)).getText().toString());
                    } catch (Exception ex) {
                        longNotice(R.string.group_product_stock_invalid_text);
                        return false;
                    }
                    if (stock <= 0 || stock > 9999) {
                        longNotice(R.string.group_product_stock_invalid_text);
                        findViewById(R.id.text_group_count).setFocusable(true);
                        findViewById(R.id.text_group_count).requestFocus();
                        return false;
                    }
                }

                if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_group_limit)).getText().toString())) {
                    int groupLimit;
                    try {
                        groupLimit = Integer
                                .valueOf(((TextView) findViewById(R.id.text_group_limit)).getText().toString());
                    } catch (Exception ex) {
                        longNotice(R.string.order_product_group_limit_invalid);
                        return false;
                    }
                    //库存不为0，团购限购不能大于库存
                    if (groupLimit <= 0 || (groupLimit> stock && stock!=0)) {
                        longNotice(R.string.rush_product_group_limit_invalid);
                        findViewById(R.id.text_group_limit).setFocusable(true);
                        findViewById(R.id.text_group_limit).requestFocus();
                        return false;
                    }
                }

                if (StringUtils.isNotBlank(((TextView) findViewById(R.id.text_group_min_amount)).getText().toString())) {
                    int groupMinAmount;
                    try {
                        groupMinAmount = Integer
                                .valueOf(((TextView) findViewById(R.id.text_group_min_amount)).getText().toString());
                    } catch (Exception ex) {
                        longNotice(R.string.order_product_group_min_amount_invalid);
                        return false;
                    }
                    //库存不为0，团购最低成团数不能大于库存、最小为1
                    if (groupMinAmount <= 0 || (groupMinAmount> stock && stock!=0)) {
                        longNotice(R.string.rush_product_group_min_amount_invalid);
                        findViewById(R.id.text_group_min_amount).setFocusable(true);
                        findViewById(R.id.text_group_min_amount).requestFocus();
                        return false;
                    }
                }

                // The delivery rows are visible only for to-home delivery, as set by initDelivery,
                // so their checks apply only then. The deadline must be from 1 to 30.
                if (findViewById(R.id.layout_delivery_area).getVisibility() == View.VISIBLE) {

                    if (StringUtils.isBlank(textDeliveryArea.getText().toString().trim())) {
                        longNotice(R.string.dispatch_no_area_alert);
                        textDeliveryArea.setFocusable(true);
                        textDeliveryArea.requestFocus();
                        return false;
                    }

                }
                // 配送截止时间
                if (findViewById(R.id.layout_delivery_deadline).getVisibility() == View.VISIBLE) {
                    int deliveryDeadLine;
                    try {
                        deliveryDeadLine = Integer
                                .valueOf(((TextView) findViewById(R.id.text_delivery_deadline)).getText().toString());
                    } catch (Exception ex) {
                        longNotice(R.string.order_product_delivery_deadline_invalid);
                        return false;
                    }
                    if (deliveryDeadLine < 1 || deliveryDeadLine > 30) {
                        longNotice(R.string.order_product_delivery_deadline_invalid);
                        textDeliveryDeadLine.setFocusable(true);
                        textDeliveryDeadLine.requestFocus();
                        return false;
                    }
                }
                return true;
            } else {
                //非团购商品判断
                if (StringUtils
                        .isBlank(((TextView) findViewById(R.id.text_order_product_original_price)).getText().toString())) {
                    longNotice(R.string.order_product_price_necessary);
                    findViewById(R.id.text_order_product_original_price).setFocusable(true);
                    findViewById(R.id.text_order_product_original_price).requestFocus();
                    return false;
                }
                double originalPrice;
                try {
                    originalPrice = Double.valueOf(
                            ((TextView) findViewById(R.id.text_order_product_original_price)).getText().toString());
                } catch (Exception ex) {
                    longNotice(R.string.order_product_price_invalid);
                    return false;
                }
                if (originalPrice <= 0 || originalPrice > 9999999d) {
                    longNotice(R.string.order_product_price_invalid);
                    findViewById(R.id.text_order_product_original_price).setFocusable(true);
                    findViewById(R.id.text_order_product_original_price).requestFocus();
                    return false;
                }

                // Normal products require a stock from 1 to 9999; unlike the group count, a blank
                // stock fails to parse and is rejected.
                int stock;
                try {
                    stock = Integer.valueOf(((TextView) findViewById(R.id.text_order_product_stock)).getText().toString());
                } catch (Exception ex) {
                    longNotice(R.string.order_product_stock_invalid);
                    return false;
                }
                if (stock <= 0 || stock > 9999) {
                    longNotice(R.string.order_product_stock_invalid);
                    findViewById(R.id.text_order_product_stock).setFocusable(true);
                    findViewById(R.id.text_order_product_stock).requestFocus();
                    return false;
                }

                // Rush checks: the rush price is required and must be below the original price.
                // The maximum amount is optional, but must be within 1 to 9999 and not above
                // stock. The limit is optional, but must be at least 1 and not above stock.
                if (checkRush.isChecked()) {
                    if (StringUtils.isBlank(((TextView) findViewById(R.id.text_rush_price)).getText().toString())) {
                        longNotice(R.string.rush_product_price_invalid);
                        findViewById(R.id.text_rush_price).setFocusable(true);
                        findViewById(R.id.text_rush_price).requestFocus();
                        return false;
                    } else {
                        double rushPrice;
                        try {
                            rushPrice = Double
                                    .valueOf(((TextView) findViewById(R.id.text_rush_price)).getText().toString());
                        } catch (Exception ex) {
                            longNotice(R.string.rush_product_price_invalid);
                            return false;
                        }
                        if (rushPrice <= 0 || rushPrice > 9999999d) {
                            longNotice(R.string.rush_product_price_invalid_text);
                            findViewById(R.id.text_rush_price).setFocusable(true);
                            findViewById(R.id.text_rush_price).requestFocus();
                            return false;
                        }
                        if (originalPrice <= rushPrice) {
                            longNotice(R.string.rush_product_original_price_larger);
                            return false;
                        }
                    }

                    if (StringUtils
                            .isNotBlank(((TextView) findViewById(R.id.text_rush_max_amount)).getText().toString())) {
                        int maxAmount;
                        try {
                            maxAmount = Integer
                                    .valueOf(((TextView) findViewById(R.id.text_rush_max_amount)).getText().toString());
                        } catch (Exception ex) {
                            longNotice(R.string.rush_product_stock_invalid);
                            return false;
                        }
                        if (maxAmount <= 0 || maxAmount > 9999) {
                            longNotice(R.string.rush_product_stock_invalid);
                            return false;
                        }
                        if (stock < maxAmount) {
                            longNotice(R.string.rush_product_max_amount_stock_larger);
                            return false;
                        }
                    }
                    int limit;
                    String strRushLimit = ((TextView) findViewById(R.id.text_rush_limit)).getText().toString();
                    if (StringUtils.isNotBlank(strRushLimit)) {
                        try {
                            limit = Integer.valueOf(strRushLimit);
                        } catch (Exception ex) {
                            longNotice(R.string.order_product_group_limit_invalid);
                            return false;
                        }
                        if (limit <= 0 || stock < limit) {
                            longNotice(R.string.rush_product_limit_invalid);
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * 若配送范围与自身设置不一致时，提示是否覆盖自身设置
     */
    private void checkIsOverrideShopAndSubmit(final double originalPrice, final double originalPriceVirtual, final int stock, final int amountType, final double groupPrice,
                                              final int groupMinAmount, final int groupMaxAmount, final int groupLimit, final String groupStart, final String groupClose, final String grourpNotice) {
        // Asks only when delivery is to-home and the area has changed. The first callback submits
        // with override 1, which also saves the new area into the shop's delivery settings; the
        // second submits with override 0. The deadline is parsed without a blank check here,
        // because validation has already required it whenever the rows are visible.
        if (orderDeliveryMeta != null && StringUtils.equals(orderDeliveryMeta.getToHome(), String.valueOf(1))
                && checkIsDeliveryAreaChange()) {
            CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(),
                    getString(R.string.delivery_area_change_notice), null, getString(R.string.btn_ok),
                    new CuttDialog.ConfirmCallback() {

                        @Override
                        public void onClick(View view) {
                            submit(orderProductId, itemId, imageController.getImageInfos(),
                                    textProductName.getText().toString(), textProductDesc.getText().toString(),
                                    originalPrice, originalPriceVirtual, stock, amountType, String.valueOf(groupPrice),
                                    groupMinAmount, groupMaxAmount, groupLimit, groupStart, groupClose, grourpNotice,
                                    Integer.valueOf(((TextView) findViewById(R.id.text_delivery_deadline)).getText()
                                            .toString()),
                                    ((TextView) findViewById(R.id.text_delivery_area)).getText().toString(), 1);
                        }
                    }, new CuttDialog.ConfirmCallback() {

                        @Override
                        public void onClick(View view) {
                            submit(orderProductId, itemId, imageController.getImageInfos(),
                                    textProductName.getText().toString(), textProductDesc.getText().toString(),
                                    originalPrice, originalPriceVirtual, stock, amountType, String.valueOf(groupPrice),
                                    groupMinAmount, groupMaxAmount, groupLimit, groupStart, groupClose, grourpNotice,
                                    Integer.valueOf(((TextView) findViewById(R.id.text_delivery_deadline)).getText()
                                            .toString()),
                                    ((TextView) findViewById(R.id.text_delivery_area)).getText().toString(),
                                    0);
                        }
                    });

        } else {
            // Without that prompt, a blank deadline is sent as 0.
            submit(orderProductId, itemId, imageController.getImageInfos(), textProductName.getText().toString(),
                    textProductDesc.getText().toString(), originalPrice, originalPriceVirtual, stock, amountType,
                    String.valueOf(groupPrice), groupMinAmount, groupMaxAmount, groupLimit, groupStart, groupClose,
                    grourpNotice, StringUtils.isBlank(
                            ((TextView) findViewById(R.id.text_delivery_deadline)).getText().toString()) ? 0 : Integer
                            .valueOf(((TextView) findViewById(R.id.text_delivery_deadline)).getText().toString()),
                    ((TextView) findViewById(R.id.text_delivery_area)).getText().toString(), 0);
        }
    }

    /**
     * Both branches send the same data, and override is passed on to createProduct in both. The
     * value only changes which callback handles the response.
     */
    private void submit(String productId, String itemId, List<ImageDraftImpl> imageDraftList, String title,
                        String description, double originalPrice, double originalPriceVirtual, int stock, int amountType,
                        String groupPrice, int groupMinAmount, int groupMaxAmount, int groupLimit, String groupStart,
                        String groupClose, String grourpNotice, int deliveryDeadLine, String deliveryArea, int override) {
        if (override == 1) {
            new OrderAsyncTask(((ZhiyueApplication) getApplicationContext()).getZhiyueModel()).createProduct(productId,
                    itemId, imageDraftList, title, description, originalPrice, originalPriceVirtual, stock, amountType,
                    groupPrice, groupMinAmount, groupMaxAmount, groupLimit, groupStart, groupClose, grourpNotice,
                    deliveryDeadLine, deliveryArea, override, new UpdateProductAndSaveCallback());
        } else {
            new OrderAsyncTask(((ZhiyueApplication) getApplicationContext()).getZhiyueModel()).createProduct(productId,
                    itemId, imageDraftList, title, description, originalPrice, originalPriceVirtual, stock, amountType,
                    groupPrice, groupMinAmount, groupMaxAmount, groupLimit, groupStart, groupClose, grourpNotice,
                    deliveryDeadLine, deliveryArea, override, new UpdateProductCallback());
        }
    }

    /**
     * Handles the create or update response. onBegin disables confirm against repeat taps, and
     * every failure re-enables it. Success deletes the crop files, records cliped and the returned
     * id, sets updated and finishes, so finish can choose the result.
     */
    class UpdateProductCallback implements OrderAsyncTask.OrderProductCallback {

        @Override
        public void onBegin() {
            findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_confirm).setEnabled(false);
        }

        @Override
        public void handle(Exception ex, OrderProductMeta message) {
            findViewById(R.id.header_progress).setVisibility(View.GONE);
            if (ex != null) {

                Notice.noticeException(OrderProductDetailEditActivity.this.getActivity(), ex);
                findViewById(R.id.btn_confirm).setEnabled(true);
            } else if (message != null && message.getCode() == 0) {
                longNotice(R.string.action_success);
                clearCropedImage();
                cliped = message.isProductCliped();
                orderProductId = message.getId();
                updated = true;
                finish();
            } else {
                longNotice(getString(R.string.action_fail) + (message != null ? " " + message.getMessage() : ""));
                findViewById(R.id.btn_confirm).setEnabled(true);
            }
        }
    }

    /**
     * Works like UpdateProductCallback, but on success it also writes the entered area into
     * orderDeliveryMeta and saves it through zhiyueModel before finishing.
     */
    class UpdateProductAndSaveCallback implements OrderAsyncTask.OrderProductCallback {

        @Override
        public void onBegin() {
            findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_confirm).setEnabled(false);
        }

        @Override
        public void handle(Exception ex, OrderProductMeta message) {
            findViewById(R.id.header_progress).setVisibility(View.GONE);
            if (ex != null) {

                Notice.noticeException(OrderProductDetailEditActivity.this.getActivity(), ex);
                findViewById(R.id.btn_confirm).setEnabled(true);
            } else if (message != null && message.getCode() == 0) {
                longNotice(R.string.action_success);
                orderDeliveryMeta.setArea(textDeliveryArea.getText().toString());
                zhiyueModel.updateOrderDelivery(orderDeliveryMeta, itemId);
                clearCropedImage();
                cliped = message.isProductCliped();
                orderProductId = message.getId();
                updated = true;
                finish();
            } else {
                longNotice(getString(R.string.action_fail) + (message != null ? " " + message.getMessage() : ""));
                findViewById(R.id.btn_confirm).setEnabled(true);
            }
        }
    }

    /**
     * Walks an image list one picture at a time, cropping each non-square local image to a square
     * through an external crop activity. Progress lives in an ImageCropContext holding the current
     * index, current image, output file and per-image cancel flags. onSaveInstanceState stores
     * that context as JSON, so a run can resume after recreation; each crop result re-enters
     * through onCroped.
     */
    class ImageCropController {
        ImageCropContext context;
        /**
         * A copy of the controller's list. Crop results are written here, and the finished list
         * replaces the controller's at the end.
         */
        List<ImageDraftImpl> imageDraftList = new ArrayList<ImageDraftImpl>();

        ImageCropController(List<ImageDraftImpl> imageDraftList, ImageCropContext ctx) {
            if (imageDraftList != null) {
                this.imageDraftList.addAll(imageDraftList);
            }

            context = ctx;
            // A new context starts at index 0 with all cancel flags at 0. A restored context
            // without flags gets a zeroed array sized to the list.
            if (context == null) {
                context = new ImageCropContext();
                context.setIndex(0);

                context.setCanceledList(new int[this.imageDraftList.size()]);
            }

            if (context.getCanceledList() == null) {
                context.setCanceledList(new int[this.imageDraftList.size()]);
            }
        }

        /**
         * Advances until it finds an image to crop, launches the crop and returns; the loop
         * resumes from onCroped. Remote and square images are marked as kept and skipped.
         */
        void goOn() {
            while (context.getIndex() < imageDraftList.size()) {
                context.setCurImage(imageDraftList.get(context.getIndex()));

                if (!context.getCurImage().isLocal()) {
                    context.setCanceledList(context.getIndex(), 0);
                    context.setIndex(context.getIndex() + 1);
                    continue;
                }

                BitmapFactory.Options opt = ImageResizer.decodeBitmapSizeFromFile(context.getCurImage().getPath());
                int width = opt.outWidth;
                int height = opt.outHeight;
                if (width == height) {
                    context.setCanceledList(context.getIndex(), 0);
                    context.setIndex(context.getIndex() + 1);
                    continue;
                }

                // Side of the square crop: the shorter side, capped at 1080. For example, 3000 by
                // 2000 gives 1080, and 800 by 600 gives 600.
                int need = Math.min(Math.min(height, width), 1080);
                File dir = ((ZhiyueApplication) getApplication()).getSystemManager().getAppImageDir();
                // The crop- prefix plus the current time names the output file, and
                // clearCropedImage relies on that prefix to delete it later.
                context.setCropedFileName(
                        dir.getAbsolutePath() + File.separator + "crop-" + System.currentTimeMillis());
                // The notice numbers images from 1.
                longNotice(String.format(getString(R.string.msg_crop_images), context.getIndex() + 1));

                ImageCrop.cropImageUri(getActivity(), Uri.fromFile(new File(context.getCurImage().getPath())),
                        Uri.fromFile(new File(context.getCropedFileName())), need, need, REQUEST_CODE_CROP_IMAGE);

                return;
            }

            // After the last image, entries whose crop was cancelled are removed, going backwards
            // so earlier indices stay valid. Taking the smaller size guards against a flag array
            // that is shorter or longer than the list.
            int size = Math.min(imageDraftList.size(), context.getCanceledList().length);
            for (int i = size - 1; i >= 0; i--) {
                if (context.getCanceledList()[i] == 1) {
                    context.getCanceledList()[i] = 0;
                    imageDraftList.remove(i);
                }
            }

            imageController.resetImageInfos(imageDraftList);
            // Clearing the context ends the run; the next picture result builds a new controller.
            context = null;
            ((EditText) findViewById(R.id.et_none)).requestFocus();
        }

        /**
         * A non-null result counts as a successful crop. Null counts as cancel and flags the image
         * for removal at the end of the run.
         */
        void onCroped(Intent data) {
            if (data != null) {
                ImageDraftImpl newImage = new ImageDraftImpl(context.getCropedFileName(), true);
                imageDraftList.set(context.getIndex(), newImage);

                // The live list is updated in place only if its entry at this index still points
                // at the original file, and only then is the output file recorded for deletion.
                List<ImageDraftImpl> inuseList = imageController.getImageInfos();
                if (inuseList.get(context.getIndex()).getPath().equals(context.getCurImage().getPath())) {
                    inuseList.get(context.getIndex()).setPath(context.getCropedFileName());
                    cropedImages.add(new String(context.getCropedFileName()));
                }

                context.setCanceledList(context.getIndex(), 0);
                context.setIndex(context.getIndex() + 1);
            } else {
                context.setCanceledList(context.getIndex(), 1);
                context.setIndex(context.getIndex() + 1);
            }

            goOn();
        }

    }

}
