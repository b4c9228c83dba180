/*
 * Stand-in for the InMobi ad SDK, which is not rebuilt here: only the members this app calls.
 */
package com.inmobi.androidsdk;

public enum GenderType {
}
