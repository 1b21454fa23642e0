/*
 * Subclasses use these protected static helpers to build analytics events. getApplicationVersion
 * gives the app's version code as text, and sendLog broadcasts one event with a fixed tag and a
 * fixed event version.
 */
package com.motorola.checkin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.motorola.contextaware.common.util.Logger;

import java.util.HashMap;

/**
 * Sender side of the check-in pipeline: hands an analytics event to this app's
 * AnalyticsReceiver, which passes it on to AnalyticsService and the check-in store.
 */
public class BaseAnalyticsHelper {
    private static final String TAG = "BaseAnalyticsHelper";
    private static final String ACTION_LOG_ANALYTICS = "com.motorola.checkin.intent.action.LOG_ANALYTICS";
    private static final String ANALYTICS_TAG = "MOT_ASSIST";
    private static final String ANALYTICS_EVENT_VERSION = "1.0";

    protected BaseAnalyticsHelper() {
    }

    /**
     * Gives versionCode as decimal text, so 42 becomes "42"; if the package manager can't find
     * this package, it logs the error and returns "" instead of throwing.
     */
    protected static String getApplicationVersion(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.e(TAG, ex, "Unable to read the version of ", context.getPackageName());
            return "";
        }
    }

    protected static void sendLog(Context context, String event, HashMap<String, String> attrs) {
        Intent intent = new Intent(ACTION_LOG_ANALYTICS);
        // An implicit broadcast limited to this package matches only this app's receivers
        // registered for the action.
        intent.setPackage(context.getPackageName());
        intent.putExtra("analytics_tag", ANALYTICS_TAG);
        intent.putExtra("analytics_event", event);
        intent.putExtra("analytics_event_version", ANALYTICS_EVENT_VERSION);
        // The HashMap goes in as a Serializable extra, and a null map is put as is.
        intent.putExtra("analytics_data", attrs);
        // sendBroadcast returns at once, so a failure in the receiver never reaches the caller.
        context.sendBroadcast(intent);
    }
}
