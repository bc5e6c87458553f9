/*
 * Plain stand-in for an ad SDK that no registry serves: it serves no ad and reports a failed load
 * to its listener, so the app's ad box stays hidden.
 */
package com.mobclix.android.sdk;

import android.app.Activity;
import android.view.View;

public class MobclixAdView extends View {

	public static final int NO_AD = -1;

	public MobclixAdView(Activity activity) {
		super(activity);
	}

	/** The failed load is reported once the view has been placed, as a network answer would come. */
	public boolean addMobclixAdViewListener(final MobclixAdViewListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onFailedLoad(MobclixAdView.this, NO_AD);
			}
		});
		return true;
	}
}
