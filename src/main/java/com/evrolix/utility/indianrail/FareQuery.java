/*
 * Requests a train fare from a remote form endpoint and shows it in a bundled HTML page by calling
 * JavaScript functions in it. onCreate reads the query fields from the intent extras, starts
 * loading the local page, then calls fetch, which posts the form and buffers the reply. The page
 * load and the fetch can finish in either order. The flags dataloaded, dataloadsuccess and
 * webviewloaded let whichever finishes second push the result into the page, or null on failure.
 * Ad refreshing runs on a timer that follows the pause and resume lifecycle.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inmobi.androidsdk.impl.InMobiAdView;
import com.evrolix.utility.indianrail.utility.IndianRailInfoAppDefaults;
import com.evrolix.utility.indianrail.utility.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;

public class FareQuery extends Activity {
    private static final String TAG="FareQuery";
    String trainNo;
    int month;
    int day;
    String src;
    String dest;
    String code;
    String age;
    /**
     * Holds the response body with its line breaks removed; it is null until fetch has read a
     * reply.
     */
    StringBuilder sb;
    /**
     * These three flags coordinate the page load with the fetch; each is only ever set to true.
     */
    boolean dataloaded;
    boolean dataloadsuccess;
    boolean webviewloaded;
    private WebView webView;
    private InMobiAdView adView;
    private Timer adRefreshTimer;
    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, so it is dropped here and onResume builds a
        // new one.
        if(adRefreshTimer!=null) {
            adRefreshTimer.cancel();
            adRefreshTimer=null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already made a timer, so the first resume after creation does not add a second
        // one; later resumes restart it. Both the first delay and the period are 3600000 ms, one
        // hour.
        if(adRefreshTimer==null) {
            adRefreshTimer=new Timer();
            adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME,IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pnrstatus);
        FareQuery query=this;
        Bundle b= getIntent().getExtras();
        trainNo= b.getString("trainNo");
        month= b.getInt("month");
        // The request sends the month one higher than the extra, so an extra of 0 is posted as
        // lccp_month=1.
        month+=1;
        day= b.getInt("day");
        src= StringUtil.parseStationCode(b.getString("source"));
        dest= StringUtil.parseStationCode(b.getString("destination"));
        code= b.getString("code");
        age= b.getString("age");
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view,String url) {
                // Marks the page ready, so a fetch that ends later calls into it directly instead
                // of leaving the result for this callback.
                webviewloaded=true;
                // This only acts if fetch has already ended, whether or not it succeeded. A failed
                // fetch reaches the page as showFare(null).
                if(dataloaded) {
                    if(dataloadsuccess) {
                        view.loadUrl("javascript:setTrainNo("+jsString(trainNo)+");showFare("+jsString(sb.toString())+");");
                    }
                    else {
                        view.loadUrl("javascript:setTrainNo("+jsString(trainNo)+");showFare(null);");
                    }
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try {
                    // Replaces the page's alert() with a native dialog that closes only through
                    // OK, which confirms the JsResult so the page script can continue. Returning
                    // true tells the WebView the alert was handled, even when building the dialog
                    // threw.
                    new AlertDialog.Builder(query).setTitle("Fare Enquiry").setMessage(message).setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) { result.confirm();}
                    }).setCancelable(false).create().show();
                }
                catch (Exception e) {
                    result.confirm();
                }
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/webutil.html");
        // The page load started above completes asynchronously. So fetch may end first, and its
        // result then waits in sb and the flags until onPageFinished.
        fetch();
        try {
            adView=(InMobiAdView)findViewById(R.id.ad);
            adView.initialize(this.getApplicationContext(),new AdDelegate(this,"FareQuery IMAV"),this,9);
            adView.loadNewAd();
            adRefreshTimer=new Timer();
            adRefreshTimer.schedule(new InMobiAdRefreshTimerTask(adView), IndianRailInfoAppDefaults.AD_REFRESH_TIME,IndianRailInfoAppDefaults.AD_REFRESH_TIME);
        }
        catch(Exception e) {
            Log.e(TAG,"Error in InMobi: "+e.toString());
        }
    }
    private void fetch() {
        URL url;
        HttpURLConnection connection=null;
        sb=null;
        // Only train, day, month, stations, class and age vary. The other form fields are always
        // sent with fixed values, and the varying text values are URL-encoded.
        String urlParameters="lccp_trnno="+Uri.encode(trainNo)+"&lccp_day="+day+"&lccp_month="+month+"&lccp_srccode="+Uri.encode(src)+"&lccp_dstncode="+Uri.encode(dest)+"&lccp_classopt="+Uri.encode(code)+"&lccp_age="+Uri.encode(age)+"&lccp_conc=ZZZZZZ&lccp_enrtcode=NONE&lccp_viacode=NONE&lccp_frclass1=ZZ&lccp_frclass2=ZZ&lccp_frclass3=ZZ&lccp_frclass4=ZZ&lccp_frclass5=ZZ&lccp_frclass6=ZZ&lccp_frclass7=ZZ&lccp_disp_avl_flg=1&getIt=Get+Fare";
        try {
            url=new URL("http://www.indianrail.gov.in/cgi_bin/inet_frenq_cgi.cgi");
            connection=(HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            // The length is the byte count of the same parameter string that is written to the
            // body below.
            connection.setRequestProperty("Content-Length","" +Integer.toString(urlParameters.getBytes().length));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // A read that stalls for 10 seconds throws an IOException, which is handled below as a
            // failed fetch.
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Referer", "http://indianrail.gov.in/fare_Enq.html");
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            sb= new StringBuilder();
            String line;
            // readLine drops line terminators, so the page receives the whole reply as one
            // unbroken string.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            dataloadsuccess=true;
            // On this path only showFare is called; the train number is sent only by
            // onPageFinished or the failure branches.
            if(webviewloaded) webView.loadUrl("javascript:showFare("+jsString(sb.toString())+");");
        }
        catch (MalformedURLException e) {
            Log.e(TAG,"Error: "+e.getMessage());
            if(webviewloaded) webView.loadUrl("javascript:setTrainNo("+jsString(trainNo)+");showFare(null);");
        }
        catch (ProtocolException e) {
            Log.e(TAG,"Error: "+e.getMessage());
            if(webviewloaded) webView.loadUrl("javascript:setTrainNo("+jsString(trainNo)+");showFare(null);");
        }
        catch (IOException e) {
            Log.e(TAG,"Error: "+e.getMessage());
            if(webviewloaded) webView.loadUrl("javascript:setTrainNo("+jsString(trainNo)+");showFare(null);");
        }
        finally {
            // This is set on every path so a later onPageFinished knows the fetch is over. After
            // an exception dataloadsuccess stays false, which makes that callback send
            // showFare(null).
            dataloaded=true;
            if(connection!=null) connection.disconnect();
        }
    }
    private static String jsString(String s) {
        if(s==null) return "null";
        StringBuilder out=new StringBuilder(s.length()+2);
        out.append('\'');
        for(int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c==' ') {
                out.append(c);
            }
            else {
                String hex=Integer.toHexString(c);
                out.append("\\u").append("0000".substring(hex.length())).append(hex);
            }
        }
        out.append('\'');
        return out.toString();
    }
}
