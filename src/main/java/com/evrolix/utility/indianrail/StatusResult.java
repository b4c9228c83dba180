/*
 * Shows a train's running status in a WebView page in two network steps. onCreate builds a
 * dd%2Fmm%2Fyyyy date from the intent extras, loads a local HTML page and starts fetch on a worker
 * thread. fetch downloads a schedule page and passes it, escaped, to the page's parseEventData
 * function. When page script calls PostData through the "interface" object, the second fetch POSTs
 * the two form values on another thread and passes the reply to showStatus. Network failures in
 * either step call showPnr(null) in the page, and results reach the page only once onPageFinished
 * has set webviewloaded.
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
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;

public class StatusResult extends Activity {

	private String trainNo;
	private String date;
	private final static String TAG = "StatusResult";
	WebView webView;
	private Handler handler = new Handler();
	private InMobiAdView adView;
	private Timer adRefreshTimer;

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
		// A null timer means none is running, either on the first resume or after onPause
		// cancelled it.
		if (adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pnrstatus);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras gives null when the starting intent carries no extras, so this screen needs
		// the caller to set all four values.
		this.trainNo = extras.getString("trainNo");
		int day = extras.getInt("day");
		// The picker month is zero-based, so one is added. For example, day 5 and month 0 give
		// "05%2F01%2F" followed by the year, where %2F is an encoded slash, because the value goes
		// straight into URL queries.
		int month = extras.getInt("month") + 1;
		int year = extras.getInt("year");
		this.date = (day < 10 ? "0" + day : "" + day)
				+ "%2F"
				+ (month < 10 ? "0" + month : "" + month)
				+ "%2F" + year;

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hands the train number and date to the page script once its functions exist,
				// then marks the page ready for the fetch results.
				view.loadUrl("javascript:getRunningStatus('" + trainNo
						+ "', '" + date + "');");
				webviewloaded = true;
			}
		});
		final StatusResult activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// If the dialog cannot be built, the alert is confirmed at once so the page script
				// does not stay paused.
				try {
					new AlertDialog.Builder(activity)
							.setTitle("Running Status")
							.setMessage(message)
							.setPositiveButton(android.R.string.ok,
									new AlertDialog.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											result.confirm();
										}
									}).setCancelable(false).create().show();
				}
				catch (Exception e) {
					result.confirm();
				}
				return true;
			};
		});

		webView.addJavascriptInterface(new MyJavascriptInterface(),
				"interface");
		webView.loadUrl("file:///android_asset/webutil.html");
		
		// fetch can finish before the page loads; in that case webviewloaded is still false and
		// the reply is kept only in sb.
		new Thread (new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}).start();
	}

	StringBuilder sb;
	boolean dataloaded;
	boolean dataloadsuccess;

	// fetch runs on a worker thread, so the WebView is only touched on the UI thread
	private void showPnrFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:showPnr(null);");
			}
		});
	}

	private void fetch() {
		sb = null;
		HttpURLConnection conn = null;
		DataOutputStream wr = null;

		StringBuilder data = new StringBuilder();
		// The first step is a GET whose query repeats the train number in both drop_sel and
		// queryDisplay.
		data.append("http://trainenquiry.com/o/Schedule_Display.aspx?drop_sel=");
		data.append(this.trainNo);
		data.append("&date=");
		data.append(this.date);
		data.append("&t_no=&queryDisplay=");
		data.append(this.trainNo);
		
		try {
			URL url = new URL(data.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Referer", "http://trainenquiry.com");

			wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data.toString());
			wr.flush();
			wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				// Escape the response so it fits in a JavaScript string literal
				line = escapeJsString(line);
				sb.append(line);
			}

			// dataloadsuccess marks a fully read body, while dataloaded is set in finally whether
			// the request succeeded or failed.
			dataloadsuccess = true;
			if (webviewloaded) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:parseEventData('" + sb.toString() + "');");
					}
				});
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showPnrFailed();
			}
		} catch (ProtocolException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showPnrFailed();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showPnrFailed();
			}
		} finally {
			// Make resources available for Garbage Collection
			dataloaded = true;
			if (conn != null)
				conn.disconnect();
		}

	}
	
	/**
	 * The second step posts the __EVENTVALIDATION and __VIEWSTATE values, plus the button field,
	 * to a running-status URL built from the same train number and date. Its reply is escaped line
	 * by line as in the first step and given to showStatus. Completion is recorded in statusloaded
	 * rather than dataloaded.
	 */
	private void fetch(final String eventValidation, final String viewState) {
		sb = null;
		HttpURLConnection conn = null;
		DataOutputStream wr = null;
		
		StringBuilder data = new StringBuilder();
		data.append("__EVENTVALIDATION=");
		data.append(eventValidation);
		data.append("&__VIEWSTATE=");
		data.append(viewState);
		data.append("&btnRunningTT=View Running Status");
		
		try {
			URL url = new URL("http://trainenquiry.com/RunningTT_Display.aspx?drop_sel=" + this.trainNo + "&date=" + this.date + "&queryDisplay=" + this.trainNo);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			int dataLength = data.toString().getBytes().length;
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", "" + Integer.toString(dataLength));
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Referer", "http://trainenquiry.com");

			wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data.toString());
			wr.flush();
			wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				line = escapeJsString(line);
				sb.append(line);
			}

			// Unlike the first step, this one sets no success flag, and the reply is shown only if
			// the page has loaded.
			if (webviewloaded) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:showStatus('"
								+ sb.toString() + "');");
					}
				});
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showPnrFailed();
			}
		} catch (ProtocolException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showPnrFailed();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (webviewloaded) {
				showPnrFailed();
			}
		} finally {
			// Make resources available for Garbage Collection
			statusloaded = true;
			if (conn != null)
				conn.disconnect();
		}
		
	}
	
	boolean webviewloaded;
	boolean statusloaded;

	/**
	 * Uses the same escaping as the station lookup. The result goes into a single-quoted literal
	 * of a javascript: URL, so backslashes, quotes, % (as \x25) and the two JavaScript line
	 * separators are escaped.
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

	public final class MyJavascriptInterface {

		protected static final String TAG = "MyJavascriptInterface";

		/**
		 * Page script calls this through the "interface" name. The two strings are appended
		 * unchanged as the __EVENTVALIDATION and __VIEWSTATE form fields.
		 */
		public void PostData(final String eventValidation, final String viewState) {
			// The post is a network request, so it runs on its own thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, eventValidation);
					fetch(eventValidation, viewState);
				}
			}).start();
		}

	}

}
