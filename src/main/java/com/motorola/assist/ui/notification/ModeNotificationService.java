/*
 * Handles the intents forwarded by ModeNotificationReceiver, dispatching on the action string to
 * the matching ModeNotificationManager method. IntentService processes one intent at a time on its
 * worker thread, so calls made from here never overlap. Each branch fetches the singleton with the
 * application context, which fixes the context it keeps. Actions matching none of the four strings
 * are logged and dropped.
 */
package com.motorola.assist.ui.notification;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class ModeNotificationService extends IntentService {

    public static final String TAG = "ModeNotificationService";

    public ModeNotificationService() {
        super("ModeNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(TAG, "Handle intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        String action = intent.getAction();
        if ("com.motorola.assist.intent.action.MODE_CHANGED".equals(action)) {
            ModeNotificationManager.getInstance(getApplicationContext()).onModeChanged(intent);
        } else if (ModeNotificationManager.ACTION_MODE_NOTIFICATIONS_CHANGED.equals(action)) {
            ModeNotificationManager.getInstance(getApplicationContext()).
                    onModeNotificationsSettingsChanged(intent);
        } else if (ModeNotificationManager.NOTIFICATION_ACTION_GPS_PROVIDER_CHANGE.equals(action)) {
            ModeNotificationManager.getInstance(getApplicationContext()).showGpsOffNotification(
                    intent);
        } else if ("com.motorola.assist.intent.action.APP_OPT_IN_CHANGED".equals(action)) {
            ModeNotificationManager.getInstance(getApplicationContext()).onOptInChanged(intent);
        } else {
            // Unrecognised actions are only logged; no notification state changes.
            Logger.w(TAG, "Unknown intent: ", intent);
        }
    }
}
