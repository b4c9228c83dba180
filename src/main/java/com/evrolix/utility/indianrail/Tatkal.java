/*
 * Shows seat availability for the user's saved home station in a local HTML page hosted by a
 * WebView. onCreate loads the page and then calls fetch, which downloads that station's
 * availability page and escapes it into a JavaScript string. The flags webviewloaded and
 * dataloaded let whichever of the page load and the fetch ends second call the page's
 * showAvailability; on failure it instead passes null after setStationCode. Page scripts can raise
 * native alert dialogs and can ask, through the "interface" bridge, for a train's schedule screen.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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

public class Tatkal extends Activity {
	public WebView webView;
	private static final String TAG = "Tatkal";
	/**
	 * dataloaded is set in fetch's finally block once the request has ended either way;
	 * dataloadsuccess is set only after the whole response was read.
	 */
	boolean dataloaded;
	boolean dataloadsuccess;
	boolean webviewloaded;
	private Handler handler = new Handler();
	StringBuilder strResponse;
	/**
	 * Sent to setStationCode when the fetch fails; fetch replaces this placeholder with the saved
	 * preference before building the URL.
	 */
	String stCode = "NULL";
	// in mobi ad variables ----------------
	private InMobiAdView adView;
	private Timer adRefreshTimer;

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, so it is dropped here and onResume builds a
		// fresh one.
		if (adRefreshTimer != null) {
			adRefreshTimer.cancel();
			adRefreshTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps a second timer from starting; the refresh interval is used both as
		// the first delay and as the period.
		if (adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.availability);

		webView = (WebView) findViewById(R.id.saWebview);
		WebSettings settings = webView.getSettings();
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				// The page is marked ready before dataloaded is checked, so if fetch finishes
				// later it pushes the data itself.
				webviewloaded = true;
				if (dataloaded) {
					if (dataloadsuccess)
						webView.loadUrl("javascript:showAvailability('"
								+ strResponse.toString() + "');");
					else
						webView.loadUrl("javascript:setStationCode('" + stCode
								+ "');showAvailability(null);");
				}
			}
		});

		final Activity saactivity = this;

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final android.webkit.JsResult result) {
				try {
					new AlertDialog.Builder(saactivity)
							.setTitle("Seat Availability").setMessage(message)
							.setPositiveButton(android.R.string.ok,
									new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											result.confirm();
										}
									}).setCancelable(false).create().show();
				} catch (Exception e) {
					// Confirming even when the dialog cannot be shown releases the page's alert()
					// call, which waits on the JsResult; returning true tells the WebView the
					// alert was handled here.
					result.confirm();
				}

				return true;
			};
		});
		webView.addJavascriptInterface(new MyJavascriptInterface(), "interface");
		webView.loadUrl("file:///android_asset/webutil.html");
		
		fetch();

		WebView wvad = (WebView) findViewById(R.id.lbad);
		wvad.getSettings().setJavaScriptEnabled(true);
		wvad.setBackgroundColor(Color.TRANSPARENT);
		
		String adscript = "<html><body style='margin:0;padding:0;'>" +
				"<script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script>" +
				"</body></html>";
		
		wvad.loadData(adscript,"text/html","utf-8");
	}

	/**
	 * GetTrainSchedule is called from page JavaScript on a bridge thread, not the UI thread, so it
	 * posts through handler, which was created with the activity on the main looper, before
	 * starting the schedule screen.
	 */
	public final class MyJavascriptInterface {
		public void GetTrainSchedule(String trainno) {
			final String trainNo = trainno;
			handler.post(new Runnable() {
				public void run() {
					openScheduleActivity(trainNo);
				}
			});
		}
	}
	public void openScheduleActivity(String trainno) {
		final Intent intent = new Intent(this, TrainSchedule.class);
		intent.putExtra("trainNo", trainno);
		startActivity(intent);

	}
	private void fetch() {
		HttpURLConnection conn = null;
		strResponse = null;
		try {
			SharedPreferences settings = getSharedPreferences("SETTINGS",
					MODE_PRIVATE);
			// The code comes from the SETTINGS preferences under HOME_TOWN, falls back to "adi",
			// and is joined unchanged into the page name.
			stCode = settings.getString("HOME_TOWN", "adi");

			URL url = new URL("http://www.indianrail.gov.in/7days_avlpress_ck_" + stCode + ".html");

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Referer", "http://www.indianrail.gov.in/7days_Avl_ck.html");

			conn.connect();
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			strResponse = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				// Backslashes are doubled first so the ones added for quotes and percent signs are
				// not doubled again; for example it's 5% becomes it\'s 5\x25, which fits inside
				// showAvailability('...') and leaves no raw percent sign in the javascript: URL.
				// readLine drops line breaks, which keeps the literal on one line.
				strResponse.append(line.replace("\\", "\\\\").replace("'", "\\'")
						.replace("%", "\\x25"));
			}
			dataloadsuccess = true;
			// If the page finished first it is waiting, so the data is pushed now; otherwise
			// onPageFinished sends it.
			if (webviewloaded) {
				webView.loadUrl("javascript:showAvailability('"
						+ strResponse.toString() + "');");
			}

		} catch (MalformedURLException murlex) {
			Log.e(TAG, "Error: " + murlex.getMessage());
			if (webviewloaded) {
				webView.loadUrl("javascript:setStationCode('" + stCode
						+ "');showAvailability(null);");
			}
		} catch (ProtocolException protex) {
			Log.e(TAG, "Error: " + protex.getMessage());
			if (webviewloaded) {
				webView.loadUrl("javascript:setStationCode('" + stCode
						+ "');showAvailability(null);");
			}
		} catch (IOException ioex) {
			Log.e(TAG, "Error: " + ioex.getMessage());
			if (webviewloaded) {
				webView.loadUrl("javascript:setStationCode('" + stCode
						+ "');showAvailability(null);");
			}
		} finally {
			// Because this is set in finally, a page that finishes after any caught error reports
			// failure with stCode.
			dataloaded = true;
			if (conn != null)
				conn.disconnect();
		}
	}
}
