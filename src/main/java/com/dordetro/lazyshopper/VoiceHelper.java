/*
 * Launches free-form speech recognition with a prompt string; when no installed activity answers
 * the intent, it shows a toast asking the user to install one.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Starts speech recognition; the result comes back to the activity with request code 1.
 */
public class VoiceHelper {

	public void run(Activity activity) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.txt_voice_say));
		// Without this check, startActivityForResult would throw ActivityNotFoundException.
		if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
			Utils.ShowToast(R.string.txt_voice_install, activity);
		else
			activity.startActivityForResult(intent, 1);
	}
}
