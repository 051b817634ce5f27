/*
 * Adds a setter for the header_title TextView, which the content layout has to contain.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.widget.TextView;

import com.dormevio.zhiyue.android.R;

public class FrameActivity extends FrameActivityBase {
	protected void setHeaderTitle(int resId) {
		((TextView) findViewById(R.id.header_title)).setText(resId);
	}
}
