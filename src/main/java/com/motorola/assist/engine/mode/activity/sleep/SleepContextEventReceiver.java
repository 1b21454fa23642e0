/*
 * Forwards sleep alarms and system time broadcasts to SleepContextEventService by copying the
 * intent and retargeting it at that service class. The work then runs there rather than in the
 * receiver. SleepContextEventManager enables and disables this receiver on subscribe and
 * unsubscribe.
 */
package com.motorola.assist.engine.mode.activity.sleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class SleepContextEventReceiver extends BroadcastReceiver implements SleepModeConsts {
    private static final String TAG = "SleepContextEventReceiver";

    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.getAction());
        }
        Intent i = new Intent(intent);
        i.setClass(context, SleepContextEventService.class);
        context.startService(i);
    }
}
