/*
 * Forwards engine subscribe requests to SleepContextEventService in the same way as
 * SleepContextEventReceiver. unsubscribe disables only SleepContextEventReceiver, so this receiver
 * still passes on a later subscribe request.
 */
package com.motorola.assist.engine.mode.activity.sleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class SleepContextSubscribeReceiver extends BroadcastReceiver implements SleepModeConsts {
    private static final String TAG = "SleepContextSubscribeReceiver";

    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.getAction());
        }
        Intent i = new Intent(intent);
        i.setClass(context, SleepContextEventService.class);
        context.startService(i);
    }
}
