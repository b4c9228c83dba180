/*
 * Lists the trains between two stations for a travel class, all passed in by the launching intent,
 * inside a local HTML page shown in a WebView. onCreate loads the page and starts fetch on a
 * worker thread, which posts the search form to the railway site and reads the reply as an escaped
 * JavaScript string. The volatile flags webviewloaded and dataloaded hand off between the page
 * load and that thread, so whichever ends second calls showTrains with the text or with null. The
 * options menu opens the advanced seat search for the same route, and an ad view refreshes on a
 * timer that is stopped in onPause and restarted in onResume.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class TrainList extends Activity {
    private WebView webView;
    private static final String TAG = "TrainList";
    /**
     * Volatile because fetch writes it on the worker thread while onPageFinished reads it on the
     * UI thread.
     */
    volatile boolean dataloaded;
    /**
     * Not volatile, but fetch writes it and strResponse before its volatile write to dataloaded,
     * so a UI thread that reads dataloaded as true also sees both of them.
     */
    boolean dataloadsuccess;
    volatile boolean webviewloaded;
    private Handler handler = new Handler();
    StringBuilder strResponse;
    /**
     * Taken from the launching intent, used in the request body, and forwarded by the options
     * menu.
     */
    private String source, destination, classCode;
	// in mobi ad variables ----------------
	private InMobiAdView adView;
	private Timer adRefreshTimer;
	
	@Override
	protected void onPause() {
		super.onPause();
		// A Timer cannot be reused after cancel, so it is cleared for onResume to replace.
		if (adRefreshTimer != null) {
			adRefreshTimer.cancel();
			adRefreshTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has already started a timer, so on the first resume this check skips creating a
		// second one.
		if (adRefreshTimer == null) {
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pnrstatus);

        Intent intent = getIntent();
        // The intent must carry extras; the three values are read under the keys "source",
        // "destination" and "class".
        source = intent.getExtras().getString("source");
        destination = intent.getExtras().getString("destination");
        classCode = intent.getExtras().getString("class");

        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webView, String url) {
                webviewloaded = true;
                if (dataloaded) {
                    // Because both threads can see each other's flag, showTrains may run twice
                    // with the same text.
                    if (dataloadsuccess)
                        webView.loadUrl("javascript:showTrains('" + strResponse.toString() + "');");
                    else
                        webView.loadUrl("javascript:showTrains(null);");
                }
            }
        });

        final Activity list = this;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                try {                    
                    new AlertDialog.Builder(list).setTitle("Train List")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setCancelable(false).create().show();
                } catch (Exception e) {
                    // Confirming on failure releases the page's alert() call, which waits on the
                    // JsResult; returning true marks the alert as handled.
                    result.confirm();
                }
                return true;
            };
        });
        // The page reaches MyJavascriptInterface as window.interface.
        webView.addJavascriptInterface(new MyJavascriptInterface(), "interface");   
        webView.loadUrl("file:///android_asset/pnr.html");
        // The network request runs off the UI thread while the page keeps loading in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }         
        }).start();   
        
		// in mobi ad
		// view------------------------------------------------------------------
		try {
			// Ad setup sits inside a try so that any failure in the ad SDK is only logged and the
			// train list still loads.
			adView = (InMobiAdView) findViewById(R.id.ad);
			adView.initialize(getApplicationContext(), new AdDelegate(this,
					"Home IMAV"), this, 9);
			adView.loadNewAd();
			// Starting the timer here is why onResume's null check matters on the first resume.
			adRefreshTimer = new Timer();
			adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView),
					IndianRailInfoAppDefaults.AD_REFRESH_TIME, IndianRailInfoAppDefaults.AD_REFRESH_TIME);
		} catch (Exception ex) {
			Log.e(TAG, "Error in InMobi: " + ex.toString());
		}

    }

    public void openScheduleActivity(String trainno) {
        final Intent intent = new Intent(this, TrainSchedule.class);
        intent.putExtra("trainNo", trainno);
        startActivity(intent);

    }
    
    /**
     * GetTrainSchedule runs on the JavaScript bridge thread, so it posts through handler, bound to
     * the main looper, before starting an activity.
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
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trainlistmenu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the seat availability item is handled here; every other item goes to the
        // superclass.
        switch(item.getItemId()){
            case R.id.tlSeatAvailability: 
                final Intent intent = new Intent(this, AdvSeatSearch.class);
                intent.putExtra("source", source);
                intent.putExtra("destination", destination);
                // The class code is forwarded under "classCode", not under the "class" key this
                // screen was started with.
                intent.putExtra("classCode", classCode);
                startActivity(intent);
                return true;
                
            default: 
                return super.onOptionsItemSelected(item);
        }
    }

    // fetch() runs on a worker thread, so the WebView is only touched on the UI thread
    private void showTrainsFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:showTrains(null);");
            }
        });
    }

    private void fetch() {
        HttpURLConnection conn = null;
        DataOutputStream ds;
        strResponse = null;
        // The values go into the form body as given, without URL encoding, and both _dis fields
        // are sent empty.
        String urlParams = "lccp_src_stncode_dis=&lccp_src_stncode="+source+"&lccp_dstn_stncode_dis=&lccp_dstn_stncode="+destination+"&lccp_classopt="+classCode;
        try
        {
            URL url = new URL("http://www.indianrail.gov.in/cgi_bin/inet_srcdest_cgi.cgi");

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // For ASCII text such as station codes, this length equals the number of bytes
            // writeBytes sends, since writeBytes writes the low byte of each char.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParams.getBytes().length));
            conn.setUseCaches (false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Referer", "http://www.indianrail.gov.in/pnr_Enq.html");

            //Send request
            ds = new DataOutputStream (conn.getOutputStream ());
            ds.writeBytes (urlParams);
            ds.flush ();
            // The body must be fully written before getInputStream sends the request and waits for
            // the reply; the read gives up after 10 seconds of silence.
            ds.close ();

            BufferedReader rd = new BufferedReader(new InputStreamReader( conn.getInputStream() ) );
            strResponse = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null)
            {
                // Backslashes are doubled first so the escapes added afterwards are not doubled;
                // for example a'b% becomes a\'b\x25, which fits inside showTrains('...'). Joined
                // lines carry no line breaks.
                strResponse.append(line.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25"));
            }
            dataloadsuccess = true;
            // Each side sets its own flag before it reads the other's, so one of them at least
            // pushes the trains.
            dataloaded = true;
            if (webviewloaded) {
                // strResponse is read later on the UI thread; it is not changed after this point.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:showTrains('" + strResponse.toString() + "');");
                    }
                });
            }

        } catch (MalformedURLException murlex) {
            Log.e(TAG, "Error: " + murlex.getMessage());
            // The flag is set before webviewloaded is checked, in the same order as on success, so
            // at least one side reports the failure.
            dataloaded = true;
            if (webviewloaded) {
                showTrainsFailed();
            }
        } catch (ProtocolException protex) {
            Log.e(TAG, "Error: " + protex.getMessage());
            dataloaded = true;
            if (webviewloaded) {
                showTrainsFailed();
            }
        } catch (IOException ioex) {
            Log.e(TAG, "Error: " + ioex.getMessage());
            dataloaded = true;
            if (webviewloaded) {
                showTrainsFailed();
            }
        } finally {
            // This also runs if an unchecked exception escapes the try, so a page that finishes
            // later shows the failure state, and the connection is released on every path.
            dataloaded = true;
            if (conn != null)
                conn.disconnect();
        }
    }
}
