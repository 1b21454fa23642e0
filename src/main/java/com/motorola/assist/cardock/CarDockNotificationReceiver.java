/*
 * Forwards four broadcast actions to CarDockService by copying the intent and pointing the copy at
 * the service; any other action is only logged. The enable-talk-to-me action is not in the list,
 * although the service handles it.
 */
package com.motorola.assist.cardock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class CarDockNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "CarDockNotifReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Delegate work

        if (Logger.DEVELOPMENT) Logger.d(TAG, "onReceive, intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));

        String action = intent.getAction();

        if (CarDockManager.ACTION_TALK_TO_ME_DATA_MIGRATED.equals(action) ||
                CarDockManager.ACTION_CONFIGURE_ASSIST_NOTIF_CLICKED.equals(action) ||
                "com.motorola.assist.intent.action.MODE_CHANGED".equals(action) ||
                "com.motorola.assist.intent.action.APP_OPT_IN_CHANGED".equals(action)) {

            // The copy keeps the action, MIME type and extras that CarDockManager reads, such as
            // the mode type and its status extras.
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(context, CarDockService.class);

            context.startService(serviceIntent);

        } else {
            Logger.w(TAG, "Unknown intent: ", action);
        }
    }
}
