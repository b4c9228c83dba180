/*
 * Builds a three-tab seat availability screen (Normal, Tatkal and Earliest), each tab running its
 * own activity through an intent. The options menu comes from the seatavailability menu resource.
 */
package com.evrolix.utility.indianrail;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

public class SeatAvailability extends TabActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seatavailability);
        Resources res=getResources();
        
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;
        Intent intent;
        
        intent=new Intent().setClass(this, SevenDays.class);
        // The first argument is the tab's tag, and the indicator sets its label and icon. Tabs
        // show in the order they are added, so Normal is the first one shown.
        spec = tabHost.newTabSpec("Normal Quota").setIndicator("Normal", res.getDrawable(R.drawable.normal)).setContent(intent);
        tabHost.addTab(spec);
        
        
        intent=new Intent().setClass(this, Tatkal.class);
        spec = tabHost.newTabSpec("Tatkal").setIndicator("Tatkal", res.getDrawable(R.drawable.tatkal)).setContent(intent);
        tabHost.addTab(spec);
        
        intent=new Intent().setClass(this, Earliest.class);
        spec = tabHost.newTabSpec("Earliest").setIndicator("Earliest", res.getDrawable(R.drawable.earliest)).setContent(intent);
        tabHost.addTab(spec);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.seatavailability, menu);
	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Both menu items only print a line to standard output and then fall through to the superclass
	// handling.
	switch (item.getItemId()) {
	case R.id.samenu_adv:
		System.out.println("Advance clicked");
	    break;
	case R.id.samenu_help:
		System.out.println("Help clicked");
	    break;
	default:
	    break;
	}
	
	return super.onOptionsItemSelected(item);
    }
}
