/*
 * Collects a train number and a date from a DatePicker, and on a button press starts
 * RunningStatusResult with them as extras named trainNo, day, month and year. An ad view is set up
 * in onCreate, which also starts a periodic refresh timer. onPause cancels that timer, and
 * onResume schedules a new one only when none exists, so the first resume after creation does not
 * add a second timer.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;

import java.util.Timer;

/**
 * Prompts user to enter train number and date, and starts
 * RunningStatusResult with them.
 * 
 * @see RunningStatusResult
 * 
 */
public class Status extends Activity {

	private static final String TAG = "Status";
	private DatePicker dp;
	private EditText trainNo;
	private InMobiAdView adView;
	private Timer adRefreshTimer;

	@Override
	protected void onPause() {
		super.onPause();
		if (adRefreshTimer != null) {
			adRefreshTimer.cancel();
			adRefreshTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.running);

		Button status = (Button) findViewById(R.id.rsStatus);
		status.setOnClickListener(getStatus);

		dp = (DatePicker) findViewById(R.id.rsDate);
		trainNo = (EditText) findViewById(R.id.rsTrainNo);
		
		// Ad setup failures are only logged, so the screen still works without ads. If setup
		// throws before the timer is created, onResume creates one.
		try {
			adView = (InMobiAdView) findViewById(R.id.ad);
			adView.initialize(getApplicationContext(),
					new AdDelegate(this, "Status IMAV"), this,
					9);
			adView.loadNewAd();
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		} catch (Exception e) {
			Log.e(TAG, "Error in InMobi: " + e.toString());
		}
	}

	private View.OnClickListener getStatus = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent rs = new Intent(Status.this, RunningStatusResult.class);
			String trainNum = trainNo.getText().toString();
			int day = dp.getDayOfMonth();
			// DatePicker months are zero-based, with January as 0; the raw value is passed on, so
			// the receiving screen must add one.
			int month = dp.getMonth();
			int year = dp.getYear();

			rs.putExtra("trainNo", trainNum);
			rs.putExtra("day", day);
			rs.putExtra("month", month);
			rs.putExtra("year", year);

			startActivity(rs);
		}
	};
}
