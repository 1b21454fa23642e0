/*
 * Routes forwarded intents by action to the ModeNotificationManager singleton: mode changes,
 * notification-setting changes and opt-in changes, and logs anything else as unknown. As an
 * IntentService it handles intents one at a time on a worker thread, so the manager calls from
 * here never overlap.
 */
package com.motorola.assist.ui.notifications.mode;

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
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Handle intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        String action = intent.getAction();

        if ("com.motorola.assist.intent.action.MODE_CHANGED".equals(action)) {
            // The singleton keeps the first context it gets, so the application context is passed
            // rather than this service.
            ModeNotificationManager.getInstance(getApplicationContext()).onModeChanged(intent);
        } else if (ModeNotificationManager.ACTION_MODE_NOTIFICATIONS_CHANGED.equals(action)) {
            ModeNotificationManager.getInstance(getApplicationContext())
                    .onModeNotificationsSettingsChanged(intent);
        } else if ("com.motorola.assist.intent.action.APP_OPT_IN_CHANGED".equals(action)) {
            ModeNotificationManager.getInstance(getApplicationContext()).onOptInChanged(intent);
        } else {
            Logger.w(TAG, "Unknown intent: ", intent);
        }
    }

}
