/*
 * start packs a title and name/value string pairs into an Intent; onCreate reads every extra back
 * and lists them, sorted by name, under the title in a scrolling TextView.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.TreeSet;

/**
 * Plain screen for pages this app opens but does not have: shows its title and what it was opened with.
 */
public class InfoActivity extends Activity {
	public static final String TITLE = "title";

	public static void start(Context context, String title, String... namesAndValues) {
		Intent intent = new Intent(context, InfoActivity.class);
		intent.putExtra(TITLE, title);
		// Pairs are read two at a time and a trailing name with no value is dropped: ("a", "1",
		// "b") adds only a=1.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			intent.putExtra(namesAndValues[i], namesAndValues[i + 1]);
		}
		// Starting an activity from a Context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		String title = extras.getString(TITLE, "");
		setTitle(title);
		StringBuilder text = new StringBuilder(title);
		// The TreeSet gives a stable, sorted order; the title key is skipped because the text
		// already starts with it.
		for (String name : new TreeSet<String>(extras.keySet())) {
			if (!TITLE.equals(name)) {
				text.append('\n').append(name).append(": ").append(extras.get(name));
			}
		}
		TextView textView = new TextView(this);
		textView.setText(text);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}
}
