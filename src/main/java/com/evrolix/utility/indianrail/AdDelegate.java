/*
 * Gives the InMobi SDK its targeting data and reacts to ad request results, showing the ad view on
 * success and hiding it on failure. The context passed in must be an Activity, because both
 * callbacks cast it to post the visibility change onto the UI thread. Demographic fields are left
 * empty as null or 0. Fixed keyword, interest and search strings are offered, along with the
 * device's last known location.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.util.Log;
import android.view.View;

import com.inmobi.androidsdk.EducationType;
import com.inmobi.androidsdk.EthnicityType;
import com.inmobi.androidsdk.GenderType;
import com.inmobi.androidsdk.InMobiAdDelegate;
import com.inmobi.androidsdk.impl.InMobiAdView;

import java.util.Date;

public class AdDelegate implements InMobiAdDelegate {

	private Context context = null;
	/**
	 * Default log tag; the two-argument constructor replaces it.
	 */
	private String tag = "InMobi";

	public AdDelegate(Context context) {
		this.context = context;
	}

	public AdDelegate(Context context, String tag) {
		this.context = context;
		this.tag = tag;
	}

	@Override
	public void adRequestCompleted(final InMobiAdView adView) {
		Log.v(tag, "inmobi ad request completed");

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void adRequestFailed(final InMobiAdView adView) {
		Log.v(tag, "inmobi ad request failed");

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// GONE also gives up the view's layout space, so the failed ad leaves no blank
				// gap.
				adView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public String siteId() { // TODO set your inmobi site id here
		return "YOUR_INMOBI_SITE_ID";
	}

	@Override
	public int age() {
		// This method and the other demographic methods return 0 or null, supplying no value for
		// their field.
		return 0;
	}

	@Override
	public String areaCode() {
		return null;
	}

	@Override
	public Location currentLocation() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Prefers the GPS provider and falls back to the network provider, then returns that
		// provider's cached fix without requesting a new one; the result is null when no fix is
		// cached.
		LocationProvider provider = locationManager.getProvider("gps");
		if (provider == null) {
			provider = locationManager.getProvider("network");
		}
		return locationManager.getLastKnownLocation(provider.getName());
	}

	@Override
	public Date dateOfBirth() {
		return null;
	}

	@Override
	public EducationType education() {
		return null;
	}

	@Override
	public EthnicityType ethnicity() {
		return null;
	}

	@Override
	public GenderType gender() {
		return null;
	}

	@Override
	public int income() {
		return 0;
	}

	@Override
	public String interests() {
		// Comma-separated list, with no spaces, handed to the SDK as one string.
		return "mobile,clothes,games,travel,apps,india,hotel";
	}

	@Override
	public boolean isLocationInquiryAllowed() {
		return true;
	}

	@Override
	public boolean isPublisherProvidingLocation() {
		return true;
	}

	@Override
	public String keywords() {
		return "rail,train,railways,travel,traveller,India,pnr,android,games,utility";
	}

	@Override
	public String postalCode() {
		return null;
	}

	@Override
	public String searchString() {
		return "android games, travel, utility, india";
	}

	@Override
	public boolean testMode() {
		// Returning false asks for live ads rather than test ads.
		return false;
	}
}
