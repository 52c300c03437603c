/*
 * Stand-in for the ad service's banner view (not the real SDK): an ad service is not rebuilt here.
 * It never fills: after loadAd it reports onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) to the
 * listener, so the app hides the ad space.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdListener adListener;

	/**
	 * The adSize and adUnitId XML attributes are ignored here, while the SDK reads them.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * The answer comes on a later pass of the main loop, as a real request's would, so a listener
	 * set just after this call still hears it.
	 */
	public void loadAd(AdRequest adRequest) {
		post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void destroy() {
		adListener = null;
	}
}
