/*
 * Lets the user choose a station, either by typing with autocomplete from the stations array
 * resource or by picking one in the StationCode activity, and an hours window from a spinner, then
 * opens ArrivalDepartures with the direction, the parsed station code, the raw text and the parsed
 * hours. An InMobi ad view is loaded once in onCreate and refreshed by a Timer. onPause cancels
 * that timer and clears the field, and onResume creates a new one only when the field is null, so
 * at most one timer runs while the screen is visible.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;
import com.evrolix.utility.indianrail.utility.StringUtil;

import java.util.Timer;

public class Direction extends Activity {
	private static final String TAG 				= "Direction";
	private static final String DEPARTURE 			= "DEPARTURE";
	private static final String ARRIVAL				= "ARRIVAL";
	
    /**
     * Request code sent with the StationCode launch and matched again in onActivityResult.
     */
    private static final int PICK_SOURCE_STATION_CODE	= 11;

    private Button arrival;
    private Button departure;
    private AutoCompleteTextView station;
    private Button stationSearch;
    private InMobiAdView adView = null;
    /**
     * Null means no refresh task is scheduled; onPause and onResume both rely on this.
     */
    private Timer adRefreshTimer = null;
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (adRefreshTimer != null) {
        	// A cancelled Timer accepts no further tasks, so the field is cleared and onResume
        	// builds a fresh one.
        	adRefreshTimer.cancel();
        	adRefreshTimer = null;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // On first launch onCreate has already created the timer, so this check stops a second
        // timer from being stacked on top of it.
        if (adRefreshTimer == null) {
        	adRefreshTimer = new Timer();
    	    // Initial delay and period are both AD_REFRESH_TIME, so the first refresh comes one
    	    // full period after resuming.
    	    adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        }
    }
    
    private View.OnClickListener findStationCode = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent i = new Intent(Direction.this, StationCode.class);
    		startActivityForResult(i, PICK_SOURCE_STATION_CODE);
    	}
    };
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case PICK_SOURCE_STATION_CODE :
    			// A cancelled pick leaves the typed text unchanged; only RESULT_OK overwrites it.
    			if (resultCode == RESULT_OK) {
    				Bundle b = data.getExtras();
    				// The picker must return its choice under the STATION_CODE extra.
    				String tmpStr = b.getString("STATION_CODE");
    				station.setText(tmpStr);
    			}
    			break;
    		default :
    			break;
    	}
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direction);

        station         	= (AutoCompleteTextView) findViewById(R.id.dStationName);
        
        String[] STATIONS   = getResources().getStringArray(R.array.stations);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, STATIONS);
        station.setAdapter(adapter);
        
        stationSearch       = (Button) findViewById(R.id.dSearchStaion);
        stationSearch.setOnClickListener(findStationCode);
        
        // Ad failures are only logged; the station field and search button are already wired
        // above, so the screen stays usable.
        try {
            adView = (InMobiAdView) findViewById(R.id.ad);
            adView.initialize(getApplicationContext(), new AdDelegate(this, "Direction IMAV"), this, 9);
            adView.loadNewAd();
            
            adRefreshTimer = new Timer();
        	adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
            
        } catch (Exception e) {
        	Log.e(TAG, "Error in InMobi: " + e.toString());
        }
    }
	
    private void getTrains(String direction) {
    	String stationFS = station.getText().toString();
    	// Blank or whitespace-only input does nothing and shows no message.
    	if (stationFS != null && !stationFS.trim().equals("")) {
			// Only the parsed code is sent as "code"; the full typed text also goes along as
			// "query".
			String stationCode = StringUtil.parseStationCode(stationFS);
	    	Spinner hrs = (Spinner) findViewById(R.id.dHour);
	    	String hours = StringUtil.parseHours((String) hrs.getSelectedItem());
	    	
			Intent trains = new Intent(Direction.this, ArrivalDepartures.class);
			trains.putExtra("direction", direction);
			trains.putExtra("code", stationCode);
			trains.putExtra("query", stationFS);
			trains.putExtra("hours", hours);
			
			Direction.this.startActivity(trains);
    	}
    }
    
	/**
	 * Public with a single View parameter, which is the signature the platform requires for a
	 * handler named in a layout's onClick attribute.
	 */
	public void arrivals(View v) {
		getTrains(ARRIVAL);
	}

}
