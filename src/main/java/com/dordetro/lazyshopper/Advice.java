/*
 * Displays one HTML tip from a fixed list of raw resources in a WebView, chosen by the "id_advice"
 * extra as an index into Advices. Prev and Next finish this activity and open the neighbouring
 * index through Utils.showAdvice. Each button is hidden at its end of the list, and both are
 * hidden when "show_navigation" is false. readRaw turns the resource bytes into the string the
 * WebView loads.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Advice extends Activity implements View.OnClickListener {

	/**
	 * Array order defines the indexes; id_advice must be 0..5, the last index being the widget
	 * tip.
	 */
	int[] Advices = { R.raw.advice_1, R.raw.advice_2, R.raw.advice_3,
			R.raw.advice_4, R.raw.advice_5, R.raw.advice_widget };

	Integer IDAdvice;
	boolean showNavigation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advices);
		Bundle param = this.getIntent().getExtras();
		// A missing key yields 0, the first tip.
		IDAdvice = param.getInt("id_advice");
		showNavigation = param.getBoolean("show_navigation");

		// WebView
		WebView webview = (WebView) findViewById(R.id.webview);
		// Kept hidden while the page is configured and loaded, then shown at the end of onCreate.
		webview.setVisibility(View.GONE);
		webview.setBackgroundColor(0);
		webview.setInitialScale(100);
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Screens denser than the 160 dpi default get font size 22, all others 14.
		if (metrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT)
			webview.getSettings().setDefaultFontSize(22);
		else
			webview.getSettings().setDefaultFontSize(14);

		// The base URL lets the HTML refer to drawable resources by relative name.
		webview.loadDataWithBaseURL("file:///android_res/drawable/",
				readRaw(Advices[IDAdvice]), "text/html", "UTF-8", null);

		Button btnNext = (Button) findViewById(R.id.advice_next);
		Button btnPrev = (Button) findViewById(R.id.advice_prev);
		// Hiding Prev on index 0 and Next on the last index keeps the ±1 in onClick within the
		// array bounds.
		if (IDAdvice.equals(0) || !showNavigation) {
			btnPrev.setVisibility(View.GONE);
		}
		if (IDAdvice.equals(Advices.length - 1) || !showNavigation)
			btnNext.setVisibility(View.GONE);

		btnNext.setOnClickListener(this);
		btnPrev.setOnClickListener(this);

		Button btnClose = (Button) findViewById(R.id.advice_close);
		btnClose.setOnClickListener(this);

		webview.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advice_close:
			finish();
			break;
		case R.id.advice_prev:
			finish();
			Utils.showAdvice(this, IDAdvice - 1, true);
			break;
		case R.id.advice_next:
			finish();
			Utils.showAdvice(this, IDAdvice + 1, true);
			break;
		}

	}

	/**
	 * Copies the stream one byte at a time; toString decodes it with the platform default charset.
	 * On IOException, it returns whatever was read before the error.
	 */
	private String readRaw(int rawres) {
		InputStream inputStream = getResources().openRawResource(rawres);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		int c;
		try {
			c = inputStream.read();
			while (c != -1) {
				byteArrayOutputStream.write(c);
				c = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return byteArrayOutputStream.toString();
	}

}
