/*
 * Forwards every broadcast it receives to LocationService, so all handling takes place in the
 * service and none in onReceive.
 */
package com.motorola.assist.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class LocationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "action : ", action);
        }
        // Copying the intent keeps its action and extras. setClass turns it into an explicit
        // intent aimed at LocationService.
        Intent i = new Intent(intent);
        i.setClass(context, LocationService.class);
        context.startService(i);
    }
}
