/*
 * Shows the status of a PNR passed in the starting intent by loading a bundled HTML page into a
 * WebView while a worker thread posts the PNR to the railway enquiry CGI and collects the reply.
 * The two finish in either order, so the volatile flags webviewloaded and dataloaded decide which
 * side pushes the result into the page through its getPNR and showPnr script functions. The page
 * calls back through MyJavascriptInterface to open a train schedule, save the PNR or email the
 * status, and each call is posted to the UI thread. An ad refresh timer is started in onCreate,
 * cancelled in onPause and recreated in onResume.
 */
package com.evrolix.utility.indianrail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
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
import java.util.Timer;

public class PNRStatus extends Activity {
	private WebView webView;
	private static final String TAG = "PNRSTatus";
	private String pnr1;
	private String pnr2;
	private InMobiAdView adView;
	private Timer adRefreshTimer;
	/**
	 * Constructed with the activity, so it posts to the UI thread's looper; the script-interface
	 * methods rely on it to leave the WebView bridge thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Null until fetch has read a reply; by then it holds the whole response already escaped for a
	 * single-quoted script string.
	 */
	StringBuilder sb;
	volatile boolean webviewloaded;
	volatile boolean dataloaded;
	/**
	 * Not volatile, but it is written before the volatile dataloaded, so any thread that reads
	 * dataloaded as true also sees this value.
	 */
	boolean dataloadsuccess;
	public String getPnr1() {
		return pnr1;
	}
	public String getPnr2() {
		return pnr2;
	}
	protected void onPause() {
		super.onPause();
		if (adRefreshTimer != null) {
			adRefreshTimer.cancel();
			// A cancelled Timer cannot schedule again, so the field is cleared for onResume to
			// build a fresh one.
			adRefreshTimer = null;
		}
	}

	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, which has already started a timer; the null
		// check stops a second one being scheduled.
		if (adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pnrstatus);
        Intent intent = getIntent();
        String pnr = intent.getExtras().getString("pnr");
        // Splits the PNR after its third character, e.g. "4251234567" becomes "425" and "1234567";
        // a PNR shorter than three characters throws here.
        pnr1 = pnr.substring(0, 3);
        pnr2 = pnr.substring(3);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
        	
			@SuppressLint("JavascriptInterface")
			public void onPageFinished(WebView view, String url) {
        		webviewloaded = true;
        		if(dataloaded){
	        		if(dataloadsuccess){
	        			// Only runs if fetch finished before the page did; sb can be placed inside
	        			// quotes because fetch escaped it.
	        			view.loadUrl("javascript:getPNR('"+pnr1+pnr2+"');showPnr('"+sb.toString()+"');");
	        		}else{
	        			view.loadUrl("javascript:getPNR('"+pnr1+pnr2+"');showPnr(null);");
	        		}
        		}
			}
		});
        final PNRStatus status = this;
        webView.setWebChromeClient(new WebChromeClient() {
			// Returning true suppresses the WebView's own alert, and confirm() releases the script
			// blocked in alert(), whether the dialog shows or not.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				try {
					new AlertDialog.Builder(status)
							.setTitle("PNR Alert").setMessage(
									message).setPositiveButton(
									android.R.string.ok,
									new AlertDialog.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											result.confirm();
										}
									}).setCancelable(false).create().show();
				} catch (Exception e) {
					// A dialog that cannot be shown must not leave the page waiting
					result.confirm();
				}
		        return true;
			};
		});
        webView.addJavascriptInterface(new MyJavascriptInterface(), "interface");
        // ...and finally load up the webpage
        webView.loadUrl("file:///android_asset/webutil.html");
        // Network I/O must stay off the UI thread, so the request runs on its own thread while the
        // page loads.
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				fetch();
			}
		}).start();
		try {
			adView = (InMobiAdView)findViewById(R.id.ad);
			adView.initialize(this.getApplicationContext(),  new AdDelegate(this, "PNRStatus IMAV"), this, 9);
			adView.loadNewAd();
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		} catch (Exception e) {
			Log.e(TAG, "Error in InMobi: "+e.toString());
		}
	}
	public void openScheduleActivity(String trainNo) {
		Intent scheduleActivity = new Intent(this,TrainSchedule.class);
		scheduleActivity.putExtra("trainNo", trainNo);
		startActivity(scheduleActivity);
	}
	public void savePnrInDB(String pnr) {
		DataHelper dbHelper = new DataHelper(this);
		SQLiteDatabase db = dbHelper.getDb();
		//Insert it only if it is not already there.
		Cursor pnrCursor = db.query("pnr", null, "pnr=?", new String[] { pnr }, null,
				null, null);
		// Inserts only when the query found no row for this PNR, so a repeated lookup adds
		// nothing.
		if(!pnrCursor.moveToNext() || pnrCursor.getCount()<=0){
			ContentValues values = new ContentValues();
			values.put("pnr", pnr);

			// insert returns the new row ID, or -1 on failure, which is then used as the _id to
			// trim against.
			long lastRowCount = db.insert("pnr", null, values);
			
			//We want only the last 5 PNRs to be saved so that they 
			//can be presented to user fast.
			if(lastRowCount>5){
				// Deletes the row five IDs back, e.g. new ID 8 removes ID 3 and keeps 4 to 8; only
				// one row goes per insert.
				db.delete("pnr", "_id=?", new String[] {""+(lastRowCount-5)});
			}
		}
		pnrCursor.close();
		// Each call opens its own helper, so the database is closed here rather than kept.
		db.close();
	}
	public void sendPnrStatus(String pnrStatus) {
		webView.capturePicture();
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("text/html");
		mail.putExtra(Intent.EXTRA_SUBJECT, "PNR No: "+pnr1+"-"+pnr2);
		mail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(pnrStatus));
		startActivity(Intent.createChooser(mail, "Email: "));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.pnrmenu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.pnrmenu_email:
	            // The email is not built here; the page's getPNRStatus script is asked to take
	            // over.
	            webView.loadUrl("javascript:getPNRStatus();");
	            break;
	        default:
	        	break;
	    }
	    // Returns the superclass result even when the email item was handled.
	    return super.onOptionsItemSelected(item);
	}
	public final class MyJavascriptInterface {
		protected static final String TAG = "MyJavascriptInterface";
		@SuppressWarnings("unused")
		public void GetTrainSchedule(final String trainNo) {
			// These methods are called on the WebView's bridge thread, not the UI thread, so
			// starting activities and database work is handed to the handler.
			handler.post(new Runnable() {
				public void run() {
					openScheduleActivity(trainNo);
				}
			});
		}
		@SuppressWarnings("unused")
		public void SavePnr(final String pnr) {
			handler.post(new Runnable() {
				public void run() {
					Log.d(TAG, "Pnr sent for saving..");
					savePnrInDB(pnr);
				}
			});
		}
		@SuppressWarnings("unused")
		public void SendEmail(final String pnrStatus) {
			handler.post(new Runnable() {
				public void run() {
					Log.d(TAG, "Pnr mailed..");
					sendPnrStatus(pnrStatus);
				}
			});
		}
	}
	// fetch() runs on a worker thread, so the WebView is only touched on the UI thread
	private void showPnrFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:getPNR('"+pnr1+pnr2+"');showPnr(null);");
			}
		});
	}
	private void fetch(){
		URL url;
		HttpURLConnection connection = null;  
		sb = null; 
		// The PNR goes into the form body as is, in the field name the CGI expects.
		String data = "lccp_pnrno1="+pnr1+pnr2+"&submitpnr=Get+Status";

		try {
			//Create connection
			url = new URL("http://www.indianrail.gov.in/cgi_bin/inet_pnrstat_cgi.cgi");
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + 
					Integer.toString(data.getBytes().length));
			connection.setUseCaches (false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Referer", "http://www.indianrail.gov.in/pnr_Enq.html");
			//Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();

			//Get Response	
			BufferedReader rd = new BufferedReader(new InputStreamReader( connection.getInputStream()));
			String line; 
			sb = new StringBuilder(); 
			while((line = rd.readLine()) != null) {
				//Escape for use inside a single-quoted javascript string
				line = line.replace("\\", "\\\\");
				// In the regex replacement "\\\\'" yields a backslash and a quote, so "it's"
				// becomes "it\'s".
				line = line.replaceAll("'", "\\\\'");
				// Lines are joined with no newline, which a single-quoted script string could not
				// contain.
				sb.append(line); 
			}
			dataloadsuccess = true;
			savePnrInDB(pnr1+pnr2);
			// Each side sets its own flag before it reads the other's, so one of them at least
			// pushes the status.
			dataloaded = true;
			if(webviewloaded){
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl("javascript:getPNR('"+pnr1+pnr2+"');showPnr('"+sb.toString()+"');");
					}
				});
			}
		} catch (MalformedURLException e) {
			// dataloadsuccess stays false on every failure path, so a page that finishes later
			// shows the null status.
			Log.e(TAG, "Error: "+e.getMessage());
			dataloaded = true;
			if(webviewloaded){
				showPnrFailed();
			}
		} catch (ProtocolException e) {
			Log.e(TAG, "Error: "+e.getMessage());
			dataloaded = true;
			if(webviewloaded){
				showPnrFailed();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error: "+e.getMessage());
			dataloaded = true;
			if(webviewloaded){
				showPnrFailed();
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "Error: "+e.getMessage());
			dataloaded = true;
			if(webviewloaded){
				showPnrFailed();
			}
		} finally {				
			// Also runs for exceptions not caught above, so the page never waits on a fetch that
			// has ended.
			dataloaded = true;
			if (connection != null)
				connection.disconnect();
		}

	}
}
