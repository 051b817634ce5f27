/*
 * A horizontal minus, count, plus control that keeps its count between 1 and max. Each button
 * click goes through setCount, which ignores moves that leave the range. Otherwise it updates the
 * text and button states and then tells the callback.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IncreaseDecreaseCountView extends LinearLayout {
	public interface CountViewCallback {
		void handle(int count);
	}

	static final int MIN = 1;

	final int max;
	final CountViewCallback callback;
	final Button decrease;
	final Button increase;
	final TextView countText;
	int count;

	public IncreaseDecreaseCountView(Context context, int count, int max, CountViewCallback callback) {
		super(context);
		// A max below 1 is raised to 1, so the range is never empty.
		this.max = Math.max(MIN, max);
		this.callback = callback;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		decrease = new Button(context);
		decrease.setText("-");
		countText = new TextView(context);
		countText.setGravity(Gravity.CENTER);
		countText.setMinEms(2);
		increase = new Button(context);
		increase.setText("+");
		addView(decrease);
		addView(countText);
		addView(increase);
		decrease.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCount(IncreaseDecreaseCountView.this.count - 1);
			}
		});
		increase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCount(IncreaseDecreaseCountView.this.count + 1);
			}
		});
		// The starting count is clamped without calling the callback. With max 5, a count of 0
		// becomes 1 and a count of 9 becomes 5.
		this.count = Math.min(this.max, Math.max(MIN, count));
		show();
	}

	public int getCount() {
		return count;
	}

	void setCount(int newCount) {
		// An unchanged or out-of-range value returns early, so the callback fires only on a real
		// change.
		if (newCount < MIN || newCount > max || newCount == count) {
			return;
		}
		count = newCount;
		show();
		if (callback != null) {
			callback.handle(count);
		}
	}

	void show() {
		countText.setText(String.valueOf(count));
		// The buttons are disabled at the limits; with max 1 both are off.
		decrease.setEnabled(count > MIN);
		increase.setEnabled(count < max);
	}
}
