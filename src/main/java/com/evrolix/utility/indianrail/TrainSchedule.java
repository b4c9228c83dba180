/*
 * Shows the running schedule of one train in a WebView. onCreate reads the train number from the
 * launching intent, loads a local HTML page and starts a worker thread that runs fetch(). fetch()
 * POSTs the current date and train number as a form, then collects the escaped response into sb.
 * The page load and the fetch each set their own flag and check the other's, so whichever finishes
 * second calls the page's showSchedule function, with the text or with null on failure. An ad
 * refresh timer runs only between onResume and onPause.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;

public class TrainSchedule extends Activity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "TrainSchedule";
	
	private WebView webView;
	/**
	 * Train number from the "trainNo" intent extra; it is sent in the request and passed on to the
	 * seat search screen.
	 */
	private String trainNo;
	private InMobiAdView adView;
	/**
	 * Non-null only while resumed, so onResume creates exactly one timer.
	 */
	private Timer adRefreshTimer;
	
	@Override
	protected void onPause(){
		super.onPause();
		if(adRefreshTimer!=null){
			adRefreshTimer.cancel();
			// A cancelled Timer cannot be scheduled again, so it is dropped and a new one is built
			// on the next onResume.
			adRefreshTimer = null;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			// The first refresh runs after AD_REFRESH_TIME and then repeats at that same period.
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pnrstatus);
        
        Intent tsIntent = getIntent();
		Bundle extras = tsIntent.getExtras();
		// The intent must carry extras, because getExtras() returns null when there are none.
		trainNo = extras.getString("trainNo");
		
        
        webView = (WebView)findViewById(R.id.webview);
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setSaveFormData(false);
	    webSettings.setJavaScriptEnabled(true);
	    
	    webView.setWebViewClient(new WebViewClient(){
        	// Runs on the UI thread, so it sets its flag before reading dataloaded, mirroring
        	// fetch().
        	public void onPageFinished(WebView view, String url){
        		webviewloaded = true;
        		if(dataloaded){
        			if(dataloadsuccess){
        				// sb holds escapeJsString output, so it can sit inside the single-quoted
        				// JavaScript literal.
        				view.loadUrl("javascript:showSchedule('"+sb.toString()+"');");
        			}else{
        				view.loadUrl("javascript:showSchedule(null);");
        			}            			
        		}
        	}
        });
	    
	    final TrainSchedule schedule = this;
	    webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	        {
	        	try{
		        	new AlertDialog.Builder(schedule).setTitle("Train Schedule")
		            .setMessage(message)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int which) {
		                    result.confirm();
		                }
		            })
		            .setCancelable(false)
		            .create()
		            .show();
	        	}catch(Exception e){
	        		// If the dialog cannot be shown, the alert is still confirmed so the script
	        		// does not stay blocked.
	        		result.confirm();
	        	}
	            return true;
	        }
	    });
	    
	    // Both result paths call showSchedule, which this page has to define.
	    webView.loadUrl("file:///android_asset/pnr.html");
	    
	    // The network request runs off the main thread; Android rejects network I/O on the UI
	    // thread.
	    new Thread(new Runnable() {
            public void run() {
            	fetch();
            }
          }).start();
	    
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.trainlistmenu, menu);
	    return true;
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.tlSeatAvailability:
			Intent asIntent = new Intent(this, AdvSeatSearch.class);
			asIntent.putExtra("trainNo", trainNo);
			startActivity(asIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	// fetch() runs on a worker thread, so the WebView is only touched on the UI thread
	private void showScheduleFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:showSchedule(null);");
			}
		});
	}

	private void fetch() {
		HttpURLConnection conn = null;
		String urlParameters = null;
		sb = null;
		Calendar c = Calendar.getInstance();
	    int day = c.get(Calendar.DAY_OF_MONTH);
	    int month = c.get(Calendar.MONTH); // Note: zero based!
	    
	    month++;
		// For example, 15 March with train 12951 gives
		// lccp_month=3&lccp_day=15&lccp_daycnt=0&lccp_trn_no=12951.
		urlParameters = "lccp_month="+
		month+
		"&lccp_day="+
		day+
		"&lccp_daycnt="+
		0+
		"&lccp_trn_no="+
		trainNo;
		try {
			//create the connection
			URL url = new URL("http://www.indianrail.gov.in/cgi_bin/inet_trnpath_cgi.cgi");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// writeBytes sends one byte per char, so this length matches the body for ASCII-only
			// parameters.
			conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// A read that stalls for 10000 ms throws an IOException and takes the failure path.
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Referer", "http://www.indianrail.gov.in/");
			//send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
		
        	BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        	sb = new StringBuilder();
        	String line;
        	while ((line = rd.readLine()) != null) {
        		// readLine drops line terminators, so the lines are joined with no separator.
        		sb.append(escapeJsString(line));
        	}
        	// Written before the volatile dataloaded, so a UI thread that sees dataloaded also
        	// sees success.
        	dataloadsuccess = true;
        	// Each side sets its own flag before it reads the other's, so one of them at least
        	// pushes the schedule.
        	dataloaded = true;
        	if(webviewloaded){
        		runOnUiThread(new Runnable(){
        			@Override 
                	public void run() {
        				webView.loadUrl("javascript:showSchedule('"+sb.toString()+"');");
        			}
        		});
        	}
            
		} catch (MalformedURLException e) {
			
			// dataloadsuccess stays false here; if the page has not finished yet, onPageFinished
			// pushes null instead.
			Log.e(TAG,"Error: " + e.getMessage());
			dataloaded = true;
			if(webviewloaded){
         		showScheduleFailed();
         	}
			
		} catch (ProtocolException e) {
			
			Log.e(TAG,"Error: " + e.getMessage());
			dataloaded = true;
			if(webviewloaded){
         		showScheduleFailed();
         	}
			
		} catch (IOException e) {
			
			Log.e(TAG,"Error: " + e.getMessage());
			dataloaded = true;
			if(webviewloaded){
         		showScheduleFailed();
         	}
			
		} finally {
			// Also covers exceptions that are not caught above, so the page path never waits
			// forever.
			dataloaded = true;
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String escapeJsString(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch >= 0x20 && ch <= 0x7e && ch != '\\' && ch != '\'' && ch != '"' && ch != '%' && ch != '#') {
				out.append(ch);
			} else {
				String hex = Integer.toHexString(ch);
				out.append("\\u");
				// Pads to four digits; a Java char never needs more than four.
				for (int p = hex.length(); p < 4; p++) {
					out.append('0');
				}
				out.append(hex);
			}
		}
		return out.toString();
	}

	/**
	 * Written by the worker thread and read on the UI thread when showSchedule is called.
	 */
	StringBuilder sb;
	volatile boolean dataloaded;
	boolean dataloadsuccess;
	volatile boolean webviewloaded;
}
