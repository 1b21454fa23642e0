/*
 * Forwards the app's own package-replaced broadcast to AlertService as a copied intent, so
 * AlertManager runs its post-update checks; any other action is logged as a warning and dropped.
 */
package com.motorola.assist.ui.notifications.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class AlertPackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "AlertPkgReplacedRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "action : ", action);
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // setClass makes the copy explicit while keeping ACTION_MY_PACKAGE_REPLACED for the
            // service's dispatch.
            final Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(context, AlertService.class);
            context.startService(serviceIntent);
        }
        else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
