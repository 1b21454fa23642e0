package com.motorola.batterysaverlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

/**
 * Forwards battery low, battery okay and power connected or disconnected broadcasts to
 * BatterySaverService while the saver is on; the copied intent keeps the original action and
 * extras.
 */
public class BatteryNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryNotificationReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.d(TAG, "Received intent : ", intent.toUri(Intent.URI_INTENT_SCHEME));
        final String action = intent.getAction();

        if (Intent.ACTION_BATTERY_LOW.equals(action)
                || Intent.ACTION_BATTERY_OKAY.equals(action)
                || Intent.ACTION_POWER_CONNECTED.equals(action)
                || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            final Intent startServiceIntent = new Intent(intent);
            startServiceIntent.setClass(context, BatterySaverService.class);
            context.startService(startServiceIntent);
        } else {
            Logger.e(TAG, "Unknown intent: action: ", action);
        }
    }
}
