/*
 * Lets the user choose which clips one product, or a batch of products, is applied to, and then
 * submits that choice. The caller starts it for a result with either a single product id or a list
 * of ids, plus a canPay flag. onCreate reads these extras, and if an id or a list is present,
 * loadData fetches every clip. The result then goes to initData in single-product mode, which
 * shows the current application status and may lock the form, or to initView in list mode, which
 * always starts unlocked with nothing checked. Both build one checkbox row per clip and share
 * listCheckBox and canChangeCheckbox. Their submit handlers read the checked tags and call
 * productApplyClip.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.ClipBasic;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.order.ProductListClipsMeta;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ShopProductApplyClipActivity extends FrameActivityBase {

	final static String PRODUCT_ID = "PRODUCT_ID";
	final static String ProductIdList = "ProductIdList";
	final static String CanPay = "CanPay";

	static public void start(Activity activity, String productId, boolean canPay, int requestCode) {
		Intent i = new Intent(activity, ShopProductApplyClipActivity.class);
		i.putExtra(PRODUCT_ID, productId);
		i.putExtra(CanPay, canPay);
		activity.startActivityForResult(i, requestCode);
	}
	
	static public void start(Activity activity, List<String> productIdList, boolean canPay, int requestCode) {
		Intent i = new Intent(activity, ShopProductApplyClipActivity.class);
		i.putExtra(ProductIdList, (Serializable)productIdList);
		i.putExtra(CanPay, canPay);
		activity.startActivityForResult(i, requestCode);
	}

	boolean canPay;
	ZhiyueModel zhiyueModel;

	String productId;
	List<String> productIdList;
	/**
	 * Seven days in milliseconds: 1000 × 3600 × 24 × 7 = 604,800,000. This still fits in an int,
	 * so the int product is exact before it is widened to long.
	 */
	static final long APPLY_THRESHOLD = 1000 * 3600 * 24 * 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop_product_clip_list);

		((TextView) findViewById(R.id.header_title)).setText(R.string.product_apply_clip_title);

		initSlidingMenu(true);

		canPay = getIntent().getBooleanExtra(CanPay, false);
		productId = getIntent().getStringExtra(PRODUCT_ID);
		productIdList = (List<String>) getIntent().getSerializableExtra(ProductIdList);

		// When neither extra is present, nothing is loaded, and the screen keeps only its header
		// and sliding menu.
		if (productId != null || productIdList != null) {
			zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
			loadData();
		}

	}

	private void loadData() {
		
		// The body is hidden while the request runs and is shown again only when a non-empty clip
		// list arrives. On any failure it stays hidden and only a notice appears.
		new OrderAsyncTask(zhiyueModel).productListClips(productId, true, new GenericAsyncTask.Callback<ProductListClipsMeta>() {
			@Override
			public void onBegin() {
				findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
				findViewById(R.id.lay_body).setVisibility(View.GONE);
			}

			@Override
			public void handle(Exception ex, ProductListClipsMeta result, int total) {
				findViewById(R.id.header_progress).setVisibility(View.GONE);
				if (ex != null) {
					notice(getString(R.string.action_fail) + ex.getMessage());
				} else if (result == null || result.getAll() == null || result.getAll().size() <= 0) {
					notice(getString(R.string.action_fail));
				} else {
					// The presence of the product id list decides the mode: a list uses initView,
					// and otherwise the single-product initData also gets the whole result, so it
					// can read status, preselected clips and apply time.
					if(productIdList != null)
						initView(result.getAll());
					else
						initData(result.getAll(), result);
					findViewById(R.id.lay_body).setVisibility(View.VISIBLE);
				}
			}

		});
	}

	/**
	 * Gates every row tap. When it is false, the checkboxes can no longer be toggled through their
	 * rows. It is cleared after a successful submission, and in single-product mode also while an
	 * application is locked.
	 */
	boolean canChangeCheckbox = true;
	/**
	 * Holds one checkbox per clip in display order, each tagged with its clip id. The submit
	 * handler collects the checked tags from this list.
	 */
	ArrayList<CheckBox> listCheckBox;

	private void initData(List<ClipBasic> listAllClipData, ProductListClipsMeta result) {

		View.OnClickListener clipListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canChangeCheckbox) {
					CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_clip);
					if (checkBox != null)
						checkBox.setChecked(!checkBox.isChecked());
				}
			}
		};

		listCheckBox = new ArrayList<CheckBox>();
		View clipView = null;
		View lineSpaceView;
		String selectClipsName = "";
		boolean isFirst = true;

		TreeMap<String, ClipBasic> treeSelectClip = new TreeMap<String, ClipBasic>();
		List<ClipBasic> listSelectClips = null;
		String statusShow = "";
		// Status 0 preselects result.getClips() and shows the confirm text if there are any, or
		// the none text if not. Status 1 preselects the approved clips, and its text is later
		// replaced by their names. Status 2 selects nothing and shows none. Any other status
		// leaves the text empty with nothing checked.
		if (result.getStatus() == 0) {
			listSelectClips = result.getClips();
			if (listSelectClips != null && listSelectClips.size() > 0) {
				statusShow = getString(R.string.product_apply_clip_confirm);
			} else {
				statusShow = getString(R.string.product_apply_clip_none);
			}
		} else if (result.getStatus() == 1) {
			listSelectClips = result.getApproved();
		} else if (result.getStatus() == 2) {
			listSelectClips = null;
			statusShow = getString(R.string.product_apply_clip_none);
		}
		if (listSelectClips != null && listSelectClips.size() > 0) {
			for (ClipBasic clipMeta : listSelectClips) {
				// Keyed by clip id, so the loop below can test each clip for preselection with
				// containsKey.
				treeSelectClip.put(clipMeta.getId(), clipMeta);
			}
		}

		CheckBox checkBox;
		for (ClipBasic clipMeta : listAllClipData) {
			clipView = getLayoutInflater().inflate(R.layout.shop_product_clip_list_item, null);
			((TextView) clipView.findViewById(R.id.text_clip)).setText(clipMeta.getName());

			checkBox = (CheckBox) clipView.findViewById(R.id.check_clip);
			checkBox.setTag(clipMeta.getId());
			if (treeSelectClip != null && treeSelectClip.containsKey(clipMeta.getId())) {
				checkBox.setChecked(true);
				// Builds the status text for status 1. For example, preselected clips named A and
				// B give "A B ", with a trailing space.
				selectClipsName += clipMeta.getName() + " ";
			}

			clipView.setOnClickListener(clipListener);
			listCheckBox.add(checkBox);

			// Only the first row hides its divider line, so the list does not start with a
			// separator.
			if (isFirst) {
				lineSpaceView = clipView.findViewById(R.id.line_space);
				lineSpaceView.setVisibility(View.GONE);
			}
			isFirst = false;
			((ViewGroup) findViewById(R.id.lay_clip)).addView(clipView);
		}

		if (result.getStatus() == 1)
			statusShow = selectClipsName;

		((TextView) findViewById(R.id.text_product_clip_status)).setText(statusShow);

		// The form is locked when an application is pending (status 0 with clips) or when one was
		// approved less than seven days ago. For example, with status 1 and applyTime one day
		// earlier, isThroughThreshold returns false, so the button turns grey, loses its listener
		// and the rows stop toggling.
		if ((result.getStatus() == 0 && result.getClips() != null && result.getClips().size() > 0) || (result.getStatus() == 1 && !isThroughThreshold(result.getApplyTime()))) {
			 findViewById(R.id.btn_confirm).setBackgroundResource(R.drawable.shape_radius_dark_grey);
			 findViewById(R.id.btn_confirm).setOnClickListener(null);
			 canChangeCheckbox = false;
		} else {
			canChangeCheckbox = true;
			findViewById(R.id.btn_confirm).setBackgroundResource(
					R.drawable.shape_radius_green);
			findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is disabled before the request to block duplicate submissions. It
					// is re-enabled on an empty selection or a failed request, and stays disabled
					// after success.
					findViewById(R.id.btn_confirm).setEnabled(false);
					ArrayList<String> selectClipIdList = new ArrayList<String>();
					if (listCheckBox != null && listCheckBox.size() > 0) {
						for (CheckBox checkBox : listCheckBox) {
							if (checkBox.isChecked()) {
								selectClipIdList.add((String) checkBox.getTag());
							}
						}
					}
					if (selectClipIdList.size() <= 0) {
						notice(R.string.product_apply_clip_need);
						findViewById(R.id.btn_confirm).setEnabled(true);
						return;
					}

					List<String> productListId = new ArrayList<String>();
					// productApplyClip takes a list of product ids, so the single id is wrapped in
					// a one-element list.
					productListId.add(productId);
					new OrderAsyncTask(zhiyueModel).productApplyClip(productListId, selectClipIdList, new GenericAsyncTask.Callback<ActionMessage>() {
						@Override
						public void onBegin() {
							findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
						}

						@Override
						public void handle(Exception ex, ActionMessage am, int total) {
							findViewById(R.id.header_progress).setVisibility(View.GONE);
							// A request counts as successful only with no exception, a non-null
							// message and code 0. On failure, the notice appends whichever of the
							// exception message and the server message exist.
							if (ex != null || am == null || am.getCode() != 0) {
								findViewById(R.id.btn_confirm).setEnabled(true);
								notice(getString(R.string.action_fail)  + (ex != null ? ex.getMessage() : "") + (am != null ? am.getMessage() : ""));
							} else {
								notice(R.string.product_apply_clip_confirm_notice);
								((TextView) findViewById(R.id.text_product_clip_status)).setText(R.string.product_apply_clip_confirm);
								 findViewById(R.id.btn_confirm).setBackgroundResource(R.drawable.shape_radius_dark_grey);
								 canChangeCheckbox = false;
							}
						}

					});
				}
			});
		}

	}

	private void initView(List<ClipBasic> listAllClipData) {

		View.OnClickListener clipListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canChangeCheckbox) {
					CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_clip);
					if (checkBox != null)
						checkBox.setChecked(!checkBox.isChecked());
				}
			}
		};

		listCheckBox = new ArrayList<CheckBox>();
		View clipView = null;
		View lineSpaceView;
		String selectClipsName = "";
		boolean isFirst = true;

		// Nothing fills this map, so in list mode every checkbox starts unchecked and
		// selectClipsName stays empty.
		TreeMap<String, ClipBasic> treeSelectClip = new TreeMap<String, ClipBasic>();

		CheckBox checkBox;
		for (ClipBasic clipMeta : listAllClipData) {
			clipView = getLayoutInflater().inflate(R.layout.shop_product_clip_list_item, null);
			((TextView) clipView.findViewById(R.id.text_clip)).setText(clipMeta.getName());

			checkBox = (CheckBox) clipView.findViewById(R.id.check_clip);
			checkBox.setTag(clipMeta.getId());
			if (treeSelectClip != null && treeSelectClip.containsKey(clipMeta.getId())) {
				checkBox.setChecked(true);
				selectClipsName += clipMeta.getName() + " ";
			}

			clipView.setOnClickListener(clipListener);
			listCheckBox.add(checkBox);

			if (isFirst) {
				lineSpaceView = clipView.findViewById(R.id.line_space);
				lineSpaceView.setVisibility(View.GONE);
			}
			isFirst = false;
			((ViewGroup) findViewById(R.id.lay_clip)).addView(clipView);
		}
		
		
		// In list mode there is no status to check, so the form always starts editable with the
		// green submit button.
		canChangeCheckbox = true;
		findViewById(R.id.btn_confirm).setBackgroundResource(
				R.drawable.shape_radius_green);
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.btn_confirm).setEnabled(false);
				ArrayList<String> selectClipIdList = new ArrayList<String>();
				if (listCheckBox != null && listCheckBox.size() > 0) {
					for (CheckBox checkBox : listCheckBox) {
						if (checkBox.isChecked()) {
							selectClipIdList.add((String) checkBox.getTag());
						}
					}
				}
				if (selectClipIdList.size() <= 0) {
					notice(R.string.product_apply_clip_need);
					findViewById(R.id.btn_confirm).setEnabled(true);
					return;
				}

				new OrderAsyncTask(zhiyueModel).productApplyClip(productIdList, selectClipIdList, new GenericAsyncTask.Callback<ActionMessage>() {
					@Override
					public void onBegin() {
						findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
					}

					@Override
					public void handle(Exception ex, ActionMessage am, int total) {
						findViewById(R.id.header_progress).setVisibility(View.GONE);
						if (ex != null || am == null || am.getCode() != 0) {
							findViewById(R.id.btn_confirm).setEnabled(true);
							notice(getString(R.string.action_fail)  + (ex != null ? ex.getMessage() : "") + (am != null ? am.getMessage() : ""));
						} else {
							notice(R.string.product_apply_clip_confirm_notice);
							((TextView) findViewById(R.id.text_product_clip_status)).setText(R.string.product_apply_clip_confirm);
							 findViewById(R.id.btn_confirm).setBackgroundResource(R.drawable.shape_radius_dark_grey);
							 canChangeCheckbox = false;
							 // finish later replaces this result with RESULT_OK plus the
							 // ONLINE_PAY_ENABLE extra.
							 setResult(Activity.RESULT_OK);
						}
					}

				});
			}
		});
	}
	/**
	 * Returns true only when strictly more than seven days have passed since applyTime, in epoch
	 * milliseconds. An application made eight days ago returns true, while one made exactly seven
	 * days ago returns false.
	 */
	private boolean isThroughThreshold(long applyTime) { // true 允许多次提交
		long currentTime = System.currentTimeMillis();

		if (currentTime > (APPLY_THRESHOLD + applyTime)) { // 超过一周
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void finish() {
		// Every close that goes through finish reports RESULT_OK and returns the canPay value from
		// the intent as ONLINE_PAY_ENABLE, whether or not anything was submitted.
		Intent i = new Intent();
		i.putExtra("ONLINE_PAY_ENABLE", canPay);
		this.setResult(Activity.RESULT_OK, i);
		super.finish();
	}

}
