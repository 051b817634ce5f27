/*
 * An EditText that hides the soft keyboard whenever it loses focus.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dormevio.zhiyue.android.utils.ViewUtils;

public class AutoHideSoftInputEditView extends EditText {
	public AutoHideSoftInputEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// The superclass handles the focus change first; the keyboard is hidden only when focus is
		// lost, never when it arrives.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			ViewUtils.hideSoftInputMode(this, getContext(), true);
		}
	}
}
