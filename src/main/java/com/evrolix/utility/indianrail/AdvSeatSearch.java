/*
 * Collects a seat availability query (train number, source and destination stations, journey date,
 * class and quota) and starts AdvSeatSearchResult with these values as string extras. The station
 * fields autocomplete from the stations array resource, and each can also be filled by launching
 * StationCode for a result. The request code tells which field receives the picked code. The
 * journey date is held in mYear, mMonth and mDay, starts at today, and changes through a date
 * picker dialog that rewrites the date button's label. Extras from the launching intent prefill
 * the text fields, and ads refresh on a timer that stops while the activity is paused.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;
import com.evrolix.utility.indianrail.utility.StringUtil;

import java.util.Calendar;
import java.util.Timer;

public class AdvSeatSearch extends Activity {
	/**
	 * Request codes let onActivityResult tell which station field the StationCode result belongs
	 * to.
	 */
	private static final int PICK_SOURCE_STATION_CODE = 11;
	private static final int PICK_DESTINATION_STATION_CODE = 12;

	/**
	 * Id passed to showDialog and answered in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;

	private static final String TAG = "AdvSeatSearch";

	private InMobiAdView adView;
	private Timer adRefreshTimer;

	private Activity myAct;
	EditText trn;
	Spinner classCode;

	Button setJourneyDate;

	private Button assFSC1;
	private Button assFSC2;
	private AutoCompleteTextView source;
	private AutoCompleteTextView destination;

	private int mYear;
	/**
	 * Zero-based month, as Calendar and DatePicker use it: 0 is January.
	 */
	private int mMonth;
	private int mDay;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code, or without RESULT_OK, change nothing; a picked
		// result supplies its code in the STATION_CODE extra.
		switch (requestCode) {
		case PICK_SOURCE_STATION_CODE:
			if (resultCode == RESULT_OK) {
				String tmpStr = data.getExtras().getString(
						"STATION_CODE");
				source.setText(tmpStr);
			}

			break;

		case PICK_DESTINATION_STATION_CODE:
			if (resultCode == RESULT_OK) {
				String tmpStr = data.getExtras().getString(
						"STATION_CODE");
				destination.setText(tmpStr);
			}
			break;

		}
	}

	private View.OnClickListener findStationCode = new View.OnClickListener() {

		public void onClick(View v) {
			// One listener serves both search buttons, so the clicked view is compared by identity
			// to choose the request code.
			if (v == assFSC1) {
				Intent todoIntent = new Intent(AdvSeatSearch.this,
						StationCode.class);
				startActivityForResult(todoIntent, PICK_SOURCE_STATION_CODE);
			} else if (v == assFSC2) {
				Intent todoIntent = new Intent(AdvSeatSearch.this,
						StationCode.class);
				startActivityForResult(todoIntent,
						PICK_DESTINATION_STATION_CODE);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// if adRefresh timer is ON cancel it
		if (adRefreshTimer != null) {
			adRefreshTimer.cancel();
			adRefreshTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// if adRefresh timer is OFF start it
		if (adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME,
					IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the search button's listener can use the activity as the Intent context.
		myAct = this;
		setContentView(R.layout.advseatavailability);

		trn = (EditText) findViewById(R.id.saTrainNum);
		source = (AutoCompleteTextView) findViewById(R.id.saSource);
		destination = (AutoCompleteTextView) findViewById(R.id.saDestination);

		// Both station fields share one adapter over the same station list.
		String[] STATIONS = getResources().getStringArray(R.array.stations);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, STATIONS);

		source.setAdapter(adapter);
		destination.setAdapter(adapter);

		// capture our View elements
		setJourneyDate = (Button) findViewById(R.id.saDatePicker);

		// add a click listener to the button
		setJourneyDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		// get the current date
		final Calendar c = Calendar.getInstance();
		// The date starts as today until the user picks another.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// display the current date (this method is below)
		updateDisplay();

		Button searchButton = (Button) findViewById(R.id.asaSearchButton);

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fields are read as typed at click time; empty text is sent as an empty string.
				String trainNo = trn.getText().toString();
				String source = AdvSeatSearch.this.source.getText().toString();
				String destination = AdvSeatSearch.this.destination.getText()
						.toString();
				// The selected items' text, not their positions, goes into the extras.
				String classCode = ((Spinner) findViewById(R.id.asaClass))
						.getSelectedItem().toString();
				String quota = ((Spinner) findViewById(R.id.asaQuota))
						.getSelectedItem().toString();

				System.out.println("Class selected " + classCode + " >> Quota "
						+ quota);

				Intent sa = new Intent(myAct, AdvSeatSearchResult.class);
				sa.putExtra("trainNo", trainNo);
				sa.putExtra("source", source);
				sa.putExtra("destination",
						destination);
				sa.putExtra("mDay", mDay + "");
				// Converts to a one-based month: for example, mMonth 0 is sent as "1".
				sa.putExtra("mMonth", (mMonth + 1) + "");
				sa.putExtra("classCode", classCode);
				sa.putExtra("quota", quota);
				startActivity(sa);
			}
		});

		// Prefills the fields only when the launching intent carries extras, passing "" as the
		// default to StringUtil.getString for each key.
		Bundle bd = getIntent().getExtras();
		if (null != bd) {
			source.setText(StringUtil.getString(bd
					.getString("source"), ""));
			destination.setText(StringUtil.getString(bd
					.getString("destination"), ""));
			trn.setText(StringUtil.getString(bd
					.getString("trainNo"), ""));
		}

		assFSC1 = ((Button) findViewById(R.id.saSrcSearch));
		assFSC1.setOnClickListener(findStationCode);
		assFSC2 = ((Button) findViewById(R.id.saDestSearch));
		assFSC2.setOnClickListener(findStationCode);

		 // Loads inline HTML whose only content is a remote ad script; JavaScript must be on for
		 // it to run, and the transparent background lets the layout show through around the ad.
		 WebView wv = (WebView) findViewById(R.id.lbad);
		 wv.getSettings().setJavaScriptEnabled(true);
		 wv.setBackgroundColor(Color.TRANSPARENT);
		 
		 String html="<html><body style='margin:0;padding:0;'>" +
		 		"<script type='text/javascript'" +
		 		" src='http://ad.leadboltads.net/show_app_ad.js?" +
		 		"section_id=568466889'></script>" +
		 		"</body></html>";
		 
		 wv.loadData(html, "text/html", "utf-8");

	}

	// updates the date shown on the date button
	private void updateDisplay() {
		// Builds the label from the stored date. For example, mDay 5 and mMonth 2 give "5 " +
		// MONTHS[2] + ", " + mYear, so MONTHS must have twelve entries indexed from 0.
		setJourneyDate.setText(new StringBuilder()
				.append(mDay).append(" ").append(StringUtil.MONTHS[mMonth])
				.append(", ").append(mYear));

	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// monthOfYear is also zero-based, so it is stored as given, without adjustment.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// The dialog opens on the date stored now, so reopening it shows the last choice.
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		}
		// Ids other than DATE_DIALOG_ID get no dialog.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.advsearchmenu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}


}
