/*
 * Small view helpers: a one-second tap lock, text-size and character-count watchers, input limits,
 * keyboard control and opening the dialer.
 */
package com.dormevio.zhiyue.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;

public class ViewUtils {
	static final long PAUSE_MILLIS = 1000;

	/**
	 * Empty before and on methods, so the watchers below override only afterTextChanged.
	 */
	abstract static class AfterTextChanged implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	public static void setViewPause(final View view) {
		// Disabled at once and re-enabled by a runnable posted PAUSE_MILLIS later, so repeated
		// taps within that second are ignored.
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, PAUSE_MILLIS);
	}

	public static void setTextSizeChange(final TextView textView, final int emptySize, final int textSize) {
		// Applies the size for the current text once, then again after every change; sizes are in
		// sp.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textView.length() == 0 ? emptySize : textSize);
		textView.addTextChangedListener(new AfterTextChanged() {
			@Override
			public void afterTextChanged(Editable s) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.length() == 0 ? emptySize : textSize);
			}
		});
	}

	public static void addTextCountUpdater(final EditText editText, final TextView hint, final int maxLength,
			final Context context) {
		editText.addTextChangedListener(new AfterTextChanged() {
			@Override
			public void afterTextChanged(Editable s) {
				// Runs only after edits, so the hint stays unfilled until the first change; the
				// format gets the length first and maxLength second.
				hint.setText(String.format(context.getString(R.string.text_char_count_hint), s.length(), maxLength));
			}
		});
	}

	public static void setInputLimit(EditText editText, int maxLength) {
		// Replaces any filters already on the field with this single length limit.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	public static void hideSoftInputMode(View view, Context context, boolean hide) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hide) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void callTelephone(Activity activity, String telUri) {
		// ACTION_DIAL only opens the dialer with the number filled in; telUri is parsed as given,
		// so it must carry its own scheme.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(telUri)));
	}
}
