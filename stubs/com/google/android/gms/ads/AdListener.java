/*
 * Stand-in for the ads library's AdListener: the callbacks the app overrides, doing nothing by
 * default.
 */
package com.google.android.gms.ads;

/**
 * Lacks the library's other callbacks, such as onAdOpened and onAdClosed.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
