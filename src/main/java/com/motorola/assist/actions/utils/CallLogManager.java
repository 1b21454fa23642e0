/*
 * Queries the system call log for missed calls. isMultipleCalls counts missed calls from one
 * number dated after the later of a caller-given time and five minutes ago.
 * getLastMissedCallNumber waits two seconds, then reads the newest call-log row dated after a
 * given time, and returns its number only if that row is a missed call. Both methods are static,
 * share no state, and close each cursor they get back.
 */
package com.motorola.assist.actions.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.contextaware.common.util.Logger;

public class CallLogManager {

    private static final String TAG = "CallLogManager";

    /**
     * Selection "type = missed AND date > ?", built once in the static block below; the date bound
     * is supplied as a selection argument.
     */
    private static final String CALL_LOG_WHERE;
    private static final long MULTIPLE_CALLS_TIME_WINDOW_MILLIS = 5 * 60 * 1000L; // 5 mins
    /**
     * With the threshold at one, a single missed call inside the window already makes
     * isMultipleCalls return true.
     */
    private static final int MULTIPLE_CALLS_MISSED_CALLS_COUNT = 1;

    static {
        CALL_LOG_WHERE = String.format("%s = %s AND %s >?",
                CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE,
                CallLog.Calls.DATE);
    }

    /**
     * No instances; only the static methods are used.
     */
    private CallLogManager() {

    }

    /**
     * Check if multiple missed calls have been made from this number from the given time
     * 
     * @param context   The context
     * @param number    The incoming number to be checked
     * @param timeMillis    Any time before this will not be considered while computing the multiple calls
     * @return true if multiple calls have come recently from this number, false otherwise
     */
    public static boolean isMultipleCalls(Context context, String number, long timeMillis) {

        boolean multiCalls = false;

        if (TextUtils.isEmpty(number)) {

            Logger.w(TAG, "Incoming number is empty");

         } else {

            // Appending the number to the filter URI makes the provider return only rows for that
            // number, which the selection then narrows to missed calls after the bound.
            Uri contentFilterUri = Uri.withAppendedPath(
                    CallLog.Calls.CONTENT_FILTER_URI, number);

            Cursor cursor = context.getContentResolver().query(contentFilterUri,
                    null,
                    CALL_LOG_WHERE,
                    new String[] { Long.toString(getAdjustedTimeWindow(timeMillis))},
                    null);

            if (cursor != null) {
                try {

                    int callCount = cursor.getCount();
                    // Examples: two matching rows gives true; zero rows gives false.
                    multiCalls = (callCount >= MULTIPLE_CALLS_MISSED_CALLS_COUNT);

                    if (Logger.DEVELOPMENT) Logger.d(TAG, "isMultipleCalls: callCount = ", callCount);

                } finally {

                    cursor.close();
                }
            }
        }

        // Stays false when the number is empty or the provider returns no cursor.
        return multiCalls;
    }

    /**
     * Returns the later of "now minus five minutes" and timeMillis. Example: now is 1,000,000 and
     * the window start is 700,000; timeMillis 800,000 gives 800,000, while timeMillis 600,000
     * gives 700,000.
     */
    private static long getAdjustedTimeWindow(long timeMillis) {
        long timeWindowMillis = System.currentTimeMillis() - MULTIPLE_CALLS_TIME_WINDOW_MILLIS;

        if (timeWindowMillis < timeMillis) {

            // Ignore the time window to some extent
            // Retain the given time
            timeWindowMillis = timeMillis;
        }

        return timeWindowMillis;
    }

    /**
     * Blocks the calling thread for about two seconds before querying. Returns null if the cursor
     * is null, no row is dated after timeMillis, or the newest such row is not a missed call.
     */
    public static String getLastMissedCallNumber(Context context, long timeMillis) {

        long startHelperCallThreadMillis = 2 * 1000L;

        try {
            // An interrupt only cuts the wait short; the query still runs afterwards.
            Thread.sleep(startHelperCallThreadMillis);
        } catch (InterruptedException ignore) {
            // Ignore
        }
        
        if (Logger.DEVELOPMENT) Logger.d(TAG, "getLastMissedCallNumber: actionStartTime = ", timeMillis);

        String where = String.format("%s >?",
                CallLog.Calls.DATE);

        String[] projection = new String[] {
                CallLog.Calls.TYPE,
                CallLog.Calls.NUMBER
        };

        String number = null;

        // The LIMIT is placed in the sort-order argument, so only the row with the highest _ID
        // after timeMillis comes back.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                projection,
                where,
                new String[] { Long.toString(timeMillis)},
                CallLog.Calls._ID + " DESC LIMIT 1");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int typeIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE);
                    int type = cursor.getInt(typeIndex);

                    // Only that single newest row is examined; if it is not missed, older missed
                    // calls are not looked at and null is returned.
                    if (type == CallLog.Calls.MISSED_TYPE) {

                        final int nameIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER);

                        // Keep only the dialable portion of the number
                        number = PhoneNumberUtils.extractNetworkPortion(cursor.getString(nameIndex));
                    }

                    if (Logger.DEVELOPMENT) Logger.d(TAG, "getMissedCallNumber: number = ", number);
                }

            } finally {
                cursor.close();
            }
        }

        return number;
    }

}
