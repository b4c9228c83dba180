/*
 * Shows a bundled HTML page in a WebView with JavaScript enabled, with an InMobi ad view below it
 * that is loaded once in onCreate and then reloaded by a repeating Timer. onCreate creates the
 * timer. onPause cancels it and sets it to null. onResume recreates it only when it is null, so at
 * most one refresh schedule runs while the activity is in the foreground.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;

import java.util.Timer;

public class About extends Activity {

	private static final String TAG = "About";

	private InMobiAdView adView;
	/**
	 * Non-null exactly while a refresh schedule is active; the null check in onResume relies on
	 * onPause clearing this field.
	 */
	private Timer adRefreshTimer;

	@Override
	protected void onPause() {
		super.onPause();
		// if adRefresh timer is ON cancel it
		if (adRefreshTimer != null) {
			adRefreshTimer.cancel();
			adRefreshTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// if adRefresh timer is OFF start it
		if (adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			// Both the first run and the repeat interval use AD_REFRESH_TIME, so there is no
			// immediate refresh on resume.
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME,
					IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the pnrstatus layout, so that layout must contain both the webview and ad ids
		// looked up below.
		setContentView(R.layout.pnrstatus);

		WebView mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);

		mWebView.loadUrl("file:///android_asset/about.html");
		try {
			// set up InMobi adview
			adView = (InMobiAdView) findViewById(R.id.ad);
			// initialize the ad
			adView.initialize(getApplicationContext(), new AdDelegate(this,
					"Home IMAV"), this, 9);
			adView.loadNewAd();
			// We need to call our Timer Task
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME,
					IndianRailInfoAppDefaults.AD_REFRESH_TIME);

		} catch (Exception e) {
			// Any failure while setting up the ad leaves the page displayed; only this log line
			// records it.
			Log.e(TAG, "About");		}
	}

}
