/*
 * Plain stand-in for an ad SDK that no registry serves: it serves no ad and reports a failed load
 * to its listener, so the app's ad box stays hidden.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
