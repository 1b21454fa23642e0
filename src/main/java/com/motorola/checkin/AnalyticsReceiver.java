/*
 * Forwards LOG_ANALYTICS broadcasts to AnalyticsService by copying the whole intent, extras
 * included. Any other action is only logged as an error.
 */
package com.motorola.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class AnalyticsReceiver extends BroadcastReceiver {

    private static final String TAG = "AnalyticsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Received intent : ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        String action = intent.getAction();

        if ("com.motorola.checkin.intent.action.LOG_ANALYTICS".equals(action)) {
            // The copy keeps the action and extras that AnalyticsService checks and reads.
            // setClass turns it into an explicit intent for that service.
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(context, AnalyticsService.class);
            context.startService(serviceIntent);
        } else {
            Logger.e(TAG, "Unknown intent: action: ", action);
        }
    }
}
