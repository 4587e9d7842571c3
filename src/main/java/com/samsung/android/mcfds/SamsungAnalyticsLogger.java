/*
 * Records analytics as buffered info log lines in the forms key = value and screen/event : detail.
 * AutoSwitchTest reads them back from the log.
 */
package com.samsung.android.mcfds;

import app.log.DsLogger;

public class SamsungAnalyticsLogger {
    private static final String TAG = "SamsungAnalyticsLogger";

    public static void logStatus(String key, int value) {
        DsLogger.infoWithBuffer(TAG, "status", key + " = " + value);
    }

    /**
     * Example: 220, 22000 and "by media" give 220/22000 : by media.
     */
    public static void logEvent(String screenId, String eventId, String detail) {
        DsLogger.infoWithBuffer(TAG, "event", screenId + "/" + eventId + " : " + detail);
    }

    public static void logEvent(String screenId, String eventId) {
        DsLogger.infoWithBuffer(TAG, "event", screenId + "/" + eventId);
    }
}
