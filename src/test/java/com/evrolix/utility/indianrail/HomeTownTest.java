/*
 * Checks the home-town setting end to end. Choosing a city in Settings' spinners must save its
 * code and name under SETTINGS and bring the same choice back on reopening. SeatAvailability's
 * three tabs must each build their screen from the intent the tab carries and push a
 * showAvailability call for the saved town. Every test starts from home(), which first accepts the
 * EULA. tab() builds a tab's activity by hand from that intent and finishes its page load to
 * capture the call.
 */
package com.evrolix.utility.indianrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

import enquiryserver.EnquiryServer;

/** Jobs 11 and 12: the home town and its three seat-availability tabs. */
public class HomeTownTest extends AppTest {

	/**
	 * Matches each item's toString, selects the match and idles the main looper so the spinner's
	 * selection listener runs. An item that is not offered fails the test instead of silently
	 * selecting nothing.
	 */
	static void choose(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " is not offered");
	}

	static String selected(Activity activity, int spinnerId) {
		return ((Spinner) activity.findViewById(spinnerId)).getSelectedItem().toString();
	}

	@Test
	public void theChosenTownIsSavedAndShownAgain() {
		Home home = home();
		Settings settings = open(home, R.id.setHomeStation, Settings.class);
		choose((Spinner) settings.findViewById(R.id.rSpinner), "Western Region");
		choose((Spinner) settings.findViewById(R.id.cSpinner), "Vadodara Jn");
		// Reads the same SETTINGS file the app writes; choosing the city alone must store both the
		// code "brc" and the display name.
		SharedPreferences saved = settings.getSharedPreferences("SETTINGS", 0);
		assertEquals("brc", saved.getString("HOME_TOWN", null));
		assertEquals("Vadodara Jn", saved.getString("HOME_TOWN_NAME", null));

		// A second Settings screen must restore both spinners from the saved values, and reopening
		// must leave the stored code unchanged.
		Settings again = open(home, R.id.setHomeStation, Settings.class);
		idle();
		assertEquals("Western Region", selected(again, R.id.rSpinner));
		assertEquals("Vadodara Jn", selected(again, R.id.cSpinner));
		assertEquals("brc", saved.getString("HOME_TOWN", null));
	}

	/** The page call of one tab, started from the intent that SeatAvailability gave the tab. */
	static String tab(SeatAvailability tabs, String tag, Class<? extends Activity> type) {
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tag);
		// Each tab must carry an indicator icon as well as its content intent.
		assertNotNull(drawable(spec));
		Intent intent = shadowOf(spec).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built straight from the tab's intent so that the test can drive that tab's own WebView.
		Activity tab = Robolectric.buildActivity(type, intent).setup().get();
		return pageFinished((WebView) tab.findViewById(R.id.saWebview));
	}

	static Object drawable(TabHost.TabSpec spec) {
		return shadowOf(spec).getIndicatorIcon();
	}

	@Test
	public void eachTabShowsItsPageForTheSavedTown() {
		Home home = home();
		// Only HOME_TOWN is written, which shows that the tabs read the code, not the name.
		home.getSharedPreferences("SETTINGS", 0).edit().putString("HOME_TOWN", "brc").commit();
		SeatAvailability tabs = open(home, R.id.hs_sa, SeatAvailability.class);

		String seven = tab(tabs, "Normal Quota", SevenDays.class);
		String tatkal = tab(tabs, "Tatkal", Tatkal.class);
		String earliest = tab(tabs, "Earliest", Earliest.class);
		for (String call : new String[] { seven, tatkal, earliest }) {
			assertTrue(call, call.startsWith("javascript:showAvailability('") && call.contains("BRC"));
			// the trains that leave Vadodara
			assertTrue(call, call.contains("12951") && call.contains("12952") && call.contains("12009"));
			assertTrue(call, !call.contains("12621"));
		}
		// eight general berths in Third AC, two tatkal ones
		assertTrue(seven, seven.contains("AVAILABLE 8"));
		assertTrue(tatkal, tatkal.contains("AVAILABLE 2") && !tatkal.contains("AVAILABLE 8"));
		// The earliest-date tab's answer includes the first day of 2027, the server clock that
		// AppTest sets.
		assertTrue(earliest, earliest.contains("01-01-2027"));
	}

	@Test
	public void withNoTownSavedTheTabsShowAhmedabad() {
		// No HOME_TOWN is written here, so the tabs fall back to Ahmedabad (ADI): its train 12010
		// shows and Vadodara's 12951 does not.
		SeatAvailability tabs = open(home(), R.id.hs_sa, SeatAvailability.class);
		String call = tab(tabs, "Earliest", Earliest.class);
		assertTrue(call, call.contains("ADI") && call.contains("12010") && !call.contains("12951"));
	}

	@Test
	public void aServerThatDoesNotAnswerShowsTheFailureLineForTheTown() {
		Home home = home();
		home.getSharedPreferences("SETTINGS", 0).edit().putString("HOME_TOWN", "brc").commit();
		SeatAvailability tabs = open(home, R.id.hs_sa, SeatAvailability.class);
		// Stops the running server so the tab's fetch fails; finally starts it again so later
		// tests still have a server.
		EnquiryServer.start().stop();
		try {
			// On failure the tab still sets the saved lowercase code and then passes null to
			// showAvailability.
			assertEquals("javascript:setStationCode('brc');showAvailability(null);", tab(tabs, "Tatkal", Tatkal.class));
		} finally {
			EnquiryServer.start();
		}
	}

	@Test
	public void unknownTownsAndRegionsGiveNothing() throws Exception {
		// Lookup is by exact name: "Ahmedabad" maps to "adi", while "Ahmedabad Jn" gives null.
		assertEquals("adi", StaticStationCodes.getCode("Ahmedabad"));
		assertNull(StaticStationCodes.getCode("Ahmedabad Jn"));
		// getCityArrayId is private, hence reflection. An unknown region yields R.array.empty,
		// which has zero entries, rather than null.
		Method cities = Settings.class.getDeclaredMethod("getCityArrayId", String.class);
		cities.setAccessible(true);
		// Built without setup(), since only the mapping and the resources are used.
		Settings settings = Robolectric.buildActivity(Settings.class).get();
		assertEquals(R.array.wr, cities.invoke(settings, "Western Region"));
		assertEquals(R.array.empty, cities.invoke(settings, "Central Region"));
		assertEquals(0, settings.getResources().getStringArray(R.array.empty).length);
	}
}
