/*
 * Drives the PNR flow through the UI. pnr() types a number into Home's box, clicks the check
 * button, builds the PNRStatus that Home started and waits for its fetch, after which pageFinished
 * yields the call pushed into the page. Saved PNRs are read back from Home's list after
 * launcher.pause().resume(), which makes Home query the table again. Failure cases stop the
 * enquiry server and restart it in finally.
 */
package com.evrolix.utility.indianrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import enquiryserver.EnquiryServer;

/** Jobs 2, 3 and 5: PNR status, the saved PNRs and a train's schedule. */
public class PnrTest extends AppTest {

	/**
	 * The status screen is built from the intent Home started, so the number arrives through the
	 * "pnr" extra exactly as typed.
	 */
	static PNRStatus pnr(Home home, String number) throws Exception {
		type(home, R.id.pnrbox, number);
		PNRStatus status = open(home, R.id.Button01, PNRStatus.class);
		// Only the fetch is awaited; the page has not finished, so the data is held until
		// pageFinished.
		awaitData(status);
		return status;
	}

	/**
	 * Each list item is the adapter's cursor moved to that row, as Home.onListItemClick also reads
	 * it.
	 */
	static List<String> savedPnrs(Home home) {
		ListView list = home.getListView();
		List<String> pnrs = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Cursor c = (Cursor) list.getItemAtPosition(i);
			pnrs.add(c.getString(c.getColumnIndex("pnr")));
		}
		return pnrs;
	}

	@Test
	public void pnrStatusShowsThePassengersSavesThePnrAndMailsTheStatus() throws Exception {
		Home home = home();
		PNRStatus status = pnr(home, "4521836793");
		String call = pageFinished(status.findViewById(R.id.webview));
		// The page gets the number through getPNR first, then the status through showPnr.
		assertTrue(call, call.startsWith("javascript:getPNR('4521836793');showPnr('"));
		// booked on the waiting list; a cancellation has confirmed two of the three since
		assertTrue(call, call.contains("W/L 3") && call.contains("CNF B2, 2") && call.contains("W/L 1"));

		// The e-mail item only asks the page for its status; the test then answers for the page by
		// calling SendEmail on the bridge.
		shadowOf(status).clickMenuItem(R.id.pnrmenu_email);
		assertEquals("javascript:getPNRStatus();", shadowOf((WebView) status.findViewById(R.id.webview)).getLastLoadedUrl());
		PNRStatus.MyJavascriptInterface page = page(status.findViewById(R.id.webview));
		// Markup in the page's text is stripped, so "<b>CNF B2, 2</b>" becomes the body "CNF B2,
		// 2".
		page.SendEmail("<b>CNF B2, 2</b>");
		idle();
		Intent chooser = shadowOf(status).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject splits the number after three digits: 4521836793 becomes 452-1836793.
		assertEquals("PNR No: 452-1836793", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("CNF B2, 2", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// Pausing and resuming Home runs onResume's query again, so the PNR that PNRStatus saved
		// appears.
		launcher.pause().resume();
		assertEquals("[4521836793]", savedPnrs(home).toString());
	}

	@Test
	public void homeOffersTheSavedPnrsAndKeepsTheLastFive() throws Exception {
		Home home = home();
		pnr(home, "4521836790");
		PNRStatus status = pnr(home, "3105279460");
		launcher.pause().resume();
		assertEquals("[4521836790, 3105279460]", savedPnrs(home).toString());

		shadowOf(home.getListView()).performItemClick(1);
		// Clicking the second row opens PNRStatus with that row's number.
		assertEquals("3105279460", started(home, PNRStatus.class).getStringExtra("pnr"));

		// Four more saves make six numbers in all; the list keeps five and drops the oldest,
		// 4521836790.
		for (int i = 1; i <= 4; i++) {
			status.savePnrInDB("100000000" + i);
		}
		launcher.pause().resume();
		assertEquals("[3105279460, 1000000001, 1000000002, 1000000003, 1000000004]",
				savedPnrs(home).toString());
	}

	@Test
	public void scheduleListsTheStopsAndOpensSeatAvailabilityForTheTrain() throws Exception {
		PNRStatus status = pnr(home(), "4521836790");
		PNRStatus.MyJavascriptInterface page = page(status.findViewById(R.id.webview));
		page.GetTrainSchedule("12951");
		TrainSchedule schedule = next(status, TrainSchedule.class);
		awaitData(schedule);
		String call = pageFinished(schedule.findViewById(R.id.webview));
		assertTrue(call, call.startsWith("javascript:showSchedule('") && call.contains("Mumbai Rajdhani"));
		// Each station code must appear later in the call than the one before, so the stops stay
		// in route order from BCT to NDLS.
		int last = -1;
		for (String stop : new String[] { "BCT", "ST", "BRC", "RTM", "KOTA", "NDLS" }) {
			int at = call.indexOf(">" + stop + "<");
			assertTrue(stop + " in order: " + call, at > last);
			last = at;
		}
		// The train number reaches the schedule server as lccp_trn_no.
		assertEquals("12951", EnquiryServer.lastRequest("/cgi_bin/inet_trnpath_cgi.cgi").get("lccp_trn_no"));

		shadowOf(schedule).clickMenuItem(R.id.tlSeatAvailability);
		assertEquals("12951", text(next(schedule, AdvSeatSearch.class), R.id.saTrainNum));
	}

	@Test
	public void aPnrThatIsNotTenDigitsGoesNowhere() {
		Home home = home();
		// Nine digits, a letter in the tenth place, and an empty box each fail the check.
		for (String wrong : new String[] { "452183679", "452183679X", "" }) {
			type(home, R.id.pnrbox, wrong);
			home.findViewById(R.id.Button01).performClick();
			assertEquals("Please enter a valid 10 digit PNR number", ShadowToast.getTextOfLatestToast());
			// A null intent means no screen was started.
			assertNull(shadowOf(home).getNextStartedActivity());
		}
	}

	@Test
	public void aServerThatDoesNotAnswerShowsTheFailureLine() throws Exception {
		Home home = home();
		EnquiryServer.start().stop();
		try {
			PNRStatus status = pnr(home, "4521836790");
			assertEquals("javascript:getPNR('4521836790');showPnr(null);",
					pageFinished(status.findViewById(R.id.webview)));
		} finally {
			EnquiryServer.start();
		}
	}
}
