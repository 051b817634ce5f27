/*
 * Runs a phone-binding screen for a social-login user: the user types a mobile number, asks for an
 * SMS code, then enters that code. If the typed number matches the one the code was last sent to,
 * the code is checked locally against a hash from the send result; otherwise the server verifies
 * it. On success it opens the password activity for a result and passes RESULT_OK up when that
 * activity reports it. If the send result names another user who holds the number, the screen
 * swaps to a conflict panel. The send handler, checkCodeResend and a one-second countdown chain
 * share remainSeconds and a per-phone last-send time kept in user settings.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.api.model.meta.VoSendSmsResult;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.utils.MD5String;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.MemberAsyncTask;
import com.dormevio.zhiyue.android.view.widget.AutoHideSoftInputEditView;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;
import com.dormevio.zhiyue.android.view.widget.SlidingMenu;

import java.util.Calendar;

/**
 * sns验证手机号
 */
public class VipSnsLoginBindPhoneVerifyActivity extends FrameActivity {

	/**
	 * Intent extra keys: TARGET_ID carries the id given to startForResult and is forwarded to the
	 * password screen, while PHONE_NUM carries the conflicted number back in the result intent.
	 */
	static final String TARGET_ID = "TARGET_ID";
	static final String PHONE_NUM = "PHONE_NUM";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	static final String CURRENT_PHONE_NUM = "CURRENT_PHONE_NUM";
	static final String INPUT_PHONE_NUM = "INPUT_PHONE_NUM";
	static final String CURRENT_SMS_RESULT = "CURRENT_SMS_RESULT";

	/**
	 * Arguments passed unchanged to memberSendSms.
	 */
	static final String SMS_SEND = "1";
	static final int SMS_TYPE = 1;

	/**
	 * A send result with this code is accepted as a successful send, the same as code 0.
	 */
	static final int CODE_PHONE_CONFLICTED = 79; // 手机号冲突

	/**
	 * onActivityResult reacts only to this request code combined with RESULT_OK, while
	 * RESULT_CODE_PHONE_NUM_LOGIN is a custom result sent to the caller when the user chooses to
	 * log in with the conflicted number.
	 */
	static final int REQUEST_CODE_SNS_SET_PASSWORD = 100;
	static final int RESULT_CODE_PHONE_NUM_LOGIN = 100;

	String targetId;

	/**
	 * Seconds left in the resend countdown; startCodeResendWait sets it, onEachSecond decrements
	 * it, and finishCheckCodeResendWait zeroes it so the chain ends at its next tick.
	 */
	int remainSeconds;
	/**
	 * Number the last accepted SMS was sent to; local verification is used only while the typed
	 * number equals it.
	 */
	String currentPhoneNum;

	/**
	 * Holds the message and verify hash that checkVerifyCode compares, plus othUser, which decides
	 * whether the conflict panel appears.
	 */
	VoSendSmsResult currentSmsResult;

	ZhiyueApplication application;
	ZhiyueScopedImageFetcher imageFetcher;

	/**
	 * The caller's onActivityResult should expect RESULT_OK after binding, or
	 * RESULT_CODE_PHONE_NUM_LOGIN with PHONE_NUM in the data.
	 */
	public static void startForResult(Activity from, String targetId, int requestCode) {
		Intent intent = new Intent(from, VipSnsLoginBindPhoneVerifyActivity.class);
		intent.putExtra(TARGET_ID, targetId);
		from.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_sns_login_bind_phone_verify);
		super.initSlidingMenu();
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		application = (ZhiyueApplication) getApplication();
		imageFetcher = application.createScopedImageFetcher();
		targetId = getIntent().getStringExtra(TARGET_ID);
		String inputPhoneNum = "";
		// When JSON parsing fails, currentSmsResult stays null, so verification later falls back
		// to the server call.
		if (savedInstanceState != null) {
			currentPhoneNum = savedInstanceState.getString(CURRENT_PHONE_NUM);
			inputPhoneNum = savedInstanceState.getString(INPUT_PHONE_NUM);
			String sms = savedInstanceState.getString(CURRENT_SMS_RESULT);
			try {
				currentSmsResult = JsonParser.getValueEx(sms, VoSendSmsResult.class);
			} catch (Exception e) {
				;
			}
		}
		// Builds the verify panel with the restored typed number, or with an empty string on first
		// launch.
		initBindPhone(inputPhoneNum);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The password screen succeeded, so this screen forwards RESULT_OK to its own caller and
		// closes.
		if (requestCode == REQUEST_CODE_SNS_SET_PASSWORD && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the avatar image loaded by showPhoneConflicted.
		ImageWorker.recycleImageViewChilds(findViewById(R.id.img_user_avatar));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CURRENT_PHONE_NUM, currentPhoneNum);
		// The typed number is saved apart from currentPhoneNum because the user may have edited it
		// after sending.
		outState.putString(INPUT_PHONE_NUM, ((AutoHideSoftInputEditView) findViewById(R.id.text_phone_num)).getText()
				.toString());
		// If writeValue throws, the SMS result is simply left out, and onCreate then leaves it
		// null.
		if (currentSmsResult != null) {
			try {
				String sms = JsonWriter.writeValue(currentSmsResult);
				outState.putString(CURRENT_SMS_RESULT, sms);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Called on create and each time the user leaves the conflict panel, so it reattaches both
	 * click listeners and clears the code field every time.
	 */
	private void initBindPhone(String phoneNum) {
		setHeaderTitle(R.string.vip_bind_phone_num);
		findViewById(R.id.lay_verify_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phoneNum = ((AutoHideSoftInputEditView) findViewById(R.id.text_phone_num)).getText()
						.toString();
				// A send happens only after the format check and the per-phone throttle pass;
				// checkCodeResend starts the countdown itself when it refuses.
				if (!StringUtils.isMobileNumber(phoneNum)) {
					notice(R.string.error_mobile_num_format);
				} else if (checkCodeResend(phoneNum)) {
					new MemberAsyncTask(application.getZhiyueModel()).memberSendSms(SMS_TYPE, phoneNum, SMS_SEND,
							new GenericAsyncTask.Callback<VoSendSmsResult>() {
								@Override
								public void onBegin() {
									// Disabling the send area while the request runs blocks
									// duplicate sends; handle re-enables it in both outcomes.
									findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
									findViewById(R.id.lay_verify_send).setClickable(false);
								}

								@Override
								public void handle(Exception ex, VoSendSmsResult res, int count) {
									findViewById(R.id.header_progress).setVisibility(View.INVISIBLE);
									findViewById(R.id.lay_verify_send).setClickable(true);
									if (ex == null && res != null
											&& (res.getResult() == 0 || res.getResult() == CODE_PHONE_CONFLICTED)) {
										// The number and result are kept for local verification,
										// and the send time is stored per phone for
										// checkCodeResend before a 300-second countdown starts.
										currentPhoneNum = phoneNum;
										currentSmsResult = res;
										long now = Calendar.getInstance().getTimeInMillis();
										application.getUserSettings().setLastSms(phoneNum, now);
										startCodeResendWait(300);
									} else {
										String err;
										if (res != null && StringUtils.isNotBlank(res.getMessage())) {
											err = res.getMessage();
										} else {
											err = getString(R.string.error_unknown);
										}
										notice(err);
										// Zeroes remainSeconds so a running countdown ends on its
										// next tick.
										finishCheckCodeResendWait();
									}
								}
							});
				}
			}
		});
		findViewById(R.id.btn_phone_verify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phoneNum = ((AutoHideSoftInputEditView) findViewById(R.id.text_phone_num)).getText()
						.toString();
				if (!StringUtils.isMobileNumber(phoneNum)) {
					notice(R.string.error_mobile_num_format);
				} else {
					final String verifyCode = ((AutoHideSoftInputEditView) findViewById(R.id.text_verify_code))
							.getText().toString();
					if (!StringUtils.isVerifyCode(verifyCode)) {
						notice(R.string.error_verify_code_format);
					} else {
						// The local check applies only when a send result is held for exactly this
						// number; otherwise the server verifies the code.
						if (StringUtils.equals(currentPhoneNum, phoneNum) && currentSmsResult != null) {
							findViewById(R.id.btn_phone_verify).setClickable(false);
							if (checkVerifyCode(verifyCode, currentSmsResult.getMessage(),
									currentSmsResult.getVerify())) {
								finishCheckCodeResendWait();
								// A non-null othUser means the number already belongs to another
								// user, so the conflict panel is shown instead of the password
								// screen.
								if (currentSmsResult.getOthUser() != null) {
									showPhoneConflicted(currentSmsResult.getOthUser());
								} else {
									VipSnsLoginBindPhonePasswordActivity.startForResult(getActivity(), targetId,
											currentPhoneNum, verifyCode, REQUEST_CODE_SNS_SET_PASSWORD);
									findViewById(R.id.btn_phone_verify).setClickable(true);
								}
							} else {
								findViewById(R.id.btn_phone_verify).setClickable(true);
								notice(R.string.error_check_verify_code);

							}
						} else {
							// Server path, taken when the number was changed after sending or no
							// send result is held.
							new MemberAsyncTask(application.getZhiyueModel()).memberVerify(phoneNum, verifyCode,
									new MemberAsyncTask.Callback() {
										@Override
										public void onBegin() {
											findViewById(R.id.btn_phone_verify).setClickable(false);
											findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
										}

										@Override
										public void handle(Exception ex, ActionMessage res) {
											findViewById(R.id.btn_phone_verify).setClickable(true);
											findViewById(R.id.header_progress).setVisibility(View.INVISIBLE);
											// Code 0 means the server accepted the code.
											if (ex == null && res != null && res.getCode() == 0) {
												finishCheckCodeResendWait();
												VipSnsLoginBindPhonePasswordActivity
														.startForResult(getActivity(), targetId, phoneNum, verifyCode,
																REQUEST_CODE_SNS_SET_PASSWORD);
											} else {
												String err;
												if (res != null && StringUtils.isNotBlank(res.getMessage())) {
													err = res.getMessage();
												} else {
													err = getString(R.string.error_unknown);
												}
												notice(err);
											}
										}

										// The callback type requires this overload; it has nothing
										// to do here.
										@Override
										public void handle(Exception ex, AppStartup res) {
										}
									});
						}
					}
				}
			}
		});

		// goBack and the countdown read the visibility of lay_verify_phone to tell which panel is
		// showing.
		findViewById(R.id.lay_verify_phone).setVisibility(View.VISIBLE);
		findViewById(R.id.lay_conflicted).setVisibility(View.GONE);

		((TextView) findViewById(R.id.text_phone_num)).setText(phoneNum);
		((TextView) findViewById(R.id.text_verify_code)).setText("");

		// Zero shows the send button and hides the wait text without starting a tick chain.
		startCodeResendWait(0);
	}

	private void showPhoneConflicted(VoUserMe othUser) {
		setHeaderTitle(R.string.vip_sns_conflicted_title);
		// When the other user's app id equals this app's, the screen offers login with the number;
		// otherwise it explains the conflict and offers to bind a different number.
		boolean isSelf = StringUtils.equals(application.getAppId(), othUser.getAppId());
		if (isSelf) {
			((TextView) findViewById(R.id.text_conflicted_phone)).setText(String.format(
					getString(R.string.vip_sns_bind_phone_conflicted_same_app), currentPhoneNum));
			((Button) findViewById(R.id.btn_phone_conflicted)).setText(R.string.vip_sns_conflicted_phone_login);
			((Button) findViewById(R.id.btn_phone_conflicted)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra(PHONE_NUM, currentPhoneNum);
					// Hands the number to the caller under the custom result code so it can log in
					// by phone.
					setResult(RESULT_CODE_PHONE_NUM_LOGIN, i);
					finish();
				}
			});
			findViewById(R.id.text_bind_other_phone).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initBindPhone("");
				}
			});
			findViewById(R.id.text_bind_other_phone).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_conflicted_phone_notice).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.text_conflicted_phone)).setText(String.format(
					getString(R.string.vip_sns_bind_phone_conflicted_other_app), currentPhoneNum));
			((Button) findViewById(R.id.btn_phone_conflicted)).setText(R.string.vip_sns_conflicted_other_phone_bind_btn);
			((Button) findViewById(R.id.btn_phone_conflicted)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initBindPhone("");
				}
			});
			findViewById(R.id.text_conflicted_help_phone).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtils.callTelephone(getActivity(), "tel:4000000000");
				}
			});

			findViewById(R.id.lay_conflicted_phone_notice).setVisibility(View.VISIBLE);
			findViewById(R.id.text_bind_other_phone).setVisibility(View.GONE);
		}

		// The previous avatar is recycled before a new one loads into the same view.
		ImageWorker.recycleImageViewChilds(findViewById(R.id.img_user_avatar));
		imageFetcher.loadCroppedAvatar(othUser.getAvatar(), 0, 0, (ImageView) findViewById(R.id.img_user_avatar));
		((TextView) findViewById(R.id.text_user_name)).setText(othUser.getName());

		findViewById(R.id.lay_conflicted).setVisibility(View.VISIBLE);
		findViewById(R.id.lay_verify_phone).setVisibility(View.GONE);
	}

	protected boolean checkCodeResend(String phone) {
		boolean canResend = false;
		long now = Calendar.getInstance().getTimeInMillis();
		long last = ((ZhiyueApplication) getApplication()).getUserSettings().getLastSms(phone);

		// 距上次发送超过280秒才允许重发
		if (now - last > 280 * 1000) {
			canResend = true;
		} else {
			// 这里表示还在5分钟内
			int remain = (int) ((300 * 1000 - (now - last)) / 1000);
			notice(R.string.msg_waiting_verify_code);
			startCodeResendWait(remain);
		}

		return canResend;
	}

	protected void startCodeResendWait(int seconds) {
		this.remainSeconds = seconds;
		// A value of zero or less shows the send button at once; a positive value shows the wait
		// text and starts the one-second chain.
		if (this.remainSeconds <= 0) {
			findViewById(R.id.lay_verify_send).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_verify_wait).setVisibility(View.GONE);
		} else {
			findViewById(R.id.lay_verify_send).setVisibility(View.GONE);

			((TextView) findViewById(R.id.text_verify_wait)).setText(String.format(
					getString(R.string.verify_code_waiting_second), remainSeconds));
			findViewById(R.id.lay_verify_wait).setVisibility(View.VISIBLE);

			onEachSecond();
		}
	}

	public void onEachSecond() {
		// Each tick shows the current value, then decrements and reposts itself; it stops without
		// touching views once the activity is destroyed or the verify panel is gone. Example:
		// starting at 3, the text shows 3 at once and again after one second, then 2, then 1, and
		// the send button returns at the third second.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroyed() && findViewById(R.id.lay_verify_phone).getVisibility() != View.GONE) {
					((TextView) findViewById(R.id.text_verify_wait)).setText(String.format(
							getString(R.string.verify_code_waiting_second), remainSeconds));
					--remainSeconds;
					if (remainSeconds <= 0) {
						findViewById(R.id.lay_verify_wait).setVisibility(View.GONE);
						findViewById(R.id.lay_verify_send).setVisibility(View.VISIBLE);
					} else {
						onEachSecond();
					}
				}
			}
		}, 1000);
	}

	protected void finishCheckCodeResendWait() {
		this.remainSeconds = 0;
	}

	protected boolean checkVerifyCode(String verifyCodeInput, String smsMessage, String smsVerify) {
		// Hashes the typed code concatenated with the send result's message and compares the
		// result, ignoring case, with the verify field, so no network call is needed.
		String verify = MD5String.getMD5(verifyCodeInput + smsMessage);
		return verify.equalsIgnoreCase(smsVerify);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves the same as the header back button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void btnActionHeaderLeft(View v) {
		goBack();
	}
	
	private void goBack() {
		// On the verify panel, leaving needs confirmation; on the conflict panel, the user returns
		// to the verify panel with an empty number.
		if (findViewById(R.id.lay_verify_phone).getVisibility() == View.VISIBLE) {
			showDialogFinish();
		} else {
			initBindPhone("");
		}
	}
	
	private void showDialogFinish() {
		// Confirming finishes without setting a result; the cancel callback is null.
		CuttDialog.createConfirmDialog(getActivity(), getLayoutInflater(),
				getString(R.string.vip_bing_phone_confirm_cancel),
				"",
				getString(R.string.btn_ok), getString(R.string.btn_cancel),
				false, new CuttDialog.ConfirmCallback() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}, null);
	}
}
