/*
 * Looks up station codes by name. The screen loads a local HTML page into a WebView and enables
 * the Search button only once that page has finished loading. A click reads the typed name and
 * runs fetch on a new thread. fetch POSTs the name as a form to a remote lookup script, escapes
 * the reply into a JavaScript string and hands it to the page's showStationCode function on the UI
 * thread. The page reports a chosen station back through the object registered as "interface",
 * which returns "name - code" to the calling activity and finishes. An ad refresh timer is stopped
 * in onPause and recreated in onResume.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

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

public class StationCode extends Activity {

	private final static String TAG = "StationCode";
	private Button findCode;
	private EditText station;
	StringBuilder sb;
	String stationName;
	private WebView webView;
	private Handler handler = new Handler();
	private InMobiAdView adView;
	private Timer adRefreshTimer;

	@Override
	protected void onPause() {
		// The timer is cancelled and then nulled because a cancelled Timer cannot be scheduled
		// again; the null tells onResume to build a fresh one.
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
		setContentView(R.layout.stationcode);
		
		findCode = (Button) findViewById(R.id.scSearch);
		// The button stays disabled until onPageFinished, so a search cannot start before the
		// page's script functions exist.
		findCode.setEnabled(false);
		findCode.setOnClickListener(findStation);
		station = (EditText) findViewById(R.id.scStationName);

		webView = (WebView) findViewById(R.id.scWebview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				findCode.setEnabled(true);
				// This flag is set on the UI thread and read by fetch on its worker thread to
				// decide whether results may be pushed into the page.
				webviewloaded = true;
				view.loadUrl("javascript:changeMessage('Type at least first three letters from Station Name in the box above and press Search button');");
			}
		});
		final StationCode code = this;
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The alert is shown as a native dialog, and the script stays paused until
				// result.confirm is called. If building the dialog throws, confirming at once
				// keeps the page from being left waiting. Returning true tells the WebView the
				// alert was handled.
				try {
		            new AlertDialog.Builder(code)
		            .setTitle("Station Code")
		            .setMessage(message )
		            .setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    result.confirm();
		                }
		            })
		            .setCancelable(false)
		            .create()
		            .show();
				}
				catch (Exception e) {
					result.confirm();
				}
				return true;
			};
		});

		// Page script reaches MyJavascriptInterface methods through the global name "interface".
		webView.addJavascriptInterface(new MyJavascriptInterface(),
				"interface");
		webView.loadUrl("file:///android_asset/pnr.html");

        WebView wv = (WebView) findViewById(R.id.lbad);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setBackgroundColor(Color.TRANSPARENT);
        // This second WebView only hosts a remote ad script, and its transparent background lets
        // it blend with the layout.
        String html = "<html><body style='margin:0;padding:0;'><script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script></body></html>";
        wv.loadData(html, "text/html", "utf-8"); 
	}

	private View.OnClickListener findStation = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stationName = station.getText().toString();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(station.getWindowToken(), 0);

			// The request must not run on the UI thread, so each click starts a new thread;
			// repeated clicks can therefore start overlapping fetches.
			new Thread(new Runnable() {
				@Override
				public void run() {
					fetch();
				}
			}).start();
		}
	};

	boolean webviewloaded;
	boolean dataloaded;
	boolean dataloadsuccess;

	/**
	 * Makes s fit inside a single-quoted JavaScript literal in a javascript: URL. For example it's
	 * becomes it\'s, and 50% becomes 50\x25 so the URL's percent-decoding cannot alter it. U+2028
	 * and U+2029 are escaped because they end a line inside a JavaScript string. Ordinary newlines
	 * need no case because callers pass lines from readLine, which strips them.
	 */
	private static String escapeJsString(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '\'': out.append("\\'"); break;
			case '"': out.append("\\\""); break;
			case '%': out.append("\\x25"); break;
			case '\u2028': out.append("\\u2028"); break;
			case '\u2029': out.append("\\u2029"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	// fetch() runs on a worker thread, so the WebView is only touched on the UI thread
	private void showStationCodeFailed(final String name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The typed name is escaped like the response, so a quote in it cannot end the
				// string literal early.
				webView.loadUrl("javascript:setStation('" + escapeJsString(name) + "');showFare(null);");
			}
		});
	}

	private void fetch() {
		sb = null;
		HttpURLConnection conn = null;
		DataOutputStream wr = null;
		// Uri.encode turns the name into ASCII only, so the byte count used for Content-Length
		// equals what writeBytes sends, one byte per char.
		String data = "lccp_SearchType=START_STR&lccp_choice=STN_NAME&submit=Get+Code&lccp_stnname="
				+ Uri.encode(this.stationName);

		try {
			URL url = new URL(
					"http://www.indianrail.gov.in/cgi_bin/inet_stncode_cgi.cgi");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			int dataLength = data.getBytes().length;
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", ""
					+ Integer.toString(dataLength));
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Referer",
					"http://www.indianrail.gov.in/stn_Code.html");

			wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			sb = new StringBuilder();
			// readLine drops line endings, so the escaped lines are joined into one string with no
			// separators.
			while ((line = rd.readLine()) != null) {
				// Escape the response so it fits in a JavaScript string literal
				line = escapeJsString(line);
				sb.append(line);
			}

			// dataloadsuccess is set only when the whole body was read, while dataloaded below is
			// set in finally on every path.
			dataloadsuccess = true;
			// If the page has not finished loading, the reply stays only in sb and nothing is
			// shown.
			if (webviewloaded) {
				// Taken now, as a new search may reset sb before this runs on the UI thread
				final String stations = sb.toString();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:showStationCode('" + stations
								+ "');");
					}
				});
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showStationCodeFailed(this.stationName);
			}
		} catch (ProtocolException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showStationCodeFailed(this.stationName);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showStationCodeFailed(this.stationName);
			}
		} finally {
			// Make resources available for Garbage Collection
			dataloaded = true;
			if (conn != null)
				conn.disconnect();
		}

	}

	public final class MyJavascriptInterface {

		/**
		 * Page script calls this off the UI thread, so the result is posted through handler, which
		 * was created on the main thread with the activity. Trimming both parts turns " Foo " and
		 * "FO " into the extra "Foo - FO" under STATION_CODE.
		 */
		public void returnStationCode(final String stationName, final String stationCode) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Intent result = new Intent();
					Bundle b = new Bundle();
					b.putString("STATION_CODE", stationName.trim() + " - " + stationCode.trim());
					result.putExtras(b);
					setResult(RESULT_OK, result);
					finish();
				}
			});
		}

	}

}
