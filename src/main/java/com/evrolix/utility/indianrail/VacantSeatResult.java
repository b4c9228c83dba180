/*
 * Asks the server for vacant berths on a background thread, POSTing the train, day, month, source,
 * destination and class it read from the intent extras. Meanwhile the WebView loads the local
 * webutil.html page. Each side sets its own flag and then checks the other's, and the side that
 * finds both done calls showResult on the UI thread. showResult passes the escaped body, or null,
 * to the page. The page can open a train's schedule through the "interface" bridge, and the ad
 * view is refreshed by a Timer that onPause cancels and onResume recreates.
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

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

/**
 * Shows the vacant berths of a train between two stations on a date, as VacantSeatForm asked.
 * Like AdvSeatSearchResult, the page and the fetch finish in either order, and whichever ends
 * second hands the answer to the page's showVacantSeats.
 */
public class VacantSeatResult extends Activity {
	private static final String TAG = "VacantSeatResult";

	private WebView webView;
	private String trainNo, day, month, source, destination, classCode;
	private Handler handler = new Handler();
	private InMobiAdView adView;
	private Timer adRefreshTimer;

	/**
	 * Filled by fetch on the worker thread and read only by showResult once dataloaded is set. It
	 * stays null if the connection fails before the read, and then dataloadsuccess is false, so
	 * showResult never touches it.
	 */
	StringBuilder sb;
	/**
	 * Both flags are volatile so that a flag set on one thread is seen when the other thread
	 * checks it.
	 */
	volatile boolean webviewloaded;
	volatile boolean dataloaded;
	/**
	 * Becomes true only after the whole response body has been read.
	 */
	boolean dataloadsuccess;

	@Override
	protected void onPause() {
		super.onPause();
		// Nulling the field after cancel tells onResume to build a new Timer, since a cancelled
		// Timer cannot take new tasks.
		if (null != adRefreshTimer) {
			adRefreshTimer.cancel();
			adRefreshTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, which has already built a timer, so this null
		// check keeps a second one from being scheduled.
		if (null == adRefreshTimer) {
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pnrstatus);
		Bundle extras = getIntent().getExtras();
		trainNo = extras.getString("trainNo");
		day = extras.getString("day");
		month = extras.getString("month");
		source = extras.getString("src");
		destination = extras.getString("dest");
		classCode = extras.getString("tclass");

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webviewloaded = true;
				if (dataloaded) {
					showResult();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// If the dialog cannot be built or shown, the alert is still confirmed, so the
				// page's script is not left waiting on the JsResult.
				try {
					new AlertDialog.Builder(VacantSeatResult.this)
							.setTitle("Vacant Seats")
							.setMessage(message)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											result.confirm();
										}
									}).setCancelable(false).create().show();
				} catch (Exception e) {
					result.confirm();
				}
				// Returning true tells the WebView that the alert was handled here, so it shows no
				// dialog of its own.
				return true;
			}
		});
		// The page reaches MyJavascriptInterface as window.interface.
		webView.addJavascriptInterface(new MyJavascriptInterface(), "interface");
		webView.loadUrl("file:///android_asset/webutil.html");

		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}).start();
		// Any exception during ad setup is only logged, and the screen works without ads. The
		// refresh task checks for a null view when it fires.
		try {
			adView = (InMobiAdView) findViewById(R.id.ad);
			adView.initialize(getApplicationContext(), new AdDelegate(this,
					"VacantSeatResult IMAV"), this, 9);
			adView.loadNewAd();
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		} catch (Exception e) {
			Log.e(TAG, "Error in InMobi: " + e.toString());
		}
	}

	private void showResult() {
		// On success the body goes through AdvSeatSearchResult.jsString before being placed in the
		// javascript: URL. On failure the call is exactly "javascript:showVacantSeats(null);".
		webView.loadUrl("javascript:showVacantSeats("
				+ (dataloadsuccess ? AdvSeatSearchResult.jsString(sb.toString()) : "null") + ");");
	}

	public void openScheduleActivity(String trainNo) {
		Intent intent = new Intent(this, TrainSchedule.class);
		intent.putExtra("trainNo", trainNo);
		startActivity(intent);
	}

	public final class MyJavascriptInterface {
		public void GetTrainSchedule(final String trainNo) {
			// Bridge calls arrive off the UI thread, so starting the activity is posted to the
			// handler, which was created on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					openScheduleActivity(trainNo);
				}
			});
		}
	}

	private void fetch() {
		// The values are joined into a form body as they are, without URL encoding.
		String parameters = "lccp_trnno=" + trainNo + "&lccp_day=" + day
				+ "&lccp_month=" + month + "&lccp_srccode=" + source
				+ "&lccp_dstncode=" + destination + "&lccp_class=" + classCode;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(
					"http://www.indianrail.gov.in/cgi_bin/inet_vacant_cgi.cgi").openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			// A read that stalls for more than ten seconds throws an IOException, which is caught
			// below like any other I/O failure.
			connection.setReadTimeout(10000);
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(parameters);
			wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			dataloadsuccess = true;
		} catch (IOException e) {
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			// Set in finally so that the page still gets an answer, null, after an IOException. It
			// is set before the webviewloaded check below, so the two threads cannot both miss
			// each other.
			dataloaded = true;
			if (connection != null) {
				connection.disconnect();
			}
		}
		// If the page has not finished loading yet, onPageFinished will find dataloaded set and
		// show the result itself.
		if (webviewloaded) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showResult();
				}
			});
		}
	}
}
