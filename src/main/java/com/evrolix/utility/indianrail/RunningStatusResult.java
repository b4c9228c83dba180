/*
 * Shows a train's running status for a chosen date. onCreate reads the train number and date from
 * the launching intent, loads a local HTML page into a WebView, sets up an InMobi ad with an
 * hourly refresh timer, and starts a background thread. That thread fetches the route schedule,
 * builds a station map and a comma-separated list of stopping station codes, then requests the
 * live status for that list. It then hands both JSON arrays and the train number to the page's
 * showRunningStatus script on the UI thread. Any network or parse failure ends in a toast.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.model.Station;
import com.evrolix.utility.indianrail.utility.HttpHelper;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;
import com.evrolix.utility.indianrail.utility.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunningStatusResult extends Activity {
    
    WebView webView;
    
    private Handler handler = new Handler();
    private String trainNo;
    private String date;
    private String date_for_schedule;
    private ProgressBar progress;
    private HttpHelper httpHelper;
    
    HashMap<String,Station> stationMap;
    String routeString="";
    
    JSONArray stations;
    JSONArray runningStatus;
    
    private static final String TAG="StatusResult";
    private Timer adRefreshTimer;
    private InMobiAdView adView;
    
    /**
     * A cancelled Timer cannot take new tasks, so the field is nulled here to let onResume build a
     * fresh one.
     */
    @Override
    protected void onPause() {
 	super.onPause();
 	if(adRefreshTimer != null){
 	    adRefreshTimer.cancel();
 	    adRefreshTimer=null;
 	}  
    }

    @Override
    protected void onResume() {
 	super.onResume();
 	// onResume also runs right after onCreate, which already started a timer, so the null check
 	// keeps a second timer from starting. The period AD_REFRESH_TIME is 3,600,000 ms, so the first
 	// refresh and each later one come an hour apart.
 	if(adRefreshTimer==null){
 	    adRefreshTimer = new Timer();
 	    adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
 	}
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.runningstatus);
        
        httpHelper=new HttpHelper();
        
        //Reading from parent
        Intent intent=getIntent();
        Bundle data = intent.getExtras();
        trainNo=data.getString("trainNo");
        int day=data.getInt("day");
        // The stored month is one less than the calendar month, so 0 becomes 1 and then is padded
        // to "01".
        int month=data.getInt("month")+1;
        int year=data.getInt("year");
        
        // Slashes are URL-encoded as %2F and one-digit parts are zero-padded, so day 5 and month 3
        // give "05%2F03%2F" followed by the year.
        date=((day< 10)?("0"+day):day)+"%2F"+((month< 10)?("0"+month):month)+"%2F"+year;
        
        // This year-month-day form is what both server requests send.
        date_for_schedule=year+"-"+((month< 10)?("0"+month):month)+"-"+((day< 10)?("0"+day):day);
        
        //Loading the webview support
        
        webView=(WebView)findViewById(R.id.webview);
        WebSettings webSettings=webView.getSettings();
        webSettings.setSaveFormData(false);
        // JavaScript must be on because results are drawn by calling showRunningStatus through
        // javascript: URLs.
        webSettings.setJavaScriptEnabled(true);
        
        
        // Marks the page as ready and pushes the data into it only when dataloaded is already set.
        webView.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                webviewloaded=true;
                if(dataloaded){
                    webView.loadUrl("javascript:showRunningStatus("+jsString(stations.toString())+", "+jsString(runningStatus.toString())+", "+jsString(trainNo)+");");
                }
            }
        });
        
        // Inside the anonymous client, this would be the client, so the activity is captured for
        // the dialog builder.
        final RunningStatusResult activity=this;
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try{
                    new AlertDialog.Builder(activity)
                    .setTitle("Running Status")
            	    .setMessage(message)
            	    .setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener() {
            	                    public void onClick(DialogInterface dialog, int which) {
            	                	result.confirm();
            	                    }
            	                })
            	    .setCancelable(false)
            	    .create()
            	    .show();
                } catch(Exception e){ result.confirm(); }
                return true;
            }
            
        });
        
        // The asset page holds the showRunningStatus script that the fetched data is later passed
        // to.
        webView.loadUrl("file:///android_asset/webutil.html");
        
        //AD support
        try{
            adView = (InMobiAdView) findViewById(R.id.ad);
            adView.initialize(getApplicationContext(), new AdDelegate(this,"Status IMAV"), this, 9);
            adView.loadNewAd();
            adRefreshTimer = new Timer();
            adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        } catch (Exception e) {
            Log.e(TAG, "Error in InMobi: "+e.toString());
        }
        
        
		// Keeps the blocking HTTP calls off the UI thread. Results come back through
		// runOnUiThread.
		Thread t=new Thread(new Runnable() {
		    
		    @Override
		    public void run() {
		        fetchSchedule();
		    }
		});
		t.start();
    }
    
    /**
     * The order matters: parseStationMap builds routeString, which fetchRunningStatus sends, so
     * status is only requested after the schedule parsed. totalDistance is the last station's
     * distance_from_source. An empty array makes getJSONObject(-1) throw, which lands in the toast
     * branch.
     */
    private void fetchSchedule(){
	        try{
	            List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("RequestType","Schedule"));
	            nameValuePairs.add(new BasicNameValuePair("date_variable", date_for_schedule));
	            nameValuePairs.add(new BasicNameValuePair("train_number_variable",trainNo));
	            
	            String JsonResponse=httpHelper.connect(nameValuePairs);
	            Log.d("RSR", "JsonResponse:\n"+JsonResponse);
	            stations=new JSONArray(JsonResponse);
	            parseStationMap(stations);
	            totalDistance=stations.getJSONObject(stations.length()-1).getInt("distance_from_source");
	            Log.d(RunningStatusResult.class.getSimpleName(), "Stations received "+JsonResponse);
	            
	            // Starts a fresh session on the helper before the second request.
	            httpHelper.createNewSession();
	            fetchRunningStatus();
	            
	        } catch(Exception e){
	            this.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    Toast.makeText(RunningStatusResult.this, "Error in connecting with Server, try again later.", Toast.LENGTH_LONG).show();
	                }
	            });
	        }
	    }
    
    Station[] stationWithStatus;
    private int totalDistance;
  
    
    /**
     * Builds stationMap keyed by station code, so a repeated code keeps only its last entry.
     * routeString lists only stations whose stop flag is true. Times are parsed only when present
     * and not the literal text "null", which is what org.json's getString returns for a JSON null.
     */
    private void parseStationMap(JSONArray stationList) throws JSONException{
        
        stationMap=new HashMap<String, Station>();
        
        routeString="";
        
        for(int i=0;i<stationList.length();i++){
            JSONObject station=stationList.getJSONObject(i);
            Station st=new Station();
            st.setCode(station.getString("station_code"));
            st.setName(station.getString("station_name"));
            st.setDistanceFromSrc(station.getInt("distance_from_source"));
            if(station.has("sta") && station.getString("sta")!=null && !station.getString("sta").equals("null")) {
                st.setSta(StringUtil.getDate(station.getString("sta")));
            }
            if(station.has("std") && station.getString("std")!=null && !station.getString("std").equals("null")){
                st.setStd(StringUtil.getDate(station.getString("std")));
            }
            st.setStop(station.getBoolean("stop"));
            if(station.has("stop") && station.getBoolean("stop")) {
                routeString+=station.getString("station_code")+",";
            }
            stationMap.put(st.getCode(), st);
        }
        // Drops the trailing comma, so stops A, B and C give "A,B,C". With no stops the string
        // stays empty.
        if(routeString.length()>0){
            routeString=routeString.substring(0, routeString.length()-1);
        }
        Log.d("RSR", "routeString is  "+routeString);
    }
    
    
    /**
     * Sends the date, train number and stop codes with a referrer header, and keeps the
     * station_updates array of the first object in the reply. A missing key or empty array throws
     * and shows the toast.
     */
    private void fetchRunningStatus(){
        
        try{
            List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("RequestType", "LocationFullStatus"));
            Log.d(TAG, "date "+date_for_schedule+"\n t "+trainNo+"\n Routes "+routeString);
            nameValuePairs.add(new BasicNameValuePair("s",date_for_schedule));
            nameValuePairs.add(new BasicNameValuePair("t",trainNo));
            nameValuePairs.add(new BasicNameValuePair("codes", routeString));
            
            String referrer="http://railyatri.in/";
            
            String JsonResponse=httpHelper.connect(nameValuePairs, referrer);
            Log.d(RunningStatusResult.class.getSimpleName(), "Current status is "+JsonResponse);
            
            runningStatus=(new JSONArray(JsonResponse)).getJSONObject(0).getJSONArray("station_updates");
            dataloaded=true;
            
            this.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    webView.loadUrl("javascript:showRunningStatus("+jsString(stations.toString())+", "+jsString(runningStatus.toString())+", "+jsString(trainNo)+");");
                }
            });
                       
        }catch(Exception e){
            this.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Toast.makeText(RunningStatusResult.this, "Error in connecting with Server, try again later.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    
    private void parseActualStationStatus(JSONArray stationList, JSONArray statusList) throws JSONException{
        
    }
    
    private static String jsString(String value){
        String s=String.valueOf(value);
        StringBuilder sb=new StringBuilder(s.length()+2);
        sb.append('\'');
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i);
            if((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9')){
                sb.append(c);
            } else {
                String hex=Integer.toHexString(c);
                sb.append("\\u");
                // A char is at most 0xffff, so padding to four hex digits always fits. For '-', 2d
                // becomes 002d.
                for(int p=hex.length();p<4;p++){
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }
    
    
    
    /**
     * webviewloaded is set by onPageFinished, and dataloaded decides whether that callback calls
     * the script.
     */
    boolean webviewloaded;
    boolean dataloaded;
    boolean dataloadsuccess;
    
    boolean statusloaded;
    
}
