/*
 * Downloads a seven-day seat availability page for the user's home station and hands its text to a
 * local HTML page in a WebView for display. The station code comes from HOME_TOWN in the
 * "SETTINGS" preferences, defaults to "adi", and forms part of the remote file name. The download
 * and the page load each set a flag when done. Whichever side sees the other already done calls
 * showAvailability: with the escaped text on success, or with null after setStationCode on
 * failure. The page can call back through a JavaScript interface to open TrainSchedule for a
 * train.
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
import java.util.Locale;
import java.util.Timer;

public class SevenDays extends Activity {
    private final static String TAG     = "SevenDays";

    /**
     * Built on the UI thread during construction, so the Runnables posted from the JavaScript
     * interface run there.
     */
    private final Handler       handler = new Handler();

    WebView                     webView;

    /**
     * webviewloaded means the page has finished loading, dataloaded means fetch has ended either
     * way, and dataloadsuccess means the whole response was read into sb.
     */
    boolean                     webviewloaded, dataloaded, dataloadsuccess;
    
    /**
     * Holds the escaped response lines read so far; it is reset to null at the start of each
     * fetch.
     */
    StringBuilder sb;
    
    /**
     * Code of the station asked for; it is passed to the page's setStationCode when the download
     * fails.
     */
    private String              stCode;

    private InMobiAdView adView;

    private Timer adRefreshTimer;
    
    @Override
    protected void onPause() {
        super.onPause();
        if(adRefreshTimer != null) {
            adRefreshTimer.cancel();
            adRefreshTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adRefreshTimer == null) {
            adRefreshTimer = new Timer();
            adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME,
                    IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Flags start cleared so neither side of the handshake treats the other as done.
        webviewloaded = false;
        dataloadsuccess = false;
        dataloaded = false;
        sb = null;
        stCode = "NULL";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.availability);

        webView = (WebView)findViewById(R.id.saWebview);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Page side of the handshake: if fetch has already ended, its result is pushed
                // now; otherwise fetch pushes it when it ends.
                String homeTown = getSharedPreferences("SETTINGS", Activity.MODE_PRIVATE).getString("HOME_TOWN", "adi");
                webviewloaded = true;
                if (dataloaded) {
                    if (dataloadsuccess) {
                        view.loadUrl("javascript:showAvailability('" + sb.toString() + "');");
                    } else {
                        view.loadUrl("javascript:setStationCode('"+stCode+"');showAvailability(null);");
                    }
                }
            }
        });

        final SevenDays days = this;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message,
                    final JsResult result) {
                try {
                    // Shows the page's alert in a non-cancelable dialog and confirms it on every
                    // path, including when the dialog throws, so the page's script is not left
                    // blocked.
                    new AlertDialog.Builder(days).setTitle("Seat Availability").setMessage(message).setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
                } catch(final Exception e) {
                    result.confirm();
                }
                return true;
            }
        });

        // The page calls this object's public methods as interface.GetTrainSchedule(...).
        webView.addJavascriptInterface(new MyJavascriptInterface(), "interface");
        webView.loadUrl("file:///android_asset/webutil.html");

        // fetch runs to its end on this thread before onCreate returns, so onPageFinished, which
        // WebView calls on the same thread, finds dataloaded already set.
        fetch();

        WebView wv = (WebView)findViewById(R.id.lbad);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setBackgroundColor(Color.TRANSPARENT);
        String html = "<html><body style='margin:0;padding:0;'><script type='text/javascript' src='"
                + "http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID" +
                "'></script></body></html>";
        wv.loadData(html, "text/html", "utf-8");
    }

    public void openScheduleActivity(final String trainNo) {
        final Intent sched = new Intent(this, TrainSchedule.class);
        sched.putExtra("trainNo", trainNo);
        startActivity(sched);
    }

    // Exposed to the page's JavaScript under the name "interface".
    public final class MyJavascriptInterface {
        /**
         * The page's script calls this on a WebView thread rather than the UI thread, so the
         * activity start is posted through handler.
         */
        public void GetTrainSchedule(final String trainNo) {
            handler.post(new Runnable() {
                public void run() {
                    openScheduleActivity(trainNo);
                }
            });
        }
    }

    private void fetch() {
        URL url = null;
        HttpURLConnection con = null;
        sb = null;
        try {
            String homeTown = getSharedPreferences("SETTINGS", Activity.MODE_PRIVATE).getString("HOME_TOWN", "adi");
            stCode = homeTown;
            // The station code ends the remote file name, e.g. the default "adi" gives a name
            // ending in "_adi.html".
            url = new URL("http://www.indianrail.gov.in/7days_avlpress_" + homeTown + ".html");
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            // The read timeout is 10 seconds.
            con.setReadTimeout(10000); // Set timeout
            con.setRequestProperty("Referer", "http://www.indianrail.gov.in/7days_Avl.html");

            // connect
            con.connect();

            // read the response
            final BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            sb = new StringBuilder();
            String line;
            // readLine drops line ends, so the escaped lines are joined with no separator into one
            // JavaScript string.
            while ((line = rd.readLine()) != null) {
                // escape the text so it stays inside the JavaScript string literal
                sb.append(escapeForJsString(line));
            }
            
            // Set only after the whole body was read; a failure mid-read leaves it false, so the
            // page is later given null instead of partial text.
            dataloadsuccess = true;
            if (webviewloaded)
                webView.loadUrl("javascript:showAvailability('" + sb.toString() + "');");
            
        } catch(final MalformedURLException e) {
            // Each failure is logged. If the page is already loaded, it gets the station code and
            // null now; otherwise onPageFinished sends the same call later.
            Log.e(TAG, "Error: " + e.getMessage());
            if (webviewloaded)
                webView.loadUrl("javascript:setStationCode('"+stCode+"');showAvailability(null);");
        } catch(final ProtocolException pe) {
            Log.e(TAG, "Error: " + pe.getMessage());
            if (webviewloaded)
                webView.loadUrl("javascript:setStationCode('"+stCode+"');showAvailability(null);");
        } catch(final IOException ie) {
            Log.e(TAG, "Error: " + ie.getMessage());
            if (webviewloaded)
                webView.loadUrl("javascript:setStationCode('"+stCode+"');showAvailability(null);");
        } finally {
            // Runs on every outcome, including an uncaught exception, so onPageFinished always
            // sends either the data or the failure call.
            dataloaded = true;
            // If openConnection threw, con is still null here.
            if (con != null)
                con.disconnect();
        }
    }

    private static String escapeForJsString(final String s) {
        final StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == ' ') {
                out.append(ch);
            } else {
                out.append(String.format(Locale.US, "\\u%04x", (int) ch));
            }
        }
        return out.toString();
    }
}
