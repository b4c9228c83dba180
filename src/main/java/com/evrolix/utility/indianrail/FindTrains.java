/*
 * Collects a source station, a destination station and a travel class, checks the stations, and
 * opens TrainList with the parsed codes. Both station fields autocomplete from a string-array
 * resource. Each field also has a helper button that opens StationCode for a result, and
 * onActivityResult writes the returned code into the field that matches the request code. The
 * search button goes through onClick, which rejects a station whose text yields no code and
 * otherwise maps the spinner label to a class code. An hourly ad refresh timer is cancelled on
 * pause and rebuilt on resume.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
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

public class FindTrains extends Activity implements View.OnClickListener {
    private static final String TAG="FindTrains";

    /**
     * These request codes tell onActivityResult which field the picked station belongs in.
     */
    private static final int PICK_SOURCE_STATION_CODE = 11;
    private static final int PICK_DESTINATION_STATION_CODE = 12;
    AutoCompleteTextView source, destination;
    Spinner classSelection;
    Button findTrains;
    private InMobiAdView adView;
    private Button ftFSC1, ftFSC2;
    private Timer adRefreshTimer;

    @Override
    protected void onPause() {
        super.onPause();
        if(adRefreshTimer!=null) {
            // A cancelled Timer cannot be reused, so the field is cleared and onResume creates a
            // fresh one.
            adRefreshTimer.cancel();
            adRefreshTimer=null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already scheduled a timer, so the first resume skips this; later resumes
        // restart the refresh. The 3600000 ms delay and period are one hour.
        if(adRefreshTimer==null) {
            adRefreshTimer=new Timer();
            adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME,IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case PICK_SOURCE_STATION_CODE:
                // A cancelled pick leaves the field as it was; only a RESULT_OK reply is written
                // in, using its STATION_CODE extra.
                if(resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    String tmpStr = b.getString("STATION_CODE");
                    source.setText(tmpStr);
                }
                break;
            case PICK_DESTINATION_STATION_CODE:
                if(resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    String tmpStr = b.getString("STATION_CODE");
                    destination.setText(tmpStr);
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trainsearch);
        source=(AutoCompleteTextView)findViewById(R.id.tsSource);
        destination=(AutoCompleteTextView)findViewById(R.id.tsDestination);
        final String[] STATIONS=getResources().getStringArray(R.array.stations);
        // One adapter serves both fields, so they suggest the same station list.
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,STATIONS);
        source.setAdapter(adapter);
        destination.setAdapter(adapter);
        findTrains=(Button)findViewById(R.id.tsFT);
        findTrains.setOnClickListener(this);
        classSelection=(Spinner)findViewById(R.id.tsClass);
        ftFSC1=(Button)findViewById(R.id.tsFSC1);
        // Both helper buttons share one listener, which tells them apart by object identity.
        ftFSC1.setOnClickListener(findStationCode);
        ftFSC2=(Button)findViewById(R.id.tsFSC2);
        ftFSC2.setOnClickListener(findStationCode);
        try {
            adView=(InMobiAdView)findViewById(R.id.ad);
            adView.initialize(this.getApplicationContext(),new AdDelegate(this,"Home IMAV"),this,9);
            adView.loadNewAd();
            adRefreshTimer=new Timer();
            adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME,IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        }
        catch(Exception e) {
            Log.e(TAG,"Error in InMobi: "+e.toString());
        }
    }
    public void onClick(View v) {
        if(v==findTrains) {
            String src=source.getText().toString();
            // The source is checked first; if it fails, only the dialog is shown and the
            // destination is not examined.
            if(!validate(src)) {
                new AlertDialog.Builder(this).setTitle("Invalid Staion Code").setMessage("Please select a valid station from the list or type Station Name - Station Code if your station is not in list")
                        .setCancelable(false).setPositiveButton(R.string.str_ok, null).create().show();
            }
            else {
                // The extras carry the parsed code, not the text as typed.
                src = StringUtil.parseStationCode(src);
                String dst = destination.getText().toString();
                if(!validate(dst)) {
                    new AlertDialog.Builder(this).setTitle("Invalid Staion Code").setMessage("Please select a valid station from the list or type Station Name - Station Code if your station is not in list")
                            .setCancelable(false).setPositiveButton(R.string.str_ok, null).create().show();
                }
                else {
                    dst = StringUtil.parseStationCode(dst);
                    String scls = classSelection.getSelectedItem().toString();
                    // The spinner's display label is turned into the code that TrainList receives
                    // as the class extra.
                    String code = getClassCode(scls);
                    Intent mIntent = new Intent(this, TrainList.class);
                    mIntent.putExtra("source", src);
                    mIntent.putExtra("destination", dst);
                    mIntent.putExtra("class", code);
                    startActivity(mIntent);
                }
            }
        }
    }
    /**
     * Accepts any text from which parseStationCode extracts a non-empty code. The code itself is
     * not compared with the station list.
     */
    private boolean validate(String source) {
        boolean result=false;
        if(!StringUtil.parseStationCode(source).equals("")) {
            result=true;
        }
        return result;
    }
    private View.OnClickListener findStationCode=new View.OnClickListener() {
        public void onClick(View v) {
            // Both buttons start the same StationCode activity; only the request code differs, and
            // it decides which field gets the result.
            if(v==ftFSC1) {
                startActivityForResult(new Intent(FindTrains.this, StationCode.class), PICK_SOURCE_STATION_CODE);
            }
            else if(v==ftFSC2) {
                startActivityForResult(new Intent(FindTrains.this, StationCode.class), PICK_DESTINATION_STATION_CODE);
            }
        }
    };
    /**
     * Maps a spinner label to its two-character class code by exact, case-sensitive match; for
     * example, Sleeper Class gives SL. All Class and any label not listed here both give ZZ, so a
     * label spelled differently from these strings falls back to all classes.
     */
    private String getClassCode(String cls) {
        String code="ZZ";
        if(cls.equals("All Class")) {
            code="ZZ";
        }
        else if(cls.equals("First AC")) {
            code="1A";
        }
        else if(cls.equals("Second AC")) {
            code="2A";
        }
        else if(cls.equals("Third AC")) {
            code="3A";
        }
        else if(cls.equals("3 AC Economy")) {
            code="3E";
        }
        else if(cls.equals("AC Chair Car")) {
            code="CC";
        }
        else if(cls.equals("First Class")) {
            code="FC";
        }
        else if(cls.equals("Sleeper Class")) {
            code="SL";
        }
        else if(cls.equals("Second Seating")) {
            code="2S";
        }
        return code;
    }
}
