/*
 * Shows the about screen: the themed layout with a version-formatted, link-enabled text, plus
 * buttons to rate the app or close. Clicks from both buttons arrive at one onClick that dispatches
 * by view id.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class about  extends Activity implements View.OnClickListener {
	CustomPopupWindow pw;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated views pick it up.
		Themes.SetCurrentTheme(this);

		setContentView(R.layout.about);

		TextView about = (TextView) findViewById(R.id.about_info);

		String version = Utils.getCurrentVersion(this);

		about.setText(Html.fromHtml(String
				.format(getString(R.string.about), version)));
		// Without this movement method the links in the HTML text would not respond to taps.
		about.setMovementMethod(LinkMovementMethod.getInstance());

		Button close = (Button) findViewById(R.id.about_close);
		close.setOnClickListener(this);
		Button rate = (Button) findViewById(R.id.about_rate);
		rate.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_rate:
			Rater.GoRate(this);
			break;

		case R.id.about_close:
			finish();
			break;
		}
	}

}
