/*
 * Maps display names of travel classes and booking quotas to short codes using exact,
 * case-sensitive comparison. Names not listed fall back to a default code. A null name throws
 * NullPointerException because equals is called on it.
 */
package com.evrolix.utility.indianrail.utility;

public class TrainUtil {

    public static String getClassCode(String className) {
        // Every class lookup echoes its input to standard output.
        System.out.println(">>>>" + className);
        // "ZZ" is returned for any class name not matched below, e.g. "Sleeper" without "Class".
        String classCode = "ZZ";
        if (className.equals("First AC")) {
            classCode = "1A";
        } else if (className.equals("Second AC")) {
            classCode = "2A";
        } else if (className.equals("Third AC")) {
            classCode = "3A";
        } else if (className.equals("3 AC Economy")) {
            classCode = "3E";
        } else if (className.equals("AC Chair Car")) {
            classCode = "CC";
        } else if (className.equals("First Class")) {
            classCode = "FC";
        } else if (className.equals("Sleeper Class")) {
            classCode = "SL";
        } else if (className.equals("Second Seating")) {
            classCode = "2S";
        }
        return classCode;
    }

    public static String getQuotaCode(String quota) {
        // Unmatched quota names return "GN" just as "General Quota" does, so a caller cannot tell
        // an unknown quota from the general one.
        String quotaCode = "GN";
        if (quota.equals("General Quota")) {
            quotaCode = "GN";
        } else if (quota.equals("Tatkal Quota")) {
            quotaCode = "CK";
        } else if (quota.equals("Ladies Quota")) {
            quotaCode = "LD";
        } else if (quota.equals("Defence Quota")) {
            quotaCode = "DF";
        } else if (quota.equals("Foreign Tourist")) {
            quotaCode = "FT";
        } else if (quota.equals("Duty Pass Quota")) {
            quotaCode = "DP";
        } else if (quota.equals("Handicap Quota")) {
            quotaCode = "HP";
        } else if (quota.equals("Parliament House Quota")) {
            quotaCode = "PH";
        } else if (quota.equals("Lower Birth Quota")) {
            quotaCode = "SS";
        } else if (quota.equals("Yuva Quota")) {
            quotaCode = "YU";
        }
        return quotaCode;
    }
}
