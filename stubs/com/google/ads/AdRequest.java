/*
 * Plain stand-in for an ad SDK that no registry serves: it serves no ad and reports a failed load
 * to its listener, so the app's ad box stays hidden.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode { NO_FILL }

	public AdRequest setTesting(boolean testing) {
		return this;
	}
}
