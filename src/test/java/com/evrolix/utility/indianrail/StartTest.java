/*
 * Robolectric tests of the licence gate, the About screen and the ad views. A first Home finishes
 * itself and starts EULA, which shows the bundled eula.htm; accepting finishes EULA and starts a
 * Home that stays open, and a Home built afterwards in the same test neither finishes nor starts
 * anything. Cancelling finishes EULA without starting anything, so a new Home still turns away.
 * The ad test relies on the InMobi view here reporting every request as failed, which leaves the
 * ad view hidden.
 */
package com.evrolix.utility.indianrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1, the licence gate; job 15, About; job 16, the ads. */
public class StartTest extends AppTest {

	@Test
	public void firstStartGoesThroughTheEulaAndLaterStartsGoStraightHome() {
		Home first = Robolectric.buildActivity(Home.class).setup().get();
		// With no acceptance recorded yet, Home finishing at once is what proves the gate is
		// closed.
		assertTrue(first.isFinishing());
		EULA eula = next(first, EULA.class);
		assertEquals("file:///android_asset/eula.htm",
				shadowOf((WebView) eula.findViewById(R.id.eulaWebview)).getLastLoadedUrl());

		eula.findViewById(R.id.eulaAccept).performClick();
		assertTrue(eula.isFinishing());
		// The Home started by Accept must stay open; if it finished, the acceptance was not
		// recorded before it ran.
		assertFalse(next(eula, Home.class).isFinishing());

		Home second = Robolectric.buildActivity(Home.class).setup().get();
		assertFalse(second.isFinishing());
		// No started activity means the second Home skipped the gate entirely.
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void cancellingTheEulaLeavesTheGateClosed() {
		EULA eula = next(Robolectric.buildActivity(Home.class).setup().get(), EULA.class);
		eula.findViewById(R.id.eulaCancel).performClick();
		assertTrue(eula.isFinishing());
		assertNull(shadowOf(eula).getNextStartedActivity());
		// A fresh Home still finishing shows that Cancel recorded nothing.
		assertTrue(Robolectric.buildActivity(Home.class).setup().get().isFinishing());
	}

	@Test
	public void aboutShowsItsPage() {
		Home home = home();
		shadowOf(home).clickMenuItem(R.id.menu_about);
		About about = next(home, About.class);
		assertEquals("file:///android_asset/about.html",
				shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void anAdViewIsHiddenAndRefreshedHourlyAndScreensWithoutOneStillRun() throws Exception {
		Status status = open(home(), R.id.menu_status, Status.class);
		// Idling lets the posted ad request run and report its failure before the visibility is
		// checked.
		idle();
		View ad = status.findViewById(R.id.ad);
		assertEquals(View.GONE, ad.getVisibility());
		assertNotNull(field(status, "adRefreshTimer"));

		// the hourly task asks for a new ad, which is refused again
		ad.setVisibility(View.VISIBLE);
		// Running the timer task by hand stands in for the hour passing; the view is made visible
		// first so that GONE afterwards can only come from this new refused request.
		new InMobiAdRefreshTimerTask(field(status, "adView")).run();
		idle();
		assertEquals(View.GONE, ad.getVisibility());

		// StationCode has no InMobi view: its timer task gets null and must do nothing
		org.robolectric.android.controller.ActivityController<StationCode> station =
				Robolectric.buildActivity(StationCode.class).setup();
		station.pause().resume();
		// A task built with a null view must return without throwing.
		new InMobiAdRefreshTimerTask(null).run();
		assertNotNull(field(station.get(), "adRefreshTimer"));
	}
}
