/*
 * Form for a fare query: train number, source and destination stations, travel class, passenger
 * age and journey date. Station fields offer autocomplete from the stations resource or a pick
 * through StationCode, with a separate request code per field so the result lands in the right
 * box. The date lives in mYear, mMonth and mDay, is set through a DatePickerDialog and is echoed
 * on the date button. Search turns the class and age labels into codes and starts FareQuery with
 * every value as an extra. An InMobi ad view is refreshed by a Timer that is cancelled in onPause
 * and recreated in onResume only when the field is null.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

public class Fare extends Activity {
	private static final String TAG = "Fare";
	
	private static final int PICK_SOURCE_STATION_CODE 		= 11;
    /**
     * Separate codes tell onActivityResult which of the two fields receives the picked station.
     */
    private static final int PICK_DESTINATION_STATION_CODE 	= 12;
    
	private AutoCompleteTextView source;
    private AutoCompleteTextView destination;
    private Spinner tclass;
    private Spinner age;
    private InMobiAdView adView = null;
    /**
     * Null means no refresh task is scheduled; onPause clears it because a cancelled Timer cannot
     * be reused.
     */
    private Timer adRefreshTimer = null;
	
	Button					setJourneyDate;
	private Button			fSourceB;
	private Button			fDestB;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int	DATE_DIALOG_ID=0;
	
	private int			mYear;
	/**
	 * Zero-based as in Calendar and DatePicker, so January is 0; it indexes StringUtil.MONTHS
	 * directly.
	 */
	private int			mMonth;
	private int			mDay;

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case PICK_SOURCE_STATION_CODE :
    			// Cancelling the picker leaves the field's current text as it is.
    			if (resultCode == RESULT_OK) {
    				Bundle b = data.getExtras();
    				String tmpStr = b.getString("STATION_CODE");
    				source.setText(tmpStr);
    			}
    			break;
    		case PICK_DESTINATION_STATION_CODE :
    			if (resultCode == RESULT_OK) {
    				Bundle b = data.getExtras();
    				String tmpStr = b.getString("STATION_CODE");
    				destination.setText(tmpStr);
    			}
    			break;
    		default :
    			break;
    	}
    }
	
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
        
        // onCreate already starts a timer before the first onResume, so this check avoids running
        // two.
        if (adRefreshTimer == null) {
        	adRefreshTimer = new Timer();
    	    adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        }
    }
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fare);
        
        setJourneyDate 	= (Button)findViewById(R.id.feDate);
        setJourneyDate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The managed dialog is built by onCreateDialog on the first show and reused
					// after that, so later opens show whatever date the picker last held.
					showDialog(DATE_DIALOG_ID);
				}
			});
        
        source          = (AutoCompleteTextView) findViewById(R.id.feSource);
        destination	    = (AutoCompleteTextView) findViewById(R.id.feDestination);
        
        String[] STATIONS   = getResources().getStringArray(R.array.stations);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, STATIONS);
        source.setAdapter(adapter);
        // One adapter is shared by both fields because they offer the same station list.
        destination.setAdapter(adapter);
        
        fSourceB        = (Button) findViewById(R.id.feSrcSearch);
        // Both search buttons share one listener, which tells them apart by comparing the clicked
        // view.
        fSourceB.setOnClickListener(findStationCode);
        
        fDestB          = (Button) findViewById(R.id.feDestSearch);
        fDestB.setOnClickListener(findStationCode);
        
        Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// Needs setJourneyDate assigned first, which is why the date button is bound at the top of
		// onCreate.
		updateDisplay();
		
		tclass = (Spinner) findViewById(R.id.feClass);
		age = (Spinner) findViewById(R.id.feAge);
		
		// Zero-based spinner positions: class starts at the third entry and age at the second.
		tclass.setSelection(2);
		age.setSelection(1);

	    Button search = (Button) findViewById(R.id.feSearch);
	    search.setOnClickListener(fetchFareInfo);
	    
	    // A failure here is only logged; the form above is already fully wired.
	    try {
            adView = (InMobiAdView) findViewById(R.id.ad);
            adView.initialize(getApplicationContext(), new AdDelegate(this, "Fare IMAV"), this, 9);
            adView.loadNewAd();
            
            adRefreshTimer = new Timer();
        	adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
            
        } catch (Exception e) {
        	Log.e(TAG, "Error in InMobi: " + e.toString());
        }
	}
	
	private void updateDisplay() {
		// For mDay 7 and mMonth 0 the button reads "7 ", then MONTHS[0], then ", " and the year.
		setJourneyDate.setText(new StringBuilder().append(mDay).append(" ").append(StringUtil.MONTHS[mMonth]).append(", ").append(mYear));	
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, 
					int monthOfYear, int dayOfMonth) {
				// Only the fields and the label are updated; the values are read again when search
				// is pressed.
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDisplay();
			}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this,
						mDateSetListener,
						mYear, mMonth, mDay);
				break;
		}
		// Any id other than DATE_DIALOG_ID yields null.
		return dialog;
	}
	
	private View.OnClickListener findStationCode = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == fSourceB) {
				Intent i = new Intent(Fare.this, StationCode.class);
				startActivityForResult(i, PICK_SOURCE_STATION_CODE);
			} else if (v == fDestB) {
				Intent i = new Intent(Fare.this, StationCode.class);
				startActivityForResult(i, PICK_DESTINATION_STATION_CODE);
			}
		}
    };
    

    private View.OnClickListener fetchFareInfo = new View.OnClickListener() {
    	public void onClick(View v) {
    		EditText trnNo = (EditText) findViewById(R.id.feTrain);
    		String trainNo = trnNo.getText().toString();
    		
    		String src = source.getText().toString();
    		String dest = destination.getText().toString();
    		
    		Spinner classSel = (Spinner) findViewById(R.id.feClass);
    		// A label not known to getClassCode is sent as an empty code.
    		String classCode = getClassCode(classSel.getSelectedItem().toString());
    		
    		Spinner ageSel = (Spinner) findViewById(R.id.feAge);
    		String age = getAgeCode(ageSel.getSelectedItem().toString());
    		
    		Intent i = new Intent(Fare.this, FareQuery.class);
    		i.putExtra("trainNo", trainNo);
    		i.putExtra("source", src);
    		i.putExtra("destination", dest);
    		i.putExtra("code", classCode);
    		i.putExtra("age", age);
    		// Only month and day are sent; the month stays zero-based as held in mMonth.
    		i.putExtra("month", mMonth);
    		i.putExtra("day", mDay);
    		
    		Fare.this.startActivity(i);
        }
   };   
   
   /**
    * Exact, case-sensitive match of a spinner label against eight fixed names, so "Sleeper Class"
    * gives "SL". Any other text gives "", and the label must not be null because equals is called
    * on it.
    */
   public String getClassCode(String className) {
	   String classCode = "";
	   if (className.equals("First AC")) { 
		   classCode = "1A";
   	   } else if (className.equals("Second AC")) {
   		   classCode = "2A";
   	   } else if (className.equals("Third AC")) {
   		   classCode = "3A";
   	   } else if (className.equals("3 AC Economy")) {
   		   classCode = "3E";
   	   } else if (className.equals("AC Chair Car")) {
   		   classCode = "CC";
   	   } else if (className.equals("First Class")) {
   		   classCode = "FC";
   	   } else if (className.equals("Sleeper Class")) {
   		   classCode = "SL";
   	   } else if (className.equals("Second Seating")) {
   		   classCode = "2S";
   	   } 
	   return classCode;
   }
   
   /**
    * Same exact-match scheme for the age spinner: each of four labels maps to a fixed age string,
    * so "Child [5-11]" gives "8", and unmatched text gives "".
    */
   public String getAgeCode(String ageCode) {
	   String age = "";
	   if (ageCode.equals("Child [5-11]")) { 
		   age = "8";
   	   } else if (ageCode.equals("Adult [Above 11 Yrs]")) {
   		   age = "30";
   	   } else if (ageCode.equals("Sr. Citizen (Female) [Above 60 Yrs]")) {
   		   age = "61";
   	   } else if (ageCode.equals("Sr. Citizen (Male) [Above 60 Yrs]")) {
   		   age = "60";
   	   } 
	   return age;
   }
	
}
