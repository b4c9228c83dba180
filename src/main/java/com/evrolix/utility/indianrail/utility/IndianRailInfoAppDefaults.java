/*
 * Holds app-wide constants and small lookups; getDeviceDensity returns the screen's densityDpi, an
 * integer bucket such as 240, widened to float.
 */
package com.evrolix.utility.indianrail.utility;

import android.content.Context;
import android.util.DisplayMetrics;

public class IndianRailInfoAppDefaults {

    public static final boolean TEST_MODE = false;
    public static final int AD_REFRESH_TIME = 3600000;


    public static float getDeviceDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    public static String sectionid() {
        return "456866765";
    }
}
