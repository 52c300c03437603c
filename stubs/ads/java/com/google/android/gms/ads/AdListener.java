/*
 * Stand-in for the ad service's listener (not the real SDK): the app overrides these callbacks.
 */
package com.google.android.gms.ads;

/**
 * Lacks the SDK's other callbacks, such as onAdOpened and onAdClosed.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
