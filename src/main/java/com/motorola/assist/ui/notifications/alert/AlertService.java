/*
 * Runs alert work off the main thread: each intent forwarded by the receivers is handled one at a
 * time on the IntentService worker thread. Its action picks which AlertManager entry point to
 * call, and the intent itself is passed on where the handler needs its extras.
 */
package com.motorola.assist.ui.notifications.alert;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.assist.external.CEConsts;
import com.motorola.contextaware.common.util.Logger;

public class AlertService extends IntentService implements CEConsts {
    private static final String TAG = "AlertService";

    public AlertService() {
        super("AlertService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Handle intent: action - ", action);
        }

        // Only the GPS, opt-in and confirm-location handlers take the intent; the other three
        // actions need nothing beyond the event itself.
        if (GpsOffAlert.NOTIFICATION_ACTION_GPS_PROVIDER_CHANGE.equals(action)) {
            AlertManager.getInstance(getApplicationContext()).onShowGpsOffAlert(intent);
        } else if ("com.motorola.assist.intent.action.APP_OPT_IN_CHANGED".equals(action)) {
            AlertManager.getInstance(getApplicationContext()).onOptInChanged(intent);
        } else if ("com.motorola.assist.intent.action.CONFIRM_LOCATION".equals(action)) {
            AlertManager.getInstance(getApplicationContext()).onConfirmLocation(intent);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            AlertManager.getInstance(getApplicationContext()).onMyPackageReplaced();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            AlertManager.getInstance(getApplicationContext()).onBootupComplete();
        } else if ("com.motorola.context.engine.INIT_COMPLETE".equals(action)) {
            AlertManager.getInstance(getApplicationContext()).onContextEngineComplete();
        } else {
            // Unmatched actions, which AlertReceiver can forward because it does not filter, are
            // logged and dropped.
            Logger.w(TAG, "Unknown intent: " + intent);
        }
    }

}
