/*
 * Robolectric tests of FindTrains, TrainList and the StationCode look-up, run against the enquiry
 * server replacement. findTrains opens FindTrains from a Home and types both stations as "Name -
 * CODE". lookUp presses a form's search button, builds StationCode from the intent that was
 * started for a result, waits for the page's first call and then searches. Results are checked
 * through the javascript: URL each activity loads into its WebView and through
 * EnquiryServer.lastRequest, which gives the fields sent to a cgi path. A picked station reaches
 * the form only when the test hands StationCode's result back with receiveResult.
 */
package com.evrolix.utility.indianrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import enquiryserver.EnquiryServer;

/** Jobs 4 and 8: trains between two stations and the station-code look-up. */
public class TrainsTest extends AppTest {

	static FindTrains findTrains(String source, String destination) {
		// Uses a fresh Home for each form; the overload below lets a loop share one Home.
		return findTrains(home(), source, destination);
	}

	static FindTrains findTrains(Home home, String source, String destination) {
		FindTrains find = open(home, R.id.mFT, FindTrains.class);
		type(find, R.id.tsSource, source);
		type(find, R.id.tsDestination, destination);
		return find;
	}

	/** Opens StationCode from a form's search button and searches for a name. */
	static StationCode lookUp(Activity form, int searchButton, String name) throws Exception {
		form.findViewById(searchButton).performClick();
		// The search button starts StationCode for a result, and building StationCode from that
		// same intent is what lets its result be handed back to the form later.
		IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		StationCode code = Robolectric.buildActivity(StationCode.class, asked.intent).setup().get();
		WebView page = code.findViewById(R.id.scWebview);
		// The search waits until the page has loaded, and the first call the activity makes is
		// changeMessage; searching earlier would race the page load.
		assertTrue(pageFinished(page).startsWith("javascript:changeMessage("));
		type(code, R.id.scStationName, name);
		code.findViewById(R.id.scSearch).performClick();
		awaitData(code);
		return code;
	}

	@Test
	public void trainsBetweenTwoStationsOpenTheirScheduleAndSeatAvailability() throws Exception {
		// Stations are typed as "Name - CODE", and the form sends only the code part, as the
		// AdvSeatSearch fields checked below show.
		FindTrains find = findTrains("New Delhi - NDLS", "Bhopal - BPL");
		((Spinner) find.findViewById(R.id.tsClass)).setSelection(5); // AC Chair Car
		TrainList list = open(find, R.id.tsFT, TrainList.class);
		awaitData(list);
		String call = pageFinished(list.findViewById(R.id.webview));
		// 12002 runs from NDLS to BPL in class CC, so the server lists it. 12621 must be left out
		// by the server's filter, which keeps only trains that stop at both stations in that order
		// and carry the chosen class.
		assertTrue(call, call.startsWith("javascript:showTrains('") && call.contains("12002"));
		assertFalse(call, call.contains("12621"));
		// The class spinner position has to reach the server as its code, here CC, and not as the
		// label.
		assertEquals("CC", EnquiryServer.lastRequest("/cgi_bin/inet_srcdest_cgi.cgi").get("lccp_classopt"));

		TrainList.MyJavascriptInterface page = page(list.findViewById(R.id.webview));
		// Calls the bridge method directly, as the page's script would when a train number is
		// tapped.
		page.GetTrainSchedule("12002");
		assertEquals("12002", started(list, TrainSchedule.class).getStringExtra("trainNo"));

		shadowOf(list).clickMenuItem(R.id.tlSeatAvailability);
		AdvSeatSearch form = next(list, AdvSeatSearch.class);
		// The menu carries both codes, without the names, into the seat-availability form.
		assertEquals("NDLS", text(form, R.id.saSource));
		assertEquals("BPL", text(form, R.id.saDestination));
	}

	@Test
	public void stationCodeLookUpFillsTheFieldThatAsked() throws Exception {
		FindTrains find = findTrains("", "");
		// tsFSC2 is the destination's search button, so only tsDestination may change when the
		// result comes back.
		StationCode code = lookUp(find, R.id.tsFSC2, "new");
		String call = lastCall((WebView) code.findViewById(R.id.scWebview));
		assertTrue(call, call.startsWith("javascript:showStationCode('"));
		// The server matches case-insensitively on the start of the name, so "new" finds New Delhi
		// and the station coded NJP but not Bhopal.
		assertTrue(call, call.contains("New Delhi") && call.contains("NDLS") && call.contains("NJP"));
		assertFalse(call, call.contains("BPL"));

		// the page calls back with the row that was tapped
		StationCode.MyJavascriptInterface page = page(code.findViewById(R.id.scWebview));
		// The page sends the name with spaces around it; the form must still get "New Delhi -
		// NDLS", trimmed.
		page.returnStationCode(" New Delhi ", "NDLS");
		idle();
		assertTrue(code.isFinishing());
		// Robolectric does not pass results between separately built activities, so the test hands
		// StationCode's result code and intent to the form itself.
		shadowOf(find).receiveResult(code.getIntent(), shadowOf(code).getResultCode(),
				shadowOf(code).getResultIntent());
		assertEquals("New Delhi - NDLS", text(find, R.id.tsDestination));
		assertEquals("", text(find, R.id.tsSource));
	}

	@Test
	public void aStationWithoutACodeShowsTheDialogAndOpensNothing() {
		Home home = home();
		// One case is a source with no " - CODE" part and the other an empty destination; a single
		// title covers both.
		for (String[] stations : new String[][] { { "Somewhere far", "Bhopal - BPL" },
				{ "New Delhi - NDLS", "" } }) {
			FindTrains find = findTrains(home, stations[0], stations[1]);
			find.findViewById(R.id.tsFT).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The title is matched exactly as the app spells it.
			assertEquals("Invalid Staion Code", shadowOf(dialog).getTitle());
			assertNull(shadowOf(find).getNextStartedActivity());
		}
	}

	@Test
	public void aNameWithNoMatchSaysSo() throws Exception {
		StationCode code = lookUp(findTrains("", ""), R.id.tsFSC1, "zzz");
		String call = lastCall((WebView) code.findViewById(R.id.scWebview));
		assertTrue(call, call.contains("No station name starts with zzz"));
		// The escaped class=\"stn\" marks a result row, so its absence means the error page came
		// back rather than an empty table.
		assertFalse(call, call.contains("class=\\\"stn"));
	}

	@Test
	public void aServerThatDoesNotAnswerShowsTheFailureLine() throws Exception {
		FindTrains find = findTrains("", "");
		// Starting and then stopping the server leaves no server answering; the finally block
		// starts it again so the tests that follow have one.
		EnquiryServer.start().stop();
		try {
			StationCode code = lookUp(find, R.id.tsFSC1, "New Delhi");
			// When no answer comes, the page gets the searched name and showFare(null).
			assertEquals("javascript:setStation('New Delhi');showFare(null);",
					lastCall((WebView) code.findViewById(R.id.scWebview)));
		} finally {
			EnquiryServer.start();
		}
	}
}
