package com.evrolix.utility.indianrail;

import com.inmobi.androidsdk.impl.InMobiAdView;

import java.util.TimerTask;

/**
 * Asks the ad view for a new ad each time the timer fires; screens without an ad view hand in
 * null, and then nothing is done.
 */
public class InMobiAdRefreshTimerTask extends TimerTask {

	private final InMobiAdView adView;

	public InMobiAdRefreshTimerTask(InMobiAdView adView) {
		this.adView = adView;
	}

	@Override
	public void run() {
		if (adView != null) {
			adView.loadNewAd();
		}
	}
}
