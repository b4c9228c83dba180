/*
 * Covers the running-status and arrivals screens through their forms, then checks three private
 * parsers directly by reflection. The UI tests fill a form and open the result screen. They wait
 * for its fetch with awaitData, read what it sent through EnquiryServer.lastRequest, and then
 * finish the page to get the pushed call. The parser tests feed hand-built JSON arrays and check
 * how arrays, strings, missing values, JSON null and the text "null" come out.
 */
package com.evrolix.utility.indianrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.evrolix.utility.indianrail.model.Station;
import com.evrolix.utility.indianrail.utility.StringUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import enquiryserver.EnquiryServer;

/** Jobs 9 and 10: running status and the trains due at a station. */
public class RunningTest extends AppTest {

	@Test
	public void runningStatusShowsTheScheduleBesideTheReportedTimes() throws Exception {
		Status form = open(home(), R.id.menu_status, Status.class);
		type(form, R.id.rsTrainNo, "12951");
		((DatePicker) form.findViewById(R.id.rsDate)).updateDate(2027, 2, 10);
		RunningStatusResult result = open(form, R.id.rsStatus, RunningStatusResult.class);
		awaitData(result);
		Map<String, String> sent = EnquiryServer.lastRequest("/RailYatri.ashx");
		// lastRequest gives the parameters of the latest request to that path as a map.
		assertEquals("LocationFullStatus 2027-03-10 12951", sent.get("RequestType") + " " + sent.get("s") + " " + sent.get("t"));
		// The route's station codes are sent in order, joined by commas.
		assertEquals("BCT,ST,BRC,RTM,KOTA,NDLS", sent.get("codes"));

		// the status came before the page finished loading: the page gets it then
		String call = pageFinished(result.findViewById(R.id.webview));
		assertTrue(call, call.startsWith("javascript:showRunningStatus('["));
		// The train number follows the status JSON as a second argument.
		assertTrue(call, call.endsWith("', '12951');"));
		assertTrue(call, call.contains("\"station_code\":\"KOTA\"") && call.contains("\"station_name\":\"New Delhi\""));
		// Times keep their full ISO form, with the offset, in this call.
		assertTrue(call, call.contains("\"ata\":\"2027-03-10T19:53:00+0530\""));
	}

	@Test
	public void theOlderStatusScreenStartsItsFetch() throws Exception {
		Intent intent = new Intent().putExtra("trainNo", "12951").putExtra("day", 10).putExtra("month", 2).putExtra("year", 2027);
		StatusResult older = Robolectric.buildActivity(StatusResult.class, intent).setup().get();
		awaitData(older);
		// its server is not here, so the fetch ends in failure; it has to run to end at all
		assertTrue(older.dataloaded);
	}

	@Test
	public void arrivalsListTheTrainsDueAndOpenTheirStatus() throws Exception {
		Direction form = open(home(), R.id.menu_arrdep, Direction.class);
		type(form, R.id.dStationName, "Bhopal - BPL");
		((Spinner) form.findViewById(R.id.dHour)).setSelection(5); // 24 Hours
		// Calling the click handler with a null view shows that it needs no view.
		form.arrivals(null);
		ArrivalDepartures arrivals = next(form, ArrivalDepartures.class);
		awaitData(arrivals);
		Map<String, String> sent = EnquiryServer.lastRequest("/RailYatri.ashx");
		// Only the code after " - " is sent, "Bhopal - BPL" giving BPL, and the "24 Hours" item is
		// sent as hour_upto 24.
		assertEquals("BPL 24", sent.get("station_code") + " " + sent.get("hour_upto"));

		String call = pageFinished(arrivals.findViewById(R.id.webview));
		// The arguments are the code, the field text as typed, the hours, and then the trains as
		// JSON.
		assertTrue(call, call.startsWith("javascript:showArrivalDeparture(\"BPL\", \"Bhopal - BPL\", \"24\", \"["));
		assertTrue(call, call.contains("12621") && call.contains("12002") && !call.contains("12951"));

		ArrivalDepartures.MyJavascriptInterface page = page(arrivals.findViewById(R.id.webview));
		// A start date of "2027-01-01" opens running status with day 1, month 0 and year 2027, so
		// the month is passed counting from zero.
		page.GetTrainStatus("12621", "2027-01-01");
		Intent status = started(arrivals, RunningStatusResult.class);
		assertEquals("12621 1 0 2027", status.getStringExtra("trainNo") + " " + status.getIntExtra("day", -1)
				+ " " + status.getIntExtra("month", -1) + " " + status.getIntExtra("year", -1));
		page.GetTrainSchedule("12002");
		assertEquals("12002", started(arrivals, TrainSchedule.class).getStringExtra("trainNo"));
	}

	@Test
	public void anEmptyStationOpensNothing() {
		Direction form = open(home(), R.id.menu_arrdep, Direction.class);
		// A field of spaces only counts as empty, so nothing starts.
		type(form, R.id.dStationName, "  ");
		form.arrivals(null);
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void startDatesComeAsAnArrayAStringOrNotAtAll() throws Exception {
		// extractData is private; it is invoked on an activity that is built but not created.
		Method extract = ArrivalDepartures.class.getDeclaredMethod("extractData", JSONArray.class);
		extract.setAccessible(true);
		String times = "\"scheduled_arrival\":\"2027-01-01T10:00:00+0530\",\"scheduled_departure\":null";
		JSONArray trains = new JSONArray((String) extract.invoke(
				Robolectric.buildActivity(ArrivalDepartures.class).get(), new JSONArray("["
						+ "{\"train_number\":\"1\",\"train_name\":\"A\"," + times + ",\"start_dates\":[\"2027-01-01\",\"2027-01-02\"]},"
						+ "{\"train_number\":\"2\",\"train_name\":\"B\"," + times + ",\"start_dates\":\"2026-12-31\"},"
						+ "{\"train_number\":\"3\",\"train_name\":\"C\"," + times + "},"
						+ "{\"train_number\":\"4\",\"train_name\":\"D\"," + times + ",\"start_dates\":[]}]")));
		// An array of start dates keeps only its first entry.
		assertEquals("2027-01-01", trains.getJSONObject(0).getString("start_dates"));
		// A plain string is kept as it is.
		assertEquals("2026-12-31", trains.getJSONObject(1).getString("start_dates"));
		// A missing start_dates gets today's date; only the first ten characters are compared, so
		// only the day must match.
		assertEquals(StringUtil.getDateString(new Date()).substring(0, 10),
				trains.getJSONObject(2).getString("start_dates").substring(0, 10));
		// An empty array yields JSON null.
		assertTrue(trains.getJSONObject(3).isNull("start_dates"));
		// Scheduled times are cut to hours and minutes by StringUtil.getHoursAndMins, while a null
		// time comes out as the string "null".
		assertEquals(StringUtil.getHoursAndMins("2027-01-01T10:00:00+0530"),
				trains.getJSONObject(0).getString("scheduled_arrival"));
		assertEquals("null", trains.getJSONObject(0).getString("scheduled_departure"));
	}

	@Test
	public void theRouteHoldsTheStopsAndNullTimesStayUnset() throws Exception {
		RunningStatusResult result = Robolectric.buildActivity(RunningStatusResult.class).get();
		Method parse = RunningStatusResult.class.getDeclaredMethod("parseStationMap", JSONArray.class);
		parse.setAccessible(true);
		// MTJ has stop false, so it is left out of routeString but still stored in stationMap. A
		// time given as JSON null, as the text "null" or not given at all leaves that Date unset.
		parse.invoke(result, new JSONArray("["
				+ "{\"station_code\":\"NDLS\",\"station_name\":\"New Delhi\",\"distance_from_source\":0,\"sta\":null,\"std\":\"2027-01-01T22:30:00+0530\",\"stop\":true},"
				+ "{\"station_code\":\"MTJ\",\"station_name\":\"Mathura Jn\",\"distance_from_source\":141,\"sta\":\"null\",\"stop\":false},"
				+ "{\"station_code\":\"AGC\",\"station_name\":\"Agra Cantt\",\"distance_from_source\":195,\"sta\":\"2027-01-02T01:00:00+0530\",\"std\":null,\"stop\":true}]"));
		assertEquals("NDLS,AGC", result.routeString);
		Station first = result.stationMap.get("NDLS");
		assertNull(first.getSta());
		assertEquals(StringUtil.getDate("2027-01-01T22:30:00+0530"), first.getStd());
		assertNull(result.stationMap.get("MTJ").getSta());
		assertNull(result.stationMap.get("AGC").getStd());
		assertEquals("Agra Cantt", result.stationMap.get("AGC").getName());
	}
}
