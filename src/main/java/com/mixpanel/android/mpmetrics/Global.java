/*
 * Holds a compile-time debug switch, set to off.
 */
package com.mixpanel.android.mpmetrics;

public class Global {

    public static final boolean DEBUG = false;
}
