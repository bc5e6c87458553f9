/*
 * Shows one banner ad in a given LinearLayout, but only in trial mode, only when online, and only
 * on a random 1-in-randomVal draw. The layout is hidden first and made visible only when an ad
 * network reports a loaded ad. Both networks add their views to the shared adLayout that the
 * constructor looks up. If the AdMob path fails to receive an ad, it falls through to the Mobclix
 * banner; a Mobclix failure empties the layout.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.Random;

public class AdService {

	/**
	 * As a randomVal argument to getAds, a value n gives an ad about one time in n: with 12,
	 * nextInt returns 0..11 and only 0 shows an ad.
	 */
	static final int RANDOM_GOODS = 3;
	static final int RANDOM_SIMPLEDICTION = 3;
	static final int RANDOM_MAIN = 12;
	static final int RANDOM_PURCHASEDETAL = 6;
	private static final String ADMOB_ID = "YOUR_ADMOB_PUBLISHER_ID";

	/**
	 * StartAds selectors. AD_FIRST tries AdMob and falls back to Mobclix, AD_SECOND goes straight
	 * to Mobclix, and any other value shows nothing.
	 */
	static final int AD_FIRST = 1;
	static final int AD_SECOND = 2;

	Activity curActivity;
	LinearLayout adLayout;

	/**
	 * Construct only after the activity's content view contains rAdLayout, or adLayout is null.
	 */
	public AdService(Activity act, int rAdLayout) {
		curActivity = act;
		adLayout = (LinearLayout) act.findViewById(rAdLayout);
	}

	public void getAds(int randomVal, int StartAds) {
		// Показываем рекламу если включен триальный режим
		adLayout.setVisibility(View.GONE);
		// The layout was already hidden above, so when this check or the random draw fails, no
		// empty ad space remains.
		if (Setting.trialMode && Utils.isOnline(curActivity)) {
			Random r = new Random();
			// randomVal must be positive; a value of 1 always yields 0, so an ad is always
			// requested.
			int rv = r.nextInt(randomVal);
			if (rv == 0) {
				switch (StartAds) {
				case AD_FIRST:
					AdmobSetup();
					break;
				case AD_SECOND:
					MobclixSetup();
					break;
				}

			}
		}
	}

	// Show Admob
	public void AdmobSetup() {
		AdView admobView = new AdView(curActivity, AdSize.BANNER, ADMOB_ID);
		adLayout.addView(admobView);
		AdRequest request = new AdRequest();
		request.setTesting(false);
		admobView.setAdListener(new AdListener() {

			@Override
			public void onDismissScreen(Ad arg0) {
			}

			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				// The Mobclix view is added to the same layout, next to the failed AdMob view.
				MobclixSetup();
			}

			@Override
			public void onLeaveApplication(Ad arg0) {
			}

			@Override
			public void onPresentScreen(Ad arg0) {
			}

			@Override
			public void onReceiveAd(Ad arg0) {
				adLayout.setVisibility(View.VISIBLE);
			}
		});
		admobView.loadAd(request);
	}

	// Show Mobclix
	private void MobclixSetup() {
		// Mobclix
		MobclixAdView adview = new MobclixMMABannerXLAdView(curActivity);
		adview.addMobclixAdViewListener(new MobclixAdViewListener() {

			@Override
			public String keywords() {
				return null;
			}

			@Override
			public void onAdClick(MobclixAdView arg0) {
			}

			@Override
			public void onCustomAdTouchThrough(MobclixAdView arg0, String arg1) {
			}

			@Override
			public void onFailedLoad(MobclixAdView arg0, int arg1) {
				// This removes every child, including an AdMob view left over from the fallback
				// path.
				adLayout.removeAllViews();
			}

			@Override
			public boolean onOpenAllocationLoad(MobclixAdView arg0, int arg1) {
				return false;
			}

			@Override
			public void onSuccessfulLoad(MobclixAdView arg0) {
				adLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public String query() {
				return null;
			}

		});
		adLayout.addView(adview);
	}
}
