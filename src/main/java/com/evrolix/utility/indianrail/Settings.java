/*
 * Shows two spinners, a region and a town within it, and saves both choices to the private
 * "SETTINGS" preferences, restoring them when the screen opens. Choosing a region stores its name
 * under REGION and reloads the town spinner from the array that getCityArrayId maps it to.
 * Choosing a town stores its station code, looked up through StaticStationCodes, under HOME_TOWN
 * and its shown name under HOME_TOWN_NAME. SevenDays reads HOME_TOWN from the same file to pick
 * which station's data to fetch.
 */
package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class Settings extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * SevenDays reads this file and the HOME_TOWN key through literal strings, so renaming either
     * one here breaks that link.
     */
    private static final String SETTINGS = "SETTINGS";

    private static final String REGION   = "REGION";

    private static final String HOME_TOWN = "HOME_TOWN";
    private static final String HOME_TOWN_NAME = "HOME_TOWN_NAME";

    Spinner                     regions, city;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // get the settings
        SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);

        String savedSelection = settings.getString(REGION, null);
        // Index of the saved region in R.array.regions, or 0 when nothing is saved or the saved
        // name no longer matches an entry.
        int pos = getSelectedIndex(REGION, savedSelection);

        regions = (Spinner)findViewById(R.id.rSpinner);
        regions.setSelection(pos);

        city = (Spinner)findViewById(R.id.cSpinner);

        // Only a saved region found past index 0 fills the town list here; otherwise the list is
        // filled when the region listener fires.
        if(pos > 0){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, getCityArrayId(savedSelection),
                android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            city.setAdapter(adapter);

            String cityStr = settings.getString(HOME_TOWN_NAME, null);
            // Selects the saved town by its name, or the first town when no name is saved or the
            // name is not in this region's list.
            int cityPos = getCitySelectedIndex(getCityArrayId(savedSelection), cityStr);

            city.setSelection(cityPos);
        }

        // Listeners are attached only after the saved selections are set; Spinner still reports
        // its selection after the first layout, so onItemSelected also runs for the restored
        // region.
        regions.setOnItemSelectedListener(this);
        city.setOnItemSelectedListener(this);
    }

    /**
     * Exact, case-sensitive linear search; a null val matches no entry and yields 0.
     */
    private int getSelectedIndex(final String key, final String val) {
        final CharSequence[] data = getResources().getTextArray(R.array.regions);
        for(int i = 0; i < data.length; i++) {
            if(data[i].toString().equals(val)) {
                return i;
            }
        }
        return 0;
    }

    private int getCitySelectedIndex(final int key, final String val) {
        final CharSequence[] data = getResources().getTextArray(key);
        for(int i = 0; i < data.length; i++) {
            if(data[i].toString().equals(val)) {
                return i;
            }
        }
        return 0;
    }

    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
        System.out.println(regions + " | " + city + " | " + view + " | " + parent);
        // Both spinners share this listener, so comparing parent tells which one changed.
        if(parent == regions) {
            String item = parent.getItemAtPosition(pos).toString();
            ArrayAdapter<CharSequence> a = ArrayAdapter.createFromResource(this, getCityArrayId(item),
                    android.R.layout.simple_spinner_item);

            SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The region is committed as soon as it is chosen, even if no town is picked
            // afterwards.
            editor.putString(REGION, item);
            editor.commit();

            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            city.setAdapter(a);
            // A new list starts at its first town, except the saved town when its region shows again.
            city.setSelection(getCitySelectedIndex(getCityArrayId(item), settings.getString(HOME_TOWN_NAME, null)));
        } else if (parent == city && view != null){
            System.out.println("city clicked");
            SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            String cityName = ((TextView)view).getText().toString();
            System.out.println("Saving code for " + StaticStationCodes.getCode(cityName));
            // The code is null when the shown name is not a key in StaticStationCodes; the name is
            // saved as well so the town can be selected again by its text.
            editor.putString(HOME_TOWN, StaticStationCodes.getCode(cityName));
            editor.putString(HOME_TOWN_NAME, cityName);
            editor.commit();
            System.out.println("Commited the new settings...");
        } else {
            System.out.println("Unknown Spinner");
        }
    }

    public void onNothingSelected(final AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Matches the exact region label to its town array and falls back to R.array.empty for any
     * other label; region must be non-null because equals is called on it.
     */
    private int getCityArrayId(final String region) {
        int id = -1;
        if(region.equals("Eastern Region")) {
            id = R.array.er;
        } else if(region.equals("Northern Region")) {
            id = R.array.nr;
        } else if(region.equals("Southern Central Region")) {
            id = R.array.scr;
        } else if(region.equals("Southern Region")) {
            id = R.array.sr;
        } else if(region.equals("Western Region")) {
            id = R.array.wr;
        }
        if(id == -1) {
            id = R.array.empty;
        }
        return id;
    }

}
