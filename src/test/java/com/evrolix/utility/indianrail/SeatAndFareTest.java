/*
 * Drives the seat-availability and fare forms as a user would, then checks both what reached the
 * enquiry server and what the result page was given. The last test checks the label-to-code
 * mappings directly. pickDate opens the date dialog through its button and confirms it, so the
 * form's own date listener runs.
 */
package com.evrolix.utility.indianrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.evrolix.utility.indianrail.utility.TrainUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import enquiryserver.EnquiryServer;

/** Jobs 6 and 7: seat availability and the fare enquiry. */
public class SeatAndFareTest extends AppTest {

	/** Picks a date in the date dialog that the button opens, as a person would. */
	static void pickDate(android.app.Activity form, int dateButton, int year, int month, int day) {
		form.findViewById(dateButton).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero: 2 is March, which the label shows as "5 Mar, 2027" and the
		// request sends as day 05, month 3.
		dialog.updateDate(year, month, day);
		// Pressing the positive button is what fires the dialog's date-set listener; updating the
		// date alone does not reach the form.
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void seatAvailabilitySendsTheFormAsCodesAndShowsTheSeatsLeft() throws Exception {
		AdvSeatSearch form = open(home(), R.id.Button02, AdvSeatSearch.class);
		type(form, R.id.saTrainNum, "12951");
		type(form, R.id.saSource, "Mumbai Central - BCT");
		type(form, R.id.saDestination, "New Delhi - NDLS");
		pickDate(form, R.id.saDatePicker, 2027, 2, 5);
		assertEquals("5 Mar, 2027", text(form, R.id.saDatePicker));
		((Spinner) form.findViewById(R.id.asaClass)).setSelection(2); // Third AC
		((Spinner) form.findViewById(R.id.asaQuota)).setSelection(1); // Tatkal Quota

		AdvSeatSearchResult result = open(form, R.id.asaSearchButton, AdvSeatSearchResult.class);
		awaitData(result);
		String call = pageFinished(result.findViewById(R.id.webview));
		Map<String, String> sent = EnquiryServer.lastRequest("/cgi_bin/inet_accavl_cgi.cgi");
		// Labels become codes: "Mumbai Central - BCT" gives BCT, Third AC gives 3A and Tatkal
		// Quota gives CK. The day is zero-padded and the month is not.
		assertEquals("12951 05 3 BCT NDLS 3A CK", sent.get("lccp_trnno") + " " + sent.get("lccp_day") + " "
				+ sent.get("lccp_month") + " " + sent.get("lccp_srccode") + " " + sent.get("lccp_dstncode")
				+ " " + sent.get("lccp_class1") + " " + sent.get("lccp_quota"));
		// The source and destination codes are the call's last two arguments.
		assertTrue(call, call.startsWith("javascript:showSA(\"") && call.endsWith(",\"BCT\",\"NDLS\");"));
		// two tatkal berths a day; on the 10th one of them is booked
		assertTrue(call, call.contains("05-03-2027") && call.contains("AVAILABLE 2"));
		assertTrue(call, call.contains("10-03-2027") && call.contains("AVAILABLE 1"));
	}

	@Test
	public void fareIsComputedForTheDistanceClassAndAge() throws Exception {
		Fare form = open(home(), R.id.menu_fareenq, Fare.class);
		type(form, R.id.feTrain, "12951");
		type(form, R.id.feSource, "Mumbai Central - BCT");
		type(form, R.id.feDestination, "New Delhi - NDLS");
		// the form starts on Third AC and an adult
		FareQuery query = open(form, R.id.feSearch, FareQuery.class);
		String call = pageFinished(query.findViewById(R.id.webview));
		assertTrue(call, call.startsWith("javascript:setTrainNo('12951');showFare('"));
		assertTrue(call, call.contains("1384") && call.contains("2353"));
		Map<String, String> sent = EnquiryServer.lastRequest("/cgi_bin/inet_frenq_cgi.cgi");
		assertEquals("3A", sent.get("lccp_classopt"));
		// The adult default is sent as age 30.
		assertEquals("30", sent.get("lccp_age"));
	}

	@Test
	public void classQuotaAndAgeLabelsBecomeCodes() {
		assertEquals("SL", TrainUtil.getClassCode("Sleeper Class"));
		// Class labels match case-sensitively, and a label that does not match gives "ZZ".
		assertEquals("ZZ", TrainUtil.getClassCode("sleeper class"));
		assertEquals("CK", TrainUtil.getQuotaCode("Tatkal Quota"));
		assertEquals("SS", TrainUtil.getQuotaCode("Lower Birth Quota"));
		// A quota label that does not match falls back to GN, while "Lower Birth Quota", spelled
		// as here, maps to SS.
		assertEquals("GN", TrainUtil.getQuotaCode("Senior Citizen Quota"));
		Fare fare = open(home(), R.id.menu_fareenq, Fare.class);
		assertEquals("3A", fare.getClassCode(((Spinner) fare.findViewById(R.id.feClass)).getSelectedItem().toString()));
		// Fare's own mapping gives an empty string for a label it does not know, unlike
		// TrainUtil's fallbacks.
		assertEquals("", fare.getClassCode("Executive Class"));
		// The female senior-citizen label maps to age code 61.
		assertEquals("61", fare.getAgeCode("Sr. Citizen (Female) [Above 60 Yrs]"));
		assertEquals("", fare.getAgeCode("Infant"));
	}
}
