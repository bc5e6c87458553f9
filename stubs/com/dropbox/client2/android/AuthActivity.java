/*
 * Stand-in for the Dropbox SDK's sign-in screen: it accepts at once and closes, so the screen that
 * asked for the sign-in resumes and finishes it.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
