/*
 * Collects the input for a vacant-seat search and opens VacantSeatResult with it. The source and
 * destination fields autocomplete from the stations array, and each search button opens
 * StationCode for a result that fills the matching field. The search button checks both station
 * codes, maps the class label to a code and passes everything as string extras. A repeating ad
 * refresh timer runs only while the screen is resumed, and a WebView loads an ad script.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;
import com.evrolix.utility.indianrail.utility.StringUtil;
import com.evrolix.utility.indianrail.utility.TrainUtil;

import java.util.Timer;

public class VacantSeatForm extends Activity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "VacantSeatForm";
	/**
	 * Request codes tell onActivityResult which field the picked code belongs in.
	 */
	private final static int PICK_SOURCE_STATION_CODE = 11;
	private final static int PICK_DESTINATION_STATION_CODE = 12;
	
	private AutoCompleteTextView source;
	private AutoCompleteTextView destination;
	private Button vFSC1;
	private Button vFSC2;
	/**
	 * One listener serves both buttons by comparing the view with vFSC1 and vFSC2, so those fields
	 * must be set in onCreate before any click; other views are ignored.
	 */
	private View.OnClickListener findStationCode = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == vFSC1) {
				Intent launchSSC = new Intent(VacantSeatForm.this,
						StationCode.class);
				startActivityForResult(launchSSC, PICK_SOURCE_STATION_CODE);
			} else if (v == vFSC2) {
				Intent launchSSC = new Intent(VacantSeatForm.this,
						StationCode.class);
				startActivityForResult(launchSSC, PICK_DESTINATION_STATION_CODE);
			}
		}
	};

	private View.OnClickListener searchVacantSeats = new View.OnClickListener() {
		public void onClick(View v) {
			Spinner spinner = (Spinner) findViewById(R.id.v_trainNo);
			// Keeps the text before the first " - "; for example, "12951 - Express" gives "12951",
			// and an item without the separator is used whole.
			String trainNo = ((String) spinner.getSelectedItem()).split(" - ")[0];
			DatePicker dp = (DatePicker) findViewById(R.id.v_date);
			int day = dp.getDayOfMonth();
			// DatePicker months are zero-based; 1 is added when the extra is written.
			int month = dp.getMonth();
			
			String src = StringUtil.parseStationCode(source.getText().toString());
			// A null or blank code stops the search, and the dialog is the only feedback.
			if(src==null || src.trim().length()==0){
				new AlertDialog.Builder(VacantSeatForm.this).setTitle("Invalid Source Staion Code")
				.setMessage("Please select a valid source station from the list or type Station Code if your station is not in list or click on the Search icon to look up station code")
				.setCancelable(false)
				.setPositiveButton(R.string.str_ok, null)
				.create()
				.show();
				// Returning leaves the form open with its input intact.
				return;
			}
			
			String dest = StringUtil.parseStationCode(destination.getText().toString());
			if(dest==null || dest.trim().length()==0){
				new AlertDialog.Builder(VacantSeatForm.this).setTitle("Invalid Destination Staion Code")
				.setMessage("Please select a valid destination station from the list or type Station Code if your station is not in list or click on the Search icon to look up station code")
				.setCancelable(false)
				.setPositiveButton(R.string.str_ok, null)
				.create()
				.show();
				return;
			}
			
			Spinner tclassSpinner = (Spinner) findViewById(R.id.v_Class);
			String tclass = (String) tclassSpinner.getSelectedItem();
			// The spinner label is converted here, and VacantSeatResult receives the code rather
			// than the label.
			String tclasscode = TrainUtil.getClassCode(tclass);
			
			Intent vaResult = new Intent(VacantSeatForm.this, VacantSeatResult.class);
			vaResult.putExtra("trainNo", trainNo);
			// Every extra is a string; for example, 5 July gives day "5" and month "7" (index 6 +
			// 1).
			vaResult.putExtra("day", day+"");
			vaResult.putExtra("month", (month+1)+"");
			vaResult.putExtra("src", src);
			vaResult.putExtra("dest", dest);
			vaResult.putExtra("tclass", tclasscode);
			startActivity(vaResult);
		}
	};
	
	private InMobiAdView adView;
	private Timer adRefreshTimer;
	
	@Override
	protected void onPause(){
		super.onPause();
		if(adRefreshTimer!=null){
			adRefreshTimer.cancel();
			// A cancelled Timer cannot be reused, so it is cleared and onResume creates a fresh
			// one.
			adRefreshTimer = null;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			// The first refresh runs after AD_REFRESH_TIME and then repeats at that period.
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_SOURCE_STATION_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK changes a field; cancelling the picker leaves the typed text as
				// it was.
				String tmpStr = data.getExtras().getString("STATION_CODE");
				source.setText(tmpStr);
			}
			break;
		case PICK_DESTINATION_STATION_CODE:
			if (resultCode == Activity.RESULT_OK) {
				String tmpStr = data.getExtras().getString("STATION_CODE");
				destination.setText(tmpStr);
			}
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vacant);
		source = (AutoCompleteTextView) findViewById(R.id.v_Source);
		destination = (AutoCompleteTextView) findViewById(R.id.v_Destination);
		// A single adapter over the same station list feeds both fields.
		String[] STATIONS = getResources().getStringArray(R.array.stations);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, STATIONS);
		source.setAdapter(adapter);
		destination.setAdapter(adapter);
		vFSC1 = (Button) findViewById(R.id.v_srcSearch);
		vFSC1.setOnClickListener(findStationCode);
		vFSC2 = (Button) findViewById(R.id.v_destSearch);
		vFSC2.setOnClickListener(findStationCode);
		
		Button vSearch = (Button) findViewById(R.id.v_Search);
		vSearch.setOnClickListener(searchVacantSeats);
		
		WebView wv = (WebView) findViewById(R.id.lbad);
		WebSettings webSettings = wv.getSettings();
		// JavaScript must be on for the loaded ad script to run; the transparent background lets
		// the layout show behind it.
		webSettings.setJavaScriptEnabled(true);
		wv.setBackgroundColor(Color.TRANSPARENT);
		String code = "<html><body style='margin:0;padding:0;'>"
				+ "<script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'>"
				+ "</script>" + "</body></html>";
		// The page has no base URL, so the script is fetched from the absolute src in the markup.
		wv.loadData(code, "text/html", "utf-8");
	}
}
