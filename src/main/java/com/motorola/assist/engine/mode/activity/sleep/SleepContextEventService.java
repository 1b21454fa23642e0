/*
 * Handles the intents forwarded by the two sleep receivers, one at a time on the IntentService
 * worker thread. An engine REQUEST subscribes or unsubscribes the shared SleepContextEventManager.
 * A scheduled check, a change to sleep start or end, or a change to the clock, date or time zone
 * reruns updateCurrentState, since any of these can move the sleep window relative to now.
 */
package com.motorola.assist.engine.mode.activity.sleep;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class SleepContextEventService extends IntentService implements SleepModeConsts {
    private static final String TAG = "SleepContextEventService";

    public SleepContextEventService() {
        super(TAG);
    }

    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onHandleIntent: ", action);
        }
        if ("com.motorola.assist.context.engine.REQUEST".equals(action)) {
            String type = intent.getStringExtra("com.motorola.context.engine.intent.extra.EVENT");
            if ("subscribe".equals(type)) {
                // The application context is passed because the singleton keeps the context it is
                // first created with.
                SleepContextEventManager.getInstance(getApplicationContext()).subscribe();
            } else if ("subscribe_cancel".equals(type)) {
                SleepContextEventManager.getInstance(getApplicationContext()).unsubscribe();
            } else {
                Logger.w(TAG, "Unknown engine request type: " + type);
            }
        } else if ("com.motorola.assist.intent.action.SLEEP_TIME_SCHEDULED_CHECK".equals(action) || "com.motorola.assist.intent.action.SLEEP_TIME_START_UPDATED".equals(action) || "com.motorola.assist.intent.action.SLEEP_TIME_END_UPDATED".equals(action) || "android.intent.action.TIMEZONE_CHANGED".equals(action) || "android.intent.action.DATE_CHANGED".equals(action) || "android.intent.action.TIME_SET".equals(action)) {
            SleepContextEventManager.getInstance(getApplicationContext()).updateCurrentState();
        } else {
            Logger.w(TAG, "Unknown intent: ", action);
        }
    }
}
