/*
 * Robolectric tests of the seat-upgrade and vacant-seat screens. The upgrade test stops at the
 * javascript: call that SeatUpgrade builds from the chosen train and date. The vacant tests send
 * the form to the enquiry server replacement and check both the fields it received, through
 * EnquiryServer.lastRequest, and the call made to the result page. DatePicker months count from 0,
 * so April is passed as 3 and must be sent or shown as month 4.
 */
package com.evrolix.utility.indianrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import enquiryserver.EnquiryServer;

/** Jobs 13 and 14: seat upgrade and vacant seats. */
public class UpgradeAndVacantTest extends AppTest {

	@Test
	public void getHandsThePageTheTrainAndDateChosen() {
		SeatUpgrade upgrade = open(home(), R.id.Button03, SeatUpgrade.class);
		WebView page = upgrade.findViewById(R.id.suWebview);
		// Get may only be pressed once the page has loaded, and the first call SeatUpgrade makes
		// is changeMessage.
		assertTrue(pageFinished(page).startsWith("javascript:changeMessage("));
		((Spinner) upgrade.findViewById(R.id.suTrain)).setSelection(3); // 12621 Tamil Nadu Express
		// Month 3 is April on the zero-based picker, so the field reads "15 Apr" and the call
		// carries '4'.
		SeatAndFareTest.pickDate(upgrade, R.id.suDate, 2027, 3, 15);
		assertEquals("15 Apr", text(upgrade, R.id.suDate));
		upgrade.findViewById(R.id.suGet).performClick();
		// Day and month are passed unpadded and quoted as strings, after the train number taken
		// from the selected spinner entry.
		assertEquals("javascript:getUpgradeList('12621', '15','4');", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * Stations are typed as "Name - CODE", and the form sends only the code part.
	 */
	static VacantSeatForm vacantForm(Home home, String source, String destination) {
		VacantSeatForm form = open(home, R.id.mNTC, VacantSeatForm.class);
		type(form, R.id.v_Source, source);
		type(form, R.id.v_Destination, destination);
		return form;
	}

	@Test
	public void vacantSeatsSendTheFormAndShowTheBerthsLeft() throws Exception {
		VacantSeatForm form = vacantForm(home(), "Nagpur - NGP", "Chennai Central - MAS");
		((Spinner) form.findViewById(R.id.v_trainNo)).setSelection(3); // 12621 - Tamil Nadu Express
		((Spinner) form.findViewById(R.id.v_Class)).setSelection(6); // Sleeper Class
		((DatePicker) form.findViewById(R.id.v_date)).updateDate(2027, 3, 15);
		VacantSeatResult result = open(form, R.id.v_Search, VacantSeatResult.class);
		awaitData(result);
		Map<String, String> sent = EnquiryServer.lastRequest("/cgi_bin/inet_vacant_cgi.cgi");
		// Joining the six fields makes one assertion show all of them when it fails; SL is the
		// code for the Sleeper Class entry.
		assertEquals("12621 15 4 NGP MAS SL", sent.get("lccp_trnno") + " " + sent.get("lccp_day") + " "
				+ sent.get("lccp_month") + " " + sent.get("lccp_srccode") + " " + sent.get("lccp_dstncode")
				+ " " + sent.get("lccp_class"));
		String call = pageFinished(result.findViewById(R.id.webview));
		// The text is passed in double quotes, unlike the single-quoted calls on the other
		// screens.
		assertTrue(call, call.startsWith("javascript:showVacantSeats(\"") && call.contains("Vacant berths: 3"));

		VacantSeatResult.MyJavascriptInterface page = page(result.findViewById(R.id.webview));
		// Calls the bridge method directly, as the page's script would when a train number is
		// tapped.
		page.GetTrainSchedule("12621");
		assertEquals("12621", started(result, TrainSchedule.class).getStringExtra("trainNo"));
	}

	@Test
	public void eachInvalidStationShowsItsDialogAndOpensNothing() {
		Home home = home();
		// Each case is a source, a destination and the dialog title expected for it: a name with
		// no code part, then an empty destination.
		String[][] cases = { { "Nowhere at all", "Chennai Central - MAS", "Invalid Source Staion Code" },
				{ "Nagpur - NGP", "", "Invalid Destination Staion Code" } };
		for (String[] c : cases) {
			VacantSeatForm form = vacantForm(home, c[0], c[1]);
			form.findViewById(R.id.v_Search).performClick();
			assertEquals(c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// A failed check must stop before VacantSeatResult is started.
			assertNull(shadowOf(form).getNextStartedActivity());
		}
	}

	@Test
	public void aServerThatDoesNotAnswerShowsTheFailureLine() throws Exception {
		VacantSeatForm form = vacantForm(home(), "Nagpur - NGP", "Chennai Central - MAS");
		// Starting and then stopping the server leaves no server answering; the finally block
		// starts it again for the tests that follow.
		EnquiryServer.start().stop();
		try {
			VacantSeatResult result = open(form, R.id.v_Search, VacantSeatResult.class);
			awaitData(result);
			// With no answer, the page is given null rather than an error string.
			assertEquals("javascript:showVacantSeats(null);", pageFinished(result.findViewById(R.id.webview)));
		} finally {
			EnquiryServer.start();
		}
	}
}
