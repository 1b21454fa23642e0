/*
 * Forwards every broadcast it receives to AlertService without checking the action, leaving the
 * service to dispatch known actions or log unknown ones.
 */
package com.motorola.assist.ui.notifications.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class AlertReceiver extends BroadcastReceiver {
    private static final String TAG = "AlertReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "action : ", action);
        }

        // Copying keeps the action and extras, such as GPSStatus, that AlertManager reads.
        final Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, AlertService.class);
        context.startService(serviceIntent);
    }
}
