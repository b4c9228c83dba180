/*
 * Lists trains arriving at and departing from one station over a span of hours, shown in a bundled
 * HTML page. onCreate reads code, query, direction and hours from the intent, loads the page, sets
 * up ads and starts fetchArrivals on a worker thread. fetchArrivals asks the server through
 * HttpHelper for the station's trains, trims each entry with extractData into jsonForWebUI, and
 * the page's showArrivalDeparture function receives it from whichever of onPageFinished or the
 * worker finishes second. Page script can call back through "interface" to open a train's schedule
 * or running status.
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
import android.widget.Toast;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.HttpHelper;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;
import com.evrolix.utility.indianrail.utility.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalDepartures extends Activity {
	private static final String TAG = "ArrivalDepartures";
	private Handler handler = new Handler();

	private InMobiAdView adView;
	private Timer adRefreshTimer;

	@Override
	protected void onPause() {
		super.onPause();
		// Timer objects cannot be restarted once cancelled, hence the null so onResume makes a new
		// one.
		if (null != adRefreshTimer) {
			adRefreshTimer.cancel();
			adRefreshTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has already scheduled a timer, so the first onResume skips this.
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
		Intent myInt = getIntent();
		// The launching intent must carry these extras; getExtras() returns null without them and
		// these reads would throw.
		code = myInt.getExtras().getString("code");
		query = myInt.getExtras().getString("query");
		direction = myInt.getExtras().getString("direction");
		hours = myInt.getExtras().getString("hours");
		httpHelper = new HttpHelper();
		webView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(false);

		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on the UI thread and pairs with the dataloaded check in fetchArrivals.
				webviewloaded = true;
				if (ArrivalDepartures.this.dataloaded) {
					// code, query and hours come from the intent and jsonForWebUI from the server,
					// so each goes through jsString before it is placed in the script.
					webView.loadUrl("javascript:showArrivalDeparture(" + jsString(code)
							+ ", " + jsString(query) + ", " + jsString(hours) + ", "
							+ jsString(jsonForWebUI) + ");");
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The page's script stays blocked until result.confirm(); it is called from OK, or
				// at once if the dialog cannot be shown. Returning true suppresses the WebView's
				// own alert.
				try {
					AlertDialog.Builder b = new AlertDialog.Builder(
							ArrivalDepartures.this);
					b.setTitle("Arrival & Departure");
					b.setMessage(message);
					b.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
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

		try {
			adView = (InMobiAdView) findViewById(R.id.ad);
			adView.initialize(getApplicationContext(), new AdDelegate(this,
					"ArrivalDeparture IMAV"), this, 9);
			adView.loadNewAd();
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		} catch (Exception e) {
			Log.e(TAG, "Error in InMobi: " + e.toString());
		}

		// Started after the page load and ads are set up; the flag handshake lets the fetch finish
		// before or after the page.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				fetchArrivals();
			}
		});
		t.start();
	}

	String code;
	String query;
	String direction;
	String hours;
	StringBuilder sb;
	WebView webView;
	/**
	 * webviewloaded is written on the UI thread and dataloaded on the fetch thread; volatile makes
	 * each write visible to the other thread.
	 */
	volatile boolean webviewloaded, dataloaded, dataloadsuccess, statusloaded;
	/**
	 * Compact JSON array text built by extractData; null until a fetch gets that far.
	 */
	String jsonForWebUI;

	protected void fetchArrivals() {
		try {
			// The request asks for trains from hour 0 up to the hours value at the station with
			// the given code.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs
					.add(new BasicNameValuePair("RequestType", "StationArrivals"));
			nameValuePairs.add(new BasicNameValuePair("hour_since", "0"));
			nameValuePairs.add(new BasicNameValuePair("hour_upto", hours));
			nameValuePairs.add(new BasicNameValuePair("station_code", code));
			String JsonResponse = httpHelper.connect(nameValuePairs);
			// A reply that is not a JSON array throws JSONException here and goes to the catch
			// below.
			jsonForWebUI = extractData(new JSONArray(JsonResponse));
			Log.d("AD", "Trains are " + JsonResponse);
			Log.d("AD", "JSON for WebUI" + jsonForWebUI);
			// Set before the webviewloaded check, as onPageFinished sets its own flag before it
			// reads this one, so one of the two sides at least pushes the list.
			dataloaded = true;
			if (webviewloaded)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:showArrivalDeparture("
								+ jsString(code) + ", " + jsString(query) + ", " + jsString(hours)
								+ ", " + jsString(jsonForWebUI) + ");");
					}
				});
		} catch (Exception e) {
			// On any failure a toast is shown on the UI thread. dataloaded stays false on this
			// path, so only a page that has already finished gets the call, and when no list was
			// built jsString passes the text "null".
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(ArrivalDepartures.this,
							"Error in connecting with Server, try again later.",
							Toast.LENGTH_LONG).show();
					if (webviewloaded)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl("javascript:showArrivalDeparture("
										+ jsString(code)
										+ ", "
										+ jsString(query)
										+ ", "
										+ jsString(hours)
										+ ", "
										+ jsString(jsonForWebUI)
										+ ");");
							}
						});
				}
			});
		}
	}

	private HttpHelper httpHelper;

	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	/**
	 * Copies four fields per train and reduces start_dates to one value. train_number, train_name
	 * and both scheduled times are required: a missing key makes getString throw JSONException,
	 * which ends the whole extraction.
	 */
	private String extractData(JSONArray alltrains) throws JSONException {
		final JSONArray trains = new JSONArray();
		for (int i = 0; i < alltrains.length(); i++) {
			final JSONObject train = new JSONObject();
			JSONObject atrain = alltrains.getJSONObject(i);
			train.put("train_number", atrain.getString("train_number"));

			train.put("train_name", atrain.getString("train_name"));
			train.put("scheduled_arrival",
					StringUtil.getHoursAndMins(atrain
							.getString("scheduled_arrival")));
			train.put("scheduled_departure",
					StringUtil.getHoursAndMins(atrain
							.getString("scheduled_departure")));
			try {
				Log.d("AD", i + " Train is " + atrain.toString());
				// start_dates is read as an array and its first element kept; an empty array adds
				// no start_dates key. If it is not an array it is read as a string, and if that
				// also fails today's date from StringUtil.getDateString is used. E.g. ["A","B"]
				// gives "A", and "A" gives "A".
				JSONArray dates = atrain.getJSONArray("start_dates");
				if (dates != null && dates.length() > 0)
					train.put("start_dates", dates.get(0));
			} catch (Exception e) {
				try {
					train.put("start_dates", atrain.getString("start_dates"));
				} catch (Exception ex) {
					train.put("start_dates",
							StringUtil.getDateString(new Date()));
				}
				Log.e("AD", "Error in getting start dates " + e.toString());
			}
			trains.put(train);
		}
		return trains.toString();
	}

	public void openScheduleActivity(String trainNo) {
		Intent intent = new Intent(this, TrainSchedule.class);
		intent.putExtra("trainNo", trainNo);
		startActivity(intent);
	}

	public void openRSActivity(String trainNo, String date) {
		Intent intent = new Intent(this, RunningStatusResult.class);
		intent.putExtra("trainNo", trainNo);
		Log.d("AD", "Date string is " + date);
		// Calendar.MONTH is zero-based, so the extras carry day 1 to 31, month 0 to 11 (January is
		// 0) and the full year.
		Date d1 = StringUtil.getDateWithoutTime(date);
		Calendar c = Calendar.getInstance();
		c.setTime(d1);
		intent.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
		intent.putExtra("month", c.get(Calendar.MONTH));
		intent.putExtra("year", c.get(Calendar.YEAR));
		startActivity(intent);
	}

	public final class MyJavascriptInterface {

		/**
		 * Called by page script on a WebView background thread; posting to handler, created with
		 * the activity on the UI thread, moves the activity start there.
		 */
		public void GetTrainSchedule(final String trainNo) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					openScheduleActivity(trainNo);
				}
			});
		}

		/**
		 * date is passed through to openRSActivity, which parses it with
		 * StringUtil.getDateWithoutTime.
		 */
		public void GetTrainStatus(final String trainNo, final String date) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					openRSActivity(trainNo, date);
				}
			});
		}
	}

}
