/*
 * Plain stand-in for an ad SDK that no registry serves: it serves no ad and reports a failed load
 * to its listener, so the app's ad box stays hidden.
 */
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
