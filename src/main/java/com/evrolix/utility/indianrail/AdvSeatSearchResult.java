/*
 * Shows seat availability for one train, date, route, class and quota inside a bundled HTML page.
 * onCreate reads the search from the intent extras, loads the page and starts a worker thread that
 * posts the form to the rail server and collects the reply in sb. The page load and the fetch race
 * each other: onPageFinished and fetch each set their own volatile flag before reading the
 * other's, and whichever sees both done calls the page's showSA function. Page script can call
 * back through the "interface" object to open a train's schedule, and an ad refresh timer runs
 * between onResume and onPause.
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
import com.evrolix.utility.indianrail.utility.StringUtil;
import com.evrolix.utility.indianrail.utility.TrainUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;

import org.json.JSONObject;

public class AdvSeatSearchResult extends Activity {
	private static final String TAG = "AdvSeatSearchResult";

	private WebView webView;
	private String trainNo, day, source, destination, month, classCode, quota;
	private Handler handler = new Handler();
	private InMobiAdView adView;
	private Timer adRefreshTimer;

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer cannot take new tasks, so the field is cleared and onResume builds a
		// fresh one.
		if (null != adRefreshTimer) {
			adRefreshTimer.cancel();
			adRefreshTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate already creates the timer, so on the first onResume this check skips and the
		// task is not scheduled twice.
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
		// The launching intent must carry these extras; getExtras() returns null when it has none,
		// and each of these reads would then throw.
		trainNo = getIntent().getExtras().getString("trainNo");
		source = StringUtil.parseStationCode(getIntent().getExtras().getString(
				"source"));
		destination = StringUtil.parseStationCode(getIntent().getExtras()
				.getString("destination"));

		classCode = TrainUtil.getClassCode(getIntent().getExtras().getString(
				"classCode"));
		quota = TrainUtil.getQuotaCode(getIntent().getExtras().getString(
				"quota"));
		day = getIntent().getExtras().getString("mDay");
		month = getIntent().getExtras().getString("mMonth");

		webView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(false);

		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on the UI thread; this is the page half of the handshake whose other half
				// is in fetch.
				webviewloaded = true;
				if (AdvSeatSearchResult.this.dataloaded) {
					if (AdvSeatSearchResult.this.dataloadsuccess) {
						Log.d("TAG", "src: " + source + " - dest: "
								+ destination);
						// jsString quotes every argument as a JavaScript string literal, so reply
						// text with quotes or line breaks cannot end the call early.
						view.loadUrl("javascript:showSA(" + jsString(sb.toString())
								+ "," + jsString(source) + "," + jsString(destination) + ");");
					} else {
						Log.d("TAG", "src: " + source + " - dest: "
								+ destination);
						view.loadUrl("javascript:showSA(null," + jsString(source) + ","
								+ jsString(destination) + ");");
					}
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The page's script waits until result.confirm() is called, so each path confirms
				// once: from the OK button, or directly if the dialog cannot be built. Returning
				// true tells the WebView the alert was handled, so it shows none of its own.
				try {
					AlertDialog.Builder b = new AlertDialog.Builder(
							AdvSeatSearchResult.this);
					b.setTitle("Seat Availability");
					b.setMessage(message);
					b.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
					// Not cancelable, so Back cannot close the dialog without reaching confirm().
					b.setCancelable(false);
					b.create().show();
				} catch (Exception e) {
					result.confirm();
				}
				return true;
			}

		});
		webView.addJavascriptInterface(new MyJavascriptInterface(), "interface");
		webView.loadUrl("file:///android_asset/webutil.html");

		// The blocking POST and read run on this thread so they do not stall the UI thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		});
		t.start();
		try {
			adView = (InMobiAdView) findViewById(R.id.ad);
			adView.initialize(getApplicationContext(), new AdDelegate(this,
					"Home IMAV"), this, 9);
			adView.loadNewAd();
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		} catch (Exception e) {
			Log.e(TAG, "Error in InMobi: " + e.toString());
		}
	}

	static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	public void openScheduleActivity(String trainNo) {
		Intent intent = new Intent(this, TrainSchedule.class);
		intent.putExtra("trainNo", trainNo);
		startActivity(intent);
	}

	public final class MyJavascriptInterface {

		/**
		 * Called from page script on a WebView background thread, so starting the activity is
		 * posted to handler, which was created on the UI thread along with the activity.
		 */
		public void GetTrainSchedule(final String trainNo) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					openScheduleActivity(trainNo);
				}
			});
		}
	}

	/**
	 * Written by the fetch thread and read on the UI thread; the two volatile flags below
	 * coordinate the two sides.
	 */
	StringBuilder sb;
	volatile boolean webviewloaded;
	volatile boolean dataloaded;
	boolean dataloadsuccess;

	// fetch() runs on a worker thread, so the WebView is only touched on the UI thread
	private void showSAFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:showSA(null);");
			}
		});
	}

	private void fetch() {
		// Day is zero-padded to two digits, e.g. "7" becomes "07" while "12" is sent unchanged.
		// Values are joined as they are, without URL encoding.
		String parameters = "lccp_trnno=" + trainNo + "&lccp_day="
				+ (day.length() < 2 ? "0" + day : day) + "&lccp_month="
				+ month + "&lccp_srccode=" + source + "&lccp_dstncode="
				+ destination + "&lccp_class1=" + classCode + "&lccp_quota="
				+ quota
				+ "&submit=Get+Availability&lccp_classopt=ZZ&lccp_class2=ZZ&lccp_class3=ZZ&lccp_class4=ZZ&lccp_class5=ZZ&lccp_class6=ZZ&lccp_class7=ZZ&lccp_class6=ZZ&lccp_class7=ZZ";

		URL url;
		HttpURLConnection urlConnection = null;
		// Cleared first, so sb is null while a request is in flight or if it fails before the
		// reply is read.
		sb = null;
		try {
			url = new URL("http://www.indianrail.gov.in/cgi_bin/inet_accavl_cgi.cgi");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// Content-Length counts the bytes of parameters; for these ASCII form values it
			// matches what writeBytes sends.
			urlConnection.setRequestProperty("Content-Length", ""
					+ Integer.toString(parameters.getBytes().length));
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// A stalled reply fails with an IOException after 10 seconds (10000 ms) without data
			// and is handled by the IOException branch below.
			urlConnection.setReadTimeout(10000);
			urlConnection
					.setRequestProperty("Referer",
							"http://www.indianrail.gov.in/seat_Avail.html");
			// Send request
			DataOutputStream wr = new DataOutputStream(
					urlConnection.getOutputStream());
			wr.writeBytes(parameters);
			wr.flush();
			wr.close();

			// Get Response
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			String line;
			sb = new StringBuilder();
			// readLine strips line endings, so sb holds the reply body with its lines joined end
			// to end.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}

			// Set before dataloaded, so onPageFinished never sees dataloaded true with a stale
			// success flag from this call.
			dataloadsuccess = true;
			// Each side sets its own flag before it reads the other's, so one of them at least
			// pushes the data.
			dataloaded = true;
			if (webviewloaded)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:showSA(" + jsString(sb.toString())
								+ ");");
					}
				});
		} catch (MalformedURLException e) {
			// Each failure branch marks the fetch done and, if the page is already up, tells it
			// the search failed; if the page finishes later, onPageFinished sees dataloaded set
			// with dataloadsuccess still false.
			Log.e(TAG, "Error: " + e.getMessage());
			dataloaded = true;
			if (webviewloaded)
				showSAFailed();
		} catch (ProtocolException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			dataloaded = true;
			if (webviewloaded)
				showSAFailed();
		} catch (IOException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			dataloaded = true;
			if (webviewloaded)
				showSAFailed();
		} finally {
			// Runs on every exit, unchecked exceptions included, so the page never waits on a
			// fetch that has ended; disconnect releases the connection.
			dataloaded = true;
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

}
