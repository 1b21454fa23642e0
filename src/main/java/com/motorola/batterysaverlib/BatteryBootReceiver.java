/*
 * Accepts boot-completed and package-replaced broadcasts and forwards a copy of the intent, with
 * its action and extras, to BatterySaverService. The work then happens on the service's worker
 * thread. Any other action is logged as an error.
 */
package com.motorola.batterysaverlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class BatteryBootReceiver extends BroadcastReceiver {
    private static final String TAG = "BatteryBootReceiver";

    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "Received intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        final String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            //Forward to service
            final Intent svcIntent = new Intent(intent);
            svcIntent.setClass(context, BatterySaverService.class);
            context.startService(svcIntent);
        } else {
            Logger.e(TAG, "Unknown intent: action: ", action);
        }
    }
}
