/*
 * Shows the licence text from a bundled HTML asset in a WebView. Cancel just closes the screen and
 * records nothing. Accept saves AGREEMENT_STATUS "Yes" in the private SETTINGS preferences, starts
 * Home and then finishes, so Back from Home does not return here.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class EULA extends Activity {
	/**
	 * Preferences file name; Earliest reads the same "SETTINGS" file for HOME_TOWN.
	 */
	private static final String SETTINGS			= "SETTINGS";
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula);

        WebView wv = (WebView) findViewById(R.id.eulaWebview);
        wv.loadUrl("file:///android_asset/eula.htm");
        
        Button cancel = (Button) findViewById(R.id.eulaCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		finish();
        	}
        });
        
        Button accept = (Button) findViewById(R.id.eulaAccept);
        accept.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        		SharedPreferences.Editor editor = settings.edit();
        		editor.putString("AGREEMENT_STATUS", "Yes");
        		// commit writes synchronously, so the agreement is stored before Home starts and
        		// can read it.
        		editor.commit();
        		
        		Intent i = new Intent(EULA.this, Home.class);
        		startActivity(i);
        		finish();
        	}
        });
	}
	
}
