/*
 * Processes intents one at a time on IntentService's worker thread. Each action is sent to the
 * matching method of the CarDockManager singleton. Any throwable is caught and logged, so one bad
 * intent does not take down the service.
 */
package com.motorola.assist.cardock;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class CarDockService extends IntentService {

    private static final String TAG = "CarDockService";

    public CarDockService() {
        // The tag is also used as the name of the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Catching Throwable also covers runtime errors from the provider, notification or
        // preference calls inside the manager.
        try {
            doHandleIntent(intent);

        } catch (Throwable t) {
            Logger.e(TAG, t, "Error handling intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
    }

    private void doHandleIntent(Intent intent) {

        if (Logger.DEVELOPMENT) Logger.d(TAG, "Handle intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));

        // Delegate work

        String action = intent.getAction();

        // Five actions are handled here; any other action falls through to a warning.
        if (CarDockManager.ACTION_ENABLE_TALK_TO_ME.equals(action)) {
            CarDockManager.getInstance(getApplicationContext()).onEnableTalkToMeRequest();

        } else if (CarDockManager.ACTION_TALK_TO_ME_DATA_MIGRATED.equals(action)) {
            CarDockManager.getInstance(getApplicationContext()).onUpgradeTalkToMeEnabled();

        } else if (CarDockManager.ACTION_CONFIGURE_ASSIST_NOTIF_CLICKED.equals(action)) {
            CarDockManager.getInstance(getApplicationContext()).onNotificationClicked();

        } else if ("com.motorola.assist.intent.action.MODE_CHANGED".equals(action)) {
            CarDockManager.getInstance(getApplicationContext()).onModeChanged(intent);

        } else if ("com.motorola.assist.intent.action.APP_OPT_IN_CHANGED".equals(action)) {
            CarDockManager.getInstance(getApplicationContext()).onOptInChanged(intent);

        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }

}
