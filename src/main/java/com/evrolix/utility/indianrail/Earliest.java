/*
 * Shows the trains available from the user's home station. It downloads an HTML page named after
 * the station code kept in preferences and passes it into a local page's JavaScript function
 * showAvailability. The WebView page load and the download finish independently, so the flags
 * webviewloaded, dataloaded and dataloadsuccess let whichever finishes second push the data, or on
 * failure the station code and null. JavaScript alerts are shown as native dialogs, and the page
 * can call the "interface" bridge to open TrainSchedule for a train number.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;

public class Earliest extends Activity {	
    private static final String TAG 		= "Earliest";
    /**
     * Created on the UI thread, so posts to it run there; the JavaScript bridge uses it to get
     * back onto that thread.
     */
    private Handler handler 				= new Handler();
    
    private WebView webView;
    
    /**
     * Holds the escaped page text; fetch resets it to null before each attempt.
     */
    StringBuilder sb;
    /**
     * Placeholder until fetch reads HOME_TOWN; this is the value passed to setStationCode on
     * failure.
     */
    String stCode = "NULL";
    boolean webviewloaded;
    boolean dataloaded;
    boolean dataloadsuccess;
    private InMobiAdView adView = null;
    private Timer adRefreshTimer = null;
    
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
        setContentView(R.layout.availability);
        
		webView				 = (WebView) findViewById(R.id.saWebview);
		final WebSettings webSettings      	= webView.getSettings();
		
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Set before the check so a later fetch knows it can call into the page directly.
				webviewloaded = true;
				// Data may have arrived before the page finished loading
				if (dataloaded) {
					if (dataloadsuccess) {
						// sb is already escaped for a single-quoted JavaScript literal, so it can
						// be spliced in as is.
						view.loadUrl("javascript:showAvailability('" + sb.toString() + "');");
					} else {
						// Failure path: the page gets the station code and null instead of data.
						view.loadUrl("javascript:setStationCode('" + stCode + "');showAvailability(null);");
					}
				}
			}
		});
		
		// Inside the anonymous client, this refers to the client, so the activity is captured for
		// the dialog builder.
		final Earliest earliest = this;
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// If the dialog cannot be shown, the alert is still confirmed so the script
				// waiting on it continues; returning true stops the WebView from showing its own
				// alert.
				try {
					new AlertDialog.Builder(earliest)
					.setTitle("Seat Availability")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
	                .setCancelable(false)
	                .create()
	                .show();		
				} catch (Exception e) {
					result.confirm();
				}
			    return true;
			}
		});
		
		// The object is visible to page scripts as the global "interface"; its public methods
		// become callable from JavaScript.
		webView.addJavascriptInterface(new MyJavascriptInterface(), "interface");
		webView.loadUrl("file:///android_asset/webutil.html");
		
		// Runs after the asset load has begun, so which of the two completes first decides who
		// calls showAvailability.
		fetch();
		
		// Second WebView with a transparent background that loads an external ad script from
		// inline HTML.
		WebView wv = (WebView) findViewById(R.id.lbad);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setBackgroundColor(Color.TRANSPARENT);
		
		String summary = "<html><body style='margin:0;padding:0;'>" +
		"<script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'>" +
		"</script></body></html>";
		
		wv.loadData(summary, "text/html", "utf-8");
	}
    
    /**
     * Bridge calls do not arrive on the UI thread, so the call is posted to handler before
     * starting an activity.
     */
    public final class MyJavascriptInterface {
		public void GetTrainSchedule(final String trainNo) {
			handler.post(new Runnable() {
				public void run() {
					openScheduleActivity(trainNo);
				}
			});
    	}
	}
	
	public void openScheduleActivity(String trainNo) {
		Intent i = new Intent(Earliest.this, TrainSchedule.class);
		i.putExtra("trainNo", trainNo);
		Earliest.this.startActivity(i);
	}
	
    private void fetch() {
		URL serverAddress = null;
		HttpURLConnection connection = null;
		// Cleared so a failed attempt never leaves an earlier page's text in place.
		sb = null;

		try {
			// With no saved HOME_TOWN the code "adi" is used, giving the page name
			// avlpress_adi.html.
			stCode = getSharedPreferences("SETTINGS", MODE_PRIVATE).getString("HOME_TOWN", "adi");
			serverAddress = new URL("http://www.indianrail.gov.in/avlpress_" + stCode + ".html");
			
            connection = (HttpURLConnection) serverAddress.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            // Read timeout in milliseconds: 10 seconds of silence while reading raises an
            // IOException and takes the failure path.
            connection.setReadTimeout(10000);
            connection.setRequestProperty (
					"Referer", 
					"http://www.indianrail.gov.in/availability_Trains_From_Major_Cities.html");
            
            connection.connect();
            
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        String line;
	        sb = new StringBuilder();
	        
	        // Escape for embedding in a single-quoted JavaScript string
	        while ((line = rd.readLine()) != null) {
	        	// Backslashes are doubled before quotes are escaped, so the backslashes added for
	        	// quotes are not doubled again; the line it's a\b becomes it\'s a\\b. readLine
	        	// drops line breaks, which keeps the JavaScript literal on one line.
	        	line = line.replace("\\", "\\\\").replaceAll("'", "\\\\'");
	        	sb.append(line);
            }
	        
	        // Set only after the whole body has been read; a failure part way through leaves it
	        // false.
	        dataloadsuccess = true;
	        
	        if (webviewloaded) {
	        	webView.loadUrl("javascript:showAvailability('" + sb.toString() + "');");
			}
		} catch (MalformedURLException me) {
			Log.e(TAG, "Error: " + me.getMessage());
			if (webviewloaded) {
				webView.loadUrl("javascript:setStationCode('" + stCode + "');showAvailability(null);");
			}
		} catch(ProtocolException ex) {
			Log.e(TAG, "Error: " + ex.getMessage());
			if (webviewloaded) {
				webView.loadUrl("javascript:setStationCode('" + stCode + "');showAvailability(null);");
			}
		} catch(IOException ex) {
			Log.e(TAG, "Error: " + ex.getMessage());
			if (webviewloaded) {
				webView.loadUrl("javascript:setStationCode('" + stCode + "');showAvailability(null);");
			}
		} finally {
			// Set on success and on failure alike, so onPageFinished always takes one of its two
			// branches once the fetch is over.
			dataloaded = true;
			if (connection != null)
				connection.disconnect();
		}
	}

}
