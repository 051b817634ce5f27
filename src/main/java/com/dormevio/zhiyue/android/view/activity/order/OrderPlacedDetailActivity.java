/*
 * Shows one order's details and the actions allowed on it, for either the selling shop or the
 * buyer; OrderPlacedListActivity.isReceivedOrder(type) picks the side. onCreate takes the order
 * from the cached placed-order list, or fetches it through loadMeta, and then initActivityView
 * fills the info rows, the product rows and the status buttons. Each action button calls
 * OrderAsyncTask with ConfirmOrderCallback or ApplyOrderCallback. On success these put the order
 * id in the activity result and call reloadMeta, which refetches the order and rebuilds only the
 * buttons. For rush or group orders that show a QR code while awaiting or confirmed by the shop, a
 * Handler polls the order every 5 seconds. The needLoop and notLoop flags control that polling:
 * onPause, finish, onDestroy and pull-to-refresh stop it, and onResume restarts it.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta.OrderOrderMetaStatus;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductCountMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMetas;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.activity.chatting.ChattingActivityFactory;
import com.dormevio.zhiyue.android.view.activity.vip.OrderClosedDialog;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;
import com.dormevio.zhiyue.android.view.widget.CuttListDialog;
import com.dormevio.zhiyue.android.view.widget.NLPullRefreshView;
import com.dormevio.zhiyue.android.view.widget.SlidingMenu;

import java.util.List;

/**
 * Reads orderId, type and showShareDiscount from its launch Intent, and reports back to the caller
 * through setResult with an Intent built by buildResultIntent.
 */
public class OrderPlacedDetailActivity extends FrameActivity {
	
	/**
	 * Request code for OrderProductCommentListActivity; onActivityResult reloads the order when it
	 * returns RESULT_OK.
	 */
	static final int REQUEST_CODE_REVIEW = 7;

	/**
	 * Passed to ProductCommentShopActivity from the shop-side review button; onActivityResult does
	 * not check this code.
	 */
	static final int REQUEST_REVIEW_SHOP = 5;
	/**
	 * Passed to ProductCommentCustomerActivity when the order has exactly one product; a RESULT_OK
	 * return triggers reloadMeta.
	 */
	static final int REQUEST_REVIEW_DETAIL = 6;

	/**
	 * Used when opening OrderCustomerAppealActivity; RESULT_OK triggers a result Intent and a
	 * reload.
	 */
	static final int REQUEST_CODE_APPEAL = 8;
	/**
	 * Used when opening OrderPayActivity for a repeat payment; RESULT_OK triggers a result Intent
	 * and a reload.
	 */
	static final int REQUEST_CODE_PAY = 9;
	/**
	 * Seconds per day, per hour and per minute, used by toTransRemain to split the remaining
	 * group-buy time.
	 */
	static final long DayToSecond = 24 * 60 * 60;
	static final long HourToSecond = 60 * 60;
	static final long MiniteToSecond = 60;

	static final String CREATE_TIME = "CREATE_TIME";
	/**
	 * Intent extra keys. OrderId is also the key of the order id in the result Intent that
	 * buildResultIntent, hasOrderIdForResult and getOrderIdForResult share.
	 */
	static final String OrderId = "orderId";
	static final String Type = "type";
	/**
	 * Keys looked up in the order's data map (meta.getData()) for the customer phone, address and
	 * message.
	 */
	static final String TEL = "tel";
	static final String FIELDS_ADDR = "addr";
	static final String FIELDS_NAME = "name";
	static final String FIELDS_TEL = "tel";
	static final String ADD = "addr";
	static final String MEMO = "memo";
	/**
	 * Extra telling initActivityView to open the share-discount dialog once after the order is
	 * first rendered.
	 */
	static final String ShowShareDiscount = "showShareDiscount";
	
	/**
	 * Image id of the last product row that insertProduct filled with a picture.
	 */
	String imageId;
	/**
	 * The most recent dialog from showLoadingDialog; both action callbacks dismiss it, so
	 * showLoadingDialog must run before the request starts.
	 */
	Dialog loadingDialog;
	/**
	 * Current order; it starts from the cache or a fetch and is replaced by each successful
	 * loadMeta, reloadMeta or poll.
	 */
	OrderOrderMeta meta;
	/**
	 * Left pointing at the last product of the list by initProductInfo; the buyer review button
	 * uses it as the only product when the order has exactly one.
	 */
	OrderProductCountMeta countItem;
	NLPullRefreshView refreshOrder;
  Button btnApplyOrder, btnCancelOrder, btnConfirmOrder;
  /**
   * Customer phone row, kept as a field because initBtn later toggles its call icon, so
   * initOrderInfo has to run before initBtn.
   */
  View customerTel;
	boolean showShareDiscount;
	
  private static final String SELF = "self";
  private static final String TO_HOME = "toHome";
  private static final String ADDRESS = "fetchAddress";
  private static final String MINAMOUNT = "minAmount";

	/**
	 * orderId comes from the launch Intent and is overwritten by initBtn with meta.getOrderId();
	 * type keeps the caller's value for the whole life of the screen.
	 */
	String orderId, type;
  List<OrderProductCountMeta> orderProductCountMetaList;
  /**
   * needLoop marks that the QR-code order should be polled; notLoop makes a pending runnable do
   * nothing. handler and runnable hold the one scheduled poll and are null when none is set.
   */
  boolean needLoop = false;boolean notLoop = false;Handler handler;Runnable runnable;
  
	/**
	 * Opens the detail for an order of the given list type and expects a result, so the caller can
	 * refresh that order when the result carries its id.
	 */
	public static void startForResult(Activity activity, String orderId, String type, int requestCode) {
    Intent intent = new Intent(activity, OrderPlacedDetailActivity.class);
    
    intent.putExtra(OrderId, orderId);
    intent.putExtra(Type, type);
    activity.startActivityForResult(intent, requestCode);
  }
  
  /**
   * Same as the four-argument start with the share-discount dialog turned off.
   */
  public static void start(Activity activity, String orderId, String type) {
		start(activity, orderId, type, false);
  }
  
  /**
   * Starts without expecting a result; when showShareDiscount is true, the share dialog opens once
   * the order has been rendered.
   */
  public static void start(Activity activity, String orderId, String type, boolean showShareDiscount) {
  	Intent intent = new Intent(activity, OrderPlacedDetailActivity.class);
  	
  	intent.putExtra(OrderId, orderId);
  	intent.putExtra(Type, type);
  	intent.putExtra(ShowShareDiscount, showShareDiscount);
  	activity.startActivity(intent);
  }

	/**
	 * Shortcut that fixes the list type to "0" and expects a result.
	 */
	public static void startForPlacedOrderForResult(Activity activity, String orderId, int requestCode) {
		Intent intent = new Intent(activity, OrderPlacedDetailActivity.class);
    
    intent.putExtra(OrderId, orderId);
    intent.putExtra(Type, "0");
    activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Shortcut that fixes the list type to "1"; no result is expected.
	 */
	public static void startForConfirmedOrder(Activity activity, String orderId) {
		Intent intent = new Intent(activity, OrderPlacedDetailActivity.class);
    
    intent.putExtra(OrderId, orderId);
    intent.putExtra(Type, "1");
    activity.startActivity(intent);
	}
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout has to be set before initSlidingMenu, since the menu and every findViewById below
    // depend on the inflated views.
    setContentView(R.layout.order_detail_layout);
    super.initSlidingMenu();
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    Intent intent = getIntent();
    orderId = intent.getStringExtra(OrderId);
    type = intent.getStringExtra(Type);
    showShareDiscount = intent.getBooleanExtra(ShowShareDiscount, false);
    // Looks the order up in the placed-order list already held in memory; a miss (null) makes the
    // screen fetch it from the server instead.
    meta = ((ZhiyueApplication) getApplication()).getZhiyueModel().getOrderManagers().getOrderPlacedListManager()
    .findOrder(type, orderId);
    refreshOrder = (NLPullRefreshView) findViewById(R.id.refresh_order);
    refreshOrder.setRefreshListener(new NLPullRefreshView.RefreshListener() {
			@Override
			public void onRefresh(NLPullRefreshView view) {
				// A manual refresh cancels the scheduled poll so two fetches do not run together;
				// if the order is still pending, the rebuilt buttons restart polling.
				if(needLoop){
					notLoop=true;
					stopPost();
				}

				loadMeta();
			}
		});
    // With a cached order the screen is drawn at once and not fetched; only a pull-to-refresh
    // brings fresh data in that case.
    if (meta == null) {
      loadMeta();
    } else {
      initActivityView();
    }
  }
  
	
  
  @Override
	public void onDestroy() {
		super.onDestroy();
		// Stops polling so a delayed runnable cannot fetch and touch views of a destroyed
		// activity.
		if(needLoop){
			stopPost();
		}

		// Frees the bitmaps held by the product thumbnails and the QR code image.
		ImageWorker.recycleImageViewChilds(findViewById(R.id.order_detail_list));
		
		ImageWorker.recycleImageViewChilds(findViewById(R.id.qrcode_order));
		
	}

	/**
	 * Full load: the progress header shows while the order body and action bar are hidden; on
	 * success the whole screen is rebuilt and the body shown again.
	 */
	private void loadMeta() {
    new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).getOrderOrderInfo(orderId,
        new OrderAsyncTask.OrderOrderCallback() {

					@Override
          public void onBegin() {
            findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.order_body).setVisibility(View.GONE);
            findViewById(R.id.lay_take_status).setVisibility(View.GONE);
          }

          @Override
          public void handle(Exception ex, OrderOrderMeta result) {
            findViewById(R.id.header_progress).setVisibility(View.INVISIBLE);

						// Called on success and failure alike so the pull-to-refresh gesture
						// always ends.
						refreshOrder.finishRefresh();

            if (ex == null && result != null) {
              meta = result;
              initActivityView();
              findViewById(R.id.order_body).setVisibility(View.VISIBLE);
            } else {
              // On failure the body stays hidden after onBegin, so only the error notice and the
              // header remain.
              Notice.noticeException(getActivity(), ex);
            }
					}
        });
  }
  
  /**
   * Fills order info, products and buttons in that order, because initBtn relies on customerTel
   * and orderProductCountMetaList set by the first two.
   */
  private void initActivityView() {
    if (meta != null) {
      initOrderInfo();
      initProductInfo();
      initBtn();
      findViewById(R.id.body).setVisibility(View.VISIBLE);

			if (showShareDiscount) {
				OrderShareDiscountDialog sharePopup = new OrderShareDiscountDialog(getActivity(), new OrderShareDiscountDialog.CallBack() {
					@Override
					public void onShare() {
						shareDiscount();
					}
				});
				sharePopup.show();

				// Clearing the flag keeps later rebuilds (pull-to-refresh) from showing the share
				// dialog again.
				showShareDiscount = false;
			}
    }
  }
  
  /**
   * Fills the label/value rows; each row layout has a menu_name label and a menu_content value.
   */
  private void initOrderInfo() {
    View lay_order_id = findViewById(R.id.order_id);
    View lay_order_create_time = findViewById(R.id.order_create_time);
    View lay_order_customer_name = findViewById(R.id.order_customer_name);
    View lay_order_customer_address = findViewById(R.id.order_customer_address);
    View lay_order_customer_message = findViewById(R.id.order_customer_message);
    View lay_order_pay_ways = findViewById(R.id.order_pay_ways);
    customerTel = findViewById(R.id.order_customer_phone);
    View lay_order_dispatch_ways = findViewById(R.id.order_dispatch_ways);
    View lay_order_fetch_address = findViewById(R.id.order_fetch_address);
    View lay_order_shop_phone = findViewById(R.id.order_shop_phone);
    
    ((TextView) lay_order_id.findViewById(R.id.menu_name)).setText(R.string.order_number);
    ((TextView) lay_order_id.findViewById(R.id.menu_content)).setText(meta.getOrderId());
    
    ((TextView) lay_order_create_time.findViewById(R.id.menu_name)).setText(R.string.order_time);
    ((TextView) lay_order_create_time.findViewById(R.id.menu_content)).setText(DateUtils.format(meta.getCreateTime()));
    
    ((TextView) lay_order_customer_name.findViewById(R.id.menu_name)).setText(R.string.hint_username);
    ((TextView) lay_order_customer_name.findViewById(R.id.menu_content)).setText(meta.getBuyer().getName());
    
    ((TextView) customerTel.findViewById(R.id.menu_name)).setText(R.string.shop_phone);
    ((TextView) customerTel.findViewById(R.id.menu_content)).setText(meta.getData().get(TEL));
    
    ((TextView) lay_order_customer_address.findViewById(R.id.menu_name)).setText(R.string.admin_post_contact_title_address);
    ((TextView) lay_order_customer_address.findViewById(R.id.menu_content)).setText(meta.getData().get(FIELDS_ADDR));
    
    // The buyer message row is shown only when the memo is not blank; otherwise it is removed from
    // the layout.
    if (StringUtils.isNotBlank(meta.getData().get(MEMO))) {
    	((TextView) lay_order_customer_message.findViewById(R.id.menu_name)).setText(R.string.order_consumer_message);
      ((TextView) lay_order_customer_message.findViewById(R.id.menu_content)).setText(meta.getData().get(MEMO));
    } else {
      lay_order_customer_message.setVisibility(View.GONE);
    }
    
    ((TextView) lay_order_pay_ways.findViewById(R.id.menu_name)).setText(R.string.order_pay_way);
    ((TextView) lay_order_pay_ways.findViewById(R.id.menu_content)).setText(meta.getPay().getPayStatusMessage());
    ((TextView) lay_order_pay_ways.findViewById(R.id.menu_content)).setTextColor(getActivity().getResources().getColor(R.color.iOS7_d0));
    ((ImageView) customerTel.findViewById(R.id.img_call)).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dials the customer number from the data map with a "tel:" prefix, as
			// ViewUtils.callTelephone expects a URI string.
			ViewUtils.callTelephone(getActivity(), "tel:"+meta.getData().get(TEL));
		}
	});
    
    // The dispatch rows appear only when the data map has a self or toHome key, and only the value
    // "1" sets the text. If both are "1", toHome is handled second and wins: the label says home
    // delivery and the fetch-address row is hidden again.
    if (meta.getData().get(SELF) != null || meta.getData().get(TO_HOME) != null) {
      
      if (meta.getData().get(SELF) != null) {
        if ("1".equals(meta.getData().get(SELF))) {
          ((TextView) lay_order_dispatch_ways.findViewById(R.id.menu_name)).setText(R.string.order_dispatch_way);
          ((TextView) lay_order_dispatch_ways.findViewById(R.id.menu_content)).setText(R.string.dispatch_self);
          
          // Self pickup shows the pickup address stored under "fetchAddress".
          lay_order_fetch_address.setVisibility(View.VISIBLE);
          ((TextView) lay_order_fetch_address.findViewById(R.id.menu_name)).setText(R.string.order_dispatch_address);
          ((TextView) lay_order_fetch_address.findViewById(R.id.menu_content)).setText(meta.getData().get(
              "fetchAddress"));
        }
      }
      
      if (meta.getData().get(TO_HOME) != null) {
        if ("1".equals(meta.getData().get(TO_HOME))) {
          ((TextView) lay_order_dispatch_ways.findViewById(R.id.menu_name)).setText(R.string.order_dispatch_way);
          ((TextView) lay_order_dispatch_ways.findViewById(R.id.menu_content)).setText(R.string.dispatch_to_home);
          
          lay_order_fetch_address.setVisibility(View.GONE);
        }
      }
      
    } else {
      lay_order_dispatch_ways.setVisibility(View.GONE);
      lay_order_fetch_address.setVisibility(View.GONE);
    }
    
    // The shop phone is shown only on the buyer side and only when the shop owner has a phone
    // number.
    if(StringUtils.isNotBlank(meta.getItem().getOwner().getTel())&&!OrderPlacedListActivity.isReceivedOrder(type)){
    	((TextView) lay_order_shop_phone.findViewById(R.id.menu_name)).setText(R.string.order_shop_phone);
    	((TextView) lay_order_shop_phone.findViewById(R.id.menu_content)).setText(meta.getItem().getOwner().getTel());
    }else{
    	lay_order_shop_phone.setVisibility(View.GONE);
    }
    
    //团购信息
    if (meta.getType()==OrderOrderMeta.ORDER_GROUP_TYPE&&meta.getGroup()!=null) {
    	findViewById(R.id.group_buy_info).setVisibility(View.VISIBLE);
  
    	((TextView) findViewById(R.id.group_buying_time_begin)).setText(DateUtils.format(meta.getGroup().getStartTime()));
    	((TextView) findViewById(R.id.group_buying_time_end)).setText(DateUtils.format(meta.getGroup().getCloseTime()));

    	((TextView) findViewById(R.id.group_buying_amount_begin)).setText(meta.getGroup().getMinAmount());
    	((TextView) findViewById(R.id.group_buying_amount_join)).setText(meta.getGroup().getSellAmount());
    	
    	toTransRemain(meta.getGroup().getCloseTime());
    	
    	((TextView) findViewById(R.id.warn_text)).setText(meta.getGroup().getNotice());
    }else{
    	findViewById(R.id.group_buy_info).setVisibility(View.GONE);
    }

    // Each value falls back to 0 if parsing fails, and parsing stops at the first failure. For
    // example, amount "12.5", discount "x" and turnover "10" give 12.5, 0 and 0.
    Float amount = new Float(0);
    Float discount = new Float(0);
    Float turnover = new Float(0);
    try {
      amount = Float.valueOf(meta.getAmount());
      discount = Float.valueOf(meta.getDiscount());
      turnover = Float.valueOf(meta.getTurnover());
    } catch (Exception e) {
      
    }
    
    // The shop side sees the turnover; the buyer sees the amount and, when the discount is above
    // 0, a separate "- discount" line.
    if (OrderPlacedListActivity.isReceivedOrder(type)) {
      ((TextView) findViewById(R.id.order_all_price)).setText(StringUtils.formatPrice(turnover.floatValue())
          + getString(R.string.pay_account_unit));
    } else {
      ((TextView) findViewById(R.id.order_all_price)).setText(StringUtils.formatPrice(amount.floatValue())
          + getString(R.string.pay_account_unit));
      
      if (discount > 0) {
        findViewById(R.id.lay_order_discount).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.order_discount)).setText("- " + StringUtils.formatPrice(discount.floatValue())
            + getString(R.string.pay_account_unit));
      } else {
        findViewById(R.id.lay_order_discount).setVisibility(View.GONE);
      }
    }
    
  }
  
  /**
   * Rebuilds the product rows from meta.getProducts() and adds up the quantities; a null list
   * leaves the existing rows as they are.
   */
  private void initProductInfo() {
    
    int totalPruducts = 0;
    orderProductCountMetaList = meta.getProducts();
    if (orderProductCountMetaList != null) {
      
    	// The old thumbnails are recycled and the rows cleared before inserting, so a refetch does
    	// not stack duplicate rows.
    	ImageWorker.recycleImageViewChilds(findViewById(R.id.order_detail_list));
    	((LinearLayout) findViewById(R.id.order_detail_list)).removeAllViewsInLayout();
      for (int i = 0; i < orderProductCountMetaList.size(); i++) {
        countItem = orderProductCountMetaList.get(i);
        
        insertProduct(countItem);
        
        totalPruducts += countItem.getNum();
      }
    }
    
    // The list is made visible only when the quantity total is non-zero; with a total of 0 its
    // visibility is left as the layout set it.
    if (totalPruducts != 0) {
      findViewById(R.id.order_detail_list).setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Asks the server-side URL builder for an image sized to needWidth×needHeight and lets the
   * scoped fetcher load it into the view; the callback adds no work.
   */
  private void initImageView(final ImageView imageView, String image, int needWidth, int needHeight) {
    
    // With a blank image id the view keeps its current content and nothing is fetched.
    if (StringUtils.isBlank(image)) {
      return;
    }
    
    String url = ZhiyueUrl.genImageUrl(image, needWidth, needHeight);
    ((ZhiyueApplication) getApplication()).createScopedImageFetcher().loadImageByUrl(
        url, imageView, new ImageWorker.ImageQuery.Callback() {
          
          @Override
          public void handle(ImageWorker.ImageQuery query, Bitmap bitmap) {
          }
        });
  }

  /**
   * Chooses the status text, seller memo row, call icon and action buttons from the side (shop or
   * buyer) and meta.getStatus(). Besides initActivityView, reloadMeta and each poll call it again,
   * so every branch sets visibility and listeners afresh.
   */
  private void initBtn() {
    final Intent intent = new Intent(getActivity(), OrderPlacedDetailActivity.class);
    // Takes the id from the fetched order so every action below uses the server's id.
    orderId = meta.getOrderId();
    final View buttonView = findViewById(R.id.lay_take_status);
    final View sellerMemo = findViewById(R.id.order_shop_messages);
    // Hidden first so that a rebuild without reason or memo clears an earlier value. Reason "R"
    // plus memo "M" shows "R M"; reason alone shows "R "; memo alone shows "M".
    sellerMemo.setVisibility(View.GONE);
		if(StringUtils.isNotBlank(meta.getReason())){
			((TextView) sellerMemo.findViewById(R.id.menu_content)).setText(meta.getReason()+" ");
			if(StringUtils.isNotBlank(meta.getSellerMemo())){
				((TextView) sellerMemo.findViewById(R.id.menu_content)).setText(meta.getReason()+" "+meta.getSellerMemo());
			}
			sellerMemo.setVisibility(View.VISIBLE);
		}else if(StringUtils.isNotBlank(meta.getSellerMemo())){
    	((TextView) sellerMemo.findViewById(R.id.menu_content)).setText(meta.getSellerMemo());
      sellerMemo.setVisibility(View.VISIBLE);
    }


    btnApplyOrder = (Button) buttonView.findViewById(R.id.btn_apply_order);
    btnCancelOrder = (Button) buttonView.findViewById(R.id.btn_cancel_order);
    btnConfirmOrder = (Button) buttonView.findViewById(R.id.btn_confirm_order);
    ((TextView) findViewById(R.id.order_status)).setText(meta.getStatusMessage());
	  ImageView btnShare = (ImageView) findViewById(R.id.btn_share);
	  // The share icon starts hidden and is shown again only on the buyer side when the order has
	  // a share discount.
	  btnShare.setVisibility(View.GONE);
    // Shop side: the call icon appears only when the customer phone is set, and the seller memo
    // row is labelled as the closing explanation.
    if (OrderPlacedListActivity.isReceivedOrder(type)) {
    	if(StringUtils.isNotBlank(meta.getData().get(TEL))){
    		((ImageView) customerTel.findViewById(R.id.img_call)).setVisibility(View.VISIBLE);
    	}else{
    		((ImageView) customerTel.findViewById(R.id.img_call)).setVisibility(View.GONE);
    	}
    	
    	if (sellerMemo.getVisibility()==View.VISIBLE) {
    		((TextView) sellerMemo.findViewById(R.id.menu_name)).setText(R.string.order_close_intro);
    	}
    	
      // Shop-side actions by status. Any status without buttons just hides the action bar, and an
      // unknown status leaves the bar as it was.
      switch (meta.getStatus()) {
			case OrderOrderMetaStatus.USER_OFFLINE:
      case OrderOrderMetaStatus.SHOP_UNCONFIRM:
        buttonView.setVisibility(View.VISIBLE);
        btnApplyOrder.setVisibility(View.GONE);
        btnCancelOrder.setVisibility(View.VISIBLE);
        // Group orders can only be closed by the shop here; other orders also get a confirm
        // button.
        if(meta.getType()==OrderOrderMeta.ORDER_GROUP_TYPE){
        	btnConfirmOrder.setVisibility(View.GONE);
        }else{
        	btnConfirmOrder.setVisibility(View.VISIBLE);
        }
        
        btnCancelOrder.setText(R.string.oreder_close_text);
        btnConfirmOrder.setText(R.string.order_shop_confirm_text);
        
        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View ignore) {
			ViewUtils.setViewPause(btnCancelOrder);
			ViewUtils.setViewPause(btnConfirmOrder);

			// Closing goes through OrderClosedDialog; after it reports a close, the screen sets
			// its result and rebuilds the buttons from fresh data.
			new OrderClosedDialog(getActivity(), meta,new OrderClosedDialog.CloseCallback() {
				@Override
				public void onClosed() {
					Intent cData = buildResultIntent();
					setResult(RESULT_OK, cData);
					reloadMeta();
				}
			}).show();
          }
        });
        
        btnConfirmOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View view) {
						ViewUtils.setViewPause(btnCancelOrder);
						ViewUtils.setViewPause(btnConfirmOrder);

						// The loading dialog has to be shown before the request, because
						// ConfirmOrderCallback.handle dismisses loadingDialog.
						showLoadingDialog(R.string.order_dealing_shop_text);
            new OrderAsyncTask( ((ZhiyueApplication) getApplication()).getZhiyueModel()).confirmOrder(
								orderId, new ConfirmOrderCallback(R.string.order_confirmed_shop_text));
          }
        });
        break;
      
      case OrderOrderMetaStatus.SHOP_CONFIRMED:
        buttonView.setVisibility(View.VISIBLE);
        // After the shop has confirmed, an online-paid order can only be refunded by the shop; any
        // other payment type can only be closed.
        if (OrderOrderMeta.TYPE_ONLINE_PAY == meta.getPay().getType()) {
          btnApplyOrder.setVisibility(View.VISIBLE);
          btnApplyOrder.setText(R.string.order_refund);
          btnCancelOrder.setVisibility(View.GONE);
          btnConfirmOrder.setVisibility(View.GONE);
          
          btnApplyOrder.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
							ViewUtils.setViewPause(btnApplyOrder);
              CuttDialog.createConfirmDialog(OrderPlacedDetailActivity.this, getLayoutInflater(),
                  getString(R.string.order_dialog_refund_text), "", getString(R.string.btn_ok), true,
                  new CuttDialog.ConfirmCallback() {
                    
                    @Override
                    public void onClick(View v) {
                      showLoadingDialog(R.string.order_dealing_refund_text);
                      // A refund by the shop goes through orderCancel with empty extra arguments.
                      new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).orderCancel(
                          orderId, "", "",
                          new ApplyOrderCallback(R.string.order_refund_success_from_shop));
                    }
                  });
            }
          });
          
        } else {
          btnApplyOrder.setVisibility(View.GONE);
          btnCancelOrder.setVisibility(View.VISIBLE);
          btnConfirmOrder.setVisibility(View.GONE);
          
          btnCancelOrder.setText(R.string.oreder_close_text);
          
          btnCancelOrder.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
							ViewUtils.setViewPause(btnCancelOrder);

							new OrderClosedDialog(getActivity(), meta,new OrderClosedDialog.CloseCallback() {
								@Override
								public void onClosed() {
									Intent cData = buildResultIntent();
									setResult(RESULT_OK, cData);
									reloadMeta();
								}
							}).show();
            }
          });
        }
        
        break;
			case OrderOrderMetaStatus.USER_ONLINE:
				buttonView.setVisibility(View.GONE);
				break;

			case OrderOrderMetaStatus.USER_CONFIRMED:
			case OrderOrderMetaStatus.ORDER_DONE:
				buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.USER_CANCEL:
				buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.SHOP_CANCEL:
				buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.USER_UNREVIEW:
			case OrderOrderMetaStatus.USER_REVIEWED:
        buttonView.setVisibility(View.VISIBLE);
        btnApplyOrder.setVisibility(View.GONE);
        btnCancelOrder.setVisibility(View.VISIBLE);
        btnConfirmOrder.setVisibility(View.GONE);
        
        btnCancelOrder.setText(R.string.product_comment_details_title);
        
        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            // Shop side opens the review list for all of the order's products.
            ProductCommentShopActivity.start(
								getActivity(), meta.getOrderId(), meta.getProducts(), REQUEST_REVIEW_SHOP);
					}
        });
        
        break;

			// While a refund is pending, the status text turns to the iOS7_f0 color and the shop
			// can refuse or grant the refund, each after a confirm dialog.
			case OrderOrderMetaStatus.REFUNDING:
        buttonView.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.order_status)).setTextColor(getActivity().getResources().getColor(R.color.iOS7_f0) );
        btnApplyOrder.setVisibility(View.GONE);
        btnCancelOrder.setVisibility(View.VISIBLE);
        btnConfirmOrder.setVisibility(View.VISIBLE);
        
        btnCancelOrder.setText(R.string.order_refuse_refund);
        btnConfirmOrder.setText(R.string.order_refund_to_customer);
        
        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
						ViewUtils.setViewPause(btnCancelOrder);
						ViewUtils.setViewPause(btnConfirmOrder);

						CuttDialog.createConfirmDialog(OrderPlacedDetailActivity.this, getLayoutInflater(),
								getString(R.string.order_deny_refund_text), "", getString(R.string.btn_ok), true,
								new CuttDialog.ConfirmCallback() {

									@Override
									public void onClick(View v) {
										showLoadingDialog(R.string.order_dealing_refund_text);
										new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).refundDeny(
												orderId, new ApplyOrderCallback(R.string.order_deny_refund_success));
									}
								});
          }
        });
        
        btnConfirmOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
						ViewUtils.setViewPause(btnCancelOrder);
						ViewUtils.setViewPause(btnConfirmOrder);

						CuttDialog.createConfirmDialog(OrderPlacedDetailActivity.this, getLayoutInflater(),
                  getString(R.string.order_dialog_refund_text), "", getString(R.string.btn_ok), true,
                  new CuttDialog.ConfirmCallback() {
                    
                    @Override
                    public void onClick(View v) {
                      showLoadingDialog(R.string.order_dealing_refund_text);
                      new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).refundConfirm(
                          orderId, new ApplyOrderCallback(R.string.order_refund_success_from_shop));
                    }
                  });
          }
        });
        break;

			case OrderOrderMetaStatus.SHOP_REFUND:
				buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.SHOP_UNREFUND:
				buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.REFUNDED:
				buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.USER_COMPLAIN:
			case OrderOrderMetaStatus.FREEZED:
				buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.REMIT_DONE:
				buttonView.setVisibility(View.GONE);
        break;

              // An unfinished group buy can be closed by the shop through the same close dialog.
              case OrderOrderMetaStatus.UNGROUP_BUYING:
            	  buttonView.setVisibility(View.VISIBLE);
            	  btnApplyOrder.setVisibility(View.GONE);
            	  btnCancelOrder.setVisibility(View.VISIBLE);
            	  btnConfirmOrder.setVisibility(View.GONE);
            	  btnCancelOrder.setText( R.string.oreder_close_text);
            	  btnCancelOrder.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  ViewUtils.setViewPause(btnCancelOrder);
						  ViewUtils.setViewPause(btnConfirmOrder);

						  new OrderClosedDialog(getActivity(), meta,new OrderClosedDialog.CloseCallback() {
							  @Override
							  public void onClosed() {
								  Intent cData = buildResultIntent();
								  setResult(RESULT_OK, cData);
								  reloadMeta();
							  }
						  }).show();
					  }
				  });
            	  break;
      
        default:
          break;
      	}
		}else {
			((ImageView) customerTel.findViewById(R.id.img_call)).setVisibility(View.GONE);
			
			
			// The notice banner is shown only while an online-paid order is still waiting for
			// payment.
			if (meta.getStatus() == OrderOrderMetaStatus.USER_ONLINE && meta.getPay() != null &&
					OrderOrderMeta.TYPE_ONLINE_PAY == meta.getPay().getType()) {
				
				((TextView) findViewById(R.id.text_order_notice)).setText(meta.getNotice());
				((TextView) findViewById(R.id.text_order_notice)).setVisibility(View.VISIBLE);
				findViewById(R.id.lay_order_notice).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.text_order_notice)).setVisibility(View.GONE);
				findViewById(R.id.lay_order_notice).setVisibility(View.GONE);
			}

			// Rush and group orders get a QR code for the order number. isCreate turns false when
			// the number is blank or QR creation throws, and the finally block then hides the QR
			// view.
			if (meta.getType() == OrderOrderMeta.ORDER_RUSH_TYPE
					|| meta.getType() == OrderOrderMeta.ORDER_GROUP_TYPE) {
				
				int width;
				boolean isCreate = true;
				Bitmap orderBitmap = null;
				try {
					
					if (StringUtils.isNotBlank(meta.getNum())) {
						
						((TextView) findViewById(R.id.text_order_code)).setText(meta.getNum());
						// 108 dp converted to pixels by screen density; at density 2 the code is
						// 216×216 px.
						width = (int) (108 * ((ZhiyueApplication) getApplication())
								.getSystemManager().getDisplayMetrics().density);
						orderBitmap = ImageUtils.create2DCode("order://"
								+ meta.getNum(), width, width);
					} else {
						isCreate = false;
					}
				} catch (Exception e1) {
					isCreate = false;
				}finally{
					if (!isCreate) {
						findViewById(R.id.qrcode_order).setVisibility(View.GONE);
					}else {
						if (orderBitmap == null) {
							findViewById(R.id.qrcode_order).setVisibility(View.GONE);
						}else {
							// An unpaid order does not show its code, so the new bitmap is
							// recycled at once.
							if (meta.getStatus()==OrderOrderMetaStatus.USER_ONLINE) {
							findViewById(R.id.qrcode_order).setVisibility(View.GONE);
							orderBitmap.recycle();
							}else
							{
								// The previous QR bitmap is freed before the new one is set.
								ImageWorker.recycleImageViewChilds(findViewById(R.id.qrcode_order));
							findViewById(R.id.qrcode_order).setVisibility(View.VISIBLE);
													((ImageView)findViewById(R.id.qrcode)).setImageBitmap(orderBitmap);
													// Polling starts only while the shop has not
													// confirmed or has confirmed the order, so the
													// screen notices when the code has been used.
													if ((meta.getType()==OrderOrderMeta.ORDER_RUSH_TYPE
													|| meta.getType() == OrderOrderMeta.ORDER_GROUP_TYPE)&&
													(meta.getStatus() == OrderOrderMetaStatus.SHOP_UNCONFIRM || meta.getStatus() == OrderOrderMetaStatus.SHOP_CONFIRMED)) {
	
											notLoop=false;
											needLoop = true;
											gotoPost();
													}
							}
						}
					}
					}
				
			}
		

			// Buyer side labels the seller memo row as the shop's message.
			if (sellerMemo.getVisibility()==View.VISIBLE) {
				((TextView) sellerMemo.findViewById(R.id.menu_name)).setText(R.string.order_shop_message);
			}
      // Buyer-side actions by status; any status without buttons hides the action bar.
      switch (meta.getStatus()) {
			case OrderOrderMetaStatus.USER_OFFLINE:
      case OrderOrderMetaStatus.SHOP_UNCONFIRM:
        buttonView.setVisibility(View.VISIBLE);
        btnApplyOrder.setVisibility(View.GONE);
        btnCancelOrder.setVisibility(View.VISIBLE);
        btnConfirmOrder.setVisibility(View.GONE);
        btnCancelOrder.setText(R.string.order_cancel_text);
        
        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View view) {
						ViewUtils.setViewPause(btnCancelOrder);
						CuttDialog.createConfirmDialog(OrderPlacedDetailActivity.this.getActivity(), getLayoutInflater(),
                getString(R.string.order_cancle_dialog_text), "", getString(R.string.btn_ok), false,
                new CuttDialog.ConfirmCallback() {
                  
                  @Override
                  public void onClick(View v) {
                    showLoadingDialog(R.string.order_cancle_dialog_title);
										// Buyer cancellation uses orderCancel with empty extra
										// arguments and reports through ApplyOrderCallback.
										new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).orderCancel(
                        orderId, "", "", new ApplyOrderCallback(R.string.order_cancel_success_text));
                  }
                });
          }
        });
        break;
      
      case OrderOrderMetaStatus.SHOP_CONFIRMED:
        buttonView.setVisibility(View.VISIBLE);
        // Once the shop has confirmed an online-paid order, the buyer can ask for a refund or
        // confirm receipt. For other payment types, the buyer can contact the shop to close the
        // order or mark it done.
        if (OrderOrderMeta.TYPE_ONLINE_PAY == meta.getPay().getType()) {
          btnApplyOrder.setVisibility(View.VISIBLE);
          btnCancelOrder.setVisibility(View.GONE);
          btnConfirmOrder.setVisibility(View.VISIBLE);
          
          btnApplyOrder.setText(R.string.order_refund_text);
					btnConfirmOrder.setText(R.string.order_confirm_text);

					btnApplyOrder.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ViewUtils.setViewPause(btnApplyOrder);
							ViewUtils.setViewPause(btnConfirmOrder);

							CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(),
									getString(R.string.order_refund_customer_dialog_text), "",
									getString(R.string.region_confirm_btn), false,
									new CuttDialog.ConfirmCallback() {

										@Override
										public void onClick(View v) {
											showLoadingDialog(R.string.order_dealing_refund_text);
											new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).refundApply(
													orderId, new ApplyOrderCallback(R.string.order_applied_refund_text));
										}
									});
						}
					});

					btnConfirmOrder.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ViewUtils.setViewPause(btnApplyOrder);
							ViewUtils.setViewPause(btnConfirmOrder);

							CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(),
									getString(R.string.order_confirm_text),
									getString(R.string.order_confirm_customer_dialog_text),
									getString(R.string.region_confirm_btn), false,
									new CuttDialog.ConfirmCallback() {
										@Override
										public void onClick(View v) {
                      showLoadingDialog(R.string.order_pay_fail_apli_doing);
											new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).finishOrder(
                          orderId, new ApplyOrderCallback(R.string.order_paied_to_shop));
                    }
                  });
          }
        });
        } else {
          btnApplyOrder.setVisibility(View.VISIBLE);
          btnCancelOrder.setVisibility(View.GONE);
          btnConfirmOrder.setVisibility(View.VISIBLE);
          
          btnApplyOrder.setText(R.string.order_apply_colse);
          btnConfirmOrder.setText(R.string.order_confirm_done);
          
          btnApplyOrder.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
						ViewUtils.setViewPause(btnApplyOrder);
						ViewUtils.setViewPause(btnConfirmOrder);
              
              // Opens the contact choices (call or message) for the shop owner.
              showConfirmDialog(meta.getItem().getOwnerTel());
            }
          });
          
          btnConfirmOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
						ViewUtils.setViewPause(btnApplyOrder);
						ViewUtils.setViewPause(btnConfirmOrder);

						CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(),
                  getString(R.string.order_to_do_comfirm_customer), "", getString(R.string.region_confirm_btn),
                  false, new CuttDialog.ConfirmCallback() {
                    @Override
                    public void onClick(View view) {
                      showLoadingDialog(R.string.order_doing_deal_text);
											new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel())
                          .finishOrder(orderId, new ApplyOrderCallback(R.string.order_done_text));
                    }
                  });
          }
        });
        }
        
        break;

			// Unpaid online order: the buyer can give it up or pay again.
			case OrderOrderMetaStatus.USER_ONLINE:
        buttonView.setVisibility(View.VISIBLE);
        btnApplyOrder.setVisibility(View.GONE);
        btnCancelOrder.setVisibility(View.VISIBLE);
        btnConfirmOrder.setVisibility(View.VISIBLE);
        
        btnCancelOrder.setText(R.string.order_give_up);
        btnConfirmOrder.setText(R.string.order_pay_again);
        
        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
						ViewUtils.setViewPause(btnCancelOrder);
						ViewUtils.setViewPause(btnConfirmOrder);

						CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(),
                  getString(R.string.order_cancle_dialog_text), "", getString(R.string.btn_ok), false,
                  new CuttDialog.ConfirmCallback() {
                    
                    @Override
                    public void onClick(View v) {
                      showLoadingDialog(R.string.order_cancle_dialog_title);
											new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).orderCancel(
                          orderId, "", "", new ApplyOrderCallback(R.string.order_cancel_success_text));
                    }
                  });
          }
        });
        
        btnConfirmOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
						ViewUtils.setViewPause(btnCancelOrder);
						ViewUtils.setViewPause(btnConfirmOrder);

						// The strings are parsed without the zero fallback used in initOrderInfo,
						// so a non-numeric amount, turnover or discount throws
						// NumberFormatException on tap.
						OrderPayActivity.startForResult(getActivity(), orderId,
                Float.valueOf(meta.getAmount()).floatValue(), Float.valueOf(meta.getTurnover()).floatValue(),
                Float.valueOf(meta.getDiscount()).floatValue(), meta.getIsShareDiscount(), REQUEST_CODE_PAY);
          }
        });
        break;

			case OrderOrderMetaStatus.USER_CONFIRMED:
			case OrderOrderMetaStatus.ORDER_DONE:
        buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.USER_CANCEL:
        buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.SHOP_CANCEL:
        buttonView.setVisibility(View.GONE);
        break;
      
			case OrderOrderMetaStatus.USER_UNREVIEW:
			case OrderOrderMetaStatus.USER_REVIEWED:
        buttonView.setVisibility(View.VISIBLE);
          btnApplyOrder.setVisibility(View.GONE);
          btnCancelOrder.setVisibility(View.VISIBLE);
          btnConfirmOrder.setVisibility(View.GONE);
          // With exactly one product, the buyer's reviews are fetched first. The label becomes
          // "details" when a review exists and "go comment" when none does, and the first review
          // (or null) is passed on along with countItem, which is then that single product.
          if (orderProductCountMetaList .size() == 1){
        	  new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).getReviews(
      				orderId, true, null, false, new OrderAsyncTask.ProductReviewListCallback() {
      					@Override
      					public void onBegin() {
      						findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
      					}
      					@Override
      					public void handle(Exception ex, ProductReviewMetas result, int totalCount, boolean hasMore) {
      						findViewById(R.id.header_progress).setVisibility(View.GONE);
      						if (ex == null&&result!=null) {
      							final ProductReviewMeta review;
      							
      							if (result.getItems()!=null&&result.getItems().size()!=0) {
      								btnCancelOrder.setText(R.string.product_comment_details_title);
      								review=result.getItems().get(0);
      							}else{
      								btnCancelOrder.setText(R.string.product_commnet_goto);
      								review=null;
      							}
      							
      							btnCancelOrder.setOnClickListener(new View.OnClickListener() {
      								@Override
      								public void onClick(View v) {
      					  		  ProductCommentCustomerActivity.start(getActivity(),
      					  				  countItem, review, orderId, REQUEST_REVIEW_DETAIL);
      					  	  	}
      							});
      						} else {
      							// On failure the label and listener set above are kept, and only a
      							// notice is shown.
      							Notice.notice(getActivity(),  getString(R.string.action_fail) + ":" + (ex != null ? ex.getMessage() : ""));
      						}
      					}
      				});
          }else {
        	  // With several products, the list activity handles reviews for each of them.
        	  btnCancelOrder.setText(R.string.product_comment_details_title);
        	  btnCancelOrder.setOnClickListener(new View.OnClickListener() {
        		  @Override
        		  public void onClick(View v) {
        			  OrderProductCommentListActivity.start(
        					  getActivity(), meta.getProducts(), meta.getOrderId(), REQUEST_CODE_REVIEW);
        		  }
        	  });
          }
        break;
      
        case OrderOrderMetaStatus.REFUNDING:
          ((TextView) findViewById(R.id.order_status)).setTextColor(getActivity().getResources().getColor(R.color.iOS7_f0) );
      		buttonView.setVisibility(View.GONE);
      		break;

			case OrderOrderMetaStatus.SHOP_REFUND:
        buttonView.setVisibility(View.GONE);
        break;

			// After the shop refuses a refund, the buyer can appeal; the pay type goes to the
			// appeal screen as a decimal string.
			case OrderOrderMetaStatus.SHOP_UNREFUND:
        buttonView.setVisibility(View.VISIBLE);
        btnApplyOrder.setVisibility(View.VISIBLE);
        btnCancelOrder.setVisibility(View.GONE);
        btnConfirmOrder.setVisibility(View.GONE);
        
        btnApplyOrder.setText(R.string.order_appeal_text);
        
        btnApplyOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
						ViewUtils.setViewPause(btnApplyOrder);

						intent.putExtra(OrderId, orderId);
						intent.putExtra(Type, meta.getPay().getType());
            intent.setClass(OrderPlacedDetailActivity.this, OrderCustomerAppealActivity.class);
            OrderCustomerAppealActivity.startForResult(getActivity(), orderId,
                Integer.valueOf(meta.getPay().getType()).toString(), REQUEST_CODE_APPEAL);
          }
        });
        
        break;

			case OrderOrderMetaStatus.REFUNDED:
        buttonView.setVisibility(View.GONE);
        break;

			case OrderOrderMetaStatus.USER_COMPLAIN:
			case OrderOrderMetaStatus.FREEZED:
        buttonView.setVisibility(View.GONE);
        break;

			// An unfinished group buy can be cancelled by the buyer after a confirm dialog.
			case OrderOrderMetaStatus.UNGROUP_BUYING:
        buttonView.setVisibility(View.VISIBLE);
        btnApplyOrder.setVisibility(View.GONE);
        btnCancelOrder.setVisibility(View.VISIBLE);
        btnConfirmOrder.setVisibility(View.GONE);
        btnCancelOrder.setText(R.string.order_cancel_text);
        
        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View view) {
						ViewUtils.setViewPause(btnCancelOrder);
						CuttDialog.createConfirmDialog(OrderPlacedDetailActivity.this.getActivity(), getLayoutInflater(),
                getString(R.string.order_cancle_dialog_text), "", getString(R.string.btn_ok), false,
                new CuttDialog.ConfirmCallback() {
                  
                  @Override
                  public void onClick(View v) {
                    showLoadingDialog(R.string.order_cancle_dialog_title);
										new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).orderCancel(
                        orderId, "", "", new ApplyOrderCallback(R.string.order_cancel_success_text));
                  }
                });
          }
        });
        break;
        default:
          break;
      	}

    // The share icon is shown only for orders with a share discount.
    if(meta.getIsShareDiscount()){
	  btnShare.setVisibility(View.VISIBLE);
	  btnShare.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  shareDiscount();
		  }
	  });


	  }
			}
	}

  /**
   * 分享免零订单
   */
  private void shareDiscount(){
	  // A local value shadows the imageId field; it holds the first image of the first product, or
	  // stays empty when there are no products.
	  String imageId = "";
	  if (meta.getProducts() != null && meta.getProducts().size() > 0) {
		  imageId = meta.getProducts().get(0).getImages()[0];
	  }

	  ((ZhiyueApplication) getApplication()).createScopedImageFetcher().loadImage(imageId, 100, 100, new ImageView(getActivity()), new ImageWorker.ImageQuery.Callback() {
		  @Override
		  public void handle(ImageWorker.ImageQuery query, Bitmap bitmap) {
			  // When the load yields no bitmap, an ARGB_8888 copy of the launcher icon is used
			  // instead.
			  if(bitmap == null){
				  BitmapDrawable bd = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.ic_launcher);
				  bitmap = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
			  }

			  // The share title, description, name, code and URL all come from keys in the order's
			  // data map.
			  CuttDialog.createShareDialog((ZhiyueApplication) getActivity().getApplication(),
					  getActivity(), getLayoutInflater(), getActivity().getString(R.string.title_share_group_dialog), meta.getData().get("shareText"), meta.getData().get("shareDesc"),
					  meta.getData().get("shareName"), meta.getData().get("shareCode"), meta.getData().get("shareUrl"), bitmap);


		  }
	  });
  }
  
  @Override
  public void finish() {
    // Cancels the scheduled poll before the activity closes.
    if (needLoop) {
      stopPost();
    }
    super.finish();
  }
  /**
   * Sets notLoop first, so a runnable that is already due returns without fetching. It then
   * removes every callback and message on the handler and drops both references. With no handler,
   * only the flag changes.
   */
  private void stopPost() {
    notLoop = true;
    if (handler != null && runnable != null) {
      handler.removeCallbacks(runnable);
      
      handler.removeCallbacksAndMessages(null);
      
      handler = null;
      runnable = null;
    }
  }
  
  /**
   * Schedules a single fetch 5000 ms ahead; the runnable does not post itself again. Repeats come
   * from handle calling initBtn, which calls gotoPost again while the order is still awaiting or
   * confirmed by the shop with its QR code shown.
   */
  private void gotoPost() {
    handler = new Handler();
    runnable = new Runnable() {
      
      @Override
      public void run() {
        // A stop requested after posting, or a later onPause, turns this run into a no-op.
        if (notLoop) {
          return;
        }
        if (needLoop) {
          new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).getOrderOrderInfo(
              orderId, new OrderAsyncTask.OrderOrderCallback() {
                @Override
                public void onBegin() {
                	findViewById(R.id.body).setVisibility(View.VISIBLE);
                	findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
                	
                  // The confirm button is disabled while a poll fetch runs and re-enabled in
                  // handle, whatever the outcome.
                  btnConfirmOrder.setEnabled(false);
                }

								@Override
								public void handle(Exception ex, OrderOrderMeta result) {
									refreshOrder.finishRefresh();

                  btnConfirmOrder.setEnabled(true);
                  findViewById(R.id.header_progress).setVisibility(View.GONE);
                  
                  if (ex == null && result != null) {
                    meta = result;
                    // A rush or group order that reaches the unreviewed status has had its code
                    // used. An alert is shown, and since initBtn will not restart polling for that
                    // status, the loop ends.
                    if ((meta.getType()==OrderOrderMeta.ORDER_RUSH_TYPE
                        || meta.getType() == OrderOrderMeta.ORDER_GROUP_TYPE)&&
                        meta.getStatus()==OrderOrderMetaStatus.USER_UNREVIEW
                        ) {
                      CuttDialog.createAlertDialog(getActivity(), getLayoutInflater(), getString(R.string.order_uesed_payed), "", getString(R.string.street_add_group_alert_btn), false, false,  null);
                      needLoop = false; // the order is used: no more checks on resume
                    }
                    
                    initBtn();
                  } else {
                    Notice.noticeException(getActivity(), ex);
                  }
                  
                  findViewById(R.id.body).setVisibility(View.VISIBLE);
                }
              });
          
        }
      }
    };
    handler.postDelayed(runnable, 5000);
  }
  
	/**
	 * Lists "call" and "message" when the shop phone is set, only "message" when just the owner
	 * user id is set, and no items otherwise.
	 */
	private void showConfirmDialog(final String shopTel) {
    final CharSequence[] itemsAll = {
        getString(R.string.order_contact_shop_tel), getString(R.string.order_contact_shop_message)};
    
    final CharSequence[] itemsSingel = {getString(R.string.order_contact_shop_message)};
    
    CharSequence[] items = null;
    if (StringUtils.isNotBlank(shopTel)) {
      items = itemsAll;
    } else if (StringUtils.isNotBlank(meta.getItem().getOwnerUserId())) {
      items = itemsSingel;
    }
    
    Dialog confirmDialog = CuttListDialog.createDialog(getActivity(), getLayoutInflater(),
        getString(R.string.order_apply_colse), items, new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int item) {
            
            // Index 0 means "call" when a phone exists; otherwise the single item at index 0 is
            // "message", hence the fallback to chat.
            switch (item) {
            case 0:
              if (StringUtils.isNotBlank(shopTel)) {
                ViewUtils.callTelephone(getActivity(), "tel:" + shopTel);
              } else if (StringUtils.isNotBlank(meta.getItem().getOwnerUserId())) {
                doChatting(meta.getItem().getOwnerUserId(), meta.getItem().getOwnerName());
              }
              dialog.dismiss();
              break;
            
            case 1:
              if (StringUtils.isNotBlank(meta.getItem().getOwnerUserId())) {
                doChatting(meta.getItem().getOwnerUserId(), meta.getItem().getOwnerName());
              }
              dialog.dismiss();
              break;
            
            default:
              // do nothing
              break;
            }
          }
        }, null);
    
    confirmDialog.show();
  }
	
  /**
   * Refuses to open a chat with the current user, and opens one only when both the owner id and
   * name are non-blank.
   */
  private void doChatting(String ownerUserId, String ownerName) {
    ZhiyueApplication app = (ZhiyueApplication) getApplication();
    String userId = app.getZhiyueModel().getUserId();
    
    if (StringUtils.equals(userId, ownerUserId)) { // 不能聊自己啊

      notice(R.string.error_dont_send_to_self);
      
    } else if (!StringUtils.isBlank(ownerUserId) && !StringUtils.isBlank(ownerName)) {
    
      ChattingActivityFactory.startChatting(getActivity(), ownerName, ownerUserId);
    }
  }
  
  /**
   * The result carries the current order id so the calling list can refresh that one order.
   */
  public Intent buildResultIntent() {
    Intent result = new Intent();
    result.putExtra(OrderId, orderId);
    return result;
  }
  
  /**
   * Expects a non-null Intent, such as the data passed to the caller's onActivityResult.
   */
  public static boolean hasOrderIdForResult(Intent data) {
    return data.hasExtra(OrderId);
  }
  
  public static String getOrderIdForResult(Intent data) {
    return data.getStringExtra(OrderId);
  }
  
  /**
   * Only pay, appeal and buyer-review returns with RESULT_OK pass the result up and rebuild the
   * buttons; other codes and results are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent cData) {
    if ((requestCode == REQUEST_CODE_PAY || requestCode == REQUEST_CODE_APPEAL) && resultCode == RESULT_OK) {
      Intent result = buildResultIntent();
      setResult(RESULT_OK, result);
      reloadMeta();
    }
		if ((requestCode==REQUEST_CODE_REVIEW||requestCode==REQUEST_REVIEW_DETAIL)&&resultCode==RESULT_OK) {
			Intent result = buildResultIntent();
			setResult(RESULT_OK, result);
			reloadMeta();
		}
  }
  
  /**
   * Lighter than loadMeta: the body stays visible and only the buttons (with the status text) are
   * rebuilt; the info rows and product rows keep their earlier values.
   */
  private void reloadMeta() {
    new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).getOrderOrderInfo(orderId,
        new OrderAsyncTask.OrderOrderCallback() {
          
          @Override
          public void onBegin() {
            findViewById(R.id.body).setVisibility(View.VISIBLE);
          }
          
					@Override
					public void handle(Exception ex, OrderOrderMeta result) {
						refreshOrder.finishRefresh();

            if (ex == null && result != null) {
              meta = result;
              initBtn();
              // All three buttons are re-enabled after the rebuild, since action callbacks and
              // polling may have left them disabled.
              btnApplyOrder.setEnabled(true);
              btnCancelOrder.setEnabled(true);
              btnConfirmOrder.setEnabled(true);
            } else {
              Notice.noticeException(getActivity(), ex);
            }
            findViewById(R.id.body).setVisibility(View.VISIBLE);
          }
        });
  }
  
  /**
   * 插入商品详细信息
   */
  private void insertProduct(final OrderProductCountMeta item) {
    // Inflated without a parent, so the layout params are set by hand below before the row is
    // added.
    View productView = getLayoutInflater().inflate(R.layout.order_detail_shop_item, null);
    
    ((TextView) productView.findViewById(R.id.order_commodity_name)).setText(item.getName());
    ((TextView) productView.findViewById(R.id.order_commodity_price)).setText(item.getPrice() + "元");
    ((TextView) productView.findViewById(R.id.order_commodity_count)).setText("×"
        + Integer.valueOf(item.getNum()).toString());
    
    // Thumbnail edge of 50 dp in pixels; at density 3 that is 150 px.
    int needWidth = (int) (50 * ((ZhiyueApplication) getApplication()).getDisplayMetrics().density);
    // A blank main image shows the placeholder; otherwise the first entry of getImages() is
    // loaded.
    if (StringUtils.isBlank(item.getImage())) {
      productView.findViewById(R.id.no_img_order_item).setVisibility(View.VISIBLE);
    } else {
      imageId = item.getImages()[0];
      initImageView((ImageView) productView.findViewById(R.id.img_order_commodity_item), imageId, needWidth, needWidth);
    }
    productView.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        OrderProductDetailInfoActivity.start(getActivity(), item.getId(),false,false);
        
      }
    });
    
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // Adds a 10 dp gap below each product row.
    lp.setMargins(0, 0, 0, dipToPixels(10));
    productView.setLayoutParams(lp);
    ((LinearLayout) findViewById(R.id.order_detail_list)).addView(productView);
    
  }
  
  /**
   * Converts dp to pixels and truncates, so 10 dp at density 2.625 gives 26.25 and returns 26.
   */
  private int dipToPixels(int dipValue) {
    Resources r = getResources();
    
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    
    return (int) px;
  }
  
  /**
   * Replaces the loadingDialog field, so a callback always dismisses the dialog shown last.
   */
  private void showLoadingDialog(int titleId) {
    loadingDialog = CuttDialog.createLoadingDialog(getActivity(), getLayoutInflater(), titleId);
    loadingDialog.show();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the screen cancels polling; stopPost also sets notLoop so onResume knows to start it
    // again.
    if (needLoop) {
      stopPost();
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Restarts polling only if it was wanted (needLoop) and had been stopped (notLoop).
    if (needLoop && notLoop) {
      notLoop = false;
      gotoPost();
    }
  }
  
  /**
   * Handles the shop's order confirmation: the buttons are disabled while it runs, and a server
   * code other than 0 counts as failure just like an exception or a null result.
   */
  class ConfirmOrderCallback implements OrderAsyncTask.OrderOrderCallback {
    int noticeText;
    
    public ConfirmOrderCallback(int noticeText) {
      this.noticeText = noticeText;
    }

    @Override
    public void onBegin() {
      btnApplyOrder.setEnabled(false);
			btnCancelOrder.setEnabled(false);
			btnConfirmOrder.setEnabled(false);
    }
    
    @Override
    public void handle(Exception ex, OrderOrderMeta result) {
      // Assumes showLoadingDialog ran before the request started.
      loadingDialog.dismiss();
      if (ex != null || result == null || result.getCode() != 0) { // the server may refuse
        btnApplyOrder.setEnabled(true);
        btnCancelOrder.setEnabled(true);
        btnConfirmOrder.setEnabled(true);
        // The message joins the exception text and the server message; with no exception and
        // server message "X", it reads "<failed text>:X".
        notice(getString(R.string.order_failed_confirm_text) + ":"
            + (ex != null ? ex.getMessage() : "") + (result != null ? result.getMessage() : ""));
      } else {
				// On success the screen reports the order id as a result and rebuilds the buttons
				// from fresh data.
				notice(noticeText);
				Intent cData = buildResultIntent();
				setResult(RESULT_OK, cData);
				reloadMeta();
      }
    }
    
  }
  
  /**
   * Shared callback for cancel, refund, appeal-free finish and refund decisions. Success needs no
   * exception, a result, and code 0; the notice text is the string resource given to the
   * constructor.
   */
  class ApplyOrderCallback implements GenericAsyncTask.Callback<ActionMessage> {
    int noticeText;
    
    public ApplyOrderCallback(int noitceText) {
      this.noticeText = noitceText;
    }
    
    @Override
    public void onBegin() {
      btnApplyOrder.setEnabled(false);
      btnCancelOrder.setEnabled(false);
      btnConfirmOrder.setEnabled(false);
    }
    
    @Override
    public void handle(Exception ex, ActionMessage result, int totalCount) {
      loadingDialog.dismiss();
      if (ex == null && result != null && result.getCode() == 0) {
        notice(getString(noticeText));
        Intent cData = buildResultIntent();
        setResult(RESULT_OK, cData);
        reloadMeta();
      } else {
        Notice.notice(getActivity(), getString(R.string.action_fail) + ":"
            + (ex != null ? ex.getMessage() : "")
            + (result != null ? result.getMessage() : ""));
        // On failure all three buttons are enabled again, so the user can retry.
        btnApplyOrder.setEnabled(true);
        btnCancelOrder.setEnabled(true);
        btnConfirmOrder.setEnabled(true);
      }
    }
  }

  /**
   * 团购剩余时间 (day / hour / minute / second)
   */
  private void toTransRemain(long closeTime){
  	// closeTime is in epoch milliseconds, like System.currentTimeMillis(); once it has passed, the
  	// remainder stays 0 and every field shows "00".
  	long now = System.currentTimeMillis();
  	long remainTime = 0;
  	if(closeTime>now){
  		remainTime = closeTime-now;
  	}

  	// Splits the remainder into day, hour, minute and second. For example, 90,061,000 ms is 90,061
  	// s, which gives 1 day, 3,661 s left, then 1 hour, 61 s left, then 1 minute and 1 second.
  	long remainSecond =  remainTime / 1000;
  	long waitDay=remainSecond/DayToSecond;
  	remainSecond =  remainSecond % DayToSecond;
  	long waitHour=remainSecond/HourToSecond;
  	remainSecond =  remainSecond % HourToSecond;
  	long waitMinite=remainSecond/MiniteToSecond;
  	remainSecond =  remainSecond % MiniteToSecond;
  	
  	((TextView) findViewById(R.id.group_buying_time_day)).setText(waitDay<10?"0"+Long.toString(waitDay):Long.toString(waitDay));
  	((TextView) findViewById(R.id.group_buying_time_hours)).setText(waitHour<10?"0"+Long.toString(waitHour):Long.toString(waitHour));
  	((TextView) findViewById(R.id.group_buying_time_minite)).setText(waitMinite<10?"0"+Long.toString(waitMinite):Long.toString(waitMinite));
  	((TextView) findViewById(R.id.group_buying_time_second)).setText(remainSecond<10?"0"+Long.toString(remainSecond):Long.toString(remainSecond));
  }

}
