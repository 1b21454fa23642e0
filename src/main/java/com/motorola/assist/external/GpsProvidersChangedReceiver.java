/*
 * Turns location provider changes into an in-app DISPLAY_GPS_OFF broadcast that carries whether
 * high-accuracy location mode is on. HomeMode enables this receiver when it requests address
 * listening and disables it when deactivate feedback is sent.
 */
package com.motorola.assist.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.motorola.assist.utils.LocationHelper;
import com.motorola.contextaware.common.util.Logger;

public class GpsProvidersChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "GpsProvidersChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent);
        }

        String action = intent.getAction();
        if (action != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            Intent i = new Intent();
            i.setAction("com.motorola.assist.ACTION.DISPLAY_GPS_OFF");
            // Setting the package limits delivery to this app's own receivers.
            i.setPackage(context.getPackageName());
            // The value is true only when high-accuracy location mode is on; other location modes
            // give false.
            i.putExtra("GPSStatus", LocationHelper.isHighAccuracyLocationMode(context));
            context.sendBroadcast(i);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
