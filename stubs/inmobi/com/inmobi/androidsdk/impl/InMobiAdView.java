/*
 * Stand-in for the InMobi ad SDK, which is not rebuilt here: the view can sit in a layout, and as
 * no ad is ever served, every request is reported to the delegate as failed.
 */
package com.inmobi.androidsdk.impl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.inmobi.androidsdk.InMobiAdDelegate;

public class InMobiAdView extends View {

	private InMobiAdDelegate delegate;

	public InMobiAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(Context context, InMobiAdDelegate delegate, Activity activity, int adUnit) {
		this.delegate = delegate;
	}

	public void loadNewAd() {
		if (delegate != null) {
			delegate.adRequestFailed(this);
		}
	}
}
