/*
 * Lets the user pick a train from a spinner and a day from a date dialog, then asks a local HTML
 * page inside a WebView to list seat upgrades for that train and day. The chosen day, month and
 * year live in three fields. The date listener writes them, the dialog factory reads them as its
 * starting date, and the Get button handler sends them to the page. Once the asset page finishes
 * loading, it gets a hint message and the Get button is set enabled. Alerts raised by the page's
 * script appear as native dialogs. A timer refreshes the ad view while the screen is in the
 * foreground.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;
import com.evrolix.utility.indianrail.utility.StringUtil;

import java.util.Calendar;
import java.util.Timer;

public class SeatUpgrade extends Activity {

    protected static final String TAG = "SeatUpgrade";

    /**
     * Id that the date button passes to showDialog and that onCreateDialog matches to build the
     * date picker.
     */
    public static final int DATE_DIALOG   = 1;

    /**
     * Month is zero-based, as Calendar and DatePicker give it, so it indexes StringUtil.MONTHS
     * directly and is sent to the page plus one.
     */
    private int         mYear;

    private int         mMonth;

    private int         mDay;

    private Button      suDate, get;

    private Spinner     train;

    private WebView     webView;

    private InMobiAdView adView;

    /**
     * Created in onResume and cancelled in onPause, so at most one timer exists and none runs
     * while the screen is paused.
     */
    private Timer       adRefreshTimer;

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled Timer cannot take new tasks, so the field is cleared and onResume builds a
        // fresh one.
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
            // The first refresh comes after one AD_REFRESH_TIME delay, then one follows every
            // AD_REFRESH_TIME.
            adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME,
                    IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seatupgrade);
        suDate = (Button)findViewById(R.id.suDate);
        suDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showDialog(DATE_DIALOG);
            }
        });

        // get the current date
        final Calendar c = Calendar.getInstance();
        // Starting from today gives the button label and the first request a date before the
        // picker is ever opened.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        updateDisplay();

        get = (Button)findViewById(R.id.suGet);
        get.setOnClickListener(mClickListener);

        webView = (WebView)findViewById(R.id.suWebview);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Runs after each page load, including the first load of the asset page; the Get
                // button is enabled here so no getUpgradeList call is sent before the page's
                // script has loaded.
                view.loadUrl("javascript:changeMessage('Select a date not greater or smaller than tomorrow & yesterday respectively.');");
                get.setEnabled(true);
            }
        });

        final SeatUpgrade upgrade = this;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message,
                    final JsResult result) {
                try {
                    // Shows the page's alert text in a non-cancelable dialog. result.confirm must
                    // be reached on every path or the page's script stays blocked on the alert, so
                    // the catch also confirms if building or showing the dialog throws.
                    new AlertDialog.Builder(upgrade).setTitle("Seat Upgrade").setMessage(message).setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
                } catch(final Exception e) {
                    result.confirm();
                }
                // Returning true tells WebView this client handled the alert, so it shows no
                // dialog of its own.
                return true;
            }
        });

        webView.loadUrl("file:///android_asset/pnr.html");

        train = (Spinner)findViewById(R.id.suTrain);

        // A separate WebView for an ad: a margin-free HTML wrapper loads a remote script, and the
        // transparent background lets the layout show behind it.
        WebView wv = (WebView)findViewById(R.id.lbad);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setBackgroundColor(Color.TRANSPARENT);
        String html = "<html><body style='margin:0;padding:0;'><script type='text/javascript' src='"
                + "http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID" +
                "'></script></body></html>";
        wv.loadData(html, "text/html", "utf-8");
    }

    // the callback received when the user "sets" the date in the dialog
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            // Stores the picked date and refreshes the label; the next Get press sends these
            // values.
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDisplay();
        }
    };

    // updates the date in the textbox
    private void updateDisplay() {
        // The label is the day, then a space, then the month name, e.g. mDay 5 and mMonth 0 give
        // "5 " followed by MONTHS[0].
        suDate.setText((new StringBuilder().append(mDay).append(" ").append(StringUtil.MONTHS[mMonth])));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
        case DATE_DIALOG:
            // The picker is built with the stored date; any other id leaves the result null.
            dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            break;
        }
        return dialog;
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The train number is the text before the first space of the spinner item, e.g. "12345
            // Some Express" gives "12345"; an item with no space makes indexOf return -1 and
            // substring throw.
            String trainNo = train.getSelectedItem().toString();
            trainNo = trainNo.substring(0, trainNo.indexOf(" "));
            Log.d(TAG, "Train no selected is " + trainNo);
            // Calls getUpgradeList with the train number, the day and the one-based month, e.g. 12
            // March gives mDay 12 and mMonth 2, sent as '12' and '3'; the year is not passed.
            webView.loadUrl("javascript:getUpgradeList('" + trainNo + "', '" + mDay + "','" + (mMonth + 1) + "');");
        }
    };
}
