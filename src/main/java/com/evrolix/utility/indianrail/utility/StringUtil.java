/*
 * Static helpers that parse station strings and convert between text and Date values. Every method
 * is static synchronized, so concurrent callers take turns on the class lock, and each date method
 * builds its own SimpleDateFormat.
 */
package com.evrolix.utility.indianrail.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

	public final static String[] MONTHS = new String[] { "Jan", "Feb", "Mar",
			"Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	public synchronized static String parseStationCode(String station) {
		String code = "";

		if (station != null) {
			// Takes the text after the first hyphen: "New Delhi - NDLS" gives "NDLS". Input
			// without a hyphen and at most four characters, such as "ndls", becomes "NDLS";
			// anything else, or null, gives "".
			int hypIndex = station.indexOf("-");
			if (hypIndex != -1) {
				code = station.substring(hypIndex + 1).trim();
			} else if (station.length() <= 4) {
				// Possibly just station code
				code = station.toUpperCase().trim();
			}
		}
		return code;
	}

	public synchronized static String parseHours(String hours) {
		// Keeps the text before the first space, so "12 hrs" gives "12"; input with no space makes
		// substring throw.
		return hours.substring(0, hours.indexOf(" "));
	}

	public synchronized static String getString(String actual, String def) {
		// Null, empty or whitespace-only input falls back to def; otherwise the trimmed value is
		// returned.
		return (actual != null && !actual.trim().equals("") ? actual.trim()
				: def);
	}

	/**
	 * The trailing Z expects a numeric offset such as +0530 after the seconds; null is returned
	 * when parsing fails.
	 */
	public synchronized static Date getDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		Date d = null;
		try {
			d = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	public synchronized static Date getDateWithoutTime(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date d = null;
		try {
			d = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	public synchronized static String getDateString(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		return format.format(date);
	}
	
	public synchronized static String getHoursAndMins(String date){
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		// On a parse failure the input string is returned unchanged instead of an hour-and-minute
		// value.
		try {
			Date d = format.parse(date);
			format = new SimpleDateFormat("HH:mm");
			date = format.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
}
