/*
 * Forwards every received broadcast to ModeNotificationService. The copy keeps the action, type
 * and extras, and setClass makes it explicit, so the handling runs in the service rather than in
 * onReceive.
 */
package com.motorola.assist.ui.notifications.mode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class ModeNotificationReceiver extends BroadcastReceiver {

    public static final String TAG = "ModeNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, ModeNotificationService.class);
        context.startService(serviceIntent);
    }
}
