package com.valvania.lan.scanner.main;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the ad view once an ad is in, unless the screen is paused; an ad view that gets no ad is
 * hidden, leaving the title and Close.
 */
class AdLoadListener extends AdListener {
	private final AdActivity activity;

	AdLoadListener(AdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		if (!activity.paused) {
			activity.adView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		activity.adView.setVisibility(View.GONE);
	}
}
