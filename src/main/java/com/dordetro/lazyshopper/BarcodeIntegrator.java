package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Asks the barcode scanner app for a scan and reads its answer.
 */
final class BarcodeIntegrator {

	static void initiateScan(Activity activity) {
		new IntentIntegrator(activity).initiateScan();
	}

	/**
	 * Returns null for another request's result and for a cancelled scan.
	 */
	static BarcodeData parseActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result == null || result.getContents() == null)
			return null;
		return new BarcodeData(result.getContents(), result.getFormatName());
	}
}
