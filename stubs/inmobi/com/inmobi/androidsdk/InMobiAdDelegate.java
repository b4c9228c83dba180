/*
 * Stand-in for the InMobi ad SDK, which is not rebuilt here: only the members this app calls.
 */
package com.inmobi.androidsdk;

import android.location.Location;

import com.inmobi.androidsdk.impl.InMobiAdView;

import java.util.Date;

public interface InMobiAdDelegate {

	void adRequestCompleted(InMobiAdView adView);

	void adRequestFailed(InMobiAdView adView);

	String siteId();

	int age();

	String areaCode();

	Location currentLocation();

	Date dateOfBirth();

	EducationType education();

	EthnicityType ethnicity();

	GenderType gender();

	int income();

	String interests();

	boolean isLocationInquiryAllowed();

	boolean isPublisherProvidingLocation();

	String keywords();

	String postalCode();

	String searchString();

	boolean testMode();
}
